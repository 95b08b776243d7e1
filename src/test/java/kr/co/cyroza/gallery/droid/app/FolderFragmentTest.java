package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;

/**
 * Folder tab: cells, counts, covers, hidden folders, and the order Camera, Download, then the rest
 * by name.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    static MainActivity startMain() {
        return TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Taps the tab strip at position and returns that page's set grid. */
    static GridView tab(MainActivity main, int position) {
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(position).performClick();
        TestMedia.idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        return (GridView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + position).getView().findViewById(R.id.simpleGrid);
    }

    /** Picks an item of the options menu: the activity, then its shown page, handle it. */
    static void menu(Activity a, int id) {
        // clickMenuItem returns false when nothing handled the item, which fails here.
        assertTrue(shadowOf(a).clickMenuItem(id));
        TestMedia.idle();
    }

    static void until(BooleanSupplier condition) {
        // Gives up after 20 s of wall time, idling the main looper between checks. A timeout shows
        // up as an assertion failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            TestMedia.idle();
        }
    }

    /** Waits until the grid shows these cells ("name count"). */
    static void expect(String cells, GridView grid) {
        long end = System.currentTimeMillis() + 20000;
        // Compares the whole list as a string, e.g. "[Camera 1, Beach 2]". After 20 s the last
        // value is asserted so the failure shows it.
        while (!cells(grid).toString().equals(cells) && System.currentTimeMillis() < end) {
            TestMedia.idle();
        }
        assertEquals(cells, cells(grid).toString());
    }

    /** The cells shown, as "name count". */
    static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Views are built fresh through the adapter, so cells that are not laid out count too.
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(((TextView) cell.findViewById(R.id.group_name)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.group_count)).getText());
        }
        return cells;
    }

    /** Whether an image view shows a loaded bitmap (not the empty one of a pending load). */
    static boolean loaded(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        return d != null && d.getIntrinsicWidth() > 0;
    }

    /** The middle pixel of a cell's cover once loaded. */
    static int cover(GridView grid, int position) {
        until(() -> grid.getChildCount() > position && loaded(grid.getChildAt(position).findViewById(R.id.image)));
        Bitmap b = ((BitmapDrawable) ((ImageView) grid.getChildAt(position).findViewById(R.id.image)).getDrawable())
                .getBitmap();
        // Alpha is forced to 0xff so only the colour channels are compared.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xff000000;
    }

    /** Long-presses a cell and taps the action of its popup bar at index. */
    static void popup(GridView grid, int position, int action) {
        // The long-press passes the child view, so that child must exist first.
        until(() -> grid.getChildCount() > position);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        ViewGroup track = (ViewGroup) shadowOf(TestMedia.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menubar_track);
        track.getChildAt(action).performClick();
        TestMedia.idle();
    }

    /** Types a name into the latest dialog (when it has a field) and taps its OK button. */
    static void answer(String name) {
        if (name != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.monte_dialog_positive).performClick();
        TestMedia.idle();
    }

    static boolean near(int expected, int color) {
        // Each channel must be within 7: 250 against 255 passes, 247 against 255 fails.
        return Math.abs(Color.red(expected) - Color.red(color)) < 8 && Math.abs(Color.green(expected)
                - Color.green(color)) < 8 && Math.abs(Color.blue(expected) - Color.blue(color)) < 8;
    }

    /** J2 Browse by folder: one cell per folder with cover and count, Camera and Download first, hidden left out. */
    @Test
    public void folderTabShowsFolders() throws Exception {
        TestMedia.picture("Pictures/Beach/a.jpg");
        TestMedia.picture("Pictures/Beach/b.png");
        TestMedia.picture("Alpha/x.jpg");
        TestMedia.picture("Download/d.jpg", Color.GREEN);
        TestMedia.picture("DCIM/Camera/c.jpg", Color.BLUE);
        File s = TestMedia.picture("Secret/s.jpg");
        DBAdapter db = new DBAdapter(TestMedia.app()).open();
        // hidden_folders holds the hash of the lower-cased folder path. Secret is hidden that way
        // and gets no cell.
        db.excute("INSERT INTO hidden_folders VALUES(" + s.getParent().toLowerCase().hashCode() + ")");
        db.close();

        GridView grid = tab(startMain(), 0);
        // Beach counts both its jpg and its png. Alpha and Beach follow by name.
        expect("[Camera 1, Download 1, Alpha 1, Beach 2]", grid);
        assertTrue(near(Color.BLUE, cover(grid, 0)));
        assertTrue(near(Color.GREEN, cover(grid, 1)));
        // Position 3 is Beach, and its cover is expected to be red.
        assertTrue(near(Color.RED, cover(grid, 3)));
    }
}
