/*
 * Robolectric tests of the dialog that puts the grid's selected items into albums or tags. Setup
 * adds two camera pictures to the media store and inserts their ids into the app's image table.
 * Each test then goes through open: it opens the camera folder grid, selects both items, runs the
 * album or tag action and waits until the dialog's list holds the expected rows. states reads
 * every row's check state from a tag on its check button. ok presses the positive button of the
 * stored dialog, and the saved rows are then checked with SQL through db.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.CopyMoveTest.button;
import static kr.co.cyroza.gallery.droid.app.CopyMoveTest.tap;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.act;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.db;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.openGrid;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.select;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class PopupSelectSetTest {

    /**
     * Media ids of the two pictures, returned by TestMedia.id; they serve as image._id and as
     * image_id in the join tables.
     */
    private long a;
    private long b;
    /**
     * Set by open, or directly inside a test; ok clicks this dialog's positive button, so it must
     * be assigned before ok runs.
     */
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        GalleryUtils.setSortType(2);
        a = TestMedia.id(TestMedia.picture("DCIM/Camera/a.jpg"));
        b = TestMedia.id(TestMedia.picture("DCIM/Camera/b.jpg"));
        // The app's own image table gets the same ids, because the album and tag joins checked
        // below refer to these rows.
        db("insert into image(_id) values(" + a + ")");
        db("insert into image(_id) values(" + b + ")");
    }

    /** Selects both items in the grid and opens the album or tag list for them, loaded with count sets. */
    private ListView open(int action, int count) {
        // The grid must have both pictures marked before the action runs, so the dialog applies to
        // a and b.
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        select(f);
        act(f, R.id.action_selectall);
        act(f, action);
        // The latest dialog is kept in the field so that ok can later press its positive button.
        dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // Rows load asynchronously, so the wait checks the row count and not only a non-null
        // adapter; open(R.id.action_tag, 3) returns only once three tag rows exist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The check state of each row: 0 none, 1 part, 2 all of the selected items. */
    private static List<Integer> states(ListView list) {
        List<Integer> states = new ArrayList<Integer>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // A fresh row view is built with getView(p, null, list), and its state is read from
            // the check button's tag under key R.id.image, so the value comes from adapter data
            // rather than from on-screen views.
            states.add((Integer) list.getAdapter().getView(p, null, list).findViewById(R.id.btn_check).getTag(R.id.image));
        }
        return states;
    }

    private void ok() {
        dialog.findViewById(R.id.monte_dialog_positive).performClick();
        // Idling lets the save work run before the test queries the database.
        TestMedia.idle();
    }

    /** J22 Album membership: a new album made inline in the list holds the selected items once saved. */
    @Test
    public void newAlbumInlineHoldsSelectedItems() throws Exception {
        // A single existing album 'Old' gives the list one row, hence the count 1 passed to open.
        db("insert into album(_id, name) values(1, 'Old')");
        ListView list = open(R.id.action_album, 1);
        // The neutral button opens a name dialog, and its positive button adds 'Trip' to the list;
        // the list then shows Old unchecked (0) and the new album checked for both items (2).
        button(R.id.monte_dialog_neutral);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Trip");
        button(R.id.monte_dialog_positive);
        assertEquals("[0, 2]", states(list).toString());
        ok();
        // The save is polled, not read once; both images join Trip, and album 1 ('Old') gets no
        // rows.
        waitFor(() -> "2".equals(db("select count(*) from image_album join album on album_id = album._id where name = 'Trip'")));
        assertEquals("0", db("select count(*) from image_album where album_id = 1"));

        // the list still loading (the thread pool held): OK saves nothing, an album made meanwhile is saved
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        select(f);
        act(f, R.id.action_selectall);
        // Held until countDown, so the album list cannot load while the steps below run.
        CountDownLatch loading = TestMedia.holdThreadPool();
        act(f, R.id.action_album);
        dialog = ShadowDialog.getLatestDialog();
        // OK is pressed on the first dialog while its list is still empty.
        ok();
        act(f, R.id.action_album);
        dialog = ShadowDialog.getLatestDialog();
        button(R.id.monte_dialog_neutral);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Early");
        button(R.id.monte_dialog_positive);
        ok();
        // Releasing the pool lets the loads finish; only the album created in the second dialog,
        // 'Early', must end up holding both images.
        loading.countDown();
        waitFor(() -> "2".equals(db("select count(*) from image_album join album on album_id = album._id where name = 'Early'")));
    }

    /** Tags tri-state: rows show none/part/all of the selection; taps cycle them and only changed full or empty rows are saved. */
    @Test
    public void tagStatesCycleAndSave() throws Exception {
        // Tag 1 is set on both images (state 2), tag 2 on neither (0) and tag 3 on a only (1),
        // which gives the expected "[2, 0, 1]".
        db("insert into tag(_id, name) values(1, 'All')");
        db("insert into tag(_id, name) values(2, 'None')");
        db("insert into tag(_id, name) values(3, 'Part')");
        db("insert into image_tag(image_id, tag_id) values(" + a + ", 1)");
        db("insert into image_tag(image_id, tag_id) values(" + b + ", 1)");
        db("insert into image_tag(image_id, tag_id) values(" + a + ", 3)");
        ListView list = open(R.id.action_tag, 3);
        assertEquals("[2, 0, 1]", states(list).toString());
        // One tap on each row moves All from 2 to 0, None from 0 to 2, and Part from 1 to 2.
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        assertEquals("[0, 2, 2]", states(list).toString());
        // Further taps on the part row go 2 to 0 and then 0 back to 1, so a row that started
        // partial can return to partial.
        tap(list, 2);
        assertEquals("[0, 2, 0]", states(list).toString());
        tap(list, 2);
        assertEquals("[0, 2, 1]", states(list).toString());
        ok();
        // After OK, None holds both images and All holds none; Part ended at its starting partial
        // state, so its single row for a stays.
        waitFor(() -> "2".equals(db("select count(*) from image_tag where tag_id = 2")));
        assertEquals("0", db("select count(*) from image_tag where tag_id = 1"));
        assertEquals("" + a, db("select group_concat(image_id) from image_tag where tag_id = 3"));
    }
}
