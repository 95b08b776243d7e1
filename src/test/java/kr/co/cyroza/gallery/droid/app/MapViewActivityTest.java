/*
 * Robolectric test of the map screen reached from the Locations tab, run with the
 * LocationSetTest.Places shadow installed. Two pictures tagged close together near one point and
 * one tagged far away are seeded. The Locations page is opened, and the place popup's "show on
 * map" entry launches MapViewActivity. The test then checks that each pin matches the
 * bottom-gallery item at the same index, and that tapping a pin or a gallery item selects the
 * other, updates the address and recentres the map.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.LocationSetTest;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSetTest.Places.class)
public class MapViewActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // Clears the static GeoCodeService flag before each test, because a static value set by an
        // earlier test would otherwise carry over.
        GeoCodeService.Loading_GeoCodeService = false;
    }

    /** J25 Map: "show on map" from a place's popup pins its items; pins and the bottom gallery select each other. */
    @Test
    public void placePopupShowsItemsOnMap() throws Exception {
        TestMedia.picture("DCIM/Camera/s1.jpg", 37.5665, 126.9780);
        TestMedia.picture("DCIM/Camera/s2.jpg", 37.5668, 126.9784);
        TestMedia.picture("DCIM/Camera/p.jpg", 48.8566, 2.3522);
        // First page 4 makes the location fragment the page shown at start, which
        // MainActivity.LocationListener then refers to.
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 4);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        GridView grid = (GridView) ((LocationFragment) MainActivity.LocationListener).getView().findViewById(R.id.simpleGrid);
        LocationFragmentTest.cells(grid, "[Rue de Rivoli, Paris, Ile-de-France, France=1, Sejong-daero, Jung-gu, Seoul, Korea=2]");
        TestMedia.idle();
        // The grid order is not assumed. Seoul is whichever cell holds two items, because the two
        // nearby pictures are grouped under one place.
        int seoul = ((MediaSetObject) grid.getAdapter().getItem(0)).mItemCount == 2 ? 0 : 1;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(seoul), seoul, 0);
        // A long click opens a popup window on the application. The second entry of its menu track
        // must be "show on map".
        ViewGroup track = (ViewGroup) shadowOf(TestMedia.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menubar_track);
        assertEquals(main.getString(R.string.action_show_on_map),
                ((TextView) track.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        track.getChildAt(1).performClick();

        // The map was launched through the application context, so its intent is read from the
        // application's shadow rather than from the main screen.
        MapViewActivity map = TestMedia.start(MapViewActivity.class, shadowOf(TestMedia.app()).getNextStartedActivity());
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        Gallery gallery = (Gallery) map.findViewById(R.id.bottomgallery);
        MapViewItemizedOverlay pins = (MapViewItemizedOverlay) mapView.getOverlays().get(0);
        assertEquals(1, mapView.getOverlays().size());
        assertEquals(2, pins.size());
        assertEquals(2, gallery.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            MediaObject item = (MediaObject) gallery.getAdapter().getItem(i);
            // The expected values repeat the cast (int) (degrees * 1E6), which truncates toward
            // zero rather than rounding. Pins must therefore use the same conversion to match
            // exactly.
            assertEquals((int) (item.mLatitude * 1E6), pins.getItem(i).getPoint().getLatitudeE6());
            assertEquals((int) (item.mLongitude * 1E6), pins.getItem(i).getPoint().getLongitudeE6());
        }

        // Tapping pin 1 moves the gallery to position 1 and focuses that pin. The address shown is
        // the Seoul place string shared by both items.
        pins.onTap(pins.getItem(1).getPoint(), mapView);
        TestMedia.idle();
        assertEquals(1, gallery.getSelectedItemPosition());
        assertSame(pins.getItem(1), pins.getFocus());
        assertEquals("Sejong-daero, Jung-gu, Seoul, Korea", ((TextView) map.findViewById(R.id.tv_addr)).getText().toString());

        // Clicking gallery position 0 moves the focus back to pin 0, and the map centre then lands
        // exactly on that pin's point.
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        assertSame(pins.getItem(0), pins.getFocus());
        GeoPoint center = mapView.getMapCenter();
        assertEquals(pins.getItem(0).getPoint().getLatitudeE6(), center.getLatitudeE6());
        assertEquals(pins.getItem(0).getPoint().getLongitudeE6(), center.getLongitudeE6());
    }
}
