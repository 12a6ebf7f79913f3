/*
 * Decodes image bytes into a Bitmap with inPurgeable off.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

    /**
     * Decodes the bytes into a bitmap whose pixels the system may not purge; null when there are
     * no bytes or they don't decode.
     */
    public static Bitmap loadNonPurgeableBitmap(byte[] bytes) {
        // A null array returns null before any decoding. An empty or undecodable one makes
        // decodeByteArray return null.
        if (bytes == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
