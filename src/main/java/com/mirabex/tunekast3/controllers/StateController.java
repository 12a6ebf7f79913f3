/*
 * Holds three independent flags for the radio's pre-roll ad, its start sequence and its breaking
 * news. Callers set and read them with no checks, no required order and no synchronization between
 * them.
 */
package com.mirabex.tunekast3.controllers;

/**
 * What the radio's start sequence and breaking news are doing.
 */
public class StateController {

    private boolean audioAdPlayed;
    private boolean startSequencePlayed;
    private boolean breakingNewsPlaying;

    /**
     * @return whether the ad before the stream is playing
     */
    public boolean isProcessingPreRollAudio() {
        // Returns the flag that setAudioAdPlayed stores, and nothing else writes it.
        return audioAdPlayed;
    }

    public void setAudioAdPlayed(boolean value) {
        audioAdPlayed = value;
    }

    public boolean isStartSequencePlayed() {
        return startSequencePlayed;
    }

    public void setStartSequencePlayed(boolean value) {
        startSequencePlayed = value;
    }

    public boolean isProcessingBreakingNews() {
        return breakingNewsPlaying;
    }

    public void setBreakingNewsPlaying(boolean value) {
        breakingNewsPlaying = value;
    }
}
