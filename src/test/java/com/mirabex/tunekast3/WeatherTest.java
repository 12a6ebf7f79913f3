/*
 * Drives the car screen under Robolectric against a local weather HTTP server. It checks the
 * result through the audio controller, the status label and the latest alert dialog. A double tap
 * should play a lead, a forecast and a pre-roll and then return to the radio, failing clips should
 * end the sequence, and each missing location input or service outage should show its own message.
 * setUp starts the server on a free port, stores a profile built with its URL, fixes how long the
 * shadow media player takes for each source, and grants fine location. Each test sets the GPS
 * preference, provider and last fix before the activity is launched, mostly through open.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.weather.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Weather audio on double tap in car mode, against the weather service stand-in, and the GPS
 * dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Port 0 lets the system pick a free port, so URLs must come from getUrl after the server is
     * built.
     */
    private WeatherServer server;
    /**
     * Duration and preparation delay, in ms, that the shadow media player reports for each data
     * source; a test's entries must be in place before that source is played.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
    private SharedPreferences preferences;
    private LocationManager locationManager;
    private CarActivity car;
    private AudioServiceController controller;

    @Before
    public void setUp() throws Exception {
        server = new WeatherServer(0);
        server.start();
        TestSupport.store(TestSupport.profile(null, server.getUrl(), null));
        // The radio stream gets an hour, so it does not end on its own within these tests.
        media.put(DataSource.toDataSource(TestSupport.STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        // Any source not listed, such as the weather clips, lasts 1000 ms after a 100 ms
        // preparation, so one clip takes 1100 ms of advanced time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(1000, 100)));
        Context app = RuntimeEnvironment.getApplication();
        // Granted once here; the tests vary only the gps_enabled preference, the GPS provider and
        // the last known fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestSupport.close();
        server.stop();
    }

    private void open(boolean gpsAllowed, boolean providerOn, Double latitude) {
        // commit writes at once, so the launch below already sees the value.
        preferences.edit().putBoolean("gps_enabled", gpsAllowed).commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, providerOn);
        // A null latitude sets no fix.
        if (latitude != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            // Longitude is always 13.4, which appears as 13.40 in forecast file names.
            location.setLongitude(13.4);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // Launched only after the inputs above are set, so the activity starts with them.
        car = TestSupport.car(TestSupport.launch().get());
        controller = TestSupport.controller();
    }

    /** A double tap; the weather service answers on another thread, in real time. */
    private void doubleTap() throws InterruptedException {
        View background = car.findViewById(R.id.car_mode_background);
        // Two touches 100 ms apart on the background form the double tap.
        TestSupport.touch(background, 0);
        TestSupport.touch(background, 100);
        // Waits at most 40 × 50 ms, about 2 s of real time, and leaves early once weather audio
        // plays or any dialog exists. An old dialog still counts, so a test resets the dialogs
        // when it must wait for a new one.
        for (int i = 0; i < 40 && !controller.isWeatherAudioPlay() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
    }

    private String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null only if no dialog was shown since the last reset; otherwise the latest one's text,
        // which may be left from an earlier step.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void doubleTapPlaysLeadForecastAndPreRollThenTheRadioAgain() throws InterruptedException {
        open(true, true, 52.52);
        controller.playRadio();
        // 200 ms covers the stream's 100 ms preparation, so the radio is playing before the tap.
        TestSupport.advance(200);

        doubleTap();
        TestSupport.advance(200);
        WeatherAudio audio = controller.getWeatherAudio();
        assertTrue(audio.isLeadAudioStarted());
        // The fix 52.52, 13.4 appears at two decimals in the forecast name.
        assertTrue(audio.getForecastUrl().endsWith("forecast_52.52_13.40.mp3"));
        // While the sequence runs the raw context is 6 and the label reads Stopped; both change
        // back once it ends.
        assertEquals(6, controller.getRawAudioServiceContext());
        assertEquals("Stopped", ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString());

        // Each 1100 ms step is one clip's 100 ms preparation plus 1000 ms of play, moving from
        // lead to forecast to pre-roll to the end.
        TestSupport.advance(1100);
        assertTrue(audio.isForecastAudioStarted());
        assertFalse(audio.isPreRollAudioStarted());
        TestSupport.advance(1100);
        assertTrue(audio.isPreRollAudioStarted());
        TestSupport.advance(1100);
        // After the pre-roll ends the radio is back: context 0, state 1 and the label Playing.
        assertFalse(controller.isWeatherAudioPlay());
        assertEquals(0, controller.getRawAudioServiceContext());
        assertEquals(1, controller.getRawAudioServiceState());
        assertEquals("Playing", ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString());
    }

    @Test
    public void anErrorOnTheLeadGoesOnAndAnErrorOnTheForecastEndsTheSequence() throws InterruptedException {
        // The clip URLs are the service URL with /weather replaced by /audio/, as the service
        // builds them.
        String audio = server.getUrl().replace("/weather", "/audio/");
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 100);
        // One MediaInfo serves both clips: each fails 300 ms into play, after its 100 ms
        // preparation.
        failing.scheduleErrorAtOffset(300, 1, 0);
        media.put(DataSource.toDataSource(audio + "lead.mp3"), failing);
        // Latitude 10.0 gives forecast_10.00_13.40.mp3, so this entry matches the forecast the
        // service names.
        media.put(DataSource.toDataSource(audio + "forecast_10.00_13.40.mp3"), failing);
        open(true, true, 10.0);

        doubleTap();
        // The first 600 ms passes the lead's error at 100 + 300 ms, and the forecast has begun by
        // then; the next 600 ms passes the forecast's error too.
        TestSupport.advance(600);
        assertTrue(controller.getWeatherAudio().isForecastAudioStarted());
        TestSupport.advance(600);
        // Nothing played before, so nothing is played again.
        assertFalse(controller.isWeatherAudioPlay());
        assertEquals(0, controller.getRawAudioServiceState());
        // Unlike the first test, the state ends at 0 and the context keeps the value it had during
        // the sequence.
        assertEquals(6, controller.getRawAudioServiceContext());
    }

    @Test
    public void eachMissingPieceShowsItsOwnMessage() throws InterruptedException {
        // Each step changes one input and keeps those checked earlier valid. The messages
        // therefore come in order: preference off, provider off, no fix, out-of-range fix, service
        // down.
        open(false, true, 52.0);
        doubleTap();
        assertEquals(car.getString(R.string.gps_disallowed), message());

        preferences.edit().putBoolean("gps_enabled", true).commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        doubleTap();
        assertEquals(car.getString(R.string.gps_disabled_all_providers), message());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Clearing the fix leaves no location to send.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        doubleTap();
        assertEquals(car.getString(R.string.gps_get_location_problems), message());

        Location refused = new Location(LocationManager.GPS_PROVIDER);
        // Latitude 95 is beyond 90, so the service answers with an error rather than clip URLs.
        refused.setLatitude(95);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, refused);
        // The earlier dialog is cleared so doubleTap waits for the reply instead of stopping on it
        // at once.
        ShadowAlertDialog.reset();
        doubleTap();
        assertEquals(car.getString(R.string.weather_incorrect_location), message());

        // A stopped server refuses the connection; the dialogs are reset for the same reason as
        // above.
        server.stop();
        ShadowAlertDialog.reset();
        doubleTap();
        assertEquals(car.getString(R.string.weather_service_unavalable), message());
        // No clip starts when the service cannot answer.
        assertFalse(controller.isWeatherAudioPlay());
    }

    @Test
    public void useYourLocationStoresTheChoiceAndGpsSettingsOpensOrSaysItCouldNot() {
        // With no stored choice, the activity asks at start whether to use the location.
        preferences.edit().remove("gps_enabled").commit();
        // The provider is off, so accepting leads straight to the settings prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        car = TestSupport.car(TestSupport.launch().get());

        // The start asks; "OK" stores the choice and, with no provider on, asks for the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Read with default false, so true shows the choice was written.
        assertTrue(preferences.getBoolean("gps_enabled", false));
        assertEquals(car.getString(R.string.gps_disabled_all_providers), message());

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing resolves the location settings intent yet, so this click ends in the
        // could-not-open message.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(car.getString(R.string.gps_fail_to_open_settings), message());

        // Once a resolver is registered for ACTION_LOCATION_SOURCE_SETTINGS, the same button
        // starts that intent, which the shadow application records.
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "LocationSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settingsScreen);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());

        final boolean[] refused = {false};
        // The dialog is opened directly with a refusal callback; cancelling it counts as refusing.
        car.showEnableGPSDialog(null, () -> refused[0] = true);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestSupport.idle();
        assertTrue(refused[0]);
        // Read with default true, so false shows the refusal was stored.
        assertFalse(preferences.getBoolean("gps_enabled", true));
    }
}
