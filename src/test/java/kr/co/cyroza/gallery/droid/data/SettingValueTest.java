/*
 * Checks SettingValue against the settings table: defaults for missing, empty or negative values,
 * one row per key, strings stored and read back as numbers, and the static thumbnail flags that
 * follow their keys. rows() counts a key's rows straight from the table, through DBAdapter, to
 * show that writes replace rather than add.
 */
package kr.co.cyroza.gallery.droid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class SettingValueTest {

    private final Context ctx = TestMedia.app();

    /**
     * The table stores the key's resource string, so the resource id is resolved with getString
     * before the select.
     */
    private int rows(int key) {
        DBAdapter db = new DBAdapter(ctx).open();
        Cursor c = db.select("settings", new String[] { "value" }, "key = ?", new String[] { ctx.getString(key) },
                null, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** Settings table: defaults for missing, empty or negative values; one row a key, updated in place. */
    @Test
    public void defaultsAndOneRowPerKey() {
        int key = R.string.setting_interval_key;
        // With no row, the one-argument forms give -1 for an int and null for a string.
        assertEquals(-1, SettingValue.getIntValue(ctx, key));
        assertEquals(2, SettingValue.getIntValue(ctx, key, 2));
        assertNull(SettingValue.getStringValue(ctx, key));
        assertEquals("d", SettingValue.getStringValue(ctx, key, "d"));

        SettingValue.setValue(ctx, key, 5);
        // The second write replaces the first, so only one row remains.
        SettingValue.setValue(ctx, key, 0);
        assertEquals(1, rows(key));
        // Zero is a real value and not the default; only negative ints fall back to it, as -3 does
        // below.
        assertEquals(0, SettingValue.getIntValue(ctx, key, 2));
        // An int that was written reads back as its decimal string.
        assertEquals("0", SettingValue.getStringValue(ctx, key, "d"));

        SettingValue.setValue(ctx, key, -3);
        assertEquals(2, SettingValue.getIntValue(ctx, key, 2));
        // An empty string counts as missing, so the string default comes back.
        SettingValue.setValue(ctx, key, "");
        assertEquals("d", SettingValue.getStringValue(ctx, key, "d"));
        // Still one row after four writes of mixed types.
        assertEquals(1, rows(key));
    }

    /** Settings table: string values as stored, read as numbers, and the thumbnail flags that follow their keys. */
    @Test
    public void stringValuesAndThumbnailFlags() {
        SettingValue.setValue(ctx, R.string.setting_password_key, "4321");
        assertEquals("4321", SettingValue.getStringValue(ctx, R.string.setting_password_key, ""));
        SettingValue.setValue(ctx, R.string.setting_repeat_key, "0");
        // The string "0" parses to 0 rather than falling back to 1.
        assertEquals(0, SettingValue.getIntValue(ctx, R.string.setting_repeat_key, 1));
        // This key is never written, so its default comes back.
        assertEquals("", SettingValue.getStringValue(ctx, R.string.setting_email_support_key, ""));

        // The int 1 turns the duration flag on, and the string "0" turns the memo flag off.
        SettingValue.setValue(ctx, R.string.setting_display_duration_time_on_thumbnail_key, 1);
        SettingValue.setValue(ctx, R.string.setting_display_memo_icon_on_thumbnail_key, "0");
        assertTrue(SettingValue.DISPLAY_VIDEO_DURATION);
        assertFalse(SettingValue.DISPLAY_MEMO_ICON);
        // A write to an unrelated key leaves the flag as it was.
        SettingValue.setValue(ctx, R.string.setting_repeat_key, 1);
        assertTrue(SettingValue.DISPLAY_VIDEO_DURATION);
        SettingValue.setValue(ctx, R.string.setting_display_duration_time_on_thumbnail_key, "0");
        assertFalse(SettingValue.DISPLAY_VIDEO_DURATION);
    }
}
