/*
 * Robolectric tests of ImageDetailActivity as the target of VIEW intents from other apps. view
 * starts the viewer and waits until it either finishes or has pages. title reads the title from
 * the action bar's custom view. menu counts the options by building them into a fresh MenuBuilder.
 * The tests cover a content URI, a file URI (also with a space in its name), an image outside the
 * store, a media-type filter that leaves nothing to show, and an unknown content URI.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    private static ImageDetailActivity view(Intent intent) {
        ImageDetailActivity viewer = TestMedia.start(ImageDetailActivity.class, intent);
        // Either outcome ends the wait, since some intents make the viewer finish without any
        // pages.
        LockFolderTest.waitFor(() -> viewer.isFinishing() || viewer.mPager.getAdapter().getCount() > 0);
        return viewer;
    }

    private static String title(ImageDetailActivity viewer) {
        return ((TextView) viewer.getSupportActionBar().getCustomView().findViewById(R.id.imageview_title))
                .getText().toString();
    }

    private static int menu(ImageDetailActivity viewer) {
        // A fresh MenuBuilder is used so the count reflects only what onCreateOptionsMenu adds.
        MenuBuilder menu = new MenuBuilder(viewer);
        viewer.onCreateOptionsMenu(menu);
        return menu.size();
    }

    /** J31 View for another app: VIEW of an image's content URI opens the viewer on it among its folder's items; home opens the folder. */
    @Test
    public void viewOpensImageInItsFolder() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        File b = TestMedia.picture("DCIM/Camera/b.jpg");
        TestMedia.picture("DCIM/Camera/c.jpg");
        // d.jpg lies in another folder, so the pager holds only the three camera items.
        TestMedia.picture("Pictures/d.jpg");
        long id = TestMedia.id(b);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        ImageDetailActivity viewer = view(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(3, viewer.mPager.getAdapter().getCount());
        assertEquals("b.jpg", title(viewer));
        // mProgress is read by reflection; it must be hidden once the items have loaded.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(viewer, "mProgress")).getVisibility());

        // Home starts ImageGridActivity on the folder tab; the grid then shows the same three
        // items, and position locates b by its id.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        Intent grid = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(R.string.tab_title_folder, grid.getIntExtra("tab_path", 0));
        AdapterView<?> items = PickTest.grid(TestMedia.start(ImageGridActivity.class, grid).findViewById(android.R.id.content));
        assertEquals(3, LockFolderTest.count(items));
        LockFolderTest.position(items, id);
    }

    /** A file URI finds its media-store row, also for a name that needs encoding; an image outside the store is shown alone without menu; no type at all: nothing to show. */
    @Test
    public void fileUriOutsideTheStoreAndNoType() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        // The space in the name must be encoded in the file URI, and the viewer still finds the
        // store row and the folder's two items.
        File b = TestMedia.picture("DCIM/Camera/my b.jpg");
        ImageDetailActivity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "image/jpeg"));
        assertEquals(2, viewer.mPager.getAdapter().getCount());
        assertEquals("my b.jpg", title(viewer));
        assertTrue(menu(viewer) > 0);

        File outside = TestMedia.file("Download/x.png");
        // y.png is created through the store and then moved to Download/x.png, so x.png exists as
        // a file with no matching store row.
        TestMedia.picture("DCIM/y.png").renameTo(outside);
        viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "image/png"));
        assertEquals(1, viewer.mPager.getAdapter().getCount());
        assertEquals("x.png", title(viewer));
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(viewer, "mProgress")).getVisibility());
        assertFalse(viewer.isFinishing());
        // An image shown alone gets no options menu items.
        assertEquals(0, menu(viewer));

        // only videos listed: the folder of the picture has none to show, and the viewer closes
        GalleryUtils.setMediaType(4);
        assertTrue(view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "image/jpeg")).isFinishing());

        // An unknown authority ends in the viewer finishing and a no_such_item toast.
        viewer = view(new Intent(Intent.ACTION_VIEW, Uri.parse("content://nowhere/1")));
        assertTrue(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.no_such_item), ShadowToast.getTextOfLatestToast());
    }
}
