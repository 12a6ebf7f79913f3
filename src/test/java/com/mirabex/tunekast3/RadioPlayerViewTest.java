/*
 * Inflates the radio_player layout inside car mode, hands it to
 * AudioUiController.addRadioPlayerView, and checks that its views follow the controller. These
 * include the loading, play, pause and buffering layouts, the volume controls, the menu and share
 * buttons, the station logo and the reconnect dialog. Every test calls attach first, which decides
 * whether the player joins the window. Controller events such as onStreamBuffering and updateUi
 * are raised directly, and the main looper is idled or advanced before each check. The volume
 * bar's closing and the logo's loading are polled in real time, since stepping the looper alone
 * doesn't bring them about.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The radio player layout attached to the audio UI controller with addRadioPlayerView.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerViewTest {

    private ViewGroup player;
    private AudioUiController audioUi;
    private AudioServiceController controller;

    @After
    public void closeAppAndRestoreViewAnimations() {
        TestSupport.close();
        // setUseRealViewAnimations is a static switch, so it is turned back off here to keep it
        // from reaching the next test.
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * Robolectric runs the player's endless playing and buffering animations on by themselves,
     * moving the clock on; a player that plays stays out of the window with real view animations,
     * which then never start.
     */
    private void attach(String logoUrl, boolean inWindow) {
        // The stream lasts an hour, so it never ends by itself within a test.
        TestSupport.media(TestSupport.STREAM, 3600000);
        CarActivity car = TestSupport.openCarMode(TestSupport.profile(null, null, logoUrl));
        ViewGroup root = car.findViewById(R.id.car_mode_root);
        // Inflated with attachToRoot false, so the player joins the root only when inWindow asks
        // for it.
        player = (ViewGroup) LayoutInflater.from(car).inflate(R.layout.radio_player, root, false);
        if (inWindow) {
            root.addView(player);
        } else {
            ShadowView.setUseRealViewAnimations(true);
        }
        audioUi = TestSupport.audioUi();
        controller = audioUi.getController();
        audioUi.addRadioPlayerView(player, player);
        TestSupport.idle();
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playerStatesFollowTheBroadcastsAndItsButtonsToggleTheRadio() {
        attach(null, false);
        // While the radio is stopped the pause button is shown, so clicking it starts the radio.
        // The loading layout appears first, with no buffering text. After 200 ms, past the 100 ms
        // prepare, the play layout replaces it.
        player.findViewById(R.id.pause_image_button).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, visibility(R.id.loading_view_layout));
        assertEquals(View.GONE, visibility(R.id.buffering_text_view));
        TestSupport.advance(200);
        assertEquals(View.VISIBLE, visibility(R.id.play_view_layout));
        assertEquals(View.GONE, visibility(R.id.pause_view_layout));

        // The buffering percent is clamped to 0 to 100: 130 shows as 100 and -5 as 0.
        controller.onStreamBuffering(0, 130);
        TestSupport.idle();
        assertEquals("100", text(R.id.buffering_text_view));
        assertEquals(View.VISIBLE, visibility(R.id.buffering_percent_text_view));
        controller.onStreamBuffering(0, -5);
        TestSupport.idle();
        assertEquals("0", text(R.id.buffering_text_view));

        // Clicking play stops the radio and swaps back to the pause layout.
        player.findViewById(R.id.play_image_button).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, visibility(R.id.pause_view_layout));
        assertEquals(View.GONE, visibility(R.id.play_view_layout));
        assertTrue(audioUi.isRadioStopped());
    }

    @Test
    public void muteVolumeMenuAndItsBarSetTheVolumeAndTheMenuClosesItself() throws InterruptedException {
        // In the window, so the volume bar's show and hide animations run.
        attach(null, true);
        controller.setVolume(6);
        ImageView mute = player.findViewById(R.id.bottom_mute_image_view);
        // The first click mutes to 0 and swaps to the mute icon. The second click restores the
        // earlier 6 and the speaker icon.
        mute.performClick();
        assertEquals(0, controller.getVolume());
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(6, controller.getVolume());
        assertEquals(R.drawable.speaker, shadowOf(mute.getDrawable()).getCreatedFromResId());

        player.findViewById(R.id.bottom_volume_menu_image_view).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.volume_bar_layout));
        // It slides in from below: the show animation, not the hide one.
        assertEquals(1f, (float) ReflectionHelpers.getField(player.findViewById(R.id.volume_bar_layout).getAnimation(), "mFromYValue"), 0f);
        SeekBar bar = player.findViewById(R.id.volume_bar_player_seekbar);
        // The bar counts volume steps from 0 to 15. Progress 9 sets volume 9, shown as 9 / 15 =
        // 60%.
        assertEquals(15, bar.getMax());
        bar.setProgress(9);
        assertEquals(9, controller.getVolume());
        assertEquals("60%", text(R.id.bottom_volume_menu_text_view));
        TestSupport.advance(500);

        // Another app changes the volume; the bar follows within half a second.
        TestSupport.audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Polls in real time for up to 7 s while the bar stays open. The check below then requires
        // that the bar closed no sooner than about 4.5 s (7000 − 2500 ms) from here.
        long closeBy = System.currentTimeMillis() + 7000;
        while (visibility(R.id.volume_bar_layout) == View.VISIBLE && System.currentTimeMillis() < closeBy) {
            Thread.sleep(100);
            TestSupport.idle();
        }
        assertEquals(View.GONE, visibility(R.id.volume_bar_layout));
        assertTrue(System.currentTimeMillis() > closeBy - 2500);
        // Volume 3 of 15 is shown as 20%.
        assertEquals(3, bar.getProgress());
        assertEquals("20%", text(R.id.bottom_volume_menu_text_view));
    }

    @Test
    public void menuShareAndLogoClicksBroadcastAndTheStoredLogoIsLoaded() throws Exception {
        // A 4x4 PNG written to a temporary file gives the profile a file URI for its logo.
        File logo = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(logo.toURI().toString(), false);
        ImageView station = player.findViewById(R.id.station_image_view);
        // Polls up to 50 times, 50 ms apart (about 2.5 s), until the image view holds a bitmap.
        for (int i = 0; i < 50 && !(station.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertTrue(station.getDrawable() instanceof BitmapDrawable);

        player.findViewById(R.id.menu_image_view).performClick();
        player.findViewById(R.id.bottom_share_image_view).performClick();
        station.performClick();
        // The menu and share clicks send menuItemClicked broadcasts in click order. The logo click
        // sends the profile's site URL.
        List<Intent> menu = TestSupport.broadcasts("com.mirabex.WWTCAM.menuItemClicked");
        assertEquals("Open menu", menu.get(0).getStringExtra("com.mirabex.WWTCAM.menuItemExtras"));
        assertEquals("Share", menu.get(1).getStringExtra("com.mirabex.WWTCAM.menuItemExtras"));
        Intent site = TestSupport.broadcasts("com.mirabex.WWTCAM.sliderOrCurrentMasterItemClicked").get(0);
        assertEquals("http://localhost/site", site.getStringExtra("action_url"));
    }

    @Test
    public void streamReconnectedShowsOneDialog() {
        attach(null, true);
        // Two reconnect events in a row show only one dialog. Another dialog shows only after the
        // first is cancelled.
        controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        TestSupport.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().cancel();
        controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        TestSupport.idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void passThroughsAnswerFromTheService() {
        attach(null, false);
        // These display calls change the layouts at once, with no idling in between.
        audioUi.displayRadioWaiting();
        assertEquals(View.VISIBLE, visibility(R.id.loading_view_layout));
        audioUi.displayRadioStopped();
        assertEquals(View.VISIBLE, visibility(R.id.pause_view_layout));
        // The service URL is the stream given by every profile.
        assertEquals(TestSupport.STREAM, audioUi.getCurrentServiceUrl());

        audioUi.onPlayRadio();
        TestSupport.advance(200);
        // updateViewAfterRecume redraws from the service's state, so the play layout returns while
        // the radio plays, even after displayRadioStopped.
        audioUi.displayRadioStopped();
        audioUi.updateViewAfterRecume();
        assertEquals(View.VISIBLE, visibility(R.id.play_view_layout));
        assertEquals(MediaPlayerService.STATE_PLAYING, audioUi.getRawAudioServiceState());

        final boolean[] ready = {false};
        // The callback has run once the main looper is idle, since it is handed a main-looper
        // handler.
        audioUi.isReadyAsync(() -> ready[0] = true, new android.os.Handler(android.os.Looper.getMainLooper()));
        TestSupport.idle();
        assertTrue(ready[0]);
    }
}
