/*
 * Callbacks for a weather audio request: the stored prior service state, failure to get the
 * weather or the location, the end of playback, and an error message from the service.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather audio request and its playing end.
 */
public interface WeatherAudioListener {

    /**
     * Receives what played before the weather audio, to be restored when it stops.
     */
    void setStoredAudioServiceState(Object serviceState);

    void onFailReceiveWeather();

    void onFailReceiveLocation();

    void onAudioStopped();

    void onErrorFromService(String message);
}
