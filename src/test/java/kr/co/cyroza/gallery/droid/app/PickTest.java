/*
 * Robolectric tests of picking media for another app. MainActivity is started with GET_CONTENT or
 * PICK. Tapping a folder starts ImageGridActivity for a result with the same action, and tapping
 * an item finishes that grid with the item's content URI, which the main screen passes on as its
 * own result. From the calendar page, the main screen returns a tapped strip item itself, and its
 * cancel menu item returns RESULT_CANCELED. Grids fill in asynchronously, so every lookup waits
 * for cells first.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.LockFolderTest.cell;
import static kr.co.cyroza.gallery.droid.app.LockFolderTest.position;
import static kr.co.cyroza.gallery.droid.app.LockFolderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Calendar;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    static AdapterView<?> grid(View root) {
        AdapterView<?> grid = (AdapterView<?>) root.findViewById(R.id.simpleGrid);
        // Waits until the adapter has at least one item, so callers never tap into an empty grid.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    private static AdapterView<?> folders(MainActivity main) {
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
        // position 0, which is the folders page here.
        return grid(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView());
    }

    /** J30 Pick for another app: GET_CONTENT, a folder, a tap: the item's content URI goes back with RESULT_OK through the main screen. */
    @Test
    public void pickReturnsContentUri() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        File b = TestMedia.picture("DCIM/Camera/b.jpg");
        // b's MediaStore id locates its cell and builds the expected content URI.
        long id = TestMedia.id(b);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        AdapterView<?> sets = folders(main);
        sets.performItemClick(cell(sets, 0), 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        ImageGridActivity grid = TestMedia.start(ImageGridActivity.class, request.intent);
        AdapterView<?> items = grid(grid.findViewById(android.R.id.content));
        // The cell is found by id rather than by an assumed order.
        int p = position(items, id);
        items.performItemClick(cell(items, p), p, id);
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                shadowOf(grid).getResultIntent().getData());

        // The main screen must finish with RESULT_OK and return the same URI the grid returned.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(shadowOf(grid).getResultIntent().getData(), shadowOf(main).getResultIntent().getData());

        // from the calendar's strip: a tapped item of the day goes back too
        main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        FolderFragmentTest.tab(main, 3);
        GridView month = (GridView) main.findViewById(R.id.monthgrid);
        int today = CalendarFragmentTest.cell(month, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        CalendarFragmentTest.items(month, today);
        // Tapping today's cell fills the bottom strip. Tapping strip item 0 then finishes the main
        // screen directly with that item's URI, with no grid activity in between.
        month.performItemClick(null, today, 0);
        Gallery strip = (Gallery) main.findViewById(R.id.bottomgallery);
        strip.performItemClick(null, 0, 0);
        assertTrue(main.isFinishing());
        assertEquals(((MediaObject) strip.getAdapter().getItem(0)).getContentUri(), shadowOf(main).getResultIntent().getData());
    }

    /** PICK of videos offers only folders and items with videos; cancel gives RESULT_CANCELED. */
    @Test
    public void pickVideoOnlyAndCancel() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        File v = TestMedia.media("Movies/v.mp4", new byte[64]);
        MainActivity main = TestMedia.start(MainActivity.class,
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/video"));
        AdapterView<?> sets = folders(main);
        // A video pick offers only the Movies folder; the picture-only Camera folder is left out.
        assertEquals(1, sets.getAdapter().getCount());
        assertEquals("Movies", ((MediaSetObject) sets.getAdapter().getItem(0)).mSetName);
        sets.performItemClick(cell(sets, 0), 0, 0);
        ImageGridActivity grid = TestMedia.start(ImageGridActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        AdapterView<?> items = grid(grid.findViewById(android.R.id.content));
        // The folder grid holds one item: the video.
        assertEquals(1, LockFolderTest.count(items));
        position(items, TestMedia.id(v));
        // Cancel on the main screen's menu finishes it with RESULT_CANCELED.
        shadowOf(main).clickMenuItem(R.id.action_cancel);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}
