package kr.co.cyroza.gallery.droid.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.data.DecodeUtils;
import kr.co.cyroza.gallery.droid.data.MediaObject;

/**
 * Makes the thumbnail of a media item (image, video or locked image), upright and with its
 * shorter side about size px, and keeps its bytes in the ThumbCacheService.
 * Only mData, mType, mSize and mOrientation of the item are used.
 */
public class ThumbCacheRequest implements Callable<Bitmap> {

    private final GalleryApp mApplication;
    private final MediaObject mObject;
    private final boolean mRefresh;
    private final int mSize;

    /** @param refresh true to make the thumbnail anew even if one is cached */
    public ThumbCacheRequest(GalleryApp application, MediaObject obj, boolean refresh, int size) {
        mApplication = application;
        mObject = obj;
        mRefresh = refresh;
        mSize = size;
    }

    /** Returns the thumbnail (a new bitmap the caller owns), or null if none can be made. */
    @Override
    public Bitmap call() {
        ThumbCacheService service = mApplication.getThumbCacheService();
        // The size is part of the key, so one item at two sizes keeps two entries, e.g. thumbnail
        // key plus "_256".
        String key = mObject.getThumbnailKey() + "_" + mSize;
        byte[] data = mRefresh ? null : service.get(key);
        if (data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that no longer decode fall through, and the thumbnail is made anew.
            if (bitmap != null) return bitmap;
        }

        Bitmap bitmap = mObject.mType == MediaObject.MEDIA_TYPE_VIDEO
                ? ThumbnailUtils.createVideoThumbnail(mObject.mData, MediaStore.Images.Thumbnails.MINI_KIND)
                : DecodeUtils.requestDecode(mObject.mData, mSize);
        if (bitmap == null) return null;

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Matrix m = new Matrix();
        // Only shrinks; e.g. 500x375 at size 256 scales by about 0.68 to 341x256, while a smaller
        // source keeps its size.
        float scale = (float) mSize / Math.min(w, h);
        if (scale < 1f) m.postScale(scale, scale);
        // Rotating after scaling makes the stored and returned thumbnail upright. Videos carry -1
        // and are not rotated.
        if (mObject.mOrientation > 0) m.postRotate(mObject.mOrientation);
        if (!m.isIdentity()) {
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
            // The decoded bitmap is recycled only when a copy was made, since createBitmap may
            // return it unchanged.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        service.put(key, out.toByteArray());
        return bitmap;
    }
}
