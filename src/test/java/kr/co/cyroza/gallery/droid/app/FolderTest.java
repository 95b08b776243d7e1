/*
 * Drives folder creation, renaming and deletion from the main screen's folder tab. setUp seeds one
 * camera picture and keeps the grid of page 0, which it finds through the ViewPager's
 * "android:switcher:<pager id>:<position>" fragment tag. name fills the latest dialog's field and
 * confirms; cell finds a folder cell by set name; popup long-presses that cell and taps an action
 * in its popup bar. The checks cover folders under DEFAULT_PATH and their media rows, counted with
 * ImageGridFragmentTest.rows.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.CopyMoveTest.button;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.rows;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    private MainActivity main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        // Gives the tab a Camera folder, which must still be listed after the test folder is
        // deleted.
        TestMedia.picture("DCIM/Camera/c.jpg");
        main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The pager fragment is found by the tag that pager adapters give their pages, here for
        // position 0.
        grid = (GridView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                .getView().findViewById(R.id.simpleGrid);
    }

    private void name(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
        button(R.id.monte_dialog_positive);
    }

    /** The grid position of the folder cell named name, -1 if none. */
    private int cell(String name) {
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            Object item = grid.getAdapter().getItem(p);
            // Entries that are not MediaSetObjects are skipped, so only folder cells can match.
            if (item instanceof MediaSetObject && name.equals(((MediaSetObject) item).mSetName)) {
                return p;
            }
        }
        return -1;
    }

    /** Long-presses the folder's cell and taps the action of its popup bar at index (1 rename, 2 delete). */
    private void popup(String folder, int action) {
        int p = cell(folder);
        // A freshly built cell view is passed, so the long-press does not depend on the cell being
        // laid out on screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(p, null, grid), p, 0);
        ((ViewGroup) shadowOf(TestMedia.app()).getLatestPopupWindow().getContentView().findViewById(R.id.menubar_track))
                .getChildAt(action).performClick();
        TestMedia.idle();
    }

    /** J21 Folders: a new folder appears on the folder tab, is renamed with its items, and is deleted with them. */
    @Test
    public void newRenameDeleteFolder() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_new_folder);
        TestMedia.idle();
        name("Trips");
        File trips = new File(GalleryUtils.DEFAULT_PATH, "Trips");
        // The test expects a new folder to hold an empty.jpg file.
        assertTrue(new File(trips, "empty.jpg").exists());
        waitFor(() -> cell("Trips") >= 0);

        popup("Trips", 1);
        name("Holiday");
        File holiday = new File(GalleryUtils.DEFAULT_PATH, "Holiday");
        // The rename shows up in the grid after the folder is reloaded, so the test polls for the
        // new name.
        waitFor(() -> cell("Holiday") >= 0);
        assertTrue(new File(holiday, "empty.jpg").exists());
        assertFalse(trips.exists());
        // The empty.jpg row follows the rename: exactly one row under Holiday and none left under
        // Trips.
        assertEquals(1, rows("_data='" + holiday + "/empty.jpg'"));
        assertEquals(0, rows("_data like '" + trips + "/%'"));

        popup("Holiday", 2);
        // Delete asks for confirmation first; the positive button confirms it.
        button(R.id.monte_dialog_positive);
        waitFor(() -> cell("Holiday") < 0);
        assertFalse(holiday.exists());
        // Deleting the folder also removes its media rows, not just the directory.
        assertEquals(0, rows("_data like '" + holiday + "/%'"));
        assertTrue(cell("Camera") >= 0);
    }

    /** An empty or blank name makes no folder and keeps the dialog open. */
    @Test
    public void blankNameMakesNoFolder() {
        shadowOf(main).clickMenuItem(R.id.action_new_folder);
        TestMedia.idle();
        // A name of only spaces must be refused, leaving the dialog showing.
        name("   ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // DEFAULT_PATH still holds a single entry, so no folder was created.
        assertEquals(1, new File(GalleryUtils.DEFAULT_PATH).list().length);
        // An empty name is refused in the same way.
        name("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, new File(GalleryUtils.DEFAULT_PATH).list().length);
    }
}
