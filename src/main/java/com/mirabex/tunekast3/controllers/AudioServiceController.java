/*
 * Central player for the station. It owns one MediaPlayerService, tags every play call with an
 * audio context, and routes each event coming back from the service to the MediaServiceFilter
 * registered for that context. configure must set the StationProfile, and initialize must create
 * the service and filters, before any play method runs, because the play methods use both. Shared
 * state ties the playback sequences together: the StateController flags, the current episode info,
 * the saved positions, the weather progress and the breaking-news index. For example, playRadio
 * may play the ad first, and onPreRollAudioFinished then calls runNextPlay for the stream. UI
 * state goes out as broadcasts through updateUi.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the station's audio through the media service and hands each of its events to the filter
 * of the audio context that is playing.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, MediaPlayerService.Listener {

    /**
     * Audio context ids. They are the tags passed to the media service with each play call and are
     * compared against getRawAudioServiceContext.
     */
    public static final int CONTEXT_RADIO = 0;
    public static final int CONTEXT_EPISODE = 1;
    public static final int CONTEXT_AD_BEFORE_STREAM = 2;
    public static final int CONTEXT_BREAKING_NEWS = 4;
    public static final int CONTEXT_WEATHER = 6;
    public static final int CONTEXT_ALARM_INTRO = 7;

    /**
     * Connect timeout and read timeout for the weather request, in milliseconds, each applied
     * separately.
     */
    private static final int WEATHER_TIMEOUT = 10000;

    @Inject
    private LocationProvider locationProvider;

    private Context appContext;
    private Handler mainHandler;
    private StationProfile stationProfile;
    private MediaPlayerService mediaService;
    private AudioManager audioManager;
    /**
     * Filled by initialize, keyed by each filter's getFilterContext, and emptied by dispose.
     */
    private final Map<Integer, MediaServiceFilter> filters = new HashMap<Integer, MediaServiceFilter>();
    private final StateController stateController = new StateController();
    private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();

    /**
     * The last action sent through updateUi; the breaking-news timer re-sends it.
     */
    private volatile String currentUiState;
    private boolean streamInterrupt;

    private EpisodeInfo episodeInfo = new EpisodeInfo("", "", "");
    /**
     * Both start as the same empty EpisodeInfo, so before the first changeEpisodeUrl the previous
     * and current info are one object.
     */
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /** Saved positions, by the URL of the audio that was playing. */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;

    /**
     * Recorded when a breaking-news run starts, so the stream resumes afterwards only if it was
     * playing then.
     */
    private boolean radioPlayedBeforeNews;
    /**
     * Index of the next breaking-news item to play; reset to 0 only when a new run starts.
     */
    private int breakingNewsIndex;
    private Timer breakingNewsUiTimer;

    /**
     * A separate MediaPlayer for the looping alarm, outside the media service. alarmUrl keeps the
     * prepared source, with ASSET_PREFIX for assets, for playAlarmOnce to play through the
     * service.
     */
    private MediaPlayer alarmPlayer;
    private String alarmUrl;

    /**
     * @param object the StationProfile to play
     */
    @Override
    public void configure(Context context, Object object) {
        // Only stores the profile; the cast throws ClassCastException when another type is passed.
        stationProfile = (StationProfile) object;
    }

    @Override
    public void initialize(Context context, int flagsToInitialize) {
        // The application context is kept rather than the caller's, so this singleton does not
        // hold on to the activity that initialized it.
        appContext = context.getApplicationContext();
        // Bound to the main looper, so weather results, alarm callbacks and timer ticks posted
        // here run on the main thread, whatever thread posts them.
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // This controller is passed as the service's Listener.
        mediaService = new MediaPlayerService(appContext, this);
        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        radioFilter.setNielsenHelper(new NielsenHelper());
        MediaServiceFilter[] all = {radioFilter, new MediaServiceEpisodeFilter(this), new MediaServiceAdBeforeStreamFilter(this),
                new MediaServiceBreakingNewsFilter(this), new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this)};
        for (MediaServiceFilter filter : all) {
            filters.put(filter.getFilterContext(), filter);
        }
    }

    @Override
    public boolean isInitialized() {
        // True from initialize until dispose, which sets the service to null.
        return mediaService != null;
    }

    @Override
    public void dispose() {
        // Stops the UI timer and releases the alarm player before the media service, then forgets
        // the filters. Afterwards isInitialized is false until initialize runs again.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        shutdownAlarm();
        if (mediaService != null) {
            mediaService.release();
            mediaService = null;
        }
        filters.clear();
    }

    @Override
    public int getName() {
        return 1;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    /**
     * Remembers the action as the current UI state and broadcasts it with the data as extras.
     */
    public void updateUi(String action, Bundle data) {
        currentUiState = action;
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtras(data);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    // The media service's events, each to the filter of its audio context.

    private void dispatched(boolean processed, String event, int audioContext) {
        // A filter that returns false only causes a log line, such as "Event startClib of audio
        // context 4 not processed"; nothing else happens.
        if (!processed) {
            log("Event " + event + " of audio context " + audioContext + " not processed");
        }
    }

    private MediaServiceFilter filter(int audioContext) {
        return filters.get(audioContext);
    }

    public void onBufferingClib(int audioContext) {
        dispatched(filter(audioContext).onBufferingClib(), "bufferingClib", audioContext);
    }

    public void onStartClib(int audioContext) {
        dispatched(filter(audioContext).onStartClib(), "startClib", audioContext);
    }

    public void onStopClib(int audioContext, int stoppingContext) {
        dispatched(filter(audioContext).onStopClib(stoppingContext), "stopClib", audioContext);
    }

    public void onStreamBuffering(int audioContext, int bufferPercent) {
        dispatched(filter(audioContext).onStreamBuffering(bufferPercent), "streamBuffering", audioContext);
    }

    public void onBufferingNative(int audioContext) {
        dispatched(filter(audioContext).onBufferingNative(), "bufferingNative", audioContext);
    }

    public void onStartNative(int audioContext) {
        dispatched(filter(audioContext).onStartNative(), "startNative", audioContext);
    }

    public void onStopNative(int audioContext, int stoppingContext, int position) {
        dispatched(filter(audioContext).onStopNative(stoppingContext, position), "stopNative", audioContext);
    }

    public void onPauseNative(int audioContext, int position) {
        dispatched(filter(audioContext).onPauseNative(position), "pauseNative", audioContext);
    }

    public void onResumeNative(int audioContext) {
        dispatched(filter(audioContext).onResumeNative(), "resumeNative", audioContext);
    }

    public void onBufferingPercentNative(int audioContext, int bufferPercent) {
        dispatched(filter(audioContext).onBufferingPercentNative(bufferPercent), "bufferingPercentNative", audioContext);
    }

    // Radio

    /**
     * Plays the station's ad first when it has one and the start sequence hasn't played it, else
     * the stream.
     */
    public void playRadio() {
        String preRollUrl = stationProfile.getPreRollUrl();
        // The ad plays once per start sequence. The first call that finds a pre-roll URL sets the
        // flag, and later calls go straight to the stream until resetStartSequence clears it.
        if (!TextUtils.isEmpty(preRollUrl) && !stateController.isStartSequencePlayed()) {
            // Starting other audio drops any weather run, so isWeatherAudioPlay then reports
            // false.
            weatherAudio = null;
            stateController.setStartSequencePlayed(true);
            stateController.setAudioAdPlayed(true);
            mediaService.playFile(preRollUrl, CONTEXT_AD_BEFORE_STREAM, 0);
        } else {
            runNextPlay();
        }
    }

    public void onPreRollAudioFinished(long time, boolean skipped, boolean continuePlay) {
        log("Pre-roll finished at " + time + (skipped ? ", skipped" : ""));
        // The ad flag is cleared either way, but only continuePlay starts the stream; time and
        // skipped are only logged.
        stateController.setAudioAdPlayed(false);
        if (continuePlay) {
            runNextPlay();
        }
    }

    /**
     * The next playRadio starts with the ad again.
     */
    public void resetStartSequence() {
        stateController.setStartSequencePlayed(false);
    }

    public void pauseRadio() {
        // Stops whatever the service is playing, in any context.
        mediaService.stop();
    }

    /**
     * Plays the stream: what follows an ad, breaking news or an interrupted stream.
     */
    public void runNextPlay() {
        weatherAudio = null;
        mediaService.playStream(stationProfile.getStreamUrl(), CONTEXT_RADIO);
    }

    public void setStreamInterrupt(boolean value) {
        streamInterrupt = value;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    public boolean isRadioInterrupted() {
        // Reads the same flag as isStreamInterrupt.
        return streamInterrupt;
    }

    /**
     * @return whether the stream or its ad is playing or buffering
     */
    public boolean isRadioPlaying() {
        int audioContext = getRawAudioServiceContext();
        int state = getRawAudioServiceState();
        // The ad before the stream counts as radio here, so an ad that is still buffering makes
        // this true.
        return (audioContext == CONTEXT_RADIO || audioContext == CONTEXT_AD_BEFORE_STREAM)
                && (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    /**
     * @return whether an ad before the stream or breaking news is playing
     */
    public boolean isPlayingNotRadio() {
        return stateController.isProcessingPreRollAudio() || stateController.isProcessingBreakingNews();
    }

    public boolean isBuffering() {
        return getRawAudioServiceState() == MediaPlayerService.STATE_BUFFERING;
    }

    public int getRawAudioServiceState() {
        // Without a service these report stopped and radio, so callers before initialize or after
        // dispose see idle radio.
        return mediaService == null ? MediaPlayerService.STATE_STOPPED : mediaService.getState();
    }

    public int getRawAudioServiceContext() {
        return mediaService == null ? CONTEXT_RADIO : mediaService.getAudioContext();
    }

    public boolean getRawIsMediaServiceAvalable() {
        return mediaService != null;
    }

    /**
     * Runs the listener on the handler once the media service is there.
     */
    public void isReadyAsync(Runnable readyListener, Handler handler) {
        if (mediaService != null) {
            // Without a service the listener is never posted, not even later.
            handler.post(readyListener);
        }
    }

    public String getCurrentServiceUrl() {
        return stationProfile == null ? null : stationProfile.getStreamUrl();
    }

    public StateController getStateController() {
        return stateController;
    }

    // Volume, of the music stream

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Clamped to the range 0 to max before it is set: with a max of 15, 20 becomes 15 and -3
        // becomes 0. Flags 0 means no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, getMaxVolume())), 0);
    }

    public int getVolumePercent() {
        // Integer division: volume 7 of max 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // Episodes

    public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl) {
        // The old info is kept as previous, so a caller can compare the two after a change.
        previousEpisodeInfo = episodeInfo;
        episodeInfo = new EpisodeInfo(episodeId, episodeUrl, prerollUrl);
    }

    /**
     * Resumes the paused episode; otherwise plays its pre-roll first when it has one, else the
     * episode from its saved position.
     */
    public void playEpisode() {
        // A paused current episode resumes where it paused; anything else starts a new play.
        if (isEpisodeSame() && getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED) {
            mediaService.resume();
            return;
        }
        weatherAudio = null;
        // Published for the UI before play starts, in both branches.
        mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeUrl());
        // The pre-roll plays unless its state is 5. The state is set to 4 while it plays, and the
        // UI is sent STOP_EPISODE with the track hidden.
        if (!TextUtils.isEmpty(episodeInfo.getPrerollUrl()) && episodeInfo.getPrerollRequest() != 5) {
            episodeInfo.setPrerollRequest(4);
            Bundle data = new Bundle();
            data.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, true);
            updateUi(AudioUiController.STOP_EPISODE, data);
            mediaService.playFile(episodeInfo.getPrerollUrl(), CONTEXT_EPISODE, 0);
        } else {
            // Starts at the position saved for this URL, or at 0 when none was saved.
            Integer position = episodePositions.get(episodeInfo.getEpisodeUrl());
            mediaService.playFile(episodeInfo.getEpisodeUrl(), CONTEXT_EPISODE, position == null ? 0 : position);
        }
    }

    public void pauseEpisode() {
        // Pause, seek, position and duration act only in the episode context; in any other context
        // they do nothing or report 0.
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            mediaService.pause();
        }
    }

    public void stopEpisode() {
        if (!isEpisodeStopped()) {
            mediaService.stop();
        }
    }

    public void seekPlayingPosition(int position) {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            mediaService.seekTo(position);
        }
    }

    public int getEpisodePosition() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? mediaService.getPosition() : 0;
    }

    public int getEpisodeDuration() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? mediaService.getDuration() : 0;
    }

    public boolean isEpisodePlaying() {
        int state = getRawAudioServiceState();
        return getRawAudioServiceContext() == CONTEXT_EPISODE
                && (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
    }

    /**
     * @return whether the media service holds the current episode or its pre-roll
     */
    public boolean isEpisodeSame() {
        String url = mediaService.getUrl();
        // Matching the pre-roll URL also counts, so a paused pre-roll resumes through playEpisode.
        return getRawAudioServiceContext() == CONTEXT_EPISODE && url != null
                && (url.equals(episodeInfo.getEpisodeUrl()) || url.equals(episodeInfo.getPrerollUrl()));
    }

    public boolean isEpisodeStopped() {
        return getRawAudioServiceContext() != CONTEXT_EPISODE || getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED;
    }

    public boolean isEpisodeAdComplete() {
        // True in every state except 4: a state of 0 or 5 reports the ad as complete.
        return episodeInfo.getPrerollRequest() != 4;
    }

    /**
     * Keeps the position of the audio that was playing, so that playing it again starts there.
     */
    public void saveLastEpisodePosition(int position) {
        // Keyed by the service's current URL, which may be the pre-roll's URL rather than the
        // episode URL in episodeInfo.
        episodePositions.put(mediaService.getUrl(), position);
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    // Weather

    /**
     * Asks the station's weather service for the audio of the last known location, then plays its
     * lead, forecast and pre-roll in turn. The listener hears each failure on the main thread.
     */
    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        // The listener keeps the context that was playing, or null when the service was stopped,
        // in the form restoreCurrent takes.
        listener.setStoredAudioServiceState(getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED
                ? null : Integer.valueOf(getRawAudioServiceContext()));
        LocationPair location = locationProvider.getLastestLocationPair();
        // Without a known location nothing is requested, and the listener hears
        // onFailReceiveLocation at once on the calling thread.
        if (location == null) {
            listener.onFailReceiveLocation();
            return;
        }
        // The query is built by plain concatenation, for example base?lat=52.1&lon=4.3.
        final String url = stationProfile.getWeatherServiceUrl() + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
        // The request runs on its own thread, and the result comes back through mainHandler, so
        // the listener and playback run on the main thread.
        new Thread(new Runnable() {
            public void run() {
                WeatherAudio answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(WEATHER_TIMEOUT);
                    connection.setReadTimeout(WEATHER_TIMEOUT);
                    Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    answer = new Gson().fromJson(reader, WeatherAudio.class);
                    reader.close();
                } catch (Exception ex) {
                    LogFactory.get().e(AudioServiceController.class, "Weather service failed: " + url, ex);
                }
                final WeatherAudio result = answer;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (result == null) {
                            listener.onFailReceiveWeather();
                        } else if (!TextUtils.isEmpty(result.getError())) {
                            listener.onErrorFromService(result.getError());
                        } else {
                            weatherAudio = result;
                            continuePlayAudioWeather();
                        }
                    }
                });
            }
        }, "WeatherRequest").start();
    }

    /**
     * Plays the next part of the weather audio: lead, forecast, then pre-roll.
     */
    public void continuePlayAudioWeather() {
        String next;
        // Each call marks and plays the first part not yet started. Once the lead and forecast
        // have started, every further call takes the pre-roll branch.
        if (!weatherAudio.isLeadAudioStarted()) {
            weatherAudio.setLeadAudioStarted(true);
            next = weatherAudio.getLeadUrl();
        } else if (!weatherAudio.isForecastAudioStarted()) {
            weatherAudio.setForecastAudioStarted(true);
            next = weatherAudio.getForecastUrl();
        } else {
            weatherAudio.setPreRollAudioStarted(true);
            next = weatherAudio.getPreRollUrl();
        }
        mediaService.playFile(next, CONTEXT_WEATHER, 0);
    }

    public boolean isWeatherAudioPlay() {
        return weatherAudio != null;
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    /**
     * Ends the weather audio and plays again what played before it.
     *
     * @param state the audio context that played, as handed to the weather listener, or null
     */
    public void restoreCurrent(Object state) {
        weatherAudio = null;
        // Integer.valueOf(...).equals is false for a null state, so when nothing was stored
        // nothing plays.
        if (Integer.valueOf(CONTEXT_EPISODE).equals(state)) {
            playEpisode();
        } else if (Integer.valueOf(CONTEXT_RADIO).equals(state) || Integer.valueOf(CONTEXT_AD_BEFORE_STREAM).equals(state)) {
            playRadio();
        }
    }

    // Breaking news

    /**
     * Plays the station's next breaking-news item; with none left, breaking news finishes.
     */
    public void playBreakingNews() {
        // When breaking news is not already processing, the run starts fresh: the index goes to 0
        // and the radio state is recorded. Otherwise the call continues with the next item.
        if (!stateController.isProcessingBreakingNews()) {
            weatherAudio = null;
            radioPlayedBeforeNews = isRadioPlaying();
            breakingNewsIndex = 0;
            setBreakingNewsPlaying(true);
        }
        List<String> items = stationProfile.getBreakingNewsUrls();
        // With three URLs, successive calls play items 0, 1 and 2; the fourth call finds index 3
        // and finishes the run.
        if (items != null && breakingNewsIndex < items.size()) {
            mediaService.playFile(items.get(breakingNewsIndex++), CONTEXT_BREAKING_NEWS, 0);
            startTimerForPeriodicallyBreakingNewsUIUpdate();
        } else {
            // Finishing with continuePlay true resumes the stream if the radio was playing before
            // the news.
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
        }
    }

    public void setBreakingNewsPlaying(boolean value) {
        stateController.setBreakingNewsPlaying(value);
    }

    /**
     * Ends breaking news; with continuePlay the stream plays again when the radio played before.
     */
    public void onBreakingNewsFinishPlaying(long time, boolean skipped, boolean continuePlay) {
        log("Breaking news finished at " + time + (skipped ? ", skipped" : ""));
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        setBreakingNewsPlaying(false);
        if (continuePlay && radioPlayedBeforeNews) {
            runNextPlay();
        }
    }

    private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Any running timer is cancelled first, so each item starts exactly one fresh timer.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        breakingNewsUiTimer = new Timer("BreakingNewsUiTimer");
        // After a one-second delay and then every second, each tick posts to the main thread and
        // re-broadcasts the last UI state while breaking news is processing.
        breakingNewsUiTimer.schedule(new TimerTask() {
            public void run() {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (stateController.isProcessingBreakingNews() && currentUiState != null) {
                            updateUi(currentUiState, null);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        // A null timer is skipped, so this can be called any number of times.
        if (breakingNewsUiTimer != null) {
            breakingNewsUiTimer.cancel();
            breakingNewsUiTimer = null;
        }
    }

    // Alarm

    /**
     * Prepares the alarm audio from a URL or an asset; the callback runs on the main thread.
     */
    public void prepareAlarm(String url, boolean isAsset, final Runnable alarmPreparedCallback) {
        // Any earlier alarm player is released first, so at most one is held.
        shutdownAlarm();
        alarmUrl = isAsset ? MediaPlayerService.ASSET_PREFIX + url : url;
        alarmPlayer = new MediaPlayer();
        alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The callback goes through mainHandler, so it runs on the main thread.
                mainHandler.post(alarmPreparedCallback);
            }
        });
        try {
            MediaPlayerService.setDataSource(appContext, alarmPlayer, alarmUrl);
            alarmPlayer.prepareAsync();
        } catch (Exception ex) {
            LogFactory.get().e(AudioServiceController.class, "Can't prepare the alarm " + alarmUrl, ex);
        }
    }

    public void setAlarmVolume(float value) {
        if (alarmPlayer != null) {
            alarmPlayer.setVolume(value, value);
        }
    }

    /**
     * Plays the alarm once as the alarm intro, which goes on to the radio.
     */
    public void playAlarmOnce() {
        // Needs an earlier prepareAlarm; after shutdownAlarm the URL is null and nothing plays.
        if (alarmUrl != null) {
            weatherAudio = null;
            mediaService.playFile(alarmUrl, CONTEXT_ALARM_INTRO, 0);
        }
    }

    public void playAlarmLoop() {
        if (alarmPlayer != null) {
            alarmPlayer.setLooping(true);
            alarmPlayer.start();
        }
    }

    public void stopPlayAlarm() {
        if (alarmPlayer != null && alarmPlayer.isPlaying()) {
            // Pauses and seeks to 0 rather than stopping, so the prepared player can start again
            // from the beginning.
            alarmPlayer.pause();
            alarmPlayer.seekTo(0);
        }
        // The intro played through the service is stopped too, but only while it is the service's
        // current context and not already stopped.
        if (getRawAudioServiceContext() == CONTEXT_ALARM_INTRO && getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED) {
            mediaService.stop();
        }
    }

    public void shutdownAlarm() {
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        // Cleared along with the player, so playAlarmOnce does nothing afterwards.
        alarmUrl = null;
    }

    /**
     * The alarm intro has ended, or failed: the radio follows.
     */
    public void continueAlarmIntro(boolean afterError) {
        log("Alarm intro finished" + (afterError ? " with an error" : ""));
        // The radio follows in both cases, under the ad rules of playRadio.
        playRadio();
    }
}
