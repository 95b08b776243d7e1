/*
 * Robolectric test that follows a tap from the main screen's set grid into one folder's grid, and
 * checks the item order there, the detail view's text and re-sorting by name. setUp resets the
 * test media through TestMedia and sets sort type 1 before each test. The test seeds three Camera
 * pictures with staggered modification times and one picture in a second folder, taps the Camera
 * cell, and starts the activity from the intent that the tap produced. It then drives the options
 * menu. The helper first picks the position the detail check renders.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        GalleryUtils.setSortType(1);
    }

    /** J9 Grid of a set: a tapped folder opens its items newest first; the detail view and sort by name follow the menu. */
    @Test
    public void folderGridShowsItemsViewsAndSorts() throws Exception {
        String[] names = { "c.jpg", "a.jpg", "b.jpg" };
        for (int i = 0; i < names.length; i++) {
            File f = TestMedia.picture("DCIM/Camera/" + names[i]);
            // Each picture is i minutes older than the last: c.jpg is now, a.jpg is one minute old
            // and b.jpg is two minutes old, so newest first gives c, a, b.
            f.setLastModified(System.currentTimeMillis() - i * 60000);
            TestMedia.scan(f);
        }
        // A second folder gives the set grid a second cell, Other=1, so the tap must find Camera
        // among two cells.
        TestMedia.picture("Pictures/Other/d.jpg");
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Clears the activities recorded during launch, so getNextStartedActivity below returns
        // the one the tap started.
        shadowOf(main).clearNextStartedActivities();
        GridView sets = (GridView) main.findViewById(R.id.simpleGrid);
        LocationFragmentTest.cells(sets, "[Camera=3, Other=1]");
        // The cell check compares a sorted set and does not fix the adapter's order, so the Camera
        // position is looked up before the tap.
        int camera = "Camera".equals(((MediaSetObject) sets.getAdapter().getItem(0)).mSetName) ? 0 : 1;
        sets.performItemClick(sets.getChildAt(camera), camera, sets.getAdapter().getItemId(camera));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), open.getComponent().getClassName());

        // The shadow only records the started intent, so the test starts the grid activity itself
        // from that intent.
        ImageGridActivity activity = TestMedia.start(ImageGridActivity.class, open);
        GridView grid = (GridView) activity.findViewById(R.id.simpleGrid);
        waitFor(() -> "[c.jpg, a.jpg, b.jpg]".equals(CalendarFragmentTest.names(CalendarFragmentTest.adapterItems(grid.getAdapter()))));

        shadowOf(activity).clickMenuItem(R.id.action_viewtype_detail);
        // Choosing the detail view stores view type 1 in the settings.
        assertEquals(1, SettingValue.getIntValue(activity, R.string.setting_default_view_type_key, 0));
        // Renders the first position whose view type is 0 with no view to reuse, so the text comes
        // from freshly bound views.
        View item = grid.getAdapter().getView(first(grid), null, grid);
        assertEquals("c.jpg", ((TextView) item.findViewById(R.id.display_name)).getText().toString());
        assertEquals(TestMedia.file("DCIM/Camera/c.jpg").getPath(), ((TextView) item.findViewById(R.id.mediapath)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_sort_by_name_asc);
        waitFor(() -> "[a.jpg, b.jpg, c.jpg]".equals(CalendarFragmentTest.names(CalendarFragmentTest.adapterItems(grid.getAdapter()))));
    }

    /**
     * Scans from position 0 until a position reports view type 0, and assumes the adapter has one.
     */
    private static int first(GridView grid) {
        int i = 0;
        while (grid.getAdapter().getItemViewType(i) != 0) {
            i++;
        }
        return i;
    }
}
