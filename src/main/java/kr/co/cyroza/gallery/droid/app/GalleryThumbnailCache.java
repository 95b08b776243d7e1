/*
 * Loads thumbnails into RecycleImageView instances through an ImageWorker backed by one ImageCache
 * named "gallerythumbs", which every instance shares. The constructor builds the worker and
 * creates the shared cache only if none exists yet. cancelTask and resume toggle the worker's
 * exit-early flag. The static clearCache methods clear either the whole cache or the memory
 * entries of the given items.
 */
package kr.co.cyroza.gallery.droid.app;

import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.imageutil.ImageCache;
import kr.co.cyroza.gallery.droid.imageutil.ImageWorker;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;

public class GalleryThumbnailCache {

    private ImageWorker mImageWorker;
    /**
     * Static so that all instances and the static clearCache methods reach the same cache.
     */
    private static ImageCache mImageCache;
    private GalleryApp mApplication;

    public GalleryThumbnailCache(GalleryApp app) {
        mApplication = app;
        setImageWorker();
    }

    public void cancelTask() {
        if (mImageWorker != null) mImageWorker.setExitTasksEarly(true);
    }

    public void resume() {
        mImageWorker.setExitTasksEarly(false);
    }

    public void loadImage(MediaObject obj, RecycleImageView iv) {
        mImageWorker.loadImage(obj, iv);
    }

    public void setImageWorker() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("gallerythumbs");

        findOrCreateCache(cacheParams);

        mImageWorker = new ImageWorker(mApplication, 180);
        mImageWorker.setImageCache(mImageCache);
    }

    public void findOrCreateCache(ImageCache.ImageCacheParams cacheParams) {
        // Only the first call creates the cache; params passed on later calls have no effect.
        if(mImageCache == null) mImageCache = new ImageCache(mApplication.getAndroidContext(), cacheParams);
    }

    public static void clearCache(){
        if(mImageCache != null) mImageCache.clearCaches();
    }

    public static void clearCache(MediaObject[] items) {
        if(mImageCache != null) {
            for (MediaObject item : items) {
                // Removes only the in-memory entry for each item's thumbnail key.
                mImageCache.clearMemCache(item.getThumbnailKey());
            }
        }
    }
}
