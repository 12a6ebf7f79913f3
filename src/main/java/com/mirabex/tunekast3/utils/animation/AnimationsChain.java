/*
 * Chains animations on one view by giving each animation its own listener in the constructor. The
 * end of animation i starts animation i+1, and only the first one's start and the last one's end
 * reach the given listener. With A, B and C, A's end starts B, B's end starts C, and C's end calls
 * the listener. The constructor replaces any listener the animations already had.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs animations on one view one after another; the listener hears the start of the first and
 * the end of the last.
 */
public class AnimationsChain {

    private final View view;
    private final Animation[] animations;
    private final AnimationEndAdapter listener;

    public AnimationsChain(View view, AnimationEndAdapter listener, Animation... animations) {
        this.view = view;
        this.listener = listener;
        this.animations = animations;
        for (int i = 0; i < animations.length; i++) {
            // next is the index after this animation, and next == 1 marks the first one.
            final int next = i + 1;
            animations[i].setAnimationListener(new AnimationEndAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (next == 1) {
                        AnimationsChain.this.listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (next < AnimationsChain.this.animations.length) {
                        AnimationsChain.this.view.startAnimation(AnimationsChain.this.animations[next]);
                    } else {
                        AnimationsChain.this.listener.onAnimationEnd(animation);
                    }
                }
            });
        }
    }

    public void startAnimation() {
        // With no animations this throws ArrayIndexOutOfBoundsException.
        view.startAnimation(animations[0]);
    }
}
