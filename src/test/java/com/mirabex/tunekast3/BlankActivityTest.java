/*
 * Robolectric tests of BlankActivityForBackgroundTests' stop types. A given timeout counts its
 * label down once a second and finishes the screen with one toast. The default type shows 30
 * seconds and ends its timer thread when destroyed. The broadcast type ignores a timeout. Each
 * screen is only created and kept in a list so @After can destroy it. The tests sleep in real time
 * because the screen's timer ticks on its own thread.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    /**
     * Controllers of every screen a test creates, destroyed in order after the test. A test that
     * destroys one itself removes it from the list first.
     */
    private final List<ActivityController<BlankActivityForBackgroundTests>> started = new ArrayList<ActivityController<BlankActivityForBackgroundTests>>();

    /**
     * Only created: what the activity's real-time timer posts runs when the test idles the main
     * looper, so the labels read first are those of onCreate however long the host took.
     */
    private BlankActivityForBackgroundTests start(int type, Integer timeout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, type);
        // The timeout extra is added only when given, so null leaves the activity's default in
        // place.
        if (timeout != null) {
            intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout);
        }
        ActivityController<BlankActivityForBackgroundTests> controller = Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).create();
        started.add(controller);
        return controller.get();
    }

    /** Destroys the screens a test leaves, so that no timer of theirs posts into later tests. */
    @After
    public void destroyScreens() {
        for (ActivityController<BlankActivityForBackgroundTests> controller : started) {
            controller.destroy();
        }
    }

    private static String text(BlankActivityForBackgroundTests activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void givenTimeoutCountsDownInSecondsThenFinishes() throws InterruptedException {
        BlankActivityForBackgroundTests activity = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 3000);
        // 3000 ms shows as 3 in both labels, which are read before any tick has run.
        assertEquals("Called for timer (3)", text(activity, R.id.call_type_text));
        assertEquals("Activity will stop after : 3 sec", text(activity, R.id.additional_text_view));

        boolean countedDown = false;
        // The timer ticks each second in real time, and a tick's label shows the count left when
        // the main looper runs it: 2 or 1 unless the host stalls the test for two seconds.
        for (long end = System.currentTimeMillis() + 30000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            TestSupport.idle();
            countedDown |= text(activity, R.id.additional_text_view).matches("Activity will stop after : [12] sec");
        }
        assertTrue(countedDown);
        assertTrue(activity.isFinishing());

        // Two more ticks' time: a finished screen shows its stop toast only once.
        Thread.sleep(2500);
        TestSupport.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultTypeWaitsThirtySecondsUnlessDestroyedAndBroadcastTypeStays() throws InterruptedException {
        // Threads of that name already alive are subtracted, so exactly the one this screen
        // started is left.
        Set<Thread> before = TestSupport.threads("BlankActivityForBackgroundTimer");
        BlankActivityForBackgroundTests byDefault = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_DEFAULT_TIMEOUT, null);
        assertEquals("Activity will stop after : 30 sec", text(byDefault, R.id.additional_text_view));
        Set<Thread> timers = TestSupport.threads("BlankActivityForBackgroundTimer");
        timers.removeAll(before);
        assertEquals(1, timers.size());
        // remove(0) takes this screen out of the list so @After doesn't destroy it twice. Its
        // timer must then end within 5 s.
        started.remove(0).destroy();
        Thread timer = timers.iterator().next();
        timer.join(5000);
        assertFalse(timer.isAlive());

        // 1000 ms is passed, but 1.5 s later the broadcast type still runs and shows no countdown
        // label.
        BlankActivityForBackgroundTests byBroadcast = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, 1000);
        Thread.sleep(1500);
        TestSupport.idle();
        assertFalse(byBroadcast.isFinishing());
        assertEquals("", text(byBroadcast, R.id.additional_text_view));
    }
}
