/*
 * A plain holder for a station's stream, pre-roll, breaking-news, weather-service, logo and
 * website URLs, plus the logo's MD5 text. The constructor sets them all and the getters only read
 * them back. No value is checked or defaulted, so any of them may be null as passed.
 */
package com.mirabex.tunekast3.models;

import java.util.List;

/**
 * The station that the app plays, as stored.
 */
public class StationProfile {

    private String streamUrl;
    private String preRollUrl;
    private List<String> breakingNewsUrls;
    private String weatherServiceUrl;
    private String logoUrl;
    private String logoMd5;
    private String webSiteUrl;

    public StationProfile(String streamUrl, String preRollUrl, List<String> breakingNewsUrls, String weatherServiceUrl,
                          String logoUrl, String logoMd5, String webSiteUrl) {
        this.streamUrl = streamUrl;
        this.preRollUrl = preRollUrl;
        // The list reference is kept as given and not copied. Later changes by the caller show
        // through getBreakingNewsUrls.
        this.breakingNewsUrls = breakingNewsUrls;
        this.weatherServiceUrl = weatherServiceUrl;
        this.logoUrl = logoUrl;
        this.logoMd5 = logoMd5;
        this.webSiteUrl = webSiteUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * @return the ad played before the stream, or null
     */
    public String getPreRollUrl() {
        return preRollUrl;
    }

    public List<String> getBreakingNewsUrls() {
        return breakingNewsUrls;
    }

    public String getWeatherServiceUrl() {
        return weatherServiceUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }
}
