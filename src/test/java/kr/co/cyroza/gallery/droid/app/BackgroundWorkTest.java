/*
 * Checks the app's background services and its response to media changes. The first test starts
 * MainActivity, then runs the ThumbnailService and GeoCodeService it started, and waits for each
 * to stop itself. It then checks that a thumbnail for a picture added after start is cached, and
 * that the pictures are grouped into two places. The places come from a shadow class in
 * LocationSetTest. The second test builds the app database while the media store gives no answer.
 * It then adds media while the activity is stopped, and checks the database and the folder tab
 * after a restart.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.GridView;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.TreeSet;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.LocationSet;
import kr.co.cyroza.gallery.droid.data.LocationSetTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSetTest.Places.class)
public class BackgroundWorkTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // The loading flag is static, so it carries over between tests in one process and is
        // cleared here.
        GeoCodeService.Loading_GeoCodeService = false;
    }

    /** J32 Background work: MainActivity starts ThumbnailService, which makes every thumbnail, and GeoCodeService, which fills the places. */
    @Test
    public void servicesMakeThumbnailsAndPlaces() throws Exception {
        TestMedia.picture("DCIM/Camera/s1.jpg", 37.5665, 126.9780);
        TestMedia.picture("DCIM/Camera/s2.jpg", 37.5668, 126.9784);
        TestMedia.picture("DCIM/Camera/p.jpg", 48.8566, 2.3522);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Added after start, so its thumbnail is not in the cache until the service runs.
        File p = TestMedia.picture("DCIM/Camera/new.jpg");
        GalleryApp app = (GalleryApp) main.getApplication();
        // The cache key is the path, the file's length, then 0 and 180, joined by underscores.
        String key = p.getPath() + "_" + p.length() + "_0_180";
        assertNull(app.getThumbCacheService().get(key));

        // The first service MainActivity started is ThumbnailService; it is run here by hand.
        Intent thumbs = shadowOf(main).getNextStartedService();
        assertEquals(ThumbnailService.class.getName(), thumbs.getComponent().getClassName());
        run(Robolectric.buildService(ThumbnailService.class, thumbs).create().startCommand(0, 1));
        assertNotNull(app.getThumbCacheService().get(key));

        Intent places = shadowOf(main).getNextStartedService();
        assertEquals(GeoCodeService.class.getName(), places.getComponent().getClassName());
        ServiceController<GeoCodeService> geo = Robolectric.buildService(GeoCodeService.class, places).create().startCommand(0, 1);
        // The flag is set while the lookups are under way and cleared once they end, which the
        // wait below relies on.
        assertTrue(GeoCodeService.Loading_GeoCodeService);
        run(geo);
        geo.destroy();
        waitFor(() -> !GeoCodeService.Loading_GeoCodeService);
        TreeSet<String> sets = new TreeSet<String>();
        // A TreeSet sorts the entries, so the expected string does not depend on load order.
        for (LocationSet set : LocationSet.loadSetList(app)) {
            sets.add(set.mSetName + "=" + set.mItemCount);
        }
        assertEquals("[Rue de Rivoli, Paris, Ile-de-France, France=1, Sejong-daero, Jung-gu, Seoul, Korea=2]", sets.toString());
    }

    /** J32 Background work: media added while the app is away reach the app DB, its places and the folder tab on return. */
    @Test
    public void dbAndTabsFollowMediaChanges() throws Exception {
        // the app DB is made even when the media store does not answer at its first open, and fills later
        TestMedia.app().deleteDatabase("itf_gallery.db");
        // With a null provider the media store does not answer, yet the app database must still be
        // made, with an empty image table.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        assertEquals(0, count("image"));
        // The provider comes back before the picture is scanned and the activity opens.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        TestMedia.picture("DCIM/Camera/a.jpg");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        TestMedia.idle();
        GridView grid = (GridView) controller.get().findViewById(R.id.simpleGrid);
        // The folder tab lists the one folder with its one picture.
        LocationFragmentTest.cells(grid, "[Camera=1]");
        // no picture has a place: GeoCodeService has nothing to look up and stops
        assertTrue(shadowOf(Robolectric.buildService(GeoCodeService.class).create().startCommand(0, 1).get()).isStoppedBySelf());

        // The picture with a place is added while the activity is stopped, as when the app is
        // away.
        controller.pause().stop();
        TestMedia.picture("DCIM/Camera/s1.jpg", 37.5665, 126.9780);
        TestMedia.idle();
        controller.restart().resume();
        // Waits until the new picture's place is stored, then checks that both pictures reached
        // the database and the tab.
        waitFor(() -> count("image_location") == 1);
        assertEquals(2, count("image"));
        LocationFragmentTest.cells(grid, "[Camera=2]");
    }

    /**
     * Polls until the service calls stopSelf, which is how each service here signals that its work
     * is done.
     */
    private static void run(ServiceController<? extends Service> service) {
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Opens and closes its own DBAdapter and returns the row count of the named table.
     */
    private static int count(String table) {
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        Cursor c = db.query("select count(*) from " + table);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }
}
