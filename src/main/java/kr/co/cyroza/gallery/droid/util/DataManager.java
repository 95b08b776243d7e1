package kr.co.cyroza.gallery.droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;

/**
 * Base of the album and tag managers: the sets chosen in PopupSelectSet that the selected items
 * are added to (insert ids) or removed from (delete ids), and the table work the managers share.
 */
public class DataManager {
	private static final String TAG = "DataManager";

	/**
	 * Static and shared by every manager. The ids stay until replaced, and null skips that step of
	 * updateMembers.
	 */
	private static ArrayList<Long> sInsertIds;
	// comma separated, quoted ids: "'3','7'"
	private static String sDeleteIds;

	public static void setInsertIds(ArrayList<Long> ids) {
		sInsertIds = ids;
	}

	public static ArrayList<Long> getInsertIds() {
		return sInsertIds;
	}

	/**
	 * The string is pasted into SQL as given, so it must keep the quoted, comma-separated form.
	 */
	public static void setDeleteIds(String ids) {
		sDeleteIds = ids;
	}

	public static String getDeleteIds() {
		return sDeleteIds;
	}

	/**
	 * Runs sql (one "?" for setId, first column the media id) and returns one object per row.
	 * An empty sql gives null; no rows give null when nullIfEmpty, else an empty array.
	 */
	public static MediaObject[] selectItems(DBAdapter dbAdapter, String sql, long setId, boolean nullIfEmpty) {
		// sql must not be null. An empty sql returns before any query is run.
		if (sql.length() == 0) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = dbAdapter.query(sql, new String[] { String.valueOf(setId) });
			if (nullIfEmpty && cursor.getCount() == 0) {
				return null;
			}
			// The array is sized from the row count, so the loop fills every slot. Only mId is
			// set.
			MediaObject[] items = new MediaObject[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				items[i] = new MediaObject();
				items[i].mId = cursor.getLong(0);
			}
			return items;
		} finally {
			dbAdapter.closeCursor(cursor);
		}
	}

	/**
	 * Puts the image (type 2) or video into the sets of the insert ids of table "image_"/"video_" + set
	 * and takes it out of those of the delete ids.
	 */
	static boolean updateMembers(Context context, String set, long mediaId, int type) {
		// Any type other than image counts as video, so type 4 or 6 with set "album" gives
		// "video_album".
		String table = (type == MediaObject.MEDIA_TYPE_IMAGE ? "image_" : "video_") + set;
		String field = type == MediaObject.MEDIA_TYPE_IMAGE ? "image_id" : "video_id";
		String member = field + "=" + mediaId;
		DBAdapter dbAdapter = new DBAdapter(context);
		boolean result = true;
		try {
			dbAdapter.open();
			dbAdapter.beginTransaction();
			try {
				// Each insert is guarded by "not exists", so a repeated id or an existing
				// membership still leaves one row.
				if (sInsertIds != null) {
					for (Long id : sInsertIds) {
						// Example: mediaId 5, id 3 and set "album" give " where image_id=5 and
						// album_id=3".
						String where = " where " + member + " and " + set + "_id=" + id;
						dbAdapter.excute("insert into " + table + "(" + field + ", " + set + "_id) select " + mediaId + ", " + id
								+ " where not exists (select 1 from " + table + where + ")");
					}
				}
				// The delete runs after the inserts, so an id in both lists ends up out of the
				// set.
				if (sDeleteIds != null) {
					dbAdapter.excute("delete from " + table + " where " + member + " and " + set + "_id in (" + sDeleteIds + ")");
				}
				// Either all inserts and the delete are kept or none are. An exception rolls back
				// and the method returns false.
				dbAdapter.setTransactionSuccessful();
			} finally {
				dbAdapter.endTransaction();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			result = false;
		} finally {
			dbAdapter.close();
		}
		return result;
	}

	/** Inserts values into table: the new _id, -1 if its name exists, -999 on error. */
	static int insertName(Context context, String table, ContentValues values) {
		DBAdapter dbAdapter = new DBAdapter(context);
		try {
			dbAdapter.open();
			return nameExists(dbAdapter, table, values.getAsString("name")) ? -1 : (int) dbAdapter.insert(table, values);
		} catch (Exception e) {
			Log.w(TAG, e);
			return -999;
		} finally {
			dbAdapter.close();
		}
	}

	/** Renames row id of table: the updated row count, -1 if the name exists, -999 on error. */
	static int updateName(Context context, String table, String name, long id) {
		DBAdapter dbAdapter = new DBAdapter(context);
		try {
			dbAdapter.open();
			// The check covers every row, including row id itself, so renaming a set to its
			// current name gives -1.
			if (nameExists(dbAdapter, table, name)) {
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put("name", name);
			return dbAdapter.update(table, values, "_id = ? ", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Log.w(TAG, e);
			return -999;
		} finally {
			dbAdapter.close();
		}
	}

	private static boolean nameExists(DBAdapter dbAdapter, String table, String name) {
		// The limit of "1" is enough because only whether any row matches matters.
		Cursor cursor = dbAdapter.select(table, new String[] { "_id" }, "name = ?", new String[] { name }, null, null, null, "1");
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}
}
