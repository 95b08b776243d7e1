package kr.co.cyroza.gallery.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.app.GalleryThumbnailCache;
import kr.co.cyroza.gallery.droid.app.ThumbnailCache;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

/**
 * The device around the app in the tests: mounted storage, the media-store stand-in, media files put into it
 * through its scan as the device's media scanner does, and time for the app's background work.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /**
     * Mounts the storage and registers the media store. The storage folder stays the one the app's static paths
     * took when they were first read, emptied, so that they hold in every test of the run.
     */
    public static void setUp() {
        // The path is static and fixed for the process, so the same folder is emptied rather than
        // a new one made.
        File top = new File(GalleryUtils.TOP_PATH);
        delete(top);
        top.mkdirs();
        // The storage directory is pointed at the same path, so the platform and the app agree on
        // it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(GalleryUtils.TOP_PATH));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The app's static settings are put back to the values every test starts from.
        GalleryUtils.setGetContentMediaType(0);
        GalleryUtils.setMediaType(6);
        GalleryUtils.setPreviewType(0);
        DataManager.setInsertIds(null);
        DataManager.setDeleteIds(null);
        // the memory caches are kept for the process and the tests reuse file names
        ThumbnailCache.clearCache();
        GalleryThumbnailCache.clearCache();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A file on the storage, its folder made. */
    public static File file(String path) {
        File f = new File(GalleryUtils.TOP_PATH, path);
        f.getParentFile().mkdirs();
        return f;
    }

    /** A small real picture (JPEG or PNG by the name's extension), scanned into the media store. */
    public static File picture(String path, int color) throws IOException {
        File f = file(path);
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        // The quality of 90 applies to JPEG; PNG is lossless and ignores it.
        bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        scan(f);
        return f;
    }

    public static File picture(String path) throws IOException {
        return picture(path, Color.RED);
    }

    /** A JPEG taken at the given place (EXIF GPS), scanned. */
    public static File picture(String path, double latitude, double longitude) throws IOException {
        // The path must name a JPEG, since the GPS tags are written into its EXIF.
        File f = picture(path);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        exif.saveAttributes();
        // Scanned again so the store reads the new tags.
        scan(f);
        return f;
    }

    private static String dms(double degrees) {
        // Rounds to thousandths of an arc-second, and the sign is dropped because the REF tags
        // carry it. For example, 37.5665 gives 135239400, which is written as
        // "37/1,33/1,59400/1000" (37° 33' 59.4").
        long micro = Math.round(Math.abs(degrees) * 3600 * 1000);
        return (micro / 3600000) + "/1," + (micro / 60000 % 60) + "/1," + (micro % 60000) + "/1000";
    }

    /** A file with the given bytes (a video or a song by its extension), scanned. */
    public static File media(String path, byte[] bytes) throws IOException {
        File f = file(path);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        scan(f);
        return f;
    }

    /** Scans a file into the media store as the device's media scanner does; its uri, null when not media. */
    public static Uri scan(File f) {
        return MediaStore.scanFile(app().getContentResolver(), f);
    }

    /** The media-store id of a scanned file. */
    public static long id(File f) {
        // Only for media files: for anything else scan returns null and this throws.
        return Long.parseLong(scan(f).getLastPathSegment());
    }

    /** Lets the app's work run: its background threads and then the main thread, for about a second. */
    public static void idle() {
        // Ten rounds of a 50 ms real sleep for the pool threads, then 500 ms of main-looper time.
        // That is 0.5 s of real time and 5 s of looper time.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Keeps the five threads of the app's pool busy, as a slow device would: work sent to it waits until the latch is counted down. */
    public static CountDownLatch holdThreadPool() {
        final CountDownLatch hold = new CountDownLatch(1);
        // This holds the whole pool only while it has exactly five threads.
        for (int i = 0; i < 5; i++) {
            ((GalleryApp) app()).getThreadPool().execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            });
        }
        return hold;
    }

    /** Starts an activity as the system does, with the intent given, and lets its work run. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return a;
    }

    private static void delete(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion there.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
