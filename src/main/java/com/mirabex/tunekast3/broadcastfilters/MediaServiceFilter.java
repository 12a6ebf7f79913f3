/*
 * Base for per-context event handlers. AudioServiceController stores each one under its
 * getFilterContext and calls it for every media-service event in that context. A false result is
 * only logged there as unprocessed. Subclasses override only the events they handle and reach
 * playback through the shared controller.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the media service's events for one audio context. Each event method returns whether
 * the filter processed the event; none does unless a filter overrides it.
 */
public abstract class MediaServiceFilter {

    /**
     * The controller that created this filter and routes events to it.
     */
    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    /**
     * The key under which the controller's HashMap stores this filter, so two filters with the
     * same context replace each other.
     */
    public abstract int getFilterContext();

    public abstract String getName();

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stoppingContext) {
        return false;
    }

    public boolean onStreamBuffering(int bufferPercent) {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    /**
     * position is passed through unchanged from AudioServiceController.onStopNative.
     */
    public boolean onStopNative(int stoppingContext, int position) {
        return false;
    }

    public boolean onPauseNative(int position) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }

    public boolean onBufferingPercentNative(int bufferPercent) {
        return false;
    }
}
