/*
 * Starts a crop from the grid's action mode, replays the resulting intent into CropImageActivity
 * and checks what saving does before and after the picture loads. Save (menu item 1) is tried
 * first while the thread pool is held, then again after release. The result must be a decodable
 * file whose name ends in "_a.jpg", beside the original, and its media id must come back in the
 * result intent.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.act;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.openGrid;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.select;
import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.ui.CropImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        GalleryUtils.setSortType(2);
    }

    /** J16 Crop: cropping from the grid saves a new image beside the original and indexes it in the media store. */
    @Test
    public void cropSavesNewIndexedImage() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        ImageGridFragment f = openGrid("DCIM/Camera", 1);
        select(f, 0);
        act(f, R.id.action_crop);
        // The crop action must start CropImageActivity; its intent is reused to build that
        // activity directly.
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
        // the picture still loading (the thread pool held): crop saves nothing and says nothing
        CountDownLatch loading = TestMedia.holdThreadPool();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Menu item 1 is the save action; with no picture yet, it must raise no toast.
        shadowOf(crop).clickMenuItem(1);
        assertNull(ShadowToast.getLatestToast());
        // Releasing the latch lets the load run; loaded() then waits for a drawable with a
        // positive width.
        loading.countDown();
        ImageView view = (ImageView) crop.findViewById(R.id.crop_view);
        waitFor(() -> FolderFragmentTest.loaded(view));
        new CropImageView(crop).layout(0, 0, 100, 100); // laid out before it has a picture
        shadowOf(crop).clickMenuItem(1);
        // Finishing the activity is taken as the sign that the save has ended.
        waitFor(crop::isFinishing);
        File[] files = a.getParentFile().listFiles((d, name) -> name.endsWith("_a.jpg"));
        assertEquals(1, files.length);
        assertNotNull(BitmapFactory.decodeFile(files[0].getPath()));
        // The new file's media id must come back under "obj"; the default of -1 makes a missing
        // extra fail.
        assertEquals(TestMedia.id(files[0]), shadowOf(crop).getResultIntent().getLongExtra("obj", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The original stays, so cropping writes a new file instead of overwriting.
        assertTrue(a.exists());
    }
}
