/*
 * Handles native player events for podcast episodes, turning them into episode UI actions, saved
 * playback positions and the next playback step on the AudioServiceController. The episode info's
 * preroll request value ties an episode to its preroll: a stop that arrives while it is 4 moves it
 * to 5 and calls playEpisode, and positions are saved only while the relevant value is 5.
 * Interrupt-like stops compare the current and previous episode IDs to decide whose preroll value
 * governs that save.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * A broadcast filter that is used to play podcast audio
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    /**
     * C'or
     */
    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_EPISODE;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean processed = false;

        // The reverse of the radio-type filters: buffering is shown only when the controller does
        // not report non-radio audio playing.
        if (!audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.BufferingEpisode", null);
            processed = true;
        }

        return processed;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PlayEpisode", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position) {

        // The stopped-episode UI is sent for every stop context before the context is examined,
        // and is sent again with EPISODE_HIDE_TRACK false when the preroll hand-off happens.
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.StoppedEpisode", null);

        audioServiceController.log("Stop episode");

        if (stoppingContext == MediaPlayerService.STOP_END
                || stoppingContext == MediaPlayerService.STOP_USER
                || stoppingContext == MediaPlayerService.STOP_ERROR) {

            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");

            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
                // means that preroll is completed - start play next one
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                // Because the value was moved to 5 before playEpisode, the next end, user or error
                // stop takes the else branch instead of starting the episode again. The position
                // of the item that just stopped is saved before the episode starts.
                audioServiceController.saveLastEpisodePosition(position);
                Bundle data = new Bundle();
                data.putBoolean("EPISODE_HIDE_TRACK", false);
                audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.StoppedEpisode", data);
                audioServiceController.playEpisode();
            } else {
                // Values other than 0, 4 and 5 only reach the final log line. With 0 or 5 the
                // episode audio URL is overwritten, and runNextPlay is called only if the stream
                // was marked interrupted earlier.
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                        || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                    if (audioServiceController.isStreamInterrupt()) {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    } else {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        } else if (stoppingContext == MediaPlayerService.STOP_INTERRUPT
                || stoppingContext == 4
                || stoppingContext == 5) {
            // Stop contexts 4 and 5 go through the same ID comparison as STOP_INTERRUPT.
            audioServiceController.log("Stop episode: stop context = " + stoppingContext);
            String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
            // Nothing is saved unless both IDs are non-empty. When the IDs match, ignoring case,
            // the current episode's preroll value must be 5; when they differ, the previous
            // episode's value must be 5. Example: current "a" and previous "A" count as the same
            // episode.
            if (!TextUtils.isEmpty(currentEpisodeId) &&
                !TextUtils.isEmpty(previousEpisodeId)) {

                // episode was interupted
                if (currentEpisodeId.equalsIgnoreCase(previousEpisodeId)) {
                    audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
                    if(audioServiceController.getEpisodeInfo().getPrerollRequest()== 5)
                    {
                        audioServiceController.saveLastEpisodePosition(position);
                    }
                } else {
                    audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
                    if(audioServiceController.getPreviousEpisodeInfo().getPrerollRequest()== 5)
                    {
                        audioServiceController.saveLastEpisodePosition(position);
                    }
                }

            }
        }
        else {
            audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int position) {

        // A pause saves the position only when the value is 5, the state set after the preroll
        // hand-off in onStopNative.
        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
            audioServiceController.saveLastEpisodePosition(position);
        }

        audioServiceController.log("Paused episode");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseEpisode", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.ResumeEpisode", null);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int bufferPercent) {
        boolean processed = false;
        // Percentages are forwarded under BUFFER_PERCENT only while the controller reports an
        // episode playing; otherwise nothing is sent and false is returned.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);
            audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.BufferingEpisodePercent", data);
            processed = true;
        }

        return processed;
    }
}
