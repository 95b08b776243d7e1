package kr.co.cyroza.gallery.droid.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import kr.co.cyroza.gallery.droid.util.FileCoder;

/**
 * Decodes image files (plain or locked .monte files) into bitmaps of a bounded size.
 */
public class DecodeUtils {

    private static final String TAG = "DecodeUtils";

    /** Longest side a decoded bitmap may have (the usual texture limit). */
    private static final int MAX_SIDE = 2048;

    /**
     * Decodes the image at path for full-screen zooming, without rotation.
     * Returns null if the file is not a decodable image.
     */
    public static Bitmap requestDecodeByOriginal(String path) {
        return requestDecode(path, MAX_SIDE);
    }

    /**
     * Decodes the image at path, subsampled by powers of two as long as its shorter
     * side stays at least size; the longer side never exceeds MAX_SIDE. Null on failure.
     */
    public static Bitmap requestDecode(String path, int size) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // This pass fills only outWidth and outHeight; a file that is not an image leaves them
            // not positive.
            decode(path, opts);
            int w = opts.outWidth, h = opts.outHeight;
            if (w <= 0 || h <= 0) return null;
            int sample = 1;
            // E.g. a 4000x3000 photo with size 256 stops at sample 8, which gives 500x375. The
            // next step would take the shorter side below 256.
            while (Math.min(w, h) / (sample * 2) >= size || Math.max(w, h) / sample > MAX_SIDE) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            // Reads from a fresh stream, since decode opens the file anew on every call.
            return decode(path, opts);
        } catch (IOException e) {
            Log.w(TAG, "cannot decode " + path, e);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + path, e);
        }
        return null;
    }

    /**
     * Every read goes through FileCoder.openInputStream, and the stream is closed even when
     * decoding throws.
     */
    private static Bitmap decode(String path, BitmapFactory.Options opts) throws IOException {
        InputStream in = FileCoder.openInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }
}
