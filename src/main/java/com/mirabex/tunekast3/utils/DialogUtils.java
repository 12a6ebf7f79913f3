/*
 * Shows a one-button alert with the given message. The OK button has a null listener, so tapping
 * it only dismisses the dialog.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok_button, null).show();
    }
}
