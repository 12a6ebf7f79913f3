/*
 * Reads the device's location through the system LocationManager, which is fetched once in the
 * constructor. It can report whether any non-passive provider is enabled, return the newest cached
 * fix across enabled providers, and open the system's location settings screen. No live update is
 * ever requested, so the fix may be old or absent.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

/**
 * The device's location through Android's LocationManager.
 */
public class LocationProvider {

    private final Application application;
    private final LocationManager locationManager;

    @Inject
    public LocationProvider(Application application) {
        this.application = application;
        // Every method reuses this one manager.
        this.locationManager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);
    }

    public boolean isAnyLocationProviderEnabled() {
        for (String provider : locationManager.getAllProviders()) {
            // The passive provider only relays fixes that other providers obtain, so it alone
            // being enabled doesn't count.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the newest last known location of the enabled providers, or null
     */
    public LocationPair getLastestLocationPair() {
        Location latest = null;
        try {
            // getProviders(true) lists only enabled providers. A missing permission throws
            // SecurityException, and the newest fix found before the throw, if any, is still
            // returned.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the larger time, so 1000 against 900 keeps the first.
                // Providers without a cached fix are skipped.
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException ex) {
            LogFactory.get().e(LocationProvider.class, "Location not permitted", ex);
        }
        // With no fix from any provider, the result is null rather than a pair of zeros.
        return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
    }

    /**
     * Opens the location settings.
     *
     * @return false when no settings screen could be opened
     */
    public boolean launchGPSOptions() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is needed because the screen is started from the Application context, not from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles the intent. Starting it anyway would
        // throw ActivityNotFoundException, so the method returns false instead.
        if (intent.resolveActivity(application.getPackageManager()) == null) {
            LogFactory.get().e(LocationProvider.class, "No location settings screen");
            return false;
        }
        application.startActivity(intent);
        return true;
    }
}
