/*
 * Robolectric tests of lock folders: moving a picture into one and back out, creating, renaming
 * and deleting them from the Lock tab, and the password modes that decide when opening a folder
 * asks for the password. The helpers act on the latest MonteDialog by view id, find grid positions
 * by item id, and read state from the media store through media and from the app's database
 * through rows. lockTab makes page 5 the first page and finds its fragment by the pager adapter's
 * tag. tap reports whether tapping the first folder started an activity, which separates a direct
 * open from a password prompt.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.FileCoder;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.LockFolderManager;

@RunWith(RobolectricTestRunner.class)
public class LockFolderTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    static MonteDialog dialog() {
        return (MonteDialog) ShadowDialog.getLatestDialog();
    }

    static void button(int id) {
        dialog().findViewById(id).performClick();
        // Runs the queued work after the click, so the dialog or result it leads to exists before
        // the next step.
        TestMedia.idle();
    }

    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    static void listItem(ListView list, int position) {
        // Passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestMedia.idle();
    }

    static int position(AdapterView<?> grid, long id) {
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getAdapter().getItemId(p) == id) {
                return p;
            }
        }
        // Fails the test when no position carries the id.
        throw new AssertionError("no item " + id);
    }

    static int count(AdapterView<?> grid) {
        int n = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            // Only positions with a non-zero id count as items.
            n += grid.getAdapter().getItemId(p) != 0 ? 1 : 0;
        }
        return n;
    }

    static View cell(AdapterView<?> grid, int p) {
        return grid.getAdapter().getView(p, null, grid);
    }

    /** J26 Lock folders: a picture moved into a new lock folder leaves the media store, is coded under the lock path, opens with the password set then, and comes back whole on unlock. */
    @Test
    public void moveInAndUnlock() throws Exception {
        File f = TestMedia.picture("DCIM/Camera/a.jpg");
        byte[] bytes = Files.readAllBytes(f.toPath());
        long id = TestMedia.id(f);
        // The query has no selection. The one picture is the only row, so its bucket id is the
        // Camera folder's.
        Cursor c = TestMedia.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.BUCKET_ID }, null, null, null);
        c.moveToFirst();
        ImageGridActivity activity = TestMedia.start(ImageGridActivity.class, new Intent()
                .putExtra("media_path", c.getLong(0)).putExtra("tab_path", R.string.tab_title_folder));
        c.close();
        ImageGridFragment fragment = (ImageGridFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tab_title_folder));
        AdapterView<?> grid = (AdapterView<?>) fragment.getView().findViewById(R.id.simpleGrid);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        DBAdapter db = new DBAdapter(TestMedia.app()).open();
        // Seeds a memo, album 7 and the link between them, so the test can check they follow the
        // picture into the lock tables and back out. insert or replace overwrites any image row
        // already stored for this id.
        db.excute("insert or replace into image(_id, text_memo) values(" + id + ", 'memo')");
        db.excute("insert into album(_id, name) values(7, 'A')");
        db.excute("insert into image_album values(" + id + ", 7)");
        db.close();
        int p = position(grid, id);
        // Long-press, then a tap on the same position: this enters action mode and checks this
        // picture.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, p), p, id);
        grid.performItemClick(cell(grid, p), p, id);
        fragment.mActionMode.getMenu().performIdentifierAction(R.id.action_moveto, 0);
        TestMedia.idle();
        // Picks the third Move to entry. The video case below shows that a video's list has only
        // two entries.
        listItem((ListView) dialog().findViewById(R.id.list), 2);
        // Neutral opens the new-folder name entry. Positive, after the name is typed, creates
        // "Secret" and runs the move.
        button(R.id.monte_dialog_neutral);
        type(R.id.editText, "Secret");
        button(R.id.monte_dialog_positive);
        waitFor(() -> media(f) == 0);
        assertFalse(f.exists());
        // One coded file appears under LOCK_PATH. Its name ends in _a.monte and its bytes differ
        // from the original picture's.
        File[] coded = new File(FileCoder.LOCK_PATH).listFiles();
        assertEquals(1, coded.length);
        assertTrue(coded[0].getName().endsWith("_a.monte"));
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(coded[0].toPath())));
        // The memo now lives in the lock tables, joined on _id.
        assertEquals(1, rows("select * from lock_album a join image_lock i on i._id = a._id where text_memo = 'memo'"));

        LockFolderFragment tab = lockTab();
        waitFor(() -> tab.grid.getImageCount() == 1);
        assertEquals("Secret", name(tab, 0));
        assertEquals(1, ((MediaSetObject) tab.grid.mItems[0]).mItemCount);
        tap(tab);
        // No password is set yet, so the first tap asks for a new one, typed twice.
        type(R.id.new_password, "1234");
        type(R.id.confirm_password, "1234");
        button(R.id.monte_dialog_positive);
        Intent open = shadowOf(tab.getActivity()).getNextStartedActivity();
        // View type 1 is stored before the activity starts, and the grid then shows a single
        // column.
        SettingValue.setValue(TestMedia.app(), R.string.setting_default_view_type_key, 1);
        activity = TestMedia.start(ImageGridActivity.class, open);
        LockFolderItemFragment lock = (LockFolderItemFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tab_title_lock_folder));
        AdapterView<?> items = (AdapterView<?>) lock.getView().findViewById(R.id.simpleGrid);
        waitFor(() -> lock.grid.getImageCount() == 1);
        assertEquals(1, ((GridView) items).getNumColumns());
        // The item is taken at the last adapter position.
        int q = items.getAdapter().getCount() - 1;
        items.performItemClick(cell(items, q), q, 0);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertTrue(show.getBooleanExtra("extra_lock_mode", false));
        ImageView image = (ImageView) TestMedia.start(ImageDetailActivity.class, show).findViewById(R.id.image);
        waitFor(() -> FolderFragmentTest.loaded(image));
        assertEquals(32, image.getDrawable().getIntrinsicWidth());

        items.getOnItemLongClickListener().onItemLongClick(items, cell(items, q), q, 0);
        items.performItemClick(cell(items, q), q, 0);
        lock.mActionMode.getMenu().performIdentifierAction(R.id.action_unlock, 0);
        button(R.id.monte_dialog_positive);
        // The unlock is done once image_lock is empty and the file's path is back in the media
        // store under a new id.
        waitFor(() -> rows("select * from image_lock") == 0 && media(f) != 0);
        // Decoding restores the original bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        // The memo and the album link are attached again under the picture's new media id.
        assertEquals(1, rows("select * from image_album a join image i on i._id = a.image_id where text_memo = 'memo' and _id = "
                + media(f)));
        assertEquals(0, new File(FileCoder.LOCK_PATH).listFiles().length);

        // a lock folder name taken already, then given up: OK still asks for a folder
        ImageGridFragment camera = ImageGridFragmentTest.openGrid("DCIM/Camera", 1);
        ImageGridFragmentTest.select(camera, 0);
        ImageGridFragmentTest.act(camera, R.id.action_moveto);
        TestMedia.idle();
        listItem((ListView) dialog().findViewById(R.id.list), 2);
        // Keeps the Move to dialog, because the later dialogs replace the latest one.
        MonteDialog move = dialog();
        button(R.id.monte_dialog_neutral);
        type(R.id.editText, "Secret");
        button(R.id.monte_dialog_positive);
        // Negative gives up after the taken name. Positive on the Move to dialog, with no folder
        // chosen, then shows the select_a_folder toast.
        button(R.id.monte_dialog_negative);
        move.findViewById(R.id.monte_dialog_positive).performClick();
        assertEquals(camera.getString(R.string.select_a_folder), ShadowToast.getTextOfLatestToast());

        // a video is not offered the lock folders: Move to lists the two gallery kinds only
        TestMedia.media("Movies/v.mp4", new byte[64]);
        // A video in Movies, to show that the Move to list differs for videos.
        ImageGridFragment movies = ImageGridFragmentTest.openGrid("Movies", 1);
        ImageGridFragmentTest.select(movies, 0);
        ImageGridFragmentTest.act(movies, R.id.action_moveto);
        assertEquals(2, ((ListView) dialog().findViewById(R.id.list)).getAdapter().getCount());
    }

    /** J26 Lock folders on the Lock tab: new, rename, delete behind the password, their coded items going with them. */
    @Test
    public void createRenameDelete() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        // A password is preset so that deleting the folder can ask for it.
        SettingValue.setValue(TestMedia.app(), R.string.setting_password_key, "1234");
        LockFolderFragment tab = lockTab();
        shadowOf(tab.getActivity()).clickMenuItem(R.id.action_new_lock_folder);
        type(R.id.editText, "Private");
        button(R.id.monte_dialog_positive);
        waitFor(() -> tab.grid.getImageCount() == 1);
        assertEquals("Private", name(tab, 0));

        // Popup action 0 renames the folder, and action 1, used below, deletes it.
        popup(tab, 0);
        type(R.id.editText, "Hidden");
        button(R.id.monte_dialog_positive);
        waitFor(() -> "Hidden".equals(name(tab, 0)));
        assertEquals(1, rows("select * from lock where name = 'Hidden'"));

        ArrayList<MediaObject> items = new ArrayList<MediaObject>();
        ImageObject.query(TestMedia.app().getContentResolver(), null, null, null, -1, items);
        // moveToLock reads the target folder from this static field.
        FileManager.seletedLockFolderId = tab.grid.mItems[0].mId;
        // the lock insert fails while no lock path can be made: the picture stays where it was
        File blocked = new File(FileCoder.LOCK_PATH);
        // A plain file at LOCK_PATH keeps the directory from being made, so moveToLock returns
        // false and the picture stays in place.
        assertTrue(blocked.createNewFile());
        assertFalse(items.get(0).moveToLock(TestMedia.app()));
        assertTrue(new File(items.get(0).mData).exists());
        // With the blocking file removed, the same move succeeds and leaves one coded file.
        blocked.delete();
        assertTrue(items.get(0).moveToLock(TestMedia.app()));
        assertEquals(1, new File(FileCoder.LOCK_PATH).listFiles().length);
        // a picture whose name has no extension cannot be coded: the move is not reported as done
        long b = TestMedia.id(TestMedia.picture("DCIM/Camera/b.jpg"));
        ContentValues name = new ContentValues();
        name.put(MediaStore.Images.Media.DISPLAY_NAME, "b");
        // Renames the display name to "b", with no extension, so the coding cannot run and
        // moveToLock reports false.
        TestMedia.app().getContentResolver().update(ImageObject.URI, name, "_id = " + b, null);
        items.clear();
        ImageObject.query(TestMedia.app().getContentResolver(), "_id = " + b, null, null, -1, items);
        assertFalse(items.get(0).moveToLock(TestMedia.app()));

        popup(tab, 1);
        // Delete first asks for confirmation, then for the password.
        button(R.id.monte_dialog_positive);
        type(R.id.password, "1234");
        button(R.id.monte_dialog_positive);
        // The folder rows, its item rows and its coded files are all removed.
        assertEquals(0, rows("select * from lock"));
        assertEquals(0, rows("select * from image_lock"));
        assertEquals(0, new File(FileCoder.LOCK_PATH).listFiles().length);
        waitFor(() -> tab.grid.getImageCount() == 0);
    }

    /** Lock folder password modes: none and at start-up open directly; per folder asks once only, or every time. */
    @Test
    public void passwordModes() throws Exception {
        SettingValue.setValue(TestMedia.app(), R.string.setting_password_key, "1234");
        LockFolderManager.add(TestMedia.app(), "Private");
        LockFolderFragment tab = lockTab();
        waitFor(() -> tab.grid.getImageCount() == 1);
        // apps-lock modes 0 and 1 both open the folder straight away.
        for (int mode = 0; mode < 2; mode++) {
            SettingValue.setValue(TestMedia.app(), R.string.setting_apps_lock_key, mode);
            assertTrue(tap(tab));
        }
        SettingValue.setValue(TestMedia.app(), R.string.setting_apps_lock_key, 2);
        // Mode 2 with open-mode 1: the first tap prompts, and after the password the next tap
        // opens directly.
        SettingValue.setValue(TestMedia.app(), R.string.setting_how_to_open_a_lock_folder_key, 1);
        assertFalse(tap(tab));
        enter(tab);
        assertTrue(tap(tab));
        // Open-mode 0 prompts on every tap, even right after a correct entry.
        SettingValue.setValue(TestMedia.app(), R.string.setting_how_to_open_a_lock_folder_key, 0);
        assertFalse(tap(tab));
        enter(tab);
        assertFalse(tap(tab));
        enter(tab);
    }

    private static void enter(LockFolderFragment tab) {
        assertTrue(dialog().isShowing());
        type(R.id.password, "1234");
        button(R.id.monte_dialog_positive);
        // A correct password starts the folder's activity.
        assertNotNull(shadowOf(tab.getActivity()).getNextStartedActivity());
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is asserted inside the loop, so it fails with "timed out" after 20 s rather
        // than on the condition.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); TestMedia.idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static LockFolderFragment lockTab() {
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 5);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Discards one activity recorded at launch, if there is one, so tap sees only what its own
        // click started.
        shadowOf(main).getNextStartedActivity();
        return (LockFolderFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":5");
    }

    static boolean tap(LockFolderFragment tab) {
        AdapterView<?> sets = (AdapterView<?>) tab.getView().findViewById(R.id.simpleGrid);
        sets.performItemClick(cell(sets, 0), 0, 0);
        TestMedia.idle();
        return shadowOf(tab.getActivity()).getNextStartedActivity() != null;
    }

    static String name(LockFolderFragment tab, int i) {
        return ((MediaSetObject) tab.grid.mItems[i]).mSetName;
    }

    static void popup(LockFolderFragment tab, int action) {
        AdapterView<?> sets = (AdapterView<?>) tab.getView().findViewById(R.id.simpleGrid);
        // Long-presses the first laid-out child to open the folder's popup menu.
        sets.getOnItemLongClickListener().onItemLongClick(sets, sets.getChildAt(0), 0, 0);
        PopupWindow popup = shadowOf(TestMedia.app()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.menubar_track)).getChildAt(action).performClick();
        TestMedia.idle();
    }

    static long media(File f) {
        Cursor c = TestMedia.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ?",
                new String[] { f.getPath() }, null);
        // Returns 0 when the path has no row in the media store.
        long id = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return id;
    }

    static int rows(String sql) {
        // Counts the rows returned by any SQL run on the app's database, and closes both the
        // cursor and the adapter.
        DBAdapter db = new DBAdapter(TestMedia.app()).open();
        Cursor c = db.query(sql);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }
}
