/*
 * Exercises car-mode radio playback through touches, swipes and audio-focus changes, checking the
 * controller's raw context and state and the status label. Each test opens car mode with or
 * without a pre-roll ad. setUp gives the ad 2000 ms and the stream an hour, so only the ad ever
 * ends by itself. Touches are real MotionEvents dispatched at the car-mode background, and time
 * moves only as the tests advance the main looper.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio from car mode, and the filters of the stream (context 0) and of its ad (context 2).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private CarActivity car;
    private AudioServiceController controller;

    @After
    public void closeApp() {
        TestSupport.close();
    }

    @Before
    public void setUp() {
        TestSupport.media(TestSupport.AD, 2000);
        TestSupport.media(TestSupport.STREAM, 3600000);
    }

    private void open(String preRollUrl) {
        // Only the pre-roll differs between tests, while the weather and logo URLs stay null.
        car = TestSupport.openCarMode(TestSupport.profile(preRollUrl, null, null));
        controller = TestSupport.controller();
    }

    private String label() {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    private void assertPlaying(int audioContext) {
        assertEquals(audioContext, controller.getRawAudioServiceContext());
        assertEquals(1, controller.getRawAudioServiceState());
    }

    @Test
    public void tapPlaysTheAdThenTheStreamAndTapStops() {
        open(TestSupport.AD);
        View background = car.findViewById(R.id.car_mode_background);

        // A bare touch without the tap's 500 ms wait. At 350 ms the ad (context 2) is chosen but
        // the label still reads connecting. 200 ms later it plays.
        TestSupport.touch(background, 0);
        TestSupport.advance(350);
        assertEquals(2, controller.getRawAudioServiceContext());
        assertEquals("Connecting…", label());
        TestSupport.advance(200);
        assertPlaying(2);
        assertEquals("Playing", label());

        // The 2000 ms ad has ended by now and the stream (context 0) plays, with the label
        // unchanged.
        TestSupport.advance(2500);
        assertPlaying(0);

        assertEquals("Playing", label());

        // A tap while playing stops at once, and the next tap starts over from the ad (context 2).
        TestSupport.tap(background);
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals("Stopped", label());

        TestSupport.tap(background);
        assertEquals(2, controller.getRawAudioServiceContext());

        // Without a radio player view, a reconnect shows as a toast.
        controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        TestSupport.idle();
        assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void horizontalSwipeChangesTheVolumeInProportionToTheWidth() {
        open(null);
        View background = car.findViewById(R.id.car_mode_background);
        controller.setVolume(5);

        // Half of the 320 px width to the right: 15 * 0.5 = 7.5, so 7 steps up.
        swipe(background, 10, 170);
        assertEquals(12, controller.getVolume());
        // Swiping back over the same distance takes the 7 steps off again.
        swipe(background, 170, 10);
        assertEquals(5, controller.getVolume());
        // A volume above the 15-step range is capped at 15.
        controller.setVolume(40);
        assertEquals(15, controller.getVolume());
    }

    private static void swipe(View view, float fromX, float toX) {
        // Down, move and up share y = 100 and are 50 ms apart. The 500 ms advance then lets any
        // tap timing lapse.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        TestSupport.advance(500);
    }

    @Test
    public void lostFocusInterruptsTheStreamAndPlayInterruptedRadioResumesIt() {
        open(null);
        // Nothing has been interrupted yet, so this starts nothing.
        TestSupport.audioUi().playInterruptedRadio();
        assertEquals(0, controller.getRawAudioServiceState());

        controller.playRadio();
        TestSupport.advance(200);
        assertPlaying(0);
        // A permanent loss marks the radio interrupted and shows Stopped. playInterruptedRadio
        // then brings the stream back and clears the mark.
        TestSupport.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(controller.isRadioInterrupted());
        assertEquals("Stopped", label());

        TestSupport.audioUi().playInterruptedRadio();
        TestSupport.advance(200);
        assertPlaying(0);
        assertFalse(controller.isRadioInterrupted());
    }

    @Test
    public void lostFocusDuringTheAdInterruptsAndTheResumeGoesToTheStream() {
        open(TestSupport.AD);
        controller.playRadio();
        TestSupport.advance(200);
        assertPlaying(2);

        // Losing focus during the ad marks the radio interrupted. The resume skips the rest of the
        // ad and goes to the stream.
        TestSupport.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(controller.isRadioInterrupted());
        assertFalse(controller.isPlayingNotRadio());
        TestSupport.audioUi().playInterruptedRadio();
        TestSupport.advance(200);
        assertPlaying(0);
    }

    @Test
    public void pauseDuringTheAdEndsItAndTheResumeHandsOverToTheStream() {
        open(TestSupport.AD);
        controller.playRadio();
        TestSupport.advance(200);

        // A transient loss during the ad leaves raw state 3 and doesn't mark the radio
        // interrupted. Regaining focus plays the stream, not the rest of the ad.
        TestSupport.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(3, controller.getRawAudioServiceState());
        assertFalse(controller.isPlayingNotRadio());
        assertEquals("Stopped", label());
        assertFalse(controller.isRadioInterrupted());

        TestSupport.focus(AudioManager.AUDIOFOCUS_GAIN);
        TestSupport.advance(200);
        assertPlaying(0);
    }

    @Test
    public void adStoppedByTheUserOrFailingDecidesWhetherTheStreamFollows() {
        open(TestSupport.AD);
        controller.playRadio();
        TestSupport.advance(200);
        // The user pauses during the ad. 3000 ms later nothing plays and the context is still 2,
        // so the stream didn't follow.
        controller.pauseRadio();
        TestSupport.advance(3000);
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals(2, controller.getRawAudioServiceContext());
        assertEquals("Stopped", label());

        // A stopped stream starts the sequence again; an ad that fails hands over to the stream.
        controller.resetStartSequence();
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        // The error comes 500 ms into the ad, and by 1000 ms the stream plays.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.AD), failing);
        controller.playRadio();
        TestSupport.advance(1000);
        assertPlaying(0);
    }
}
