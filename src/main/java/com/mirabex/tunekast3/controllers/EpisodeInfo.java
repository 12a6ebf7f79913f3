/*
 * Holds one episode's id, audio URL and pre-roll URL, all fixed at construction, plus a mutable
 * pre-roll state. AudioServiceController replaces the whole object on each episode change, so a
 * new episode's state always starts at 0.
 */
package com.mirabex.tunekast3.controllers;

/**
 * The episode to play, with its pre-roll ad and how far that ad has come: 0 no pre-roll, 4 the
 * pre-roll is playing, 5 the pre-roll has played.
 */
public class EpisodeInfo {

    private final String episodeId;
    private final String episodeUrl;
    private final String prerollUrl;
    /**
     * Defaults to 0. The controller sets 4 before it plays the pre-roll, and skips the pre-roll
     * when the state is 5.
     */
    private int prerollRequest;

    public EpisodeInfo(String episodeId, String episodeUrl, String prerollUrl) {
        this.episodeId = episodeId;
        this.episodeUrl = episodeUrl;
        this.prerollUrl = prerollUrl;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getEpisodeUrl() {
        return episodeUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public int getPrerollRequest() {
        return prerollRequest;
    }

    public void setPrerollRequest(int value) {
        prerollRequest = value;
    }
}
