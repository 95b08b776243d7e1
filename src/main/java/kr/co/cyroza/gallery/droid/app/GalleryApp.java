/*
 * Contract for app-wide services: the Android context, content resolver, thread pool, main looper,
 * resources and thumbnail cache service.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import kr.co.cyroza.gallery.droid.imageutil.ThumbCacheService;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public interface GalleryApp {
    Context getAndroidContext();
    ContentResolver getContentResolver();
    ThreadPool getThreadPool();
    Looper getMainLooper();
    Resources getResources();

    ThumbCacheService getThumbCacheService();

}
