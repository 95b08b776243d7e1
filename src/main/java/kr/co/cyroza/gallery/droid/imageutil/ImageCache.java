package kr.co.cyroza.gallery.droid.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * An LRU memory cache of bitmaps keyed by thumbnail key (MediaObject.getThumbnailKey()).
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    /** Settings of an ImageCache. */
    public static class ImageCacheParams {
        public final String uniqueName;
        /** Size of the memory cache in bytes; 0 means an eighth of the heap. */
        public int memCacheSize;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    private final LruCache<String, Bitmap> mMemCache;

    public ImageCache(Context context, ImageCacheParams params) {
        // E.g. a 64 MB heap gives an 8 MB cache when memCacheSize is 0 or less.
        int size = params.memCacheSize > 0 ? params.memCacheSize : (int) (Runtime.getRuntime().maxMemory() / 8);
        Log.d(TAG, params.uniqueName + ": " + size + " bytes");
        mMemCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing entries in bytes makes the limit a byte count; e.g. a 256x256 ARGB_8888
                // bitmap weighs 1024 * 256 = 262144.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /** Returns the cached bitmap of key, or null (also when someone has recycled it). */
    public Bitmap get(String key) {
        Bitmap bitmap = mMemCache.get(key);
        // A recycled bitmap cannot be drawn, so its entry is dropped and the lookup counts as a
        // miss.
        if (bitmap != null && bitmap.isRecycled()) {
            mMemCache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        // Replaces any bitmap already stored under key; LruCache rejects a null key or a null
        // bitmap.
        mMemCache.put(key, bitmap);
    }

    public void clearCaches() {
        mMemCache.evictAll();
    }

    public void clearMemCache(String key) {
        mMemCache.remove(key);
    }
}
