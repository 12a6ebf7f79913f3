package com.mirabex.tunekast3;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host gap: Robolectric's own ActivityGroup shadow can't stand beside ShadowEmbeddedActivity, so
 * groups get this one, which keeps the real parent too.
 */
@Implements(ActivityGroup.class)
public class ShadowEmbeddingActivityGroup extends ShadowEmbeddedActivity {
}
