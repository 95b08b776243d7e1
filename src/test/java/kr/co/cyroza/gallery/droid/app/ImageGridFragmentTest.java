/*
 * Robolectric tests of a folder's image grid in multi-select action mode: selecting, deleting,
 * rotating and sharing. The static helpers are shared with the other grid and lock-folder tests.
 * openGrid builds the intent a folder tab sends, starts the activity, finds the fragment by the
 * folder tab's tag and blocks until the expected number of items has loaded. Each test selects
 * items with a long-press followed by taps and fires action-mode menu items. It then checks the
 * result in the files, the media store, the app's database or the started intent. waitFor polls
 * and runs queued work between checks, because loading and file work are only seen after that work
 * runs.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class ImageGridFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // The select indexes used here follow the grid order under sort type 2.
        GalleryUtils.setSortType(2);
    }

    /** The folder's grid as the folder tab opens it, loaded with count items. */
    static ImageGridFragment openGrid(String folder, int count) {
        // The bucket id of the folder under TOP_PATH is cast so the extra is stored as a long. The
        // folder tab's string id is also the tag the fragment is found by.
        Intent intent = new Intent().putExtra("media_path", (long) GalleryUtils.getBucketId(new File(GalleryUtils.TOP_PATH, folder).getAbsolutePath()))
                .putExtra("tab_path", R.string.tab_title_folder).putExtra("key_title", folder);
        ImageGridActivity a = TestMedia.start(ImageGridActivity.class, intent);
        ImageGridFragment f = (ImageGridFragment) a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.tab_title_folder));
        until(f, count);
        return f;
    }

    /** Waits until the grid shows count items. */
    static void until(ImageGridFragment f, int count) {
        // A grid with no items yet counts as zero, so the wait can begin before the first load.
        waitFor(() -> (f.getItems() == null ? 0 : f.getItems().length) == count);
    }

    /** Lets the app work until the condition holds (60 s at most), and asserts it. */
    static void waitFor(BooleanSupplier condition) {
        // The loop stops once the condition holds or 60 s have passed. The assert then checks the
        // condition again, so a timeout fails the test.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            TestMedia.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses the first item, then taps the items given (indexes in the grid's order). */
    static void select(ImageGridFragment f, int... items) {
        GridView grid = (GridView) f.getView().findViewById(R.id.simpleGrid);
        ListAdapter adapter = grid.getAdapter();
        // Positions ahead of the items are counted as the adapter's count minus the item count.
        // With 5 positions and 2 items, the first item is at position 3 and index 1 is at position
        // 4.
        int empty = adapter.getCount() - f.getItems().length;
        // The listener is called directly with id 0 to enter action mode. In multiSelect,
        // select(f, 1) gives the title 1 / 2.
        grid.getOnItemLongClickListener().onItemLongClick(grid, adapter.getView(empty, null, grid), empty, 0);
        for (int i : items) {
            grid.performItemClick(adapter.getView(empty + i, null, grid), empty + i, adapter.getItemId(empty + i));
        }
    }

    static boolean act(ImageGridFragment f, int id) {
        // Fires the action-mode menu item and returns whether it was handled.
        return f.mActionMode.getMenu().performIdentifierAction(id, 0);
    }

    /** J10 Multi-select: long-press starts the action mode, taps and select all/none set the checked items. */
    @Test
    public void multiSelect() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        TestMedia.picture("DCIM/Camera/b.jpg");
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        select(f, 1);
        assertTrue(f.isActionMode);
        assertEquals("1 / 2", f.mActionMode.getTitle().toString());
        // With one item checked, crop is shown. After select all, crop and select all are both
        // hidden. With nothing checked, delete is hidden.
        assertTrue(f.mActionMode.getMenu().findItem(R.id.action_crop).isVisible());
        act(f, R.id.action_selectall);
        assertEquals("2 / 2", f.mActionMode.getTitle().toString());
        assertFalse(f.mActionMode.getMenu().findItem(R.id.action_crop).isVisible());
        assertFalse(f.mActionMode.getMenu().findItem(R.id.action_selectall).isVisible());
        act(f, R.id.action_deselectall);
        assertEquals("0 / 2", f.mActionMode.getTitle().toString());
        assertFalse(f.mActionMode.getMenu().findItem(R.id.action_delete).isVisible());
    }

    /** J18 Delete: after the confirmation the file, its media-store row and its memo and album rows are gone. */
    @Test
    public void deleteRemovesFileRowsAndMemo() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        TestMedia.picture("DCIM/Camera/b.jpg");
        long id = TestMedia.id(a);
        // Seeds a memo for the picture's id, album 7 and a link between them, so the test can
        // check that the delete clears all three.
        db("insert into image(_id, text_memo) values(" + id + ", 'memo')");
        db("insert into album(_id, name) values(7, 'Trip')");
        db("insert into image_album(image_id, album_id) values(" + id + ", 7)");
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        select(f, 0);
        act(f, R.id.action_delete);
        MonteDialog dialog = (MonteDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the confirmation dialog's positive button is clicked.
        dialog.findViewById(R.id.monte_dialog_positive).performClick();
        until(f, 1);
        assertFalse(a.exists());
        // db returns the first column as a string, so the counts are compared as "0".
        assertEquals("0", db("select count(*) from image where _id=" + id));
        assertEquals("0", db("select count(*) from image_album"));
        assertEquals(0, rows("_id=" + id));
        assertEquals("b.jpg", f.getItems()[0].mDisplay_Name);
    }

    /** J17 Rotate: rotating clockwise writes the EXIF orientation and the media store's orientation. */
    @Test
    public void rotateWritesExifAndMediaStore() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        ImageGridFragment f = openGrid("DCIM/Camera", 1);
        select(f, 0);
        act(f, R.id.action_rotate_cw);
        waitFor(() -> orientation(a) == ExifInterface.ORIENTATION_ROTATE_90);
        // The query has no selection. a.jpg is the only picture, so the first row is its row.
        Cursor c = TestMedia.app().getContentResolver().query(ImageObject.URI, new String[] { "orientation", "_size" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(90, c.getInt(0));
        // The size in the store has to match the file after its EXIF data is rewritten.
        assertEquals(a.length(), c.getLong(1));
        c.close();
        // Rotating 180 from 90 gives 270, so the EXIF orientation becomes ROTATE_270.
        act(f, R.id.action_rotate_180);
        waitFor(() -> orientation(a) == ExifInterface.ORIENTATION_ROTATE_270);
    }

    private static int orientation(File f) {
        try {
            return new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** J19 Share: the share item offers the targets of ACTION_SEND_MULTIPLE; picking one sends the items' uris. */
    @Test
    public void shareSendsSelectedItems() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        File b = TestMedia.picture("DCIM/Camera/b.jpg");
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        ShadowPackageManager pm = shadowOf(TestMedia.app().getPackageManager());
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(target, filter);
        ImageGridFragment f = openGrid("DCIM/Camera", 2);
        // With no indexes, select only enters action mode. Select all then checks both pictures.
        select(f);
        act(f, R.id.action_selectall);
        act(f, R.id.action_share);
        // Submenu item 0 is the first target offered. Choosing it starts the send intent.
        f.mActionMode.getMenu().findItem(R.id.action_share).getSubMenu().performIdentifierAction(0, 0);
        Intent sent = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(target, sent.getComponent());
        assertEquals("image/jpeg", sent.getType());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.contains(ContentUris.withAppendedId(ImageObject.URI, TestMedia.id(a))));
        assertTrue(uris.contains(ContentUris.withAppendedId(ImageObject.URI, TestMedia.id(b))));
        // Exactly two uris: one for each selected picture and no duplicates.
        assertEquals(2, uris.size());
    }

    /** The number of media-store image rows matching where. */
    static int rows(String where) {
        // Uses no projection and takes where as the selection, so only the row count matters.
        Cursor c = TestMedia.app().getContentResolver().query(ImageObject.URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs sql on the app's DB; the first column of its first row, if any. */
    static String db(String sql) {
        // Opens a new adapter for each call. The finally closes it even when the query throws, and
        // no rows gives null.
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        try {
            Cursor c = db.query(sql);
            String r = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return r;
        } finally {
            db.close();
        }
    }
}
