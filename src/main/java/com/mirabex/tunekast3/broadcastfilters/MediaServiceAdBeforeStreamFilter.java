/*
 * Reacts to native media player events while pre-roll audio plays before the stream, turning each
 * one into UI actions, log lines and pre-roll completion calls on the shared
 * AudioServiceController. Start clears the stream-interrupt flag and shows the playing radio
 * state. Stop, pause and resume either end the pre-roll through onPreRollAudioFinished or move on
 * through runNextPlay. The state controller's pre-roll processing flag gates the stop handling, so
 * a stop that arrives once that flag is off is only logged.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * A broadcast filter that is used for pre roll audio
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
    /**
     * C'or
     */
    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_AD_BEFORE_STREAM;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }

    /**
     * Shows buffering only when the controller reports non-radio audio playing; otherwise nothing
     * is shown and false is returned.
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
        // Cleared on start so that a flag set by an earlier interrupted stop does not carry over
        // into this playback.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PlayRadio", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position) {

        audioServiceController.log("Stop ad before stream");

        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {

            // The ad-played flag is reset before the stop context is examined, so it is cleared
            // for every context, including unrecognised ones.
            audioServiceController.getStateController().setAudioAdPlayed(false);

            audioServiceController.log("Stopping Ad Audio....");

            // Interrupt and user stops both show the paused UI and finish with both flags false,
            // and an interrupt also marks the stream interrupted. End and error stops skip the UI
            // update and pass true as the third argument instead.
            if (stoppingContext == MediaPlayerService.STOP_INTERRUPT) {
                audioServiceController.log("Ad Audio Stop by interupt");
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_USER) {
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_END) {
                audioServiceController.log("Ad Audio Stop by end");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else if (stoppingContext == MediaPlayerService.STOP_ERROR) {
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else {
                // An unrecognised context changes no pre-roll state apart from the ad-played flag
                // already cleared above, yet the method still returns true.
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        // A pause is handled as the end of the pre-roll, with the same UI action and arguments as
        // a user stop.
        audioServiceController.log("Paused ad before strea - call finished");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        audioServiceController.runNextPlay();
        return true;
    }
}
