/*
 * Holds a weather answer's lead, forecast and pre-roll URLs and its error text, which have no
 * setters here. It also holds playback flags for those audios, which are transient and therefore
 * left out of JSON that Gson writes or reads.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The weather service's answer for a location: the URLs of its lead, forecast and pre-roll audio
 * (or an error message), and how far their playing has come.
 */
public class WeatherAudio {

    private String leadUrl;
    private String forecastUrl;
    private String preRollUrl;
    private String error;

    /**
     * Transient fields start false on every instance and stay with that instance only.
     */
    private transient boolean leadAudioStarted;
    private transient boolean forecastAudioStarted;
    private transient boolean preRollAudioStarted;
    private transient boolean leadAudioPlayError;
    private transient boolean forecastAudioPlayError;

    public String getLeadUrl() {
        return leadUrl;
    }

    public String getForecastUrl() {
        return forecastUrl;
    }

    public String getPreRollUrl() {
        return preRollUrl;
    }

    public String getError() {
        return error;
    }

    public boolean isLeadAudioStarted() {
        return leadAudioStarted;
    }

    public void setLeadAudioStarted(boolean value) {
        leadAudioStarted = value;
    }

    public boolean isForecastAudioStarted() {
        return forecastAudioStarted;
    }

    public void setForecastAudioStarted(boolean value) {
        forecastAudioStarted = value;
    }

    public boolean isPreRollAudioStarted() {
        return preRollAudioStarted;
    }

    public void setPreRollAudioStarted(boolean value) {
        preRollAudioStarted = value;
    }

    public void setLeadAudioPlayError(boolean value) {
        leadAudioPlayError = value;
    }

    public void setForecastAudioPlayError(boolean value) {
        forecastAudioPlayError = value;
    }
}
