/*
 * Robolectric tests of episode playback through AudioUiController and the episode player layout.
 * They cover playing with and without a pre-roll, pausing and resuming, seeking, the forward-hold
 * preview, views attached while an episode plays, saved positions, handing back to the radio, and
 * dispose ending the position timer. setUp registers the media lengths, opens car mode and takes
 * the shared controller. Each test then advances the clock or waits on real-time timers and reads
 * the views and the controller.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/**
 * Episodes through episode player layouts attached with addEpisodePlayerView, and the episode
 * filter (context 1).
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    private static final String EPISODE = "http://localhost/episode1.mp3";
    private static final String PREROLL = "http://localhost/preroll1.mp3";
    private static final String OTHER = "http://localhost/episode2.mp3";

    private CarActivity car;
    private AudioUiController audioUi;
    private AudioServiceController controller;

    @After
    public void closeApp() {
        TestSupport.close();
    }

    @Before
    public void setUp() {
        // Lengths are in ms: the stream runs 1 h, the episode 300000 (5 min), the pre-roll 5 s and
        // the other episode 3 s, so OTHER ends on its own within a test.
        TestSupport.media(TestSupport.STREAM, 3600000);
        TestSupport.media(EPISODE, 300000);
        TestSupport.media(PREROLL, 5000);
        TestSupport.media(OTHER, 3000);
        car = TestSupport.openCarMode(TestSupport.profile(null, null, null));
        audioUi = TestSupport.audioUi();
        controller = audioUi.getController();
    }

    private ViewGroup attach(String id, String url, String preroll) {
        // The layout is inflated without a parent and attached with false as the last argument.
        // TestSupport.idle then runs what the attach posted.
        ViewGroup view = (ViewGroup) LayoutInflater.from(car).inflate(R.layout.episode_player, null);
        audioUi.addEpisodePlayerView(view, id, url, preroll, false);
        TestSupport.idle();
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(View view) {
        return view.findViewById(R.id.episode_seekbar);
    }

    private static boolean trackShown(View view) {
        return view.findViewById(R.id.episode_start_time_textview).getVisibility() == View.VISIBLE
                && seekBar(view).isEnabled() && view.findViewById(R.id.episode_forward_button).isEnabled();
    }

    /** The elapsed time label, in ms. */
    private static int shownMillis(View view) {
        // Parses "m:ss": "2:40" gives (2 × 60 + 40) × 1000 = 160000.
        String[] time = text(view, R.id.episode_start_time_textview).split(":");
        return (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000;
    }

    @Test
    public void preRollPlaysFirstWithTheTrackHiddenThenTheEpisodeWithItsIndicators() throws InterruptedException {
        ViewGroup view = attach("e1", EPISODE, PREROLL);
        view.findViewById(R.id.episode_button_frame_layout).performClick();
        // 200 ms in, the episode URL is set, but the pre-roll request is 4 and the track controls
        // stay hidden while the pre-roll plays.
        TestSupport.advance(200);
        assertEquals(EPISODE, controller.getMediaServiceFacade().getEpisodeAudioUrl());
        assertEquals(4, controller.getEpisodeInfo().getPrerollRequest());
        assertFalse(trackShown(view));

        // 5200 more makes 5400 ms, past the 5000 ms pre-roll. The request then moves to 5, and the
        // episode plays with its 300000 ms length as the bar's maximum.
        TestSupport.advance(5200);
        assertEquals(5, controller.getEpisodeInfo().getPrerollRequest());
        assertTrue(controller.isEpisodePlaying());
        assertTrue(trackShown(view));
        assertEquals(300000, seekBar(view).getMax());
        assertEquals(View.VISIBLE, view.findViewById(R.id.episode_pause_image_view).getVisibility());

        TestSupport.advance(2000);
        // The position timer ticks on real time: the bar takes the position that it reads then.
        int position = controller.getEpisodePosition();
        TestSupport.waitFor(() -> seekBar(view).getProgress() >= position);
        int progress = seekBar(view).getProgress();
        // The bar's value must lie between the position read before waiting and the position now.
        // The label shows its whole seconds, so 2345 ms shows as "0:02".
        assertTrue(progress >= position && progress <= controller.getEpisodePosition());
        assertEquals(String.format("0:%02d", progress / 1000), text(view, R.id.episode_start_time_textview));

        controller.onBufferingPercentNative(1, 50);
        TestSupport.idle();
        // 50 percent buffered in context 1, the episode's, is half of 300000.
        assertEquals(150000, seekBar(view).getSecondaryProgress());
    }

    @Test
    public void playPauseSeekBarAndForwardHoldControlThePlayingEpisode() throws InterruptedException {
        ViewGroup view = attach("e2", OTHER, null);
        // Lengthens OTHER to 5 min before it plays, so it doesn't end at 3 s and a seek to 100000
        // fits.
        TestSupport.media(OTHER, 300000);
        View button = view.findViewById(R.id.episode_button_frame_layout);
        button.performClick();
        TestSupport.advance(200);
        // Without a pre-roll, the request stays 0 and the episode plays at once.
        assertEquals(0, controller.getEpisodeInfo().getPrerollRequest());
        assertTrue(controller.isEpisodePlaying());

        button.performClick();
        TestSupport.idle();
        // The second tap pauses: the raw service state reads 3 and the play icon shows. The third
        // tap resumes.
        assertEquals(3, controller.getRawAudioServiceState());
        assertEquals(View.VISIBLE, view.findViewById(R.id.episode_play_image_view).getVisibility());
        button.performClick();
        TestSupport.idle();
        assertTrue(controller.isEpisodePlaying());

        SeekBar bar = seekBar(view);
        bar.setProgress(100000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.idle();
        // The seek applies when tracking stops, and the position must be within 100 ms of 100000.
        assertEquals(100000, controller.getEpisodePosition(), 100);

        View forward = view.findViewById(R.id.episode_forward_button);
        long now = SystemClock.uptimeMillis();
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The labels preview 30 s steps (one at once, then one a second, on real time); the player stays.
        TestSupport.waitFor(() -> shownMillis(view) >= 160000);
        int preview = shownMillis(view);
        // Steps of 30000 from 100000 give 130000, 160000 and so on, so any preview leaves 10000
        // over 30000. The player stays at 100000 until release.
        assertEquals(10000, preview % 30000);
        assertEquals(100000, controller.getEpisodePosition(), 100);
        // Lifting the finger 1100 ms later commits the previewed position to the player.
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.idle();
        assertEquals(preview, controller.getEpisodePosition(), 100);
    }

    @Test
    public void attachShowsThePlayingEpisodeLiveAndAnOtherIdleUntilTapped() {
        ViewGroup first = attach("e1", EPISODE, null);
        first.findViewById(R.id.episode_button_frame_layout).performClick();
        TestSupport.advance(200);

        ViewGroup live = attach("e1", EPISODE, null);
        // A second view for the playing e1 takes its live state: the full length and the pause
        // icon.
        assertEquals(300000, seekBar(live).getMax());
        assertEquals(View.VISIBLE, live.findViewById(R.id.episode_pause_image_view).getVisibility());

        ViewGroup idle = attach("e3", OTHER, null);
        // A view for e3, which isn't playing, has no length and shows the start-time background.
        assertEquals(0, seekBar(idle).getMax());
        assertEquals(View.VISIBLE, idle.findViewById(R.id.episode_start_time_textview_background).getVisibility());

        audioUi.onPauseEpisode();
        TestSupport.idle();
        ViewGroup paused = attach("e1", EPISODE, null);
        // After the pause, a fresh view for e1 shows the play icon.
        assertEquals(View.VISIBLE, paused.findViewById(R.id.episode_play_image_view).getVisibility());

        idle.findViewById(R.id.episode_button_frame_layout).performClick();
        TestSupport.advance(200);
        assertEquals(OTHER, controller.getMediaServiceFacade().getEpisodeAudioUrl());
        assertTrue(controller.isEpisodePlaying());
        // Tapping the idle view switches the player to OTHER and hides that background.
        assertEquals(View.GONE, idle.findViewById(R.id.episode_start_time_textview_background).getVisibility());
    }

    @Test
    public void switchingAwayAfterThePreRollSavesThePositionAndComingBackStartsThere() {
        audioUi.onPlayEpisode("e1", EPISODE, PREROLL);
        // 5400 ms plays through the 5 s pre-roll, then 10 s of the episode gives the position to
        // save.
        TestSupport.advance(5400);
        TestSupport.advance(10000);
        int position = controller.getEpisodePosition();

        audioUi.onPlayEpisode("e2", OTHER, null);
        TestSupport.advance(200);
        assertEquals(OTHER, controller.getMediaServiceFacade().getEpisodeAudioUrl());
        audioUi.onPlayEpisode("e1", EPISODE, PREROLL);
        TestSupport.advance(5400);
        // Coming back to e1 plays its pre-roll again, then resumes within 500 ms of the saved
        // position rather than at 0.
        assertEquals(position, controller.getEpisodePosition(), 500);
    }

    @Test
    public void episodeEndingAfterItInterruptedTheRadioHandsBackToIt() {
        controller.playRadio();
        TestSupport.advance(200);
        audioUi.onPlayEpisode("e2", OTHER, null);
        TestSupport.advance(200);
        // Starting an episode while the radio plays marks the radio as interrupted.
        assertTrue(controller.isRadioInterrupted());
        assertFalse(audioUi.isEpisodeStoppedy());

        // 3000 ms is OTHER's full length. When it ends, the episode URL is cleared, the service
        // context goes from the episode's 1 to 0, and the UI state reads 1.
        TestSupport.advance(3000);
        assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        assertEquals(0, controller.getRawAudioServiceContext());
        assertEquals(1, audioUi.getRawAudioServiceState());
    }

    @Test
    public void stopEpisodeStopsItWithoutHandingOn() {
        audioUi.onPlayEpisode("e1", EPISODE, null);
        TestSupport.advance(200);
        audioUi.stopEpisode();
        TestSupport.idle();
        // An explicit stop sets the stopped flag and state 0 but leaves context 1, unlike an
        // episode ending on its own.
        assertTrue(audioUi.isEpisodeStoppedy());
        assertEquals(0, audioUi.getRawAudioServiceState());
        assertEquals(1, controller.getRawAudioServiceContext());
    }

    @Test
    public void disposeStopsThePlayingEpisodesPositionTimer() throws InterruptedException {
        // Threads named UpdateProgressUpdateTimer that are already alive are subtracted, leaving
        // only the timer this episode started.
        Set<Thread> before = TestSupport.threads("UpdateProgressUpdateTimer");
        audioUi.onPlayEpisode("e1", EPISODE, null);
        TestSupport.advance(200);
        Set<Thread> timers = TestSupport.threads("UpdateProgressUpdateTimer");
        timers.removeAll(before);
        assertEquals(1, timers.size());

        // dispose must end that thread within 5 s.
        audioUi.dispose();
        Thread timer = timers.iterator().next();
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
