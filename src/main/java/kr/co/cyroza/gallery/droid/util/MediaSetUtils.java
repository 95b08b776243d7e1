package kr.co.cyroza.gallery.droid.util;

import android.os.Environment;

/**
 * Bucket ids of the camera and download folders, computed as the media store does
 * (hash of the lower-cased folder path).
 */
public class MediaSetUtils {

    private static final String ROOT = Environment.getExternalStorageDirectory().toString();

    /**
     * Computed once at class load, with the same rule as GalleryUtils.getBucketId.
     */
    public static final int CAMERA_BUCKET_ID = (ROOT + "/DCIM/Camera").toLowerCase().hashCode();
    public static final int DOWNLOAD_BUCKET_ID = (ROOT + "/Download").toLowerCase().hashCode();
}
