/*
 * Robolectric test of the tag tab in the main screen. The tag helper adds a named tag and passes
 * its id to DataManager as the insert ids. It then calls TagManager.update for the file's media id
 * with 2 and returns the tag id. The test tags two coloured pictures, opens tab 2 and checks
 * names, counts and cover colours. It then covers new, rename, remove and delete through the menu
 * and popup choices answered with answer. Finally it unregisters the media-store provider and
 * checks that deleting a tag then fails.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.AlbumFragmentTest.count;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.answer;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.expect;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.cover;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.menu;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.near;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.TagManager;

@RunWith(RobolectricTestRunner.class)
public class TagFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    static long tag(String name, File f) {
        long tag = TagManager.add(TestMedia.app(), name);
        // The new tag's id is the only insert id set before update runs.
        DataManager.setInsertIds(new ArrayList<Long>(Arrays.asList(tag)));
        TagManager.update(TestMedia.app(), TestMedia.id(f), 2);
        return tag;
    }

    /** J4 Browse by tag: tags with covers; new tag, rename, remove (files kept), delete with its items. */
    @Test
    public void tagTabNewRenameRemoveDelete() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg", Color.BLUE);
        File b = TestMedia.picture("Pictures/b.jpg", Color.GREEN);
        long id = TestMedia.id(a);
        tag("Sea", a);
        tag("Sky", b);

        MainActivity main = FolderFragmentTest.startMain();
        GridView grid = FolderFragmentTest.tab(main, 2);
        expect("[Sea 1, Sky 1]", grid);
        // Each tag's cover has the colour of its one picture: blue for Sea and green for Sky.
        assertTrue(near(Color.BLUE, cover(grid, 0)));
        assertTrue(near(Color.GREEN, cover(grid, 1)));

        menu(main, R.id.action_new_tag);
        answer("Moon");
        // A new tag starts with count 0.
        expect("[Moon 0, Sea 1, Sky 1]", grid);

        // Popup choice 1 on Moon renames it to Sun; the database then holds exactly one Sun tag.
        popup(grid, 0, 1);
        answer("Sun");
        expect("[Sun 0, Sea 1, Sky 1]", grid);
        assertEquals(1, count("select count(*) from tag where name = 'Sun'"));

        // Choice 2 on Sky takes the tag away, but its picture file b is kept.
        popup(grid, 2, 2);
        answer(null);
        expect("[Sea 1, Sun 0]", grid);
        assertTrue(b.exists());

        // Choice 3 on Sea deletes the tag together with its items: file a, its store entry, its
        // image row and its image_tag rows all go.
        popup(grid, 0, 3);
        answer(null);
        expect("[Sun 0]", grid);
        assertFalse(a.exists());
        assertNull(TestMedia.scan(a));
        assertEquals(0, count("select count(*) from image where _id = " + id));
        assertEquals(0, count("select count(*) from image_tag where image_id = " + id));

        // its items can't be removed while the media store is gone: the tag stays and the delete is no success
        long sky = tag("Sky", b);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        assertFalse(TagManager.delete(TestMedia.app(), sky));
        assertEquals(1, count("select count(*) from tag where name = 'Sky'"));
    }
}
