/*
 * An immutable latitude and longitude pair. LocationProvider fills it from an Android Location,
 * whose values are in degrees.
 */
package com.mirabex.tunekast3.location;

public class LocationPair {

    private final double latitude;
    private final double longitude;

    public LocationPair(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
