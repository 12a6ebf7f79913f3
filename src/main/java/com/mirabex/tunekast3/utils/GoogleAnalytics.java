/*
 * Records an event only by writing "Event: " plus its name to the app log at info level. Nothing
 * else is done with it.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the analytics service, which is not rebuilt here: an event is only logged.
 */
public class GoogleAnalytics {

    public static void sendEvent(Context context, String event) {
        LogFactory.get().i(GoogleAnalytics.class, "Event: " + event);
    }
}
