/*
 * Tests the full-screen viewer. It is opened through an intent that names a folder bucket and a
 * start position, and must page through that folder's items, show their details, toggle its chrome
 * on a tap, zoom on a double-tap, play animated GIFs and hand videos to a player. ShadowGifMovie
 * replaces android.graphics.Movie so that GIF decoding yields a size and a duration and records
 * each setTime call; gif builds the test files. page finds the pager child on screen, gesture
 * replays x,y pairs as one touch sequence, and scale reads the zoom from the image matrix.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.ui.GifImageView;
import kr.co.cyroza.gallery.droid.ui.TouchImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDetailActivityTest.ShadowGifMovie.class)
public class ImageDetailActivityTest {

    /**
     * The shadow accepts data of at least 13 bytes that starts with "GIF8". It reads the width and
     * height as little-endian 16-bit values at offsets 6–7 and 8–9, and adds to duration ten times
     * the 16-bit value at bytes 4–5 of every 0x21 0xF9 0x04 run.
     */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        /**
         * TIMES is static so the test can read every time passed to setTime; it must be cleared
         * before each use.
         */
        static final List<Integer> TIMES = new ArrayList<Integer>();
        int width, height, duration;

        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            if (length < 13 || !new String(data, offset, 4).equals("GIF8")) {
                return null;
            }
            // A Movie is built through its long constructor by reflection, and its shadow is then
            // filled in.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = data[offset + 6] & 0xff | (data[offset + 7] & 0xff) << 8;
            shadow.height = data[offset + 8] & 0xff | (data[offset + 9] & 0xff) << 8;
            // The bound i + 5 < offset + length keeps data[i + 5] inside the given slice.
            for (int i = offset; i + 5 < offset + length; i++) {
                if (data[i] == 0x21 && (data[i + 1] & 0xff) == 0xf9 && data[i + 2] == 4) {
                    // For example, a 16-bit value of 25 adds 250 to the duration.
                    shadow.duration += 10 * (data[i + 4] & 0xff | (data[i + 5] & 0xff) << 8);
                }
            }
            return movie;
        }

        @Implementation
        protected int width() { return width; }

        @Implementation
        protected int height() { return height; }

        @Implementation
        protected int duration() { return duration; }

        @Implementation
        protected boolean setTime(int time) { return TIMES.add(time); }
    }

    @Before
    public void setUp() {
        TestMedia.setUp();
        // Name order fixes the positions, e.g. a.jpg, b.jpg, c.jpg at 0, 1, 2, and p.jpg before
        // v.mp4.
        GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
    }

    static ImageDetailActivity open(File item, int position) {
        Bundle params = new Bundle();
        // The viewer's list comes from the bucket id of the item's parent folder; the position
        // extra picks the starting page in that list.
        params.putLong("key", GalleryUtils.getBucketId(item.getParent()));
        params.putInt("limit", -1);
        Intent intent = new Intent(TestMedia.app(), ImageDetailActivity.class)
                .putExtra("extra_image", position)
                .putExtra("extra_fragment_index", R.string.tab_title_folder)
                .putExtra("extra_params", params)
                .putExtra("extra_group_title", item.getParentFile().getName());
        return TestMedia.start(ImageDetailActivity.class, intent);
    }

    static View page(ImageDetailActivity a) {
        for (int i = 0; i < a.mPager.getChildCount(); i++) {
            View child = a.mPager.getChildAt(i);
            // Pages sit side by side, each one width plus the page margin apart, so the current
            // page's left is currentItem × (width + margin); for example, item 1 with width 320
            // and margin 0 is at left 320.
            if (child.getLeft() == a.mPager.getCurrentItem() * (a.mPager.getWidth() + a.mPager.getPageMargin())) {
                return child;
            }
        }
        throw new AssertionError("no page on screen");
    }

    static String text(ImageDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void gesture(View v, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last is UP and any between are MOVE; event times rise 20
            // ms per point, since i steps by 2.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void swipeLeft(ImageDetailActivity a) {
        // Six points from x 280 to 20 at a fixed y over 100 ms make a fast drag to the left that
        // should flip to the next page.
        gesture(a.mPager, 280, 200, 240, 200, 180, 200, 120, 200, 60, 200, 20, 200);
        TestMedia.idle();
    }

    static float scale(ImageView v) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** J11 Viewer: the tapped item full screen with its details (EXIF), chrome toggled by a tap, swipe, zoom stops swiping. */
    @Test
    public void viewerShowsSwipesZoomsAndTogglesChrome() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Cyroza");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Monte1");
        exif.saveAttributes();
        TestMedia.scan(a);
        TestMedia.picture("DCIM/Camera/b.jpg");
        TestMedia.picture("DCIM/Camera/c.jpg");
        ImageDetailActivity d = open(a, 0);

        assertEquals(3, d.mPager.getAdapter().getCount());
        assertEquals(0, d.mPager.getCurrentItem());
        assertEquals("a.jpg", text(d, R.id.imageview_title));
        assertEquals("Camera", text(d, R.id.group_name));
        String more = text(d, R.id.image_detail_headerinfo_more);
        assertTrue(more, more.contains("image/jpeg") && more.contains("Cyroza") && more.contains("Monte1"));
        // The chrome starts hidden: no action bar and no header.
        assertFalse(d.getSupportActionBar().isShowing());
        assertEquals(View.GONE, d.findViewById(R.id.image_detail_header).getVisibility());

        TouchImageView image = (TouchImageView) page(d).findViewById(R.id.image);
        assertTrue(FolderFragmentTest.loaded(image));
        // Down and up at the same point make a tap, which must show the action bar, header and
        // bottom bar; the second tap hides them again.
        gesture(image, 160, 200, 160, 200);
        TestMedia.idle();
        assertTrue(d.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.image_detail_header).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.image_detail_bottom).getVisibility());
        gesture(image, 160, 200, 160, 200);
        TestMedia.idle();
        assertFalse(d.getSupportActionBar().isShowing());

        swipeLeft(d);
        assertEquals(1, d.mPager.getCurrentItem());
        assertEquals("b.jpg", text(d, R.id.imageview_title));

        image = (TouchImageView) page(d).findViewById(R.id.image);
        // fit is the scale of the picture fitted to the view before any zoom.
        float fit = scale(image);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Four events alternate down and up at the same point; down times are t, t, t+150,
            // t+150 and event times are 0, 75, 150 and 225 ms after t, making a double-tap that
            // must zoom to 1.5 × fit within 1%.
            MotionEvent e = MotionEvent.obtain(t + i / 2 * 150, t + i * 75, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 160, 200, 0);
            image.dispatchTouchEvent(e);
            e.recycle();
        }
        TestMedia.idle();
        assertEquals(fit * 1.5f, scale(image), fit * 0.01f);
        // While the picture is zoomed, the same swipe must not change the page, and the chrome
        // stays hidden.
        swipeLeft(d);
        assertEquals(1, d.mPager.getCurrentItem());
        assertFalse(d.getSupportActionBar().isShowing());
    }

    static byte[] gif(int frames) {
        byte[] head = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1 };
        byte[] frame = { 0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        for (int i = 0; i < frames; i++) {
            // With several frames the whole frame block is written each time; a single frame skips
            // its first eight bytes, which hold the 0x21 0xF9 0x04 run the shadow counts, so the
            // still file gets no duration from the shadow.
            out.write(frame, frames > 1 ? 0 : 8, frames > 1 ? frame.length : frame.length - 8);
        }
        out.write(0x3b);
        return out.toByteArray();
    }

    /** J12 GIF: an animated GIF plays in GifImageView, its frame time moving with the clock; a still GIF shows as a picture. */
    @Test
    public void animatedGifPlaysInGifView() throws Exception {
        File anim = TestMedia.media("DCIM/Gif/anim.gif", gif(2));
        TestMedia.media("DCIM/Gif/still.gif", gif(1));
        ImageDetailActivity d = open(anim, 0);
        assertEquals("anim.gif", text(d, R.id.imageview_title));
        GifImageView view = (GifImageView) page(d).findViewById(R.id.image);
        assertTrue(view.success());
        Canvas canvas = new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        // TIMES is shared across tests, so it is cleared just before the two draws.
        ShadowGifMovie.TIMES.clear();
        view.draw(canvas);
        // Advancing the main looper clock by 120 ms between draws should move the second setTime
        // to at least 120 and below 200, after a first of 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        view.draw(canvas);
        assertEquals(2, ShadowGifMovie.TIMES.size());
        assertEquals(0, (int) ShadowGifMovie.TIMES.get(0));
        assertTrue(ShadowGifMovie.TIMES.get(1) >= 120 && ShadowGifMovie.TIMES.get(1) < 200);

        swipeLeft(d);
        assertEquals("still.gif", text(d, R.id.imageview_title));
        // A GIF with a single frame must be shown in a TouchImageView, not in the GIF view.
        assertTrue(page(d).findViewById(R.id.image) instanceof TouchImageView);
    }

    /** J13 Video: the play button of a video page sends ACTION_VIEW with the file and a video type to a player. */
    @Test
    public void videoPlaysInPlayerApp() throws Exception {
        File video = TestMedia.media("DCIM/Camera/v.mp4", new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' });
        TestMedia.picture("DCIM/Camera/p.jpg");
        // By name, p.jpg sorts before v.mp4, so the video is opened at position 1.
        ImageDetailActivity d = open(video, 1);
        assertEquals("v.mp4", text(d, R.id.imageview_title));
        View play = page(d).findViewById(R.id.video_play_icon);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(video), intent.getData());
        assertEquals("video/*", intent.getType());
    }
}
