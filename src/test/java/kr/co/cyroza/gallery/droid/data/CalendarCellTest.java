/*
 * Checks that calendar cells collect pictures by local day, midnight to midnight, under both
 * calendar sort types, and leave out pictures in hidden folders. setUp indexes four camera
 * pictures around the start of one fixed day, plus one picture in a folder recorded in
 * hidden_folders. put gives each picture a date added SHIFT after its date taken, so sort type 1
 * sees the same pictures ten days later. The test then loads three neighbouring cells, and one
 * day's items from a key, once for each sort type.
 */
package kr.co.cyroza.gallery.droid.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.TreeSet;

import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class CalendarCellTest {

    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Ten days, the gap between each picture's date taken and its date added, so the sort 1
     * windows sit exactly SHIFT after the sort 0 ones.
     */
    private static final long SHIFT = 10 * DAY;
    /**
     * Local midnight that opens the middle day, in milliseconds.
     */
    private long mDay;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so set() yields exact midnight in
        // the default time zone.
        c.clear();
        c.set(2020, Calendar.JUNE, 10);
        mDay = c.getTimeInMillis();
        // w is one second before midnight, so it falls on the previous day.
        put("DCIM/Camera/w.jpg", mDay - 1000);
        // x is exactly midnight, so a day's start is inclusive.
        put("DCIM/Camera/x.jpg", mDay);
        // y is one second before the next midnight, so it stays on the middle day.
        put("DCIM/Camera/y.jpg", mDay + DAY - 1000);
        // z is exactly the next midnight, so a day's end is exclusive and z moves to the next day.
        put("DCIM/Camera/z.jpg", mDay + DAY);
        // One hour into the middle day, so h.jpg would join x and y in cells[1] if its folder were
        // not hidden.
        File hidden = put("Hidden/h.jpg", mDay + 3600000);
        ContentValues v = new ContentValues();
        // Same bucket_id formula the media provider uses: the hash of the lowercased absolute
        // folder path.
        v.put("bucket_id", hidden.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        db.insert("hidden_folders", v);
        db.close();
    }

    /** A picture taken at the given time and added to the media store SHIFT later. */
    private static File put(String path, long taken) throws Exception {
        File f = TestMedia.picture(path);
        // The provider takes date taken from the modification time when the image has no EXIF
        // date.
        f.setLastModified(taken);
        ContentValues v = new ContentValues();
        // In seconds, truncated. For x: (mDay + 864,000,000) / 1000.
        v.put("date_added", (taken + SHIFT) / 1000);
        // Overrides the date_added that scanning set to the current time.
        TestMedia.app().getContentResolver().update(TestMedia.scan(f), v, null, null);
        return f;
    }

    @Test
    public void daysRunFromMidnightToMidnightByDateTakenOrDateAdded() {
        for (int sort = 0; sort < 2; sort++) {
            GalleryUtils.setCalSortType(sort);
            // For sort 1 the day starts SHIFT later, so the same pictures should land in the same
            // three cells.
            long day = mDay + sort * SHIFT;
            CalendarCell[] cells = { CalendarCell.newInstance(9, true, day - DAY), CalendarCell.newInstance(10, true, day),
                    CalendarCell.newInstance(11, true, day + DAY) };
            CalendarCell.loadSetList((GalleryApp) TestMedia.app(), cells);
            assertEquals("[w.jpg]", names(cells[0].mItems));
            assertEquals("[x.jpg, y.jpg]", names(cells[1].mItems));
            assertEquals("[z.jpg]", names(cells[2].mItems));

            Bundle key = new Bundle();
            // A key in the middle day: day + 43,200,000 + 500 ms. Its window must be found from a
            // time that is neither midnight nor a whole second.
            key.putLong("key", day + DAY / 2 + 500);
            assertEquals("sort " + sort, "[x.jpg, y.jpg]", names(CalendarCell.loadItemList((GalleryApp) TestMedia.app(), key)));
        }
    }

    /**
     * The TreeSet sorts names, so the loader's order does not matter. Duplicate names collapse,
     * and null items give "[]".
     */
    private static String names(MediaObject[] items) {
        TreeSet<String> names = new TreeSet<String>();
        for (int i = 0; items != null && i < items.length; i++) {
            names.add(items[i].mDisplay_Name);
        }
        return names.toString();
    }
}
