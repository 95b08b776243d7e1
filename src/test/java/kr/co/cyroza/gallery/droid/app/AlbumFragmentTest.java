/*
 * Covers the album tab end to end against the real app database. The album helper creates an album
 * and sets the insert list to it, so that the next AlbumManager.update puts the picture in that
 * album. The test then drives the main activity's menu and the per-cell popup to create, rename
 * and remove albums. It checks the grid text and the album and image_album rows after each step.
 * Last, it adds a picture to an album from a folder grid while the main activity is stopped, and
 * checks that the tab shows it after a restart.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.answer;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.expect;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.cover;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.menu;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.near;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.DataManager;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    static void album(String name, File f) {
        DataManager.setInsertIds(new ArrayList<Long>(Arrays.asList((long) AlbumManager.add(TestMedia.app(), name))));
        AlbumManager.update(TestMedia.app(), TestMedia.id(f), 2);
    }

    /**
     * Opens and closes its own DBAdapter on each call; the query must return at least one row, and
     * only the first column of that row is read.
     */
    static long count(String sql) {
        DBAdapter db = new DBAdapter(TestMedia.app()).open();
        Cursor c = db.query(sql);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        db.close();
        return n;
    }

    /** J3 Browse by album: albums with covers; new album, rename and remove from the menu and popup. */
    @Test
    public void albumTabNewRenameRemove() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg", Color.BLUE);
        album("Holiday", a);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = controller.get();
        // Tab 1 is the album tab; expect compares the cells as "name count" strings.
        GridView grid = FolderFragmentTest.tab(main, 1);
        expect("[Holiday 1]", grid);
        assertTrue(near(Color.BLUE, cover(grid, 0)));

        menu(main, R.id.action_new_album);
        // Confirms the new-album dialog with the given name.
        answer("Trip");
        expect("[Holiday 1, Trip 0]", grid);
        // An album with no pictures still shows a placeholder image in its cell.
        assertNotNull(((ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.emptyImage)).getDrawable());

        // Popup entry 2 on cell 1 renames it, as the next expectation shows.
        popup(grid, 1, 2);
        answer("Zoo");
        expect("[Holiday 1, Zoo 0]", grid);

        popup(grid, 0, 3);
        // A null answer confirms the removal dialog without entering text.
        answer(null);
        expect("[Zoo 0]", grid);
        // Removing an album deletes its membership rows but leaves the picture file on storage.
        assertTrue(a.exists());
        assertEquals(1, count("select count(*) from album where name = 'Zoo'"));
        assertEquals(0, count("select count(*) from image_album"));

        // J22 from a folder grid: the tab shows the new member on return
        controller.pause().stop();
        ImageGridFragment f = ImageGridFragmentTest.openGrid("DCIM/Camera", 1);
        ImageGridFragmentTest.select(f, 0);
        ImageGridFragmentTest.act(f, R.id.action_album);
        ImageGridFragmentTest.waitFor(() -> CopyMoveTest.list().getAdapter() != null);
        // Zoo is by now the only album, so the first row of the chooser is Zoo.
        CopyMoveTest.tap(CopyMoveTest.list(), 0);
        CopyMoveTest.button(R.id.monte_dialog_positive);
        // Waits for the album listener to report a change, which the restart below needs before
        // the grid shows the new member.
        ImageGridFragmentTest.waitFor(() -> ((MainFragment) MainActivity.AlbumListener).isChanged());
        controller.restart().resume();
        expect("[Zoo 1]", grid);
    }
}
