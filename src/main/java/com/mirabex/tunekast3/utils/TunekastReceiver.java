/*
 * A BroadcastReceiver that tracks whether it is registered. Repeated register calls are ignored
 * instead of registering twice, and unregistering an unregistered receiver does nothing instead of
 * throwing. Both methods synchronize on the receiver.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers and unregisters itself, each once.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    /**
     * Written only inside the synchronized methods.
     */
    private boolean registered;

    public synchronized void registerReceiver(Context context, IntentFilter filter) {
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void unregisterReceiver(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
