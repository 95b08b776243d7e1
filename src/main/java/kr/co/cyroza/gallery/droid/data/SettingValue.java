/*
 * Keeps app settings as key/value rows in the "settings" table of the app database. Overloads
 * taking an int key resolve it to a string through context.getString. Overloads without a
 * DBAdapter open and close their own adapter around one call; those taking an adapter expect the
 * caller to have opened it. Getters signal a missing value with -1 or null, and the variants with
 * a default substitute it. setValue inserts or updates the row and mirrors two thumbnail display
 * flags into static fields.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import kr.co.cyroza.gallery.droid.R;
import android.util.Log;

public class SettingValue {
	private static final String TAG= "SettingValue";

	/**
	 * setValue sets these when the matching key is written; until then they keep the initial
	 * values shown.
	 */
	public static boolean DISPLAY_VIDEO_DURATION = false;
	public static boolean DISPLAY_MEMO_ICON = true;

	/**
	 * Any negative result falls back to defValues: a missing row, a failed read, and also a stored
	 * negative number such as -5.
	 */
	public static int getIntValue(Context context, int key, int defValues) {
		int value = getIntValue(context, key);
		if ( value < 0 ) {
			value = defValues;
		}
		return value;
	}

	/**
	 * Creates and opens a fresh DBAdapter for this single read; returns -1 on a missing row or any
	 * error, and errors while closing are ignored.
	 */
	public static int getIntValue(Context context, int key) {
		int value = -1;
		DBAdapter dbAdapter = new DBAdapter(context);
		
		try {
			dbAdapter.open();
			value = getIntValue(context, context.getString(key), dbAdapter);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			try {
				dbAdapter.close();
			} catch (Exception ignore) {
			}
		}

		return value;
	}

	public static int getIntValue(Context context, int key, int defValues, DBAdapter dbAdapter) {
		return getIntValue(context, context.getString(key), defValues, dbAdapter);
	}

	public static int getIntValue(Context context, String key, int defValues, DBAdapter dbAdapter) {
		int value = getIntValue(context, key, dbAdapter);
		if ( value < 0 ) {
			value = defValues;
		}
		return value;
	}

	public static int getIntValue(Context context, int key, DBAdapter dbAdapter) {
		return getIntValue(context, context.getString(key), dbAdapter);
	}

	/**
	 * Reads the first row whose key matches. setValue always stores text, so an int value arrives
	 * here as its decimal string.
	 */
	public static int getIntValue(Context context, String key, DBAdapter dbAdapter) {
		int value = -1;
		Cursor cursor = null;

		try {
			cursor = dbAdapter.select("settings", new String[]{"value"}, "key = ? "
					, new String[]{key}, null, null, null, null);
			// A missing key leaves the -1 sentinel in place.
			if (cursor.moveToNext()) {
				value = cursor.getInt(0);
			}
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			dbAdapter.closeCursor(cursor);
		}

		return value;
	}

	/**
	 * An empty stored string is treated the same as a missing one, so "" also yields defValue.
	 */
	public static String getStringValue(Context context, int key, String defValue) {
		String value = getStringValue(context, key);
		if ( value == null || value.length() == 0 ) {
			value = defValue;
		}
		return value;
	}

	/**
	 * Same open, read, close pattern as the int getter, with null as the missing-value result.
	 */
	public static String getStringValue(Context context, int key) {
		String value = null;
		DBAdapter dbAdapter = new DBAdapter(context);
		
		try {
			dbAdapter.open();
			value = getStringValue(context, key, dbAdapter);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			try {
				dbAdapter.close();
			} catch (Exception ignore) {
			}
		}

		return value;
	}

	public static String getStringValue(Context context, int key, String defValue, DBAdapter dbAdapter) {
		String value = getStringValue(context, key, dbAdapter);
		if ( value == null || value.length() == 0 ) {
			value = defValue;
		}
		return value;
	}

	public static String getStringValue(Context context, String key, String defValue, DBAdapter dbAdapter) {
		String value = getStringValue(context, key, dbAdapter);
		if ( value == null || value.length() == 0 ) {
			value = defValue;
		}
		return value;
	}

	public static String getStringValue(Context context, int key, DBAdapter dbAdapter) {
		return getStringValue(context, context.getString(key), dbAdapter);
	}

	/**
	 * Returns null when the key has no row or the query fails.
	 */
	public static String getStringValue(Context context, String key, DBAdapter dbAdapter) {
		String value = null;
		Cursor cursor = null;

		try {
			cursor = dbAdapter.select("settings", new String[]{"value"}, "key = ? "
					, new String[]{key}, null, null, null, null);
			if (cursor.moveToNext()) {
				value = cursor.getString(0);
			}
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			dbAdapter.closeCursor(cursor);
		}

		return value;
	}

	/**
	 * Stores the int as its decimal text, e.g. 3 becomes "3", which the int getters read back.
	 */
	public static void setValue(Context context, int key, int value) {
		setValue(context, key, String.valueOf(value));
	}

	/**
	 * Opens its own adapter, delegates to the adapter-taking overload, then closes it; errors are
	 * logged only.
	 */
	public static void setValue(Context context, int key, String value) {
		DBAdapter dbAdapter = new DBAdapter(context);
		
		try {
			dbAdapter.open();
			setValue(context, key, value, dbAdapter);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			try {
				dbAdapter.close();
			} catch (Exception ignore) {
			}
		}
	}

	public static void setValue(Context context, int key, int value, DBAdapter dbAdapter) {
		setValue(context, context.getString(key), String.valueOf(value), dbAdapter);
	}

	public static void setValue(Context context, int key, String value, DBAdapter dbAdapter) {
		setValue(context, context.getString(key), value, dbAdapter);
	}

	public static void setValue(Context context, String key, int value, DBAdapter dbAdapter) {
		setValue(context, key, String.valueOf(value), dbAdapter);
	}

	/**
	 * Upserts one row. It counts existing rows for the key, updates the value when the count is
	 * above zero, and otherwise inserts a new row carrying the key.
	 */
	public static void setValue(Context context, String key, String value, DBAdapter dbAdapter) {
		boolean insert = true;
		Cursor cursor = null;
		
		try {
			cursor = dbAdapter.select("settings", new String [] {"count(key)"}, "key = ? "
					, new String [] { key }, null, null, null, null);
			if (cursor.moveToNext()) {
				if (cursor.getInt(0) > 0) {
					insert = false;
				}
			}
			// The count cursor is closed before the write transaction starts.
			dbAdapter.closeCursor(cursor);
			ContentValues values = new ContentValues();
			values.put("value", value);
			dbAdapter.beginTransaction();
			if (!insert) {
				dbAdapter.update("settings", values, "key = ? ", new String[]{key});
			} else {
				// Only the insert path needs the key column; the update path matches the key in
				// its where clause.
				values.put("key", key);
				dbAdapter.insert("settings", values);
			}
			// The write is marked successful before the flag updates; it is committed when
			// endTransaction runs in the finally block.
			dbAdapter.setTransactionSuccessful();
			
			// Only the exact string "1" turns a flag on; for example "1" gives true and "true" or
			// "0" gives false.
			if (key.equals(context.getString(R.string.setting_display_duration_time_on_thumbnail_key))) {
				DISPLAY_VIDEO_DURATION = value.equals("1");
			}
			if (key.equals(context.getString(R.string.setting_display_memo_icon_on_thumbnail_key))) {
				DISPLAY_MEMO_ICON = value.equals("1");
			}
		} catch(Exception ex) {
			Log.w(TAG, ex);
		} finally {
			// If an exception skips setTransactionSuccessful, ending the transaction here discards
			// the write.
			dbAdapter.endTransaction();
			dbAdapter.closeCursor(cursor);
		}
	}
}
