/*
 * Drives the audio controller through breaking news and the alarm, checking its raw context and
 * state and the car-mode label. Before car mode opens, setUp gives fixed durations to the stream,
 * both news items and the alarm clip. It also records every shadow media player as it is created,
 * so the alarm tests can inspect the newest one. Time moves only through TestSupport.advance, so
 * each check follows a known number of simulated milliseconds. closeApp destroys the launcher
 * after every test.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaking news (context 4) and the alarm with its intro (context 7).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAlarmTest {

    /**
     * Registered in setUp with a 1000 ms duration, so one play of the alarm ends about a second
     * after it starts.
     */
    private static final String ALARM = "http://localhost/alarm.mp3";

    private CarActivity car;
    private AudioUiController audioUi;
    private AudioServiceController controller;
    /**
     * Filled in order of creation by the create listener, so the last entry is the player built
     * most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @After
    public void closeApp() {
        TestSupport.close();
    }

    @Before
    public void setUp() {
        // The stream's hour keeps it from ending during any test, while each news item and the
        // alarm last one second.
        TestSupport.media(TestSupport.STREAM, 3600000);
        TestSupport.media(TestSupport.NEWS_1, 1000);
        TestSupport.media(TestSupport.NEWS_2, 1000);
        TestSupport.media(ALARM, 1000);
        // Set before openCarMode, so players created while car mode starts are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        car = TestSupport.openCarMode(TestSupport.profile(null, null, null));
        audioUi = TestSupport.audioUi();
        controller = audioUi.getController();
    }

    /**
     * Checks the given context together with raw state 1, the state every test here treats as
     * playing.
     */
    private void assertPlaying(int audioContext) {
        assertEquals(audioContext, controller.getRawAudioServiceContext());
        assertEquals(1, controller.getRawAudioServiceState());
    }

    @Test
    public void breakingNewsPlaysEachItemShowingPlayingThenTheStreamAgain() throws InterruptedException {
        controller.playRadio();
        TestSupport.advance(200);
        // The 200 ms that follow cover the 100 ms prepare, so news (context 4) is already playing
        // when checked.
        controller.playBreakingNews();
        TestSupport.advance(200);
        assertPlaying(4);
        assertEquals("Playing", ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString());
        // The PLAY_RADIO broadcast comes from a timer on real time, so waitFor polls until one
        // more than this count has been sent.
        int sent = TestSupport.broadcasts(AudioUiController.PLAY_RADIO).size();
        TestSupport.waitFor(() -> TestSupport.broadcasts(AudioUiController.PLAY_RADIO).size() > sent);
        assertTrue(TestSupport.broadcasts(AudioUiController.PLAY_RADIO).size() > sent);

        // Each news item lasts 1000 ms. After 1100 ms the second item plays, still in context 4.
        // After another 1100 ms both are done and the stream (context 0) is back.
        TestSupport.advance(1100);
        assertPlaying(4);
        assertTrue(controller.getStateController().isProcessingBreakingNews());
        TestSupport.advance(1100);
        assertFalse(controller.getStateController().isProcessingBreakingNews());
        assertPlaying(0);
    }

    @Test
    public void userStopEndsBreakingNewsAndPauseThenResumeHandsOverToTheStream() {
        controller.playBreakingNews();
        TestSupport.advance(200);
        // Pausing ends the news outright: 2000 ms later nothing plays and news processing has
        // stopped.
        controller.pauseRadio();
        TestSupport.advance(2000);
        assertFalse(controller.getStateController().isProcessingBreakingNews());
        assertEquals(0, controller.getRawAudioServiceState());

        controller.playBreakingNews();
        TestSupport.advance(200);
        // A transient focus loss clears the news flag at once, and regaining focus brings back the
        // stream, not the news.
        TestSupport.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(controller.getStateController().isProcessingBreakingNews());
        TestSupport.focus(AudioManager.AUDIOFOCUS_GAIN);
        TestSupport.advance(200);
        assertPlaying(0);
    }

    @Test
    public void alarmPlaysOnceAsTheIntroThenTheRadio() {
        final boolean[] prepared = {false};
        audioUi.prepareAlarm(ALARM, false, () -> prepared[0] = true);
        TestSupport.advance(200);
        assertTrue(prepared[0]);
        audioUi.setAlarmVolume(0.5f);
        // The volume reaches the newest player, which is the one prepareAlarm created.
        assertEquals(0.5f, players.get(players.size() - 1).getLeftVolume(), 0f);

        audioUi.playAlarmOnce();
        TestSupport.advance(200);
        // The alarm plays in context 7 while the UI shows PAUSE_RADIO. After the 1000 ms clip, the
        // radio (context 0) follows.
        assertPlaying(7);
        assertEquals(AudioUiController.PAUSE_RADIO, controller.getCurrentUiState());
        TestSupport.advance(1000);
        assertPlaying(0);

        // An intro that fails goes on to the radio too; one stopped by the user doesn't.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 100);
        // The error comes 300 ms into playback, which is after the 100 ms prepare, so 600 ms
        // covers it.
        failing.scheduleErrorAtOffset(300, 1, 0);
        // This replaces the alarm's media info. The next play would fail the same way, but it is
        // stopped at 200 ms, before the error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ALARM), failing);
        audioUi.playAlarmOnce();
        TestSupport.advance(600);
        assertPlaying(0);
        audioUi.playAlarmOnce();
        TestSupport.advance(200);
        audioUi.stopPlayAlarm();
        TestSupport.advance(1000);
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals(7, controller.getRawAudioServiceContext());
    }

    @Test
    public void alarmLoopsUntilStoppedAndNoLongerPlaysAfterShutdown() {
        audioUi.prepareAlarm(ALARM, false, null);
        TestSupport.advance(200);
        // Taken right after prepareAlarm, so the loop, the stop and the shutdown are all checked
        // on this same player.
        ShadowMediaPlayer shadow = players.get(players.size() - 1);
        audioUi.playAlarmLoop();
        // 2500 ms is over two lengths of the 1000 ms clip, so a player still STARTED shows that it
        // loops.
        TestSupport.advance(2500);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        audioUi.stopPlayAlarm();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());

        // After shutdown the player is released (END), and neither play call starts anything.
        audioUi.shutdownAlarm();
        audioUi.playAlarmOnce();
        audioUi.playAlarmLoop();
        TestSupport.advance(200);
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }
}
