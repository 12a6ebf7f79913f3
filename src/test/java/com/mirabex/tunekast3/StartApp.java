/*
 * Runs the whole start once and prints what car mode shows. A WeatherServer is started first so
 * its URL can go into the stored profile, and every media source plays for 60 s. The launcher is
 * set up, and the status label and exit-button size are printed after opening and again after a
 * tap on the background. Nothing is asserted: the printed lines are the result.
 */
package com.mirabex.tunekast3;

import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric (see README): a station on this machine, the weather service
 * stand-in, the launcher opened, and what car mode shows printed. A tap then plays the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherServer weather = new WeatherServer(0);
        weather.start();
        TestSupport.store(TestSupport.profile(TestSupport.AD, weather.getUrl(), null));
        // One provider answers for every source, 60 s long and prepared in 100 ms, so no URL needs
        // its own entry.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 100));

        // setup drives the launcher through its lifecycle to resumed, and the extra second lets
        // car mode start.
        BaseExtendedActivity group = TestSupport.launch().get();
        TestSupport.advance(1000);
        CarActivity car = TestSupport.car(group);
        print(car, "opened");
        TestSupport.tap(car.findViewById(R.id.car_mode_background));
        TestSupport.advance(1000);
        print(car, "tapped");
        weather.stop();
    }

    private static void print(CarActivity car, String when) {
        TextView label = car.findViewById(R.id.car_mode_status_label);
        android.view.View exit = car.findViewById(R.id.car_mode_exit);
        System.out.println("Car mode (" + when + "): status \"" + label.getText() + "\", exit button "
                + exit.getLayoutParams().width + "x" + exit.getLayoutParams().height);
    }
}
