/*
 * Robolectric shadow for every Activity: getParent keeps the shadow's own answer when it has one.
 * Otherwise it reads the real activity's mParent field through reflection, so embedded activities
 * can reach the activity group that holds them.
 */
package com.mirabex.tunekast3;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap: Robolectric's activity shadow answers null for the parent that LocalActivityManager
 * gave an embedded activity; this one falls back to the real parent.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }
}
