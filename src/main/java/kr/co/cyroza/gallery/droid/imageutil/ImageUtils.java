package kr.co.cyroza.gallery.droid.imageutil;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Small helpers for the image caches.
 */
public class ImageUtils {

    /** Returns the memory class of the device (the app's heap limit) in megabytes. */
    public static int getMemoryClass(Context context) {
        // The value is in megabytes, not bytes: multiply by 1024 * 1024 before comparing it with
        // Runtime.maxMemory().
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
