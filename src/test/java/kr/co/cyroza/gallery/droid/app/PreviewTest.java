/*
 * Robolectric test of the preview strip in the main screen's folder grid. It creates two camera
 * pictures and one in another folder and starts MainActivity. It then turns preview on from the
 * menu and taps the Camera cell, checking the bottom panel's visibility, its title and the strip's
 * items. Finally it taps the strip's second item and starts the resulting intent, checking that
 * ImageDetailActivity opens on b.jpg at pager position 1.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // The sort type is set before anything loads, since the strip order asserted below depends
        // on it.
        GalleryUtils.setSortType(1);
    }

    /** J7 Preview strip: with the preview menu item on, a tapped folder shows its items below; a tap opens the viewer there. */
    @Test
    public void previewShowsSetItemsAndOpensViewer() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        // b gets a modification time one minute earlier, and the rescan makes the store see it, so
        // the two camera pictures differ in date.
        TestMedia.picture("DCIM/Camera/b.jpg").setLastModified(System.currentTimeMillis() - 60000);
        TestMedia.scan(TestMedia.file("DCIM/Camera/b.jpg"));
        TestMedia.picture("Pictures/Other/c.jpg");
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Intents from startup are dropped, so getNextStartedActivity later returns the one from
        // the strip tap.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_preview);
        TestMedia.idle();
        assertEquals(1, GalleryUtils.getPreviewType());

        GridView grid = (GridView) main.findViewById(R.id.simpleGrid);
        LocationFragmentTest.cells(grid, "[Camera=2, Other=1]");
        // The folder order in the grid is not assumed; the Camera cell's position is found from
        // its set name.
        int camera = "Camera".equals(((MediaSetObject) grid.getAdapter().getItem(0)).mSetName) ? 0 : 1;
        grid.performItemClick(grid.getChildAt(camera), camera, grid.getAdapter().getItemId(camera));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_view).getVisibility());
        assertEquals("Camera", ((TextView) main.findViewById(R.id.bottom_title)).getText().toString());
        Gallery strip = (Gallery) main.findViewById(R.id.bottomgallery);
        assertEquals("[a.jpg, b.jpg]", CalendarFragmentTest.names(CalendarFragmentTest.adapterItems(strip.getAdapter())));

        // Position 1 of the strip is b.jpg, so the viewer must open there, with title b.jpg and
        // pager item 1.
        strip.performItemClick(null, 1, strip.getAdapter().getItemId(1));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        ImageDetailActivity viewer = TestMedia.start(ImageDetailActivity.class, open);
        TextView name = (TextView) viewer.findViewById(R.id.imageview_title);
        waitFor(() -> "b.jpg".equals(name.getText().toString()));
        assertEquals(1, viewer.mPager.getCurrentItem());
    }
}
