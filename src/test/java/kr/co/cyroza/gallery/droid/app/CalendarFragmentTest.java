/*
 * Drives the main screen's calendar page end to end. It seeds one picture dated today and one
 * dated in the previous month, then opens the app on the calendar page. It checks the day cells,
 * the bottom strip, the day grid opened by a long-press, paging back a month and the date-added
 * sort. The helpers cell, items, adapterItems and names turn the grid's CalendarCell entries and
 * adapter contents into bracketed name lists that the assertions compare as strings. items and the
 * day-grid check poll with waitFor, because a cell's items arrive after the month is shown.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.ImageGridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.CalendarCell;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // Both sort types go through static setters and the test below switches the calendar sort
        // to 1, so each test resets them here to start from the same order.
        GalleryUtils.setSortType(1);
        GalleryUtils.setCalSortType(0);
    }

    /** J5 Browse by calendar: days with their items, the strip, long-press to the day's grid, months, sort by date added. */
    @Test
    public void calendarShowsDaysMovesMonthsAndSorts() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        // Day 1 is set first, then the month goes back by one, then the day is set to 15, so last
        // is the 15th of the previous month whatever today is.
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        last.set(Calendar.DAY_OF_MONTH, 15);
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        File b = TestMedia.picture("DCIM/Camera/b.jpg");
        // b's file time moves to last month's 15th, while a keeps the current time and so lands on
        // today's cell.
        b.setLastModified(last.getTimeInMillis());
        ContentValues added = new ContentValues();
        // date_added is in seconds, so this is b's time plus 5 days of 86400 s; with sort by date
        // added, b should move from day 15 to day 20.
        added.put("date_added", last.getTimeInMillis() / 1000 + 5 * 86400);
        TestMedia.app().getContentResolver().update(TestMedia.scan(b), added, null, null);
        // The first-page setting is written before launch, and the test then expects the month
        // grid to be on the page shown.
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 3);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Drops activities started during launch, so the next started activity read below is the
        // one from the long-press.
        shadowOf(main).clearNextStartedActivities();

        GridView grid = (GridView) main.findViewById(R.id.monthgrid);
        TextView title = (TextView) main.findViewById(R.id.month_title);
        // The position is looked up by day number rather than index, because the grid also holds
        // cells of the neighbouring months.
        int day = cell(grid, today.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, hence the +1 in the expected "year.month" title.
        assertEquals(today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1), title.getText().toString());
        assertEquals("[a.jpg]", names(items(grid, day)));

        grid.performItemClick(null, day, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_view).getVisibility());
        assertEquals("[a.jpg]", names(adapterItems(((Gallery) main.findViewById(R.id.bottomgallery)).getAdapter())));

        // The listener is called directly; it must start ImageGridActivity with the day's key in
        // media_path, which here equals a's modified time.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, day, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(a.lastModified(), open.getLongExtra("media_path", 0));
        // The captured intent is started for real, so the day grid it opens can be checked to list
        // only a.jpg.
        Adapter dayGrid = ((GridView) TestMedia.start(ImageGridActivity.class, open).findViewById(R.id.simpleGrid)).getAdapter();
        waitFor(() -> "[a.jpg]".equals(names(adapterItems(dayGrid))));

        main.findViewById(R.id.btn_prev).performClick();
        assertEquals(last.get(Calendar.YEAR) + "." + (last.get(Calendar.MONTH) + 1), title.getText().toString());
        assertEquals("[b.jpg]", names(items(grid, cell(grid, 15))));

        // After the sort switch b is grouped by date_added, so day 20 holds it and day 15's items
        // become null rather than an empty array.
        shadowOf(main).clickMenuItem(R.id.action_sort_by_date_uploaded);
        assertEquals(1, GalleryUtils.getCalSortType());
        assertEquals("[b.jpg]", names(items(grid, cell(grid, 20))));
        assertNull(((CalendarCell) grid.getAdapter().getItem(cell(grid, 15))).mItems);
    }

    /**
     * Returns the first cell that is in this month and has the given day; null entries and
     * spill-over days are skipped, and a missing day fails the test.
     */
    static int cell(GridView grid, int day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object o = grid.getAdapter().getItem(i);
            if (o != null && ((CalendarCell) o).mInThisMonth && ((CalendarCell) o).mDay == day) {
                return i;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** The items of a day cell, once its month has loaded them. */
    static MediaObject[] items(GridView grid, int position) {
        // A cell counts as loaded only when its array exists and its last slot is filled, since
        // the slots are filled after the array appears.
        waitFor(() -> {
            MediaObject[] items = ((CalendarCell) grid.getAdapter().getItem(position)).mItems;
            return items != null && items[items.length - 1] != null;
        });
        return ((CalendarCell) grid.getAdapter().getItem(position)).mItems;
    }

    /**
     * Keeps entries of view type 0 that are MediaObjects and skips every other entry; a null
     * adapter gives an empty array.
     */
    static MediaObject[] adapterItems(Adapter adapter) {
        List<MediaObject> list = new ArrayList<MediaObject>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == 0 && adapter.getItem(i) instanceof MediaObject) {
                list.add((MediaObject) adapter.getItem(i));
            }
        }
        return list.toArray(new MediaObject[0]);
    }

    /**
     * Builds a list like "[a.jpg]" from the display names; null or empty input gives "[]".
     */
    static String names(MediaObject[] items) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; items != null && i < items.length; i++) {
            list.add(items[i].mDisplay_Name);
        }
        return list.toString();
    }
}
