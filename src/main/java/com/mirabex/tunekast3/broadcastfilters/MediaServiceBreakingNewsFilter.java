/*
 * Reacts to native player events while breaking news audio plays, driving the
 * AudioServiceController's UI, breaking-news playing flag, periodic UI timer and next-play logic.
 * Start clears the interrupt flag and marks breaking news as playing. Stop is gated by the state
 * controller's breaking-news processing flag, and pause ends the item the same way a user stop
 * does.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * A broadcast filter that is used to play breaking news audio
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
    /**
     * C'or
     */
    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_BREAKING_NEWS;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    /**
     * Returns true, after showing the buffering radio state, only when the controller reports
     * non-radio audio playing.
     */
    @Override
    public boolean onBufferingNative() {
        boolean processed = false;
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.BufferingRadio", null);
            processed = true;
        }

        return processed;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PlayRadio", null);
        audioServiceController.setBreakingNewsPlaying(true);

        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position) {

        audioServiceController.log("Stop breaking news");

        // Once the state controller stops reporting breaking news as being processed, a stop is
        // only logged, so a late stop event neither finishes nor replays it again.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {

            audioServiceController.log("Stopping news....");

            // Each recognised context first stops the periodic breaking news UI timer. Interrupt
            // and user stops show the paused UI and finish playback with both flags false, and an
            // interrupt also marks the stream interrupted. End and error stops call
            // playBreakingNews instead of finishing.
            if (stoppingContext == MediaPlayerService.STOP_INTERRUPT) {
                audioServiceController.log("Stop news by interupt");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_USER) {
                audioServiceController.log("Stop news by User");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_END) {
                audioServiceController.log("Stop news by end");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.playBreakingNews();
            } else if (stoppingContext == MediaPlayerService.STOP_ERROR) {
                audioServiceController.log("Stop news by error - play");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.playBreakingNews();
            } else {
                // An unrecognised context leaves the UI timer running and still returns true.
                audioServiceController.log("Stop news, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        // A pause is treated as finished breaking news with the same arguments as a user stop, but
        // the periodic UI timer is not stopped on this path.
        audioServiceController.log("Paused breaking news - call finished");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        // Resume hands over to runNextPlay rather than updating the UI itself.
        audioServiceController.log("Resume: breaking news - call next");
        audioServiceController.runNextPlay();
        return true;
    }
}
