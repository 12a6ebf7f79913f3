/*
 * Handles native player events for spoken weather audio, whose progress is tracked by lead,
 * forecast and pre-roll started flags on the controller's weather audio object. Start, buffering,
 * pause and resume only log and keep the paused radio UI. On stop, those flags decide whether to
 * record a play error, continue through continuePlayAudioWeather, or tell the weather audio
 * listener that audio stopped and clear its stored audio service state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {
    /**
     * C'or
     */
    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_WEATHER;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }


    /**
     * A user stop is only logged and returns true. Every other context needs weather audio to be
     * present with its lead part started; otherwise an error is logged and false is returned.
     */
    @Override
    public boolean onStopNative(int stoppingContext, int position) {
        boolean processed = false;

        if (stoppingContext == MediaPlayerService.STOP_USER) {
            processed = true;
            LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
        }
        else {
            if (audioServiceController.getWeatherAudio() != null) {
                if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
                    // Before the forecast starts, any stop that reaches this point continues the
                    // sequence, and STOP_ERROR first flags a lead error. After the forecast
                    // starts, only a natural end continues, and only if the pre-roll part has not
                    // started.
                    if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
                        if (stoppingContext == MediaPlayerService.STOP_END) {
                            // Example: lead, forecast and pre-roll are all started and STOP_END
                            // arrives, so the listener is notified, its stored state is cleared
                            // and true is returned.
                            if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
                                processed = true;
                                // The listener is optional; without one the stop is still reported
                                // as processed.
                                if (audioServiceController.getWeatherAudioListener() != null) {
                                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                                }
                            } else {
                                processed = true;
                                audioServiceController.continuePlayAudioWeather();
                            }
                        }
                        else {
                            // Interrupt, error or unrecognised contexts after the forecast has
                            // started end the weather audio through the listener, and only
                            // STOP_ERROR also records a forecast error.
                            if (stoppingContext == MediaPlayerService.STOP_ERROR) {
                                audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                            }
                            processed = true;
                            if (audioServiceController.getWeatherAudioListener() != null) {
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                        }
                    } else {
                        if (stoppingContext == MediaPlayerService.STOP_ERROR) {
                            audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                        }
                        processed = true;
                        audioServiceController.continuePlayAudioWeather();
                    }
                }
                else {
                    LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
                }
            }
            else {
                LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
            }
        }

        return processed;
    }

    @Override
    public boolean onBufferingNative() {
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        audioServiceController.log("Paused Weather audio");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        audioServiceController.updateUi("com.mirabex.WWTCAMAudioUiController.PauseRadio", null);
        return true;
    }


}
