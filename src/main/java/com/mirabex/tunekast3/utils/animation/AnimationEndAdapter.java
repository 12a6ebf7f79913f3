/*
 * Implements all three AnimationListener callbacks as no-ops so that subclasses override only what
 * they need. AnimationsChain uses it both for its links and for the listener it is given.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener whose callbacks do nothing until overridden.
 */
public class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
