package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CarModeTest {

    @Before
    public void setUp() {
        TestSupport.store(TestSupport.profile(null, null, null));
        // The location question has been answered, so no dialog covers car mode.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("gps_enabled", false).commit();
    }

    private static String label(CarActivity car) {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-mdpi")
    public void opensInsideTheGroupSeededFromTheControllerAndSizedToTheWidth() {
        // The controller already plays when car mode opens: the label is seeded from its state.
        AudioUiController audioUi = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
        audioUi.initialize(RuntimeEnvironment.getApplication(), 0);
        audioUi.getController().updateUi(AudioUiController.PLAY_RADIO, null);

        BaseExtendedActivity group = TestSupport.launch().get();
        TestSupport.advance(500);
        CarActivity car = TestSupport.car(group);

        assertEquals(group, car.getParent());
        assertEquals("Playing", label(car));
        // 80x40 designed for a 320 px width, on a 640 px screen.
        View exit = car.findViewById(R.id.car_mode_exit);
        assertEquals(160, exit.getLayoutParams().width);
        assertEquals(80, exit.getLayoutParams().height);
    }

    @Test
    public void seedsConnectingWhileTheControllerHasNoState() {
        assertEquals("Connecting…", label(TestSupport.car(TestSupport.launch().get())));
    }

    @Test
    public void exitTapClosesWithTheAnimationAndBroadcastsTheClose() {
        BaseExtendedActivity group = TestSupport.launch().get();
        CarActivity car = TestSupport.car(group);

        car.findViewById(R.id.car_mode_exit).performClick();
        car.findViewById(R.id.car_mode_exit).performClick();
        TestSupport.advance(1000);

        assertTrue(car.isDestroyed());
        assertTrue(group.isFinishing());
        int closed = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.mirabex.WWTCAM.actionCarModeClosed".equals(intent.getAction())) {
                assertEquals("CarMode", intent.getStringExtra("EXTRA_CAR_MODE_TYPE"));
                closed++;
            }
        }
        assertEquals(1, closed);
    }

    @Test
    public void backKeyAsksCarModeToClose() {
        BaseExtendedActivity group = TestSupport.launch().get();
        CarActivity car = TestSupport.car(group);

        group.onBackPressed();
        assertTrue(!car.isDestroyed());
        TestSupport.advance(1000);

        assertTrue(car.isDestroyed());
        assertTrue(group.isFinishing());
    }
}
