package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    private static BlankActivityForBackgroundTests start(int type, Integer timeout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, type);
        if (timeout != null) {
            intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout);
        }
        return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup().get();
    }

    private static String text(BlankActivityForBackgroundTests activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void givenTimeoutCountsDownInSecondsThenFinishes() throws InterruptedException {
        BlankActivityForBackgroundTests activity = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 2000);
        assertEquals("Called for timer (2)", text(activity, R.id.call_type_text));
        assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));

        boolean sawOneSecond = false;
        // The activity's java.util.Timer ticks in real time.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            TestSupport.idle();
            sawOneSecond |= text(activity, R.id.additional_text_view).equals("Activity will stop after : 1 sec");
        }
        assertTrue(sawOneSecond);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultTypeWaitsThirtySecondsAndBroadcastTypeStays() throws InterruptedException {
        BlankActivityForBackgroundTests byDefault = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_DEFAULT_TIMEOUT, null);
        assertEquals("Activity will stop after : 30 sec", text(byDefault, R.id.additional_text_view));

        BlankActivityForBackgroundTests byBroadcast = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, 1000);
        Thread.sleep(1500);
        TestSupport.idle();
        assertFalse(byBroadcast.isFinishing());
        assertEquals("", text(byBroadcast, R.id.additional_text_view));
    }
}
