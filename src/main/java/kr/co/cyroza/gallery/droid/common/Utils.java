/*
 * Null-tolerant helpers: quiet closing of any Closeable, and an empty string in place of null.
 */
package kr.co.cyroza.gallery.droid.common;

import android.util.Log;

import java.io.Closeable;

public class Utils {

    private static final String TAG = "Utils";

    /** Closes a cursor or stream, ignoring null and errors. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        // A failed close is only logged, so callers in finally blocks go on normally.
        try {
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "close fail", e);
        }
    }

    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }
}
