/*
 * Base for the app's child screens. It gives each screen preferences, a HandlerWrapper tied to its
 * life, the injected location and audio controllers, and horizontal slide animations. onCreate
 * must run before a subclass uses preferences or handlerWrapper, because both are set only there.
 * onDestroy marks the screen closed before it disposes the wrapper. Subclasses build an
 * AnimationsChain from one of the two slide methods, passing the view to move and an end listener.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public abstract class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {

    /**
     * Length of each slide in milliseconds, as passed to setDuration.
     */
    private static final int SLIDE_DURATION = 300;

    protected HandlerWrapper handlerWrapper;
    protected SharedPreferences preferences;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected AudioUiController audioUiController;

    /**
     * Set only in onDestroy and never cleared, so once true the screen stays closed.
     */
    private boolean closed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This activity is passed as both the first and the third argument. The Handler is created
        // on the thread that runs onCreate, which for an activity is the main thread.
        handlerWrapper = new HandlerWrapper(this, new Handler(), this);
    }

    @Override
    protected void onDestroy() {
        // Closed is set before dispoce, so anything that checks isClosed while the wrapper is
        // being disposed already sees the screen as closed.
        closed = true;
        handlerWrapper.dispoce();
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
        // Moves from 1f to 0f of the parent's width: the view starts one full parent width to the
        // right and ends in place.
        return new AnimationsChain(view, listener, slide(1f, 0f));
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
        // The reverse slide, from in place to one parent width to the right.
        return new AnimationsChain(view, listener, slide(0f, 1f));
    }

    private static Animation slide(float fromX, float toX) {
        // Only X moves; both Y values are 0 relative to the parent, so the view never shifts
        // vertically.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(SLIDE_DURATION);
        // Keeps the end transform after the animation, so a view that slid out stays off screen
        // instead of jumping back.
        animation.setFillAfter(true);
        return animation;
    }
}
