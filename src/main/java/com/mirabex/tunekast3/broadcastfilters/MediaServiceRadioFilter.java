package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * A broadcast filter that is used to play radio audio
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {

    /**
     * C'or
     */
    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    /**
     * A helper to send audio start and stop notifications to nielsen.
     */
    private NielsenHelper nielsenHelper;

    /**
     * Sets a new helper to send audio start and stop notifications to nielsen.
     *
     * @param value a new helper to send audio start and stop notifications to nielsen.
     */
    public void setNielsenHelper(NielsenHelper value) {
        // Must be set before onStartClib or onStopClib runs, since both call the helper without a
        // null check.
        nielsenHelper = value;
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_RADIO;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

    /**
     * Updates the UI when the radio stream is buffering.
     */
    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.BufferingRadio", null);
        return true;
    }

    /**
     * Show percent buffered of the current audio stream
     *
     * @param bufferPercent percent buffered of the current audio stream
     */
    @Override
    public boolean onStreamBuffering(int bufferPercent) {
        Bundle data = null;
        // A negative percent still sends the update, but with null data instead of a bundle.
        if (bufferPercent >= 0) {
            data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);
        }
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.BufferingStreamPercent", data);
        return true;
    }

    /**
     * Updates the UI and notifies nielsen when the radio stream starts playing.
     */
    @Override
    public boolean onStartClib() {
        // Clears the interrupt flag that a context 2 stop sets. Analytics, UI and nielsen follow
        // in that order.
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PlayRadio", null);
        nielsenHelper.play();
        return true;
    }

    /**
     * Updates the UI and notifies nielsen when the radio stream stops playing.
     *
     * @param stoppingContext context via which we stop playing
     */
    @Override
    public boolean onStopClib(int stoppingContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        // Only context 2 sets the interrupt flag. Every context then resets the start sequence,
        // sends the radio-off event, pauses the UI and notifies nielsen.
        if (stoppingContext == MediaPlayerService.STOP_INTERRUPT)
        {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }

        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        nielsenHelper.stop();
        return true;
    }
}
