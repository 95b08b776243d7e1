/*
 * Exercises copy-to and move-to from the image grid's action mode through the folder chooser
 * dialogs, then checks the files on disk, the media-store rows and the memo table. list, tapFolder
 * and button always act on ShadowDialog.getLatestDialog(), so each must run after the step that
 * opens the dialog it targets. tap and button idle the looper after each click so that the next
 * dialog or task has run. Grid opening, selection, row counts and database access are borrowed
 * from ImageGridFragmentTest.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.act;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.db;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.openGrid;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.rows;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.select;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.until;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // Sort type 2 fixes the grid order the tests rely on; in the move test, position 0 is
        // a.jpg and b.jpg is the one left.
        GalleryUtils.setSortType(2);
    }

    static ListView list() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    static void tap(ListView list, int p) {
        // A real row view and the adapter's own id are passed, so the list's click listener
        // receives what a user's tap would give it.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
        TestMedia.idle();
    }

    /** Taps the row of the folder named name in the latest dialog's list, once listed. */
    static void tapFolder(String name) {
        // Polls until the adapter holds more than one row, the sign here that the folders have
        // been listed.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 1);
        ListView list = list();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object o = list.getAdapter().getItem(p);
            // Rows are either File objects or MediaSetObjects, so the name compared is the file
            // name for the one and the set name for the other.
            if (name.equals(o instanceof File ? ((File) o).getName() : ((MediaSetObject) o).mSetName)) {
                tap(list, p);
                return;
            }
        }
        // Fails with the folder name when no row matches it.
        fail(name);
    }

    static void button(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestMedia.idle();
    }

    /** J20 Copy to a gallery folder: the chosen folder gets an indexed copy, the original stays. */
    @Test
    public void copyToMediaFolder() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        File p = TestMedia.picture("Pictures/p.jpg");
        ImageGridFragment f = openGrid("DCIM/Camera", 1);
        select(f, 0);
        act(f, R.id.action_copyto);
        TestMedia.idle();
        // The copy dialog offers two choices; index 0 leads to the folder list where Pictures is
        // picked.
        assertEquals(2, list().getAdapter().getCount());
        tap(list(), 0);
        tapFolder("Pictures");
        button(R.id.monte_dialog_positive);
        // Three rows means a, p and the new copy are all indexed.
        waitFor(() -> rows(null) == 3);
        // The copy is whichever file in Pictures starts with "a_"; the test does not pin down the
        // rest of its name.
        File copy = p.getParentFile().listFiles((d, n) -> n.startsWith("a_"))[0];
        assertEquals(1, rows("_data='" + copy + "'"));
        assertTrue(a.exists());
        // The source grid still shows one item, because a copy leaves the original in place.
        until(f, 1);
    }

    /** J20 Move to a new storage folder made in the dialog: the file moves, its media row and its memo follow it. */
    @Test
    public void moveToNewSystemFolder() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        TestMedia.picture("DCIM/Camera/b.jpg");
        long id = TestMedia.id(a);
        db("insert into image(_id, text_memo) values(" + id + ", 'memo')");
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        select(f, 0);
        act(f, R.id.action_moveto);
        TestMedia.idle();
        // The move dialog lists three choices, one more than copy; index 1 opens a folder list
        // whose neutral button makes a new folder.
        assertEquals(3, list().getAdapter().getCount());
        tap(list(), 1);
        button(R.id.monte_dialog_neutral);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Trips");
        // The positive button confirms the name "Trips", which must create TOP_PATH/Trips and move
        // a.jpg into it.
        button(R.id.monte_dialog_positive);
        until(f, 1);
        File moved = new File(GalleryUtils.TOP_PATH, "Trips/a.jpg");
        assertTrue(moved.exists());
        assertFalse(a.exists());
        // Two rows remain, a's old row having been replaced by the moved file's row under a new
        // id.
        assertEquals(2, rows(null));
        long newId = TestMedia.id(moved);
        // The memo row under the old id must be gone, and the same memo text must now sit under
        // the new id.
        assertEquals("0", db("select count(*) from image where _id=" + id));
        assertEquals("memo", db("select text_memo from image where _id=" + newId));
        assertEquals("b.jpg", f.getItems()[0].mDisplay_Name);
    }

    /** A cancelled move does nothing; a move onto a folder holding the same name fails, leaving files, rows and memo. */
    @Test
    public void moveCancelAndNameClash() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        File p = TestMedia.picture("Pictures/a.jpg");
        long id = TestMedia.id(a);
        db("insert into image(_id, text_memo) values(" + id + ", 'memo')");
        ImageGridFragment f = openGrid("DCIM/Camera", 1);
        select(f, 0);
        act(f, R.id.action_moveto);
        TestMedia.idle();
        // The dialog is cancelled rather than answered, and the move must then report the canceled
        // toast and change nothing.
        ShadowDialog.getLatestDialog().cancel();
        TestMedia.idle();
        assertEquals(f.getString(R.string.canceled), ShadowToast.getTextOfLatestToast());
        act(f, R.id.action_moveto);
        TestMedia.idle();
        tap(list(), 1);
        tapFolder("Pictures");
        button(R.id.monte_dialog_positive);
        // The clash is only reported through the failed toast, so the test waits for it before
        // checking that files, rows, memo and grid are unchanged.
        waitFor(() -> f.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.exists() && p.exists());
        assertEquals(2, rows(null));
        assertEquals("memo", db("select text_memo from image where _id=" + id));
        assertEquals(1, f.getItems().length);
    }
}
