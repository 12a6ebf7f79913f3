/*
 * Robolectric tests of car mode opened through TestSupport with an empty profile. The car screen
 * lives inside a parent group activity and seeds its status label from AudioUiController's state.
 * Its exit button is sized to the screen width, and it closes through an exit animation on a tap
 * or on the back key. TestSupport.close runs after every test.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CarModeTest {

    @After
    public void closeApp() {
        TestSupport.close();
    }

    private static CarActivity open() {
        return TestSupport.openCarMode(TestSupport.profile(null, null, null));
    }

    private static String label(CarActivity car) {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-mdpi")
    public void opensInsideTheGroupSeededFromTheControllerAndSizedToTheWidth() {
        // The controller already plays when car mode opens: the label is seeded from its state.
        AudioUiController audioUi = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
        // The controller is given the radio's playing state before car mode opens, so the label
        // must come from that stored state.
        audioUi.initialize(RuntimeEnvironment.getApplication(), 0);
        audioUi.getController().updateUi(AudioUiController.PLAY_RADIO, null);

        CarActivity car = open();
        TestSupport.advance(500);

        assertTrue(car.getParent() instanceof BaseExtendedActivity);
        assertEquals("Playing", label(car));
        // 80x40 designed for a 320 px width, on a 640 px screen.
        View exit = car.findViewById(R.id.car_mode_exit);
        // With a 640 px wide screen at density 1, UiCalculations' ratio is 640 / (320 × 1) = 2, so
        // 80 becomes 160 and 40 becomes 80.
        assertEquals(160, exit.getLayoutParams().width);
        assertEquals(80, exit.getLayoutParams().height);
    }

    @Test
    public void seedsConnectingWhileTheControllerHasNoState() {
        // No updateUi call comes before opening, so the label shows the connecting text.
        assertEquals("Connecting…", label(open()));
    }

    @Test
    public void exitTapClosesWithTheAnimationAndBroadcastsTheClose() {
        CarActivity car = open();
        Activity group = car.getParent();

        car.findViewById(R.id.car_mode_exit).performClick();
        // The second tap comes during the exit, and exactly one close broadcast is expected.
        car.findViewById(R.id.car_mode_exit).performClick();
        // 1000 ms lets the exit finish: the car screen is then destroyed and its group is
        // finishing.
        TestSupport.advance(1000);

        assertTrue(car.isDestroyed());
        assertTrue(group.isFinishing());
        List<Intent> closed = TestSupport.broadcasts("com.mirabex.WWTCAM.actionCarModeClosed");
        assertEquals(1, closed.size());
        assertEquals("CarMode", closed.get(0).getStringExtra("EXTRA_CAR_MODE_TYPE"));
    }

    @Test
    public void backKeyAsksCarModeToClose() {
        CarActivity car = open();
        Activity group = car.getParent();

        group.onBackPressed();
        // Back doesn't close at once: the car screen stays alive until the animation time passes.
        assertFalse(car.isDestroyed());
        TestSupport.advance(1000);

        assertTrue(car.isDestroyed());
        assertTrue(group.isFinishing());
    }
}
