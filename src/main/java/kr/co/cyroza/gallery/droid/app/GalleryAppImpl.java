/*
 * Application class that serves as the GalleryApp for the rest of the code. GalleryUtils is
 * initialized in onCreate, and the thumbnail cache service and thread pool are each created on
 * first request and then reused. getContentResolver, getMainLooper and getResources come from the
 * inherited Application methods.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Application;
import android.content.Context;

import kr.co.cyroza.gallery.droid.imageutil.ThumbCacheService;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public class GalleryAppImpl extends Application implements GalleryApp {
    private ThreadPool mThreadPool;
    private ThumbCacheService mThumbCacheService;

    @Override
    public void onCreate() {
        super.onCreate();
        GalleryUtils.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        System.gc();
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized ThumbCacheService getThumbCacheService() {
        if (mThumbCacheService == null) {
            mThumbCacheService = new ThumbCacheService(getAndroidContext());
        }
        return mThumbCacheService;
    }

    @Override
    public ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }
}
