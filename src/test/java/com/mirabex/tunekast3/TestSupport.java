/*
 * Shared helpers for the Robolectric tests. They build and store a StationProfile through the
 * app's RoboGuice injector and register media durations with ShadowMediaPlayer. They also open the
 * launcher and reach car mode inside it, send touches and audio-focus changes, and step the main
 * looper. launch records the launcher so that close can destroy it after each test. Tests open car
 * mode first, then take the UI and service controllers from the same injector.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

/**
 * Starts the app the way a user does, with the host's part (media info) given.
 */
public final class TestSupport {

    public static final String STREAM = "http://localhost/stream";
    public static final String AD = "http://localhost/ad.mp3";
    public static final String NEWS_1 = "http://localhost/news1.mp3";
    public static final String NEWS_2 = "http://localhost/news2.mp3";

    private TestSupport() {
    }

    public static StationProfile profile(String preRollUrl, String weatherServiceUrl, String logoUrl) {
        // Every profile shares the stream, both news items and the site URL, so only the pre-roll,
        // weather and logo URLs vary.
        return new StationProfile(STREAM, preRollUrl, Arrays.asList(NEWS_1, NEWS_2), weatherServiceUrl,
                logoUrl, "md5", "http://localhost/site");
    }

    public static void store(StationProfile profile) {
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class)
                .storeDataWithParam(profile, Boolean.FALSE);
    }

    /** The host's part: how long each source plays (ms), prepared after 100 ms. */
    public static void media(String url, int duration) {
        // Adding again for the same URL replaces the earlier entry, which the failing-media tests
        // rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    public static AudioUiController audioUi() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
    }

    public static AudioServiceController controller() {
        return audioUi().getController();
    }

    public static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Another app takes or gives back the audio focus. */
    public static void focus(int change) {
        // Calls the listener of the most recent focus request directly, so it relies on the app
        // having requested focus already.
        shadowOf(audioManager()).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        // Idled so the app's answer to the change has run before the caller checks.
        idle();
    }

    /** The app's broadcasts of that action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast sent during the test, so the counts only grow.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The live threads of that name, such as a timer's. */
    public static Set<Thread> threads(String name) {
        Set<Thread> found = new HashSet<Thread>();
        // Thread.getAllStackTraces covers live threads only, so threads that have ended are not
        // found.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) {
                found.add(thread);
            }
        }
        return found;
    }

    /** The launcher that the test opened. */
    private static ActivityController<BaseExtendedActivity> launched;

    public static ActivityController<BaseExtendedActivity> launch() {
        // setup runs create, start, postCreate, resume and visible before the launcher is idled
        // and returned.
        launched = Robolectric.buildActivity(BaseExtendedActivity.class).setup();
        idle();
        return launched;
    }

    /**
     * Closes the launcher that the test opened, which disposes the audio controller: its real-time
     * timers would otherwise go on posting into the tests that follow, and their views' endless
     * animations move the clock on.
     */
    public static void close() {
        if (launched != null) {
            launched.destroy();
            launched = null;
        }
    }

    /** Stores the station, answers the location question (no), and opens car mode from the launcher. */
    public static CarActivity openCarMode(StationProfile profile) {
        store(profile);
        // commit rather than apply, so the value is written before the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("gps_enabled", false).commit();
        return car(launch().get());
    }

    public static CarActivity car(BaseExtendedActivity group) {
        // Car mode runs as the group's current embedded activity.
        return (CarActivity) group.getLocalActivityManager().getCurrentActivity();
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    public static void tap(View view) {
        touch(view, 0);
        advance(500);
    }

    public static void touch(View view, long at) {
        // at shifts the event times from now. Both events land at (10, 10), 50 ms apart, so they
        // read as a tap.
        long down = SystemClock.uptimeMillis() + at;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    public static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        // Moves the main looper's clock forward and runs each task as its time comes, so 200 ms
        // covers the 100 ms prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, as the app's timers tick on real time; 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Returns quietly after 10 s even if the condition never holds, so callers assert it
        // afterwards.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
        }
    }
}
