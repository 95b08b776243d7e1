/*
 * Static bitmap helpers: a MIME check for whether rotation is kept in the file, a rotation that
 * can free its source, and a two-pass decode from a URI. The decode first reads only the bounds,
 * picks a power-of-two sample size from them, then decodes at that size. Any exception in it is
 * logged and yields null.
 */
package kr.co.cyroza.gallery.droid.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** Only JPEG files keep their rotation (in EXIF). */
    public static boolean isRotationSupported(String mimeType) {
        return "image/jpeg".equalsIgnoreCase(mimeType);
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        // A zero angle returns the source object itself, so recycle is never applied and the
        // caller still holds a live bitmap.
        if (rotation == 0) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        // createBitmap may return the source itself; recycling it then would free the result,
        // hence the identity check.
        if (recycle && bitmap != source) {
            source.recycle();
        }
        return bitmap;
    }

    /** Decodes the image at uri (content:// or file://), sub-sampled to fit maxWidth x maxHeight. */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        ContentResolver cr = context.getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has consumed the stream, so it is closed and the URI opened again
            // for the real decode.
            Utils.closeSilently(in);

            int sample = 1;
            // Doubles until both sides fit: 4000x3000 into 1024x1024 tries 1 and 2 (2000 wide),
            // then stops at 4 (1000x750).
            while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = cr.openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        } finally {
            Utils.closeSilently(in);
        }
    }
}
