/*
 * Holds one volatile string, which AudioServiceController sets before each episode play, so
 * readers on any thread see the latest value without locking.
 */
package com.mirabex.tunekast3.controllers;

/**
 * What the UI may know of the media service: the URL of the episode that is loaded, or "".
 */
public class MediaServiceFacade {

    private volatile String episodeAudioUrl = "";

    public String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String value) {
        episodeAudioUrl = value;
    }
}
