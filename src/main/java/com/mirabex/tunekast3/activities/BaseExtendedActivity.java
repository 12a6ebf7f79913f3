/*
 * Hosts the app's screens as a stack of child activities in one FrameLayout and shows only the top
 * one. onCreate configures and then initializes the audio controller with the stored
 * StationProfile, pushes CarActivity as the first screen, and may then ask about location.
 * pushActivity and popActivity keep activityIds and the container in step, so the list's last id
 * is the screen whose decor view is shown. A back press goes to the current child when it
 * implements ResponsibleForClose, and onDestroy disposes the audio controller.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.LinkedList;

import roboguice.activity.RoboActivityGroup;

/**
 * The app's start: sets up the audio controller with the stored station and shows the app's
 * screens as a stack of child activities, car mode first.
 */
public class BaseExtendedActivity extends RoboActivityGroup {

    @Inject
    private AudioUiController audioUiController;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private LocationProvider locationProvider;

    /**
     * Ids of the started child activities, oldest first; the last one is the shown screen.
     */
    private final LinkedList<String> activityIds = new LinkedList<String>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);

        // configure comes before initialize, in the order the ManagedObject life cycle describes.
        // The stored profile is read with Boolean.FALSE as its parameter.
        audioUiController.configure(this, storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE));
        audioUiController.initialize(this, 0);

        final CarActivity carActivity = (CarActivity) pushActivity(CarActivity.class);
        // Nothing else asks whether the location may be used, so car mode asks while it is unknown.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("gps_enabled")) {
            // The runnable checks the providers after the first dialog. It offers the GPS settings
            // dialog only when no location provider is enabled.
            carActivity.showEnableGPSDialog(new Runnable() {
                public void run() {
                    if (!locationProvider.isAnyLocationProviderEnabled()) {
                        carActivity.showGPSSettingsDialog();
                    }
                }
            }, null);
        }
    }

    private Activity pushActivity(Class<? extends Activity> activityClass) {
        // The size suffix keeps ids distinct within the stack: pushing the same class twice gives
        // ids ending in #0 and #1, and so two separate activities.
        String id = activityClass.getName() + "#" + activityIds.size();
        activityIds.add(id);
        // Only the previous screen's view is removed, not its activity, so pop can show it again.
        container.removeAllViews();
        container.addView(getLocalActivityManager().startActivity(id, new Intent(this, activityClass)).getDecorView());
        return getLocalActivityManager().getActivity(id);
    }

    /**
     * Removes the top screen; with none left the app finishes.
     */
    public void popActivity() {
        container.removeAllViews();
        // With true, destroyActivity also finishes the child. The id leaves the list before the
        // new top is read.
        getLocalActivityManager().destroyActivity(activityIds.removeLast(), true);
        if (activityIds.isEmpty()) {
            finish();
        } else {
            // The new top was started earlier, so its existing window's decor view is put back
            // instead of starting it again.
            container.addView(getLocalActivityManager().getActivity(activityIds.getLast()).getWindow().getDecorView());
        }
    }

    @Override
    public void onBackPressed() {
        Activity current = getLocalActivityManager().getCurrentActivity();
        // A child that closes itself gets the back press; any other child falls through to the
        // group's default back handling.
        if (current instanceof ResponsibleForClose) {
            ((ResponsibleForClose) current).closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The audio controller is disposed before the group's own teardown.
        audioUiController.dispose();
        super.onDestroy();
    }
}
