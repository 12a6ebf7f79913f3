/*
 * Static helpers that show a toast: a short one at the default position, or a long one centered
 * with zero offsets. They must be called from a thread with a Looper, normally the main thread.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A long toast in the middle of the screen.
     */
    public static void showBigToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
