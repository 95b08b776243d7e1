package kr.co.cyroza.gallery.droid.imageutil;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.data.MediaObject;

/**
 * Loads thumbnails of media items into image views: at once from the ImageCache,
 * otherwise with a ThumbCacheRequest on the app's thread pool.
 */
public class ImageWorker {

    private static final String TAG = "ImageWorker";

    /** The load each view waits for; used on the UI thread only. */
    private static final WeakHashMap<ImageView, LoadTask> sTasks = new WeakHashMap<ImageView, LoadTask>();

    private final GalleryApp mApplication;
    private final int mSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageCache mImageCache;
    private volatile boolean mExitTasksEarly = false;

    /** @param size the shorter side of the thumbnails in px */
    public ImageWorker(GalleryApp application, int size) {
        mApplication = application;
        mSize = size;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    /** true makes pending loads end without producing images (while the screen is paused). */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /** Shows the thumbnail of obj in view; call on the UI thread. */
    public void loadImage(MediaObject obj, ImageView view) {
        String key = obj.getThumbnailKey();
        LoadTask task = sTasks.get(view);
        // The same key is already loading into this view, so binding it again, e.g. while
        // scrolling, starts no second task.
        if (task != null && task.mKey.equals(key)) return;
        // A reused view's old load is cancelled first, so that result cannot land on the new item.
        cancelWork(view);

        Bitmap bitmap = mImageCache != null ? mImageCache.get(key) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // an empty bitmap drawable while loading: the views read their bitmap from it
        view.setImageDrawable(new BitmapDrawable(view.getResources(), (Bitmap) null));
        task = new LoadTask(obj, view);
        sTasks.put(view, task);
        mApplication.getThreadPool().execute(task);
    }

    /** Drops the pending load of view, if any. */
    public static void cancelWork(ImageView view) {
        LoadTask task = sTasks.remove(view);
        // The flag only stops a task that has not started. A running task finishes, but its result
        // is dropped because the view no longer maps to it.
        if (task != null) task.mCancelled = true;
    }

    private class LoadTask implements Runnable {
        private final MediaObject mObject;
        private final String mKey;
        private final WeakReference<ImageView> mView;
        private volatile boolean mCancelled = false;

        LoadTask(MediaObject obj, ImageView view) {
            mObject = obj;
            mKey = obj.getThumbnailKey();
            mView = new WeakReference<ImageView>(view);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            // A cancelled or early-exiting task still posts, with a null result, so the view's
            // sTasks entry is cleared on the UI thread.
            if (!mCancelled && !mExitTasksEarly) {
                try {
                    bitmap = new ThumbCacheRequest(mApplication, mObject, false, mSize).call();
                    // Cached before posting, so a later loadImage for this key finds it in memory
                    // even if this view has moved on.
                    if (bitmap != null && mImageCache != null) mImageCache.put(mKey, bitmap);
                } catch (Exception e) {
                    Log.w(TAG, "cannot load " + mObject.mData, e);
                }
            }
            final Bitmap result = bitmap;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView view = mView.get();
                    // The view may have been collected or bound to another item; only the task
                    // still registered for it may set the image.
                    if (view == null || sTasks.get(view) != LoadTask.this) return;
                    sTasks.remove(view);
                    // mExitTasksEarly is read again because it may have been set while the decode
                    // ran.
                    if (result != null && !mExitTasksEarly) view.setImageBitmap(result);
                }
            });
        }
    }
}
