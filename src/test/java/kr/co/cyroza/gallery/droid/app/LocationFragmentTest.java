/*
 * Robolectric test of the location tab, run with the LocationSetTest.Places shadow installed. It
 * seeds pictures with and without coordinates, sets a last known location and makes the location
 * tab the first page. It then starts the main screen, runs GeoCodeService by hand until it stops
 * itself, and reads the tab's cells as name=count. The cells helpers poll until the rendered cells
 * match a sorted string; the activity grid test uses them too.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.TreeSet;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.LocationSetTest;
import kr.co.cyroza.gallery.droid.data.SettingValue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSetTest.Places.class)
public class LocationFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // The flag is static, so it is reset before each test.
        GeoCodeService.Loading_GeoCodeService = false;
    }

    /** J6 Browse by location: one cell per place, named by reverse geocoding against where the user is, with counts. */
    @Test
    public void locationTabNamesPlacesWithCounts() throws Exception {
        // s1 and s2 are a few hundredths of a thousandth of a degree apart and are expected in one
        // cell with count 2. p.jpg has its own cell, and none.jpg has no coordinates and gets no
        // cell.
        TestMedia.picture("DCIM/Camera/s1.jpg", 37.5665, 126.9780);
        TestMedia.picture("DCIM/Camera/s2.jpg", 37.5668, 126.9784);
        TestMedia.picture("DCIM/Camera/p.jpg", 48.8566, 2.3522);
        TestMedia.picture("DCIM/Camera/none.jpg");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.57);
        here.setLongitude(126.98);
        shadowOf((LocationManager) TestMedia.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // First page 4 is the value under which the main screen's location listener fragment is
        // the one read below.
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 4);
        GeoCodeService.Loading_GeoCodeService = true; // the tab opens while the service geocodes
        TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Creates the service and sends it one start command with startId 1. The test waits until
        // it stops itself, then destroys it.
        ServiceController<GeoCodeService> geo = Robolectric.buildService(GeoCodeService.class).create().startCommand(0, 1);
        ImageGridFragmentTest.waitFor(() -> shadowOf(geo.get()).isStoppedBySelf());
        geo.destroy();

        GridView grid = (GridView) ((LocationFragment) MainActivity.LocationListener).getView().findViewById(R.id.simpleGrid);
        // The expected string is in TreeSet order, so the cells are compared by name
        // alphabetically, whatever order the grid uses.
        cells(grid, "[Rue de Rivoli, Paris, Ile-de-France, France=1, Sejong-daero=2]");
    }

    /** Lets the app work until the name=count of the cells of a set grid are the ones expected (20 s at most). */
    static void cells(GridView grid, String expected) {
        // Polls for up to 20 s, then asserts on a fresh read, so a mismatch at the deadline fails
        // with both strings shown.
        for (long end = System.currentTimeMillis() + 20000; !expected.equals(cells(grid))
                && System.currentTimeMillis() < end;) {
            TestMedia.idle();
        }
        assertEquals(expected, cells(grid));
    }

    private static String cells(GridView grid) {
        TreeSet<String> cells = new TreeSet<String>();
        // Renders each position up to the length of adapterItems with no view to reuse, and joins
        // its group name and count as name=count.
        for (int i = 0; i < CalendarFragmentTest.adapterItems(grid.getAdapter()).length; i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            cells.add(((TextView) v.findViewById(R.id.group_name)).getText() + "="
                    + ((TextView) v.findViewById(R.id.group_count)).getText());
        }
        return cells.toString();
    }
}
