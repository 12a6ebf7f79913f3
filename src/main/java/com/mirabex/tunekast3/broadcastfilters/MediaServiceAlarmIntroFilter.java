/*
 * Handles native player events for the alarm intro, keeping the UI in its paused radio state for
 * start, buffering, pause and resume. Only stop carries logic: a natural end or an error hands
 * control to continueAlarmIntro with the error flag set to match, while a user stop is only
 * logged.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    /** C'or */
    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);

    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_ALARM_INTRO;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

    /**
     * Returns false for an interrupt or any other context, so those stops are not reported as
     * processed. Example: STOP_ERROR calls continueAlarmIntro(true) and returns true.
     */
    @Override
    public boolean onStopNative(int stoppingContext, int position) {
        boolean processed = false;

        if (stoppingContext == MediaPlayerService.STOP_USER) {
            processed = true;
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        }
        else if (stoppingContext == MediaPlayerService.STOP_END) {
            processed = true;
            audioServiceController.continueAlarmIntro(false);
        }
        else if (stoppingContext == MediaPlayerService.STOP_ERROR) {
            processed = true;
            audioServiceController.continueAlarmIntro(true);
        }

        return processed;
    }

    /**
     * Buffering shows the paused radio state rather than a buffering one, matching every other
     * event this filter handles.
     */
    @Override
    public boolean onBufferingNative() {
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        audioServiceController.log("Paused Alarm intro");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Alarm intro");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }


}
