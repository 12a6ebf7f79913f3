/*
 * Posts runnables to a handler on behalf of an owner that can close. isClosed is checked both when
 * posting and when the runnable comes up, so work queued just before closing is skipped. dispoce
 * removes every pending callback and message of the handler, including ones not posted through
 * this wrapper.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts to a handler only while its owner is not closed.
 */
public class HandlerWrapper {

    private final Context context;
    private final Handler handler;
    private final ClosableEntity owner;

    public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
        this.context = context;
        this.handler = handler;
        this.owner = owner;
    }

    public void post(final Runnable runnable) {
        // Nothing is queued once the owner is closed.
        if (!owner.isClosed()) {
            handler.post(new Runnable() {
                public void run() {
                    // The owner may have closed while the runnable waited.
                    if (!owner.isClosed()) {
                        runnable.run();
                    }
                }
            });
        }
    }

    /**
     * Drops everything still pending.
     */
    public void dispoce() {
        handler.removeCallbacksAndMessages(null);
    }
}
