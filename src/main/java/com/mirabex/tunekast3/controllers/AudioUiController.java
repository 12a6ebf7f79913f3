/*
 * Keeps the radio stream and episode player views in step with the audio service and turns taps on
 * them into service commands. Views register through addRadioPlayerView and addEpisodePlayerView;
 * each is wrapped in a ViewContainer and kept in a map keyed by its ViewGroup. The broadcast
 * receiver maps each service action to updateRadioUi or updateEpisodeUi, which redraw every
 * container in the matching map, and actions that start or buffer one side also show the other
 * side as paused. Four Timers drive periodic work: episode position polling, the hold-to-seek
 * counter, volume polling and the volume menu auto-close, and each hands its view work to
 * handlerWrapper. initialize has to run before any view is added, because the listener wiring uses
 * appContext and handlerWrapper; dispose unregisters the receiver, clears both maps and cancels
 * the position, counting and volume timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Audio player controller: update UI, change track player parameters etc.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Application context, set in initialize and null before it. It is used for broadcasts, string
     * lookups, animation loading and the volume thumb drawable, so views added before initialize
     * would fail when their listeners are wired.
     */
    private Context appContext;

    /**
     * Each of these action strings plays two roles. getIntentFilter registers it as a broadcast
     * action, and updateRadioUi and updateEpisodeUi also accept it as the name of the UI state to
     * draw.
     */
    public static final String BUFFERING_RADIO = "com.mirabex.WWTCAMAudioUiController.BufferingRadio";
    public static final String PLAY_RADIO = "com.mirabex.WWTCAMAudioUiController.PlayRadio";

    /**
     * The episode actions follow the same pattern. Some receiver branches also pass the intent
     * extras on, and updateEpisodeUi reads EXTRA_EPISODE_HIDE_TRACK from them.
     */
    public static final String BUFFERING_EPISODE = "com.mirabex.WWTCAMAudioUiController.BufferingEpisode";
    public static final String RECONNECTED_STREAM = "com.mirabex.WWTCAMAudioUiController.ReconnectedStream";
    /**
     * Both percent actions carry the MediaPlayerService.BUFFER_PERCENT int extra. The stream value
     * is shown as text, and the episode value becomes the seek bar's secondary progress.
     */
    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.WWTCAMAudioUiController.BufferingStreamPercent";
    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.WWTCAMAudioUiController.BufferingEpisodePercent";
    public static final String STREAM_ERROR = "com.mirabex.WWTCAMAudioUiController.StreamError";
    public static final String PLAY_EPISODE = "com.mirabex.WWTCAMAudioUiController.PlayEpisode";
    public static final String PAUSE_RADIO = "com.mirabex.WWTCAMAudioUiController.PauseRadio";
    public static final String STOP_EPISODE = "com.mirabex.WWTCAMAudioUiController.StoppedEpisode";
    public static final String RESUME_EPISODE = "com.mirabex.WWTCAMAudioUiController.ResumeEpisode";
    public static final String PAUSE_EPISODE = "com.mirabex.WWTCAMAudioUiController.PauseEpisode";
    public static final String EPISODE_INFO = "com.mirabex.WWTCAMAudioUiController.EpisodeInfo";

    /**
     * Boolean extra read only for PAUSE_EPISODE and STOP_EPISODE. true hides the track controls.
     * false, or absent while a bundle is present, shows them again. A null bundle leaves them
     * unchanged.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    /**
     * Both periods are in milliseconds. The counting timer applies one seek step per second while
     * a skip button is held, and the position timer reads the playing position once per second.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;
    private static final int TIMER_PERIOD = 1000;

    /**
     * Hold-to-seek state. ACTION_DOWN sets currentPosition from the service and currentDelta to
     * the step size, the counting timer adds the delta on each tick, and ACTION_UP seeks to the
     * accumulated position.
     */
    private int currentPosition;
    private int currentDelta;
    /**
     * Non-null only while a rewind or forward button is held. startCountingTimer and
     * stopCountingTimer create and cancel it.
     */
    private Timer countingTimer;
    /**
     * Every audio command and state query in this class goes through this controller. configure,
     * initialize and dispose are passed on to it as well.
     */
    @Inject
    private AudioServiceController audioServiceController;

    /**
     * Created in initialize around a Handler on the main looper and released in dispose. Timer
     * tasks and the station-profile thread post their view changes through it rather than touching
     * views themselves.
     */
    private HandlerWrapper handlerWrapper;

    /**
     * UI images loader with cache
     */
    @Inject
    private ImageLoader imageLoader;

    /**
     * Storage data wrapper
     */
    @Inject
    private StorageDAO storageDAO;

    /**
     * Applies size settings keyed by resource ids to the player views, both in
     * initializePlayerSizes and again after the stream percent text changes.
     */
    @Inject
    private UiCalculations uiCalculations;

    /**
     * true while a rewind or forward button is held, so the position timer leaves the seek bar
     * alone and does not overwrite the counted position. It is read and written under the lock on
     * this instance.
     */
    private boolean stopAutoRefreshSeekBar = false;

    /**
     * Guards initialize and dispose so that each body runs once per cycle. A second initialize is
     * a no-op until dispose resets the flag.
     */
    private boolean inited = false;

    /**
     * Runs from a PLAY_EPISODE broadcast until a STOP_EPISODE broadcast or dispose.
     * startPositionTimer cancels any earlier instance before creating a new one.
     */
    private Timer positionTimer;

    /**
     * Timer for closing volume seekbar
     */
    private Timer closeVolumeMenuTimer;

    /**
     * -1 means the mute buttons have not muted; any other value is the volume to restore. Example:
     * volume 7, tap mute, 7 is stored and the volume set to 0; tap again, the volume goes back to
     * 7 and the field returns to -1. A user drag on the volume bar also resets it to -1.
     */
    private int beforeMuteSoundLevel = -1;

    /**
     * Timer for updating volume seekbar
     */
    private Timer audioUpdateTimer;

    /**
     * Last buffer percent reported for the playing episode
     */
    private volatile int maxAllowedPosition;

    /**
     * Local flag passed with the last added episode view
     */
    private boolean isLocal = false;

    /**
     * Both maps are keyed by the host ViewGroup, so adding the same group again replaces its
     * container. Adding, removing and the update* methods lock on this instance.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * Set while an error dialog burst is pending or on screen, and guarded by messageBoxLocker, a
     * lock separate from the instance lock used for the view maps.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    /**
     * true after dispose and false after initialize. isClosed reports it.
     */
    private boolean isClosed;

    /**
     * Audio service state monitor receiver
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        // Translates service broadcasts into UI states. Starting or buffering one side shows the
        // other as paused, and stop or pause actions also reset or stop the episode progress
        // machinery.
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                // show episode as paused
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                // show radio as paused
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                // The buffer percent is applied only while an episode plays. It is stored raw in
                // maxAllowedPosition and set as the secondary progress, that percent of the duration.
                if (audioServiceController.isEpisodePlaying()) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int percent = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
                        maxAllowedPosition=percent;
                        // The secondary progress is set in milliseconds on the same scale as the
                        // seek bar's max. Example: duration 240000 ms at 25 percent gives 60000.
                        // The long cast keeps the product from overflowing int for durations above
                        // about 21474836 ms.
                        updateProgressBuffer((int) ((long) audioServiceController.getEpisodeDuration() * percent / 100));
                    }
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra reads as 0, and updateStreamProgress clamps any value to 0..100.
                int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(percent);
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                // show episode as paused
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also zeroes every episode seek bar and time label before the
                // radio views switch to their pause layout.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // Polling restarts first, then the labels and seek bar max are filled from the
                // service, so the bar has a range before the first posted position update arrives.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The polling timer stops before the reset, so a pending tick cannot refill the
                // bar that resetEpisodeProgress just zeroed.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // Shows the reconnect message through showErrorMessage, which needs at least one
                // registered radio view to display anything.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Context context, Object object) {
        // Passed straight to the service controller; this class keeps no state from it.
        audioServiceController.configure(context, object);
    }

    @Override
    public void initialize(Context context, int flagsToInitialize) {
        // appContext must be set first, since the handler wrapper and the receiver registration
        // use it. The volume polling timer then starts at once, even when no radio view is
        // registered yet.
        if (!inited) {
            this.appContext = context.getApplicationContext();
            isClosed = false;
            audioServiceController.initialize(appContext, flagsToInitialize);
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
            startVolumeUpdateTimer();

            inited = true;
        }
    }


    /**
     * Rebuilds only the radio views from the service's current state: buffering or playing when
     * the radio plays, paused otherwise. Episode views are not touched here.
     */
    public void updateViewAfterRecume() {
        if (audioServiceController.isRadioPlaying()) {
            if (audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {

        // The flag is cleared first so that a second dispose does nothing. After dispose, views
        // have to be added again following the next initialize, because both maps are emptied.
        if (inited) {
            inited = false;

            audioServiceController.dispose();
            isClosed = true;
            handlerWrapper.dispoce();
            // The receiver is unregistered before the maps are cleared, so no later broadcast
            // redraws views that are being dropped.
            audioServiceReceiver.unregisterReceiver(appContext);

            radioViewContainers.clear();
            episodeViewContainers.clear();

            cancelVolumeUpdateTimer();
            stopCountingTimer();
            stopPositionTimer();
        }

    }

    public void onPlayRadio() {

        audioServiceController.playRadio();

    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();

    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();

    }

    public void prepareAlarm(String alarmUrl, boolean isAlarmAsset, Runnable alarmPreparedCallback) {

        audioServiceController.prepareAlarm(alarmUrl, isAlarmAsset, alarmPreparedCallback);

    }

    public void setAlarmVolume(float value) {
        audioServiceController.setAlarmVolume(value);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    /**
     * The URL is changed before playEpisode, so the service starts the episode given here and not
     * the one it held before.
     */
    public void onPlayEpisode(String episodeId, String episodeUrl, String episodePreroll) {
        audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePreroll);
        audioServiceController.playEpisode();

    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();

    }

    /**
     * rootLayout must contain volume_bar_layout and main_volume_menu_clickable, because
     * initializeStreamButton uses both without a null check. Re-adding the same streamView
     * replaces its container and wires its listeners again.
     */
    public void addRadioPlayerView(ViewGroup streamView, ViewGroup rootLayout) {
        synchronized (this) {
            radioViewContainers.put(streamView, createStreamViewContainer(streamView, rootLayout));
        }
    }

    /**
     * Removal only drops the container; the listeners stay on the views. A view that was never
     * added is logged as an error.
     */
    public void removeRadioPlayerView(ViewGroup views) {
        synchronized (this) {
            if ((radioViewContainers != null)) {
                ViewContainer preRemovedView = radioViewContainers.get(views);
                if (preRemovedView != null) {
                    radioViewContainers.remove(views);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (views == null ? "null" : views.toString()));
                }
            }
        }
    }

    /**
     * Stores isLocalParam for tryToSeekOn. In the episode context, the new container depends on
     * whether this view holds the service's episode and on the player state; in any other context
     * the service is pointed at this view's episode straight away. In every branch the track
     * controls of all registered episode containers are disabled until the service reports the
     * episode ad as complete. The new container is returned and also stored under view.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup view, String episodeId, String episodeUrl, String prerollUrl, boolean isLocalParam) {

        this.isLocal = isLocalParam;
        String episodeAudioUrl = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
        int nowState = audioServiceController.getRawAudioServiceState();
        int nowContext = audioServiceController.getRawAudioServiceContext();
        // Buffering counts as playing here, so a buffering current episode still gets the live
        // "current" container, and BUFFERING_EPISODE is then chosen below.
        boolean isPlaying = (nowState == MediaPlayerService.STATE_PLAYING || nowState == MediaPlayerService.STATE_BUFFERING);
        boolean isPaused = (nowState == MediaPlayerService.STATE_PAUSED);
        boolean isPodCastContext = (nowContext == AudioServiceController.CONTEXT_EPISODE);
        boolean isCurrentEpisode = false;
        // The view counts as the current episode only when the service's episode URL equals
        // episodeUrl, ignoring case. An empty value on either side means it is not the current
        // episode.
        if (!TextUtils.isEmpty(episodeAudioUrl)) {
            if (!TextUtils.isEmpty(episodeUrl)) {
                isCurrentEpisode = episodeAudioUrl.equalsIgnoreCase(episodeUrl);
            }
        }

        ViewContainer newViewContainer = null;
        boolean otherEpisodePlaying;
        // Decision table for the episode context. Current episode playing or buffering: live
        // container, redrawn in its present state. Another episode playing or paused: "other"
        // container whose button switches playback to this view. Current episode paused: live
        // container drawn as paused. Any other state: "other" container.
        if (isPodCastContext) {
            if (isPlaying) {
                if (isCurrentEpisode) {
                    String actionState;
                    if (nowState == MediaPlayerService.STATE_BUFFERING) {
                        actionState = AudioUiController.BUFFERING_EPISODE;
                    } else {
                        actionState = AudioUiController.PLAY_EPISODE;
                    }

                    newViewContainer = createEpisodeViewContainerForCurrent(view);

                    episodeViewContainers.put(view, newViewContainer);

                    // Acts on every registered episode container, not only the new one. The null
                    // bundle passed to updateEpisodeUi below keeps that call from re-enabling
                    // these controls.
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }

                    // episode is buffering or playing currently
                    updateEpisodeUi(actionState, null);
                } else {
                    // other episode is playing

                    otherEpisodePlaying = true;

                    newViewContainer = createEpisodeViewContainerForOther(view, otherEpisodePlaying, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(view, newViewContainer);

                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else if (isPaused) {
                // episode is paused
                if (isCurrentEpisode) {
                    newViewContainer = createEpisodeViewContainerForCurrent(view);
                    episodeViewContainers.put(view, newViewContainer);

                    // Passing a null bundle leaves the track controls as they are, so the ad check
                    // below decides them alone.
                    updateEpisodeUi(PAUSE_EPISODE, null);

                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                } else {
                    otherEpisodePlaying = false;
                    newViewContainer = createEpisodeViewContainerForOther(view, otherEpisodePlaying, episodeId, episodeUrl, prerollUrl);

                    episodeViewContainers.put(view, newViewContainer);

                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else {
                // States other than playing, buffering and paused reach this branch, where the
                // view is treated as not current even when its URL matches.
                otherEpisodePlaying = false;
                newViewContainer = createEpisodeViewContainerForOther(view, otherEpisodePlaying, episodeId, episodeUrl, prerollUrl);
                episodeViewContainers.put(view, newViewContainer);

                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }

        } else {
            // for other contexts
            audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
            // The service is switched to this view's episode right away, so the plain play button
            // started below plays this episode without any further URL change.
            synchronized (this) {
                newViewContainer = createEpisodeViewContainer(view);
                episodeViewContainers.put(view, newViewContainer);

                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }

        // null is never returned, because each branch assigns a new container.
        return newViewContainer;
    }

    /**
     * Like removeRadioPlayerView, this drops only the container and logs views that were never
     * added.
     */
    public void removeEpisodePlayerView(ViewGroup view) {
        synchronized (this) {
            if (episodeViewContainers != null) {

                ViewContainer viewContainer = episodeViewContainers.get(view);
                if (viewContainer != null) {
                    episodeViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }

            }
        }
    }

    /**
     * Plays the radio again only when the service reports it as interrupted; otherwise it does
     * nothing.
     */
    public void playInterruptedRadio() {
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    /**
     * Set BUFFERING UI state
     */
    public void displayRadioWaiting() {
        // Lets callers force the radio views into a state without waiting for a service broadcast.
        updateRadioUi(BUFFERING_RADIO);
    }

    /**
     * Set PAUSE UI state
     */
    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * Create View container for radio player.
     *
     * @param segmentPlayerView View for radio player.
     * @return View container
     */
    private ViewContainer createStreamViewContainer(View segmentPlayerView, ViewGroup rootLayout) {
        // create container
        ViewContainer viewContainer = new ViewContainer(segmentPlayerView);

        // The button wiring needs rootLayout for the volume menu, while initializeVolumeBar works
        // only on views inside the container.
        initializeStreamButton(viewContainer, rootLayout);

        // initialize volume bar
        initializeVolumeBar(viewContainer);

        return viewContainer;
    }

    /**
     * Create View container for episode player.
     *
     * @param segmentPlayerView View for episode player.
     * @return View container
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup segmentPlayerView) {
        // create container
        ViewContainer viewContainer = new ViewContainer(segmentPlayerView);

        // The "current" container reflects live playback: its seek bar takes the service's
        // duration and position at once and seeks on release.
        initializeEpisodePlayButtonForCurrent(viewContainer);

        initializeEpisodeForwardButton(viewContainer);

        initializeEpisodeBackButton(viewContainer);

        initializeEpisodeProgressBarForCurrent(viewContainer);

        return viewContainer;
    }

    /**
     * Create View container for episode player.
     *
     * @param segmentPlayerView View for episode player.
     * @return View container
     */
    private ViewContainer createEpisodeViewContainer(View segmentPlayerView) {

        // create container
        ViewContainer viewContainer = new ViewContainer(segmentPlayerView);

        // resetEpisodeProgress at the end acts on the containers already in episodeViewContainers.
        // The caller puts this one in the map only after it returns.
        initializeEpisodePlayButton(viewContainer);

        initializeEpisodeForwardButton(viewContainer);

        initializeEpisodeBackButton(viewContainer);

        initializeEpisodeProgressBar(viewContainer);

        resetEpisodeProgress();
        return viewContainer;
    }

    /**
     * Create View container for episode player.
     *
     * @param segmentPlayerView View for episode player.
     * @return View container
     */
    private ViewContainer createEpisodeViewContainerForOther(ViewGroup segmentPlayerView, boolean otherEpisodePlaying, String episodeId, String episodeUrl, String prerollUrl) {

        // create container
        ViewContainer viewContainer = new ViewContainer(segmentPlayerView);

        // In an "other" container the skip buttons' touch listeners are removed, so a view that
        // earlier held a live container cannot seek another episode. A missing button throws on
        // the null lookup, and the throw is logged instead of stopping the build.
        initializeEpisodePlayButtonEpisodeOther(segmentPlayerView, viewContainer, otherEpisodePlaying, episodeId, episodeUrl, prerollUrl);

        try {
            segmentPlayerView.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable ex) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", ex);
        }

        try {
            segmentPlayerView.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable ex) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", ex);
        }

        // The seek bar is detached from any listener and zeroed, so timer updates still move it
        // but a drag seeks nothing.
        initializeEpisodeProgressBarForOther(viewContainer);

        return viewContainer;
    }

    /**
     * Initialize stream player buttons and volume menu
     *
     * @param viewContainer
     */
    private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout) {
        // The play and pause buttons share the same toggle, decided by the service's radio state
        // at tap time and not by which button was tapped.
        viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        // Tapping the connect or any buffering view pauses the radio, which lets the user cancel a
        // connection attempt from the buffering layout.
        View.OnClickListener stopRadioListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                audioServiceController.pauseRadio();
            }
        };

        viewContainer.getView(R.id.connect_image_button).setOnClickListener(stopRadioListener);

        // initialize buffering image button
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(stopRadioListener);

        // initialize buffering text view
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(stopRadioListener);

        // initialize buffering percent text view
        viewContainer.getView(R.id.buffering_percent_text_view).setOnClickListener(stopRadioListener);


        // initialize play image view background
        ((ImageView) viewContainer.getView(R.id.play_image_view_background)).setAlpha(128);

        // The menu and share taps are not handled here. They broadcast the same action with a
        // different extra for a receiver elsewhere in the app.
        viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent showMenuIntent = new Intent();
                showMenuIntent.setAction("com.mirabex.WWTCAM.menuItemClicked");
                showMenuIntent.putExtra("com.mirabex.WWTCAM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(showMenuIntent);
            }
        });
        // init sound
        View.OnClickListener setVolumeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // save current volume
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };


        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(setVolumeListener);
        // Toggles between muted and the saved level using beforeMuteSoundLevel, then redraws the
        // icon of the tapped view from the service's new volume.
        View.OnClickListener muteToolbarVolumeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // save current volume
                if (beforeMuteSoundLevel == -1) {
                    // Saving before setting 0 matters: the volume poll that follows moves the bar
                    // to 0 with fromUser false, so the saved level survives for the unmute tap.
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };
        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteToolbarVolumeListener);
        // Both mute buttons share one saved level, so muting from one and unmuting from the other
        // restores the same volume.
        viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteToolbarVolumeListener);


        // init share button
        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent showMenuIntent = new Intent();
                showMenuIntent.setAction("com.mirabex.WWTCAM.menuItemClicked");
                showMenuIntent.putExtra("com.mirabex.WWTCAM.menuItemExtras", "Share");
                appContext.sendBroadcast(showMenuIntent);
            }
        });

        // The volume menu views are looked up in rootLayout, not inside the container, because
        // they sit outside the player view.
        final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);


        View.OnClickListener openVolumeMenu = new View.OnClickListener() {
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                // measure(0, 0) measures with UNSPECIFIED specs, so the menu reports its
                // wrap-content height even while it has not been laid out yet.
                volumeMenuLayout.measure(0, 0);
                int bottomMenuHeight = volumeMenuLayout.getMeasuredHeight();
                int screenHeight = rootLayout.getMeasuredHeight();
                // The clickable background takes the rest of the root height, so a tap outside the
                // menu lands on it and closes the menu. Example: root 1920 px and menu 300 px give
                // a background 1620 px tall.
                int bottomHeight = screenHeight - bottomMenuHeight;
                ViewGroup.LayoutParams layoutParams = volumeMenuBackgroundLayout.getLayoutParams();
                layoutParams.height = bottomHeight;
                volumeMenuBackgroundLayout.setLayoutParams(layoutParams);
                // When this show animation ends, its listener starts the five-second auto-close
                // timer.
                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
        viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
        // The tag holds the background layout so that the close timer can find it from the
        // container and click it to close the menu.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

        // Closing cancels the pending auto-close so it cannot fire later against a menu that is
        // already hidden.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();
                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);
            }
        });

        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });

        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // The station button is wired on a background thread, and initializePlayerSizes runs
        // before that thread finishes.
        initializeStationButton(viewContainer);

        initializePlayerSizes(viewContainer);
    }

    /**
     * Each call pairs a size key id with a target: either the whole container or one view in it.
     * bottom_mute_image_view's key is also applied to volume_bar_mute_image_view.
     */
    private void initializePlayerSizes(ViewContainer viewContainer) {
        uiCalculations.setup(R.id.main_player, viewContainer);
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));

        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));

        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));

        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));

        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
        uiCalculations.setup(R.id.ui_player_buffering_percent_size, viewContainer.getView(R.id.buffering_percent_text_view));

        uiCalculations.setup(R.id.menu_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);

        uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));

        uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);

        uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);

        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));

        uiCalculations.setup(R.id.station_image_view, viewContainer);
    }

    private void initializeStationButton(final ViewContainer viewContainer) {
        // The storage read runs off the calling thread. With no stored StationProfile, neither the
        // logo nor the click listener is set.
        new Thread(new Runnable() {

            @Override
            public void run() {

                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);

                if (stationProfile != null) {
                    loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());

                    // The listener is attached through handlerWrapper, so the station image does
                    // not respond to taps until the profile has loaded.
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent showWebSiteIntent = new Intent();
                                    showWebSiteIntent.setAction("com.mirabex.WWTCAM.sliderOrCurrentMasterItemClicked");
                                    showWebSiteIntent.putExtra("action_type", "web1");
                                    showWebSiteIntent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(showWebSiteIntent);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    private void loadLogoImage(final ViewContainer viewContainer, final String logoPathUrl, final String logoMd5) {
        // The target ImageView is looked up before the asynchronous load starts, so the callback
        // updates the view that belonged to this container at that moment.
        final ImageView menuButtonView = viewContainer.getImageView(R.id.station_image_view);
        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + logoPathUrl);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + logoPathUrl);

        imageLoader.asyncLoadImage(logoPathUrl, "logo-icon", logoMd5, true, new ImageLoader.LoadedCallback() {

            @Override
            public void loaded(ImageLoader.ImageLoaderResult param) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + logoPathUrl);
                // A null result or an undecodable image leaves the current logo in place. Only a
                // decoded bitmap is posted to the view.
                if (param != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + logoPathUrl);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(param.getRawImage());
                    if (bitmap != null) {

                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {

                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + logoPathUrl);
                                menuButtonView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * The icon follows the service's volume at call time, so setting volume 0 by dragging also
     * shows the mute icon.
     */
    private void checkSoundMute(ImageView imageView) {
        if (audioServiceController.getVolume() == 0) {
            imageView.setImageResource(R.drawable.speaker_mute);
        } else {
            imageView.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Init button for play (pause) episode.
     *
     * @param viewContainer
     */
    private void initializeEpisodePlayButton(final ViewContainer viewContainer) {
        // Behaves like the "current" button: it toggles when the service reports the same episode
        // and plays otherwise. It is used for plain containers built by
        // createEpisodeViewContainer.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame()) {
                    // episode in same state

                    if (audioServiceController.isEpisodePlaying()) {
                        // pause playing
                        onPauseEpisode();
                    } else {
                        // play episode
                        onPlayEpisode();
                    }
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Init button for play (pause) episode.
     *
     * @param viewContainer
     */
    private void initializeEpisodePlayButtonForCurrent(final ViewContainer viewContainer) {
        // The same toggle as the plain container's button, attached to containers built for the
        // episode that is already playing.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame()) {
                    // episode in same state

                    if (audioServiceController.isEpisodePlaying()) {
                        // pause playing
                        onPauseEpisode();
                    } else {
                        // play episode
                        onPlayEpisode();
                    }
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Enable or disable seeking controls and time labels of the episode player
     *
     * @param isEnable to set enabled flag.
     */
    public void episodeChangePlayerTrackState(boolean isEnable) {
        // Applies to every registered episode container. The labels become INVISIBLE rather than
        // GONE, so the layout keeps its space while the controls are hidden.
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            if (isEnable) {
                viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                viewContainer.getView(R.id.episode_seekbar).setEnabled(true);
                viewContainer.getView(R.id.episode_rewind_button).setEnabled(true);
                viewContainer.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                viewContainer.getView(R.id.episode_seekbar).setEnabled(false);
                viewContainer.getView(R.id.episode_rewind_button).setEnabled(false);
                viewContainer.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * Init button that switches playback to this view's episode.
     *
     * @param viewContainer
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer viewContainer, final boolean otherEpisodePlaying, final String episodeId, final String episodeUrl, final String prerollUrl) {
        // Switches playback to this view's episode on tap, and the order matters. The old
        // container is dropped, the service gets the new URL, a plain container is built for the
        // same view, which rewires the skip and seek listeners, the views show buffering, and only
        // then does playback start.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // drop the container of this view
                removeEpisodePlayerView(viewToRemove);

                // Must come before onPlayEpisode so that the service plays this view's episode and
                // not the one it had before.
                audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);


                synchronized (this) {
                    ViewContainer newViewContainer = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, newViewContainer);
                }

                // show buffering on the newly created container
                updateEpisodeUi(BUFFERING_EPISODE, null);

                // onPlayEpisode() without arguments plays whatever URL the service now holds,
                // which is the one set above.
                onPlayEpisode();
            }
        });
    }

    /**
     * Add ability to handle 'forward' event for view.
     *
     * @param viewContainer
     */
    private void initializeEpisodeForwardButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");

        // Forward skips 30 s per counting tick, but only while the service reports the same
        // episode and that episode is playing; otherwise the touch is not consumed.
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (audioServiceController.isEpisodeSame()) {
                    // episode in same state

                    if (audioServiceController.isEpisodePlaying()) {
                        consumed = handleRewindForward(event, 30000);
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Add ability to handle 'back' event for view.
     *
     * @param viewContainer
     */
    private void initializeEpisodeBackButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");

        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                boolean consumed = false;
                if (audioServiceController.isEpisodeSame()) {
                    // episode in same state

                    if (audioServiceController.isEpisodePlaying()) {
                        // The negative delta makes each counting tick move 30 s back, clamped at 0
                        // by the counting timer.
                        consumed = handleRewindForward(event, -30000);
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Initialize all indicator of track by audio player at this moment.
     */
    private void initializeEpisodeInfoIndicators() {
        // Fills the time labels and the seek bar max from the service. The bar position itself is
        // left to the position timer that was just started.
        int pos = audioServiceController.getEpisodePosition();
        int duration = audioServiceController.getEpisodeDuration();
        updateProgressTime(pos, duration);
        updateProgressMaxPosition(duration);
    }


    private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer) {

        // Clearing the listener first stops the zeroing calls below from reaching a live seek
        // listener or updating the time labels.
        SeekBar seekBar = ((SeekBar) viewContainer.getView(R.id.episode_seekbar));
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(0);
        seekBar.setProgress(0);
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);

        // The background placeholders take the place of the hidden time labels in views that are
        // not the current episode.
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * Add ability to handle progress bar listener:
     * - update time labels while the position changes
     * - set track position correct.
     *
     * @param viewContainer
     */
    private void initializeEpisodeProgressBar(ViewContainer viewContainer) {

        // No max is set here; the plain container gets its range when a PLAY_EPISODE broadcast
        // calls initializeEpisodeInfoIndicators.
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only on release and only while playing, so dragging a paused
                // episode moves the bar but sends no seek.
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called for timer-driven changes as well, since fromUser is not checked, so the
                // labels follow every bar move. Example: progress 95000 with max 240000 shows 1:35
                // elapsed and 2:25 left.
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());

            }
        });

    }

    /**
     * Add ability to handle progress bar listener:
     * - update time labels while the position changes
     * - set track position correct.
     *
     * @param viewContainer
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer) {

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);

        // The bar starts at the service's duration and position, so a view added mid-playback
        // shows the right place before the next timer tick.
        seekBar.setMax(audioServiceController.getEpisodeDuration());
        seekBar.setProgress(audioServiceController.getEpisodePosition());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });

    }


    /**
     * Forward/backward event handler.
     * * Start timer and update counter of current track position time,
     * * then stop timer and set track to this position when you lift forward/backward button.
     *
     * @param event on OnTouch event ('Fired' to view)
     * @param delta delta to process track position
     * @return <code>true</code> or <code>false</code> to set flag of event consume/notconsume.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        // DOWN freezes bar auto-refresh, records the start position and delta, and starts
        // counting. UP stops counting, seeks to the counted position and resumes refresh. CANCEL
        // stops without seeking. Other actions, such as MOVE, return false. Example: start at
        // 60000 with forward held for about 2.5 s gives ticks at 0, 1 and 2 s, so 150000. Only the
        // time labels move while held; the bar catches up after the seek.
        boolean consume = true;
        if (audioServiceController.isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (this) {
                    stopAutoRefreshSeekBar = true;
                }
                currentDelta = delta;
                currentPosition = audioServiceController.getEpisodePosition();

                startCountingTimer();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                //stop timer, set current position to player
                stopCountingTimer();
                // Seeks to the accumulated position, and tryToSeekOn ignores it when playback has
                // stopped in the meantime.
                tryToSeekOn(currentPosition);
                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                //stop timer, reset position
                stopCountingTimer();
                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else {
                // Actions other than DOWN, UP and CANCEL are left unconsumed and change no state.
                return false;
            }
        } else {
            return false;
        }

        return consume;
    }

    /**
     * Fill filter for audio reporter.
     *
     * @return intent filter for audioServiceReceiver.
     */
    private IntentFilter getIntentFilter() {
        // Lists the actions the receiver listens for; a constant missing here would never reach
        // onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BUFFERING_EPISODE);
        intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(BUFFERING_RADIO);
        intentFilter.addAction(BUFFERING_STREAM_PERCENT);
        intentFilter.addAction(PLAY_EPISODE);
        intentFilter.addAction(PLAY_RADIO);
        intentFilter.addAction(PAUSE_EPISODE);
        intentFilter.addAction(PAUSE_RADIO);
        intentFilter.addAction(RESUME_EPISODE);
        intentFilter.addAction(STOP_EPISODE);
        intentFilter.addAction(RECONNECTED_STREAM);
        intentFilter.addAction(STREAM_ERROR);
        return intentFilter;
    }

    /**
     * Restarting cancels any running timer, so repeated PLAY_EPISODE broadcasts leave a single
     * poller. The first tick runs immediately, then once per TIMER_PERIOD.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        int episodePosition = audioServiceController.getEpisodePosition();
                        boolean autoRefreshStopped;
                        // The hold flag is read under the instance lock because
                        // handleRewindForward writes it under the same lock.
                        synchronized (AudioUiController.this) {
                            autoRefreshStopped = stopAutoRefreshSeekBar;
                        }
                        if (!autoRefreshStopped) {
                            updateProgressPosition(episodePosition);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }


    /**
     * Safe to call when no timer runs; it then does nothing.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Start or re-start timer counting time on track.
     */
    protected synchronized void startCountingTimer() {
        // Like the position timer, a restart replaces any running counter, and the first step is
        // applied immediately on press.
        if (countingTimer != null) {
            stopCountingTimer();
        }
        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        // Each tick clamps to 0 at the bottom and to 1000 ms before the end at the
                        // top. Example: duration 240000 and position 225000 moving forward gives
                        // 255000, clamped to 239000; moving back from 20000 gives -10000, clamped
                        // to 0.
                        currentPosition += currentDelta;
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        int duration = audioServiceController.getEpisodeDuration();
                        if (currentPosition > duration - 1000) {
                            currentPosition = duration - 1000;
                        }
                        updateProgressTime(currentPosition, duration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    /**
     * Stop timer counter.
     */
    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Set time position of current track in milliseconds.
     *
     * @param progress time position of current track in milliseconds.
     */
    public void tryToSeekOn(int progress) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + progress);
        // Seeks are sent only while the episode is playing; otherwise the request is logged and
        // dropped.
        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                // local file
                audioServiceController.seekPlayingPosition(progress);
            } else {
                audioServiceController.seekPlayingPosition(progress);
            }
        }
    }

    /**
     * Initialize volume bar. Fill seekbar maxVolume value and correctly set point depend of audio service.
     *
     * @param viewContainer
     */
    private void initializeVolumeBar(final ViewContainer viewContainer) {
        // Wires the volume bar of one radio container. The mute icons of both buttons are redrawn
        // on every progress change.
        final ImageView radioMuteButton = ((ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view));
        final ImageView bottomRadioMuteButton = ((ImageView) viewContainer.getView(R.id.bottom_mute_image_view));
        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
        if (seekBar != null) {
            // A ScaleDrawable at level 0 draws nothing, so the level is set to 1 to make the thumb
            // visible.
            ScaleDrawable sd = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);

            sd.setLevel(1);
            seekBar.setThumb(sd);

            // The bar range is the service's own volume scale, not a percentage; the label shows
            // the percentage from getVolumePercent.
            seekBar.setMax(audioServiceController.getMaxVolume());
            seekBar.setProgress(audioServiceController.getVolume());
            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The final value is set again on release, and the five-second auto-close
                    // restarts from this moment.
                    audioServiceController.setVolume(seekBar.getProgress());

                    int maxVolume = audioServiceController.getMaxVolume();
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);

                    startCloseVolumeMenuTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Cancelling on touch keeps the menu from closing while the user is still
                    // dragging.
                    cancelCloseVolumeMenuTimer();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int maxVolume = audioServiceController.getMaxVolume();
                    // The volume is set on every change, including the poll's own setProgress
                    // calls, which write back the value just read from the service.
                    audioServiceController.setVolume(progress);

                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);

                    // Only a user drag discards the saved mute level; programmatic updates from
                    // the poll or the mute toggle keep it.
                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }

                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomRadioMuteButton);
                }
            });
        }
    }

    /**
     * One-shot five-second timer that replaces any pending one, so only the latest trigger counts.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();

        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        for (ViewContainer container : radioViewContainers.values()) {
                            try {
                                View menuComponent = container.getView(R.id.bottom_volume_menu_image_view);
                                // Clicking the stored background runs its listener, which hides
                                // the menu just as a user tap outside it would. Exceptions are
                                // caught for each container, so one bad view does not stop the
                                // others.
                                if (menuComponent != null && menuComponent.getTag() != null) {
                                    if (menuComponent.getTag() instanceof View) {
                                        // the tag holds the clickable background that closes the menu
                                        ((View) menuComponent.getTag()).performClick();
                                    }
                                }
                            }catch(Exception ex){
                                // view may be detached
                            }
                        }
                    }
                });
            }
        }, 5 * 1000);
    }

    /**
     * Safe to call with no timer pending.
     */
    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * Start an update timer that will run every half second
     */
    public void startVolumeUpdateTimer() {

        // Polls every 500 ms at a fixed rate, so the bars and percent labels follow the service
        // volume even when it changes without these controls.
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {

                            int maxVolume = audioServiceController.getMaxVolume();

                            int currentVolume = audioServiceController.getVolume();

                            updateVolumeSeekbar(currentVolume, maxVolume);

                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Cancel the volume update timer
     */
    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    /**
     * Return url of current station
     *
     * @return current station url
     */
    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Update all older UI connected to radio unit
     *
     * @param actionState Next state to go in
     */
    private synchronized void updateRadioUi(String actionState) {

        // Draws one of three radio layouts in every radio container. PLAY shows the play layout
        // with a pulsing fade, BUFFERING shows a spinning loader and hides the percent views until
        // updateStreamProgress reveals them, and PAUSE shows the pause layout. Any other action
        // string changes nothing.
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(actionState)) {
                View loadingImageView = viewContainer.getView(R.id.loading_image_view);
                loadingImageView.clearAnimation();

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);

                View rightMiddleImage = viewContainer.getView(R.id.play_image_view);
                // Starts a fade cycle that ping-pongs between fully visible and transparent every
                // 2 s.
                setAnimationsForView(rightMiddleImage);
            } else if (BUFFERING_RADIO.equals(actionState)) {
                View rightMiddleImage = viewContainer.getView(R.id.play_image_view);
                rightMiddleImage.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
                View loadingImageView = viewContainer.getView(R.id.loading_image_view);
                // A new endless rotation replaces whatever animation the loader had, one turn
                // every 2 s.
                loadingImageView.startAnimation(getEndlessRotation(2000));

                // to set invisible buffering
                viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
                viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.GONE);
            } else if (PAUSE_RADIO.equals(actionState)) {
                // The play image's fade and the loader's spin are both cleared before the pause
                // layout appears.
                View rightMiddleImage = viewContainer.getView(R.id.play_image_view);
                rightMiddleImage.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.loading_image_view).clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Update all older UI connected to episode unit
     *
     * @param actionState Next episode state to go in
     */
    private synchronized void updateEpisodeUi(String actionState, Bundle bundle) {

        // PLAY and RESUME show the pause icon, BUFFERING hides both icons and spins the loader,
        // and PAUSE and STOP show the play icon. Unknown action strings leave the views unchanged.
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(actionState) || RESUME_EPISODE.equals(actionState)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);

            } else if (BUFFERING_EPISODE.equals(actionState)) {
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);

                // startAnimation skips views that already have an animation, so repeated BUFFERING
                // broadcasts do not restart the spin.
                startAnimation(viewContainer, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(actionState) || STOP_EPISODE.equals(actionState)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);

                viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                // Example: a bundle without the hide extra re-enables the track controls, while a
                // null bundle, as passed by internal calls, leaves them untouched.
                if (bundle != null) {
                    if (bundle.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }
    }

    /**
     * Update volume seekbar position and menu text field of player.
     *
     * @param volume      current value of audio service
     * @param maxVolume    max volume value of audio service
     */
    private synchronized void updateVolumeSeekbar(int volume, int maxVolume) {
        // The percent is truncated, not rounded: volume 7 of 15 gives 46.66, shown as "46%". A
        // maxVolume of 0 makes a float NaN or infinity instead of throwing.
        float percent = (float) volume / maxVolume * 100f;

        int perText = (int) percent;
        String volumeText = perText + "%";

        // Both the volume bar and the menu label are null-checked, so containers without them are
        // skipped.
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
            TextView bottomVolumeMenuTextView = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
            if (seekBar != null) {
                seekBar.setProgress(volume);
            }

            if (bottomVolumeMenuTextView != null) {
                bottomVolumeMenuTextView.setText(volumeText);
            }
        }
    }

    /**
     * Update stream buffering percent shown on the radio player.
     *
     * @param percent value clamped to 0..100
     */
    private synchronized void updateStreamProgress(int percent) {

        // Out-of-range values are clamped: 120 shows "100" and -5 shows "0".
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }

        // Only the number is written into buffering_text_view; buffering_percent_text_view is just
        // made visible.
        String percentText = Integer.toString(percent);

        for (ViewContainer viewContainer : radioViewContainers.values()) {
            TextView bufferingTextView = (TextView) viewContainer.getView(R.id.buffering_text_view);
            bufferingTextView.setText(percentText);
            bufferingTextView.setVisibility(View.VISIBLE);

            viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
            viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.VISIBLE);

            // The size setup for the buffering text is applied again after its text and visibility
            // change.
            uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
        }
    }

    /**
     * Update buffered progress in seekbar
     *
     * @param progress buffered position in milliseconds
     */
    private synchronized void updateProgressBuffer(int progress) {

        // The value is in milliseconds on the bar's max scale; the receiver converts the buffer
        // percent before calling this.
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(progress);
        }
    }

    /**
     * Update track max position in seekbar
     *
     * @param progress max position
     */
    private synchronized void updateProgressMaxPosition(int progress) {

        // Sets the range of every episode bar to the episode duration in milliseconds.
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(progress);
        }
    }

    /**
     * Update elapsed and remaining time labels of the episode player
     *
     * @param progress track progress time value (in milliseconds)
     * @param max      track duration (in milliseconds)
     */
    private synchronized void updateProgressTime(int progress, int max) {

        for (ViewContainer viewContainer : episodeViewContainers.values()) {

            // Formats m:ss with whole seconds and no hour field. Example: progress 125000 and max
            // 185000 give "2:05" elapsed and "1:00" left; 3725000 shows "62:05".
            viewContainer.setText(R.id.episode_start_time_textview, String.format("%d:%02d", progress / 1000 / 60, (progress / 1000) % 60));
            viewContainer.setText(R.id.episode_end_time_textview, String.format("%d:%02d", (max - progress) / 1000 / 60, ((max - progress) / 1000) % 60));


        }
    }

    /**
     * Update episode progress in seekbar
     *
     * @param progress track progress time value (in milliseconds)
     */
    private synchronized void updateProgressPosition(int progress) {

        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(progress);
        }
    }

    /**
     * Reset seek bar and time labels to zero.
     */
    private synchronized void resetEpisodeProgress() {
        // The max is zeroed too, so a bar stays empty until a PLAY_EPISODE broadcast sets the
        // range again.
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            viewContainer.setText(R.id.episode_start_time_textview, "00:00");
            viewContainer.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);

        }
    }

    /**
     * Switch some view to 'startAnimation(...)'
     *
     * @param viewContainer The view where to get the view to apply to animation.
     * @param viewId        The id of the view
     */
    private void startAnimation(ViewContainer viewContainer, int viewId) {
        // The view is made visible before animating, and alpha 150 of 255 dims the spinner.
        viewContainer.setVisibility(viewId, View.VISIBLE);
        View view = viewContainer.getView(viewId);
        if (view != null) {
            // An animation that is already attached is left running, so repeated calls keep a
            // single smooth spin.
            if (view.getAnimation() == null) {
                ((ImageView) view).setAlpha(150);
                view.startAnimation(getEndlessRotation(2000));
            }
        }
    }

    /**
     * Switch some view to 'clearAnimation(...)'
     *
     * @param viewContainer The view where to get the view to apply to animation.
     * @param viewId        The id of the view
     */
    private void stopAnimation(ViewContainer viewContainer, int viewId) {
        // Hides the view as well as clearing its animation, so a stopped loader does not stay on
        // screen.
        viewContainer.setVisibility(viewId, View.GONE);
        View view = viewContainer.getView(viewId);
        if (view != null) {
            if (view.getAnimation() != null) {
                view.clearAnimation();
            }
        }
    }

    /**
     * Creates an endless rotation animation around the view center
     * @param duration  The duration of one turn
     * @return  The configured RotateAnimation
     */
    private Animation getEndlessRotation(int duration) {
        // Rotates about the view's center from 0 to 360 degrees and repeats without end. Each call
        // builds a fresh instance.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    /**
     * Two alpha animations chain through their end listeners, fade out then fade in, each lasting
     * 2 s, so one full pulse takes 4 s.
     */
    private void setAnimationsForView(final View view) {
        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        final Animation out = new AlphaAnimation(1.0f, 0.0f);

        in.setDuration(2000);
        out.setDuration(2000);

        in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(out);
            }
        });
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(in);
            }
        });

        // The cycle begins with the fade-out, so the image first dims from full visibility.
        view.startAnimation(out);
    }

    /**
     * Passed straight to the service controller along with the caller's handler.
     */
    public void isReadyAsync(Runnable readyListener, Handler handler) {
        audioServiceController.isReadyAsync(readyListener, handler);
    }

    /**
     * Dialogs are posted to each radio view rather than shown directly, so they are built on that
     * view's thread with its context.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            // At most one message burst is shown at a time, and none while no radio view is
            // registered, as no dialog would clear the flag. The flag is set before posting and
            // cleared only when a dialog is cancelled, whether by the OK button, the back key or a
            // touch outside. Each radio view with a frame layout gets its own dialog, and the
            // first cancel clears the flag.
            if (!isMessageShowing && !radioViewContainers.isEmpty()) {
                isMessageShowing = true;

                for (ViewContainer viewContainer : radioViewContainers.values()) {
                    final View v = viewContainer.getView(R.id.player_button_frame_layout);
                    if (v != null) {
                        v.post(new Runnable() {

                            @Override
                            public void run() {

                                // The view's context is used instead of appContext because a
                                // dialog needs a window to attach to.
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        R.string.ok_button,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });
                                AlertDialog alertDialog = builder.create();

                                // With touch-outside cancelling enabled, every way of closing the
                                // dialog goes through onCancel, which clears the showing flag.
                                alertDialog.setCanceledOnTouchOutside(true);
                                alertDialog.show();

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reports the flag that dispose sets and initialize clears.
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Gives callers direct access to the injected service controller for operations this class
     * does not wrap.
     */
    public AudioServiceController getController() {
        return audioServiceController;
    }

    @Override
    public int getName() {
        return 2;
    }
}
