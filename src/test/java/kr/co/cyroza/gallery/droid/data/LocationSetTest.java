package kr.co.cyroza.gallery.droid.data;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Geocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.app.GalleryApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSetTest.Places.class)
public class LocationSetTest {

    /** The device's geocoder: Seoul's Sejong-daero near 37.5N 127E, Paris's Rue de Rivoli north of 45N, nothing west of 0. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            if (lng < 0) {
                return new ArrayList<Address>();
            }
            boolean paris = lat > 45;
            Address a = new Address(Locale.getDefault());
            a.setCountryName(paris ? "France" : "Korea");
            a.setCountryCode(paris ? "FR" : "KR");
            a.setAdminArea(paris ? "Ile-de-France" : "Seoul");
            a.setLocality(paris ? "Paris" : "Jung-gu");
            a.setThoroughfare(paris ? "Rue de Rivoli" : "Sejong-daero");
            return Arrays.asList(a);
        }
    }

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    @Test
    public void groupingPutsNearPositionsTogetherAndLeavesOutItemsWithoutPlace() throws Exception {
        // About 50 m apart and with the same address, so they must land in one group.
        TestMedia.picture("DCIM/Camera/s1.jpg", 37.5665, 126.9780);
        TestMedia.picture("DCIM/Camera/s2.jpg", 37.5668, 126.9784);
        TestMedia.picture("DCIM/Camera/p.jpg", 48.8566, 2.3522);
        // West of 0, so the geocoder finds no place and the picture is left out.
        TestMedia.picture("DCIM/Camera/sea.jpg", 30.0, -40.0);
        // No position at all, so it is left out too.
        TestMedia.picture("DCIM/Camera/none.jpg");

        TreeSet<String> groups = new TreeSet<String>();
        for (ArrayList<MediaObject> group : LocationSet.locationGrouping((GalleryApp) TestMedia.app())) {
            TreeSet<String> names = new TreeSet<String>();
            for (MediaObject item : group) {
                names.add(item.mDisplay_Name);
            }
            // Sorted sets of names, so neither the order of the groups nor the order within a
            // group matters.
            groups.add(names.toString());
        }
        assertEquals("[[p.jpg], [s1.jpg, s2.jpg]]", groups.toString());
    }
}
