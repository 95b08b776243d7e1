package kr.co.cyroza.gallery.droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;

import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;

/**
 * Adds, renames and deletes lock folders.
 */
public class LockFolderManager {

	private static final String TAG = "LockFolderManager";

	/**
	 * Deletes the lock folder with its coded files and their rows.
	 */
	public static boolean delete(Context context, long lockFolderId) {
		final DBAdapter dbAdapter = new DBAdapter(context);
		final String[] args = new String[] { String.valueOf(lockFolderId) };
		Cursor cursor = null;

		boolean returnValue = true;
		try {
			// the album and tag rows of the items go with them (ON DELETE CASCADE)
			dbAdapter.openWithFK();
			dbAdapter.beginTransaction();

			// Files go before rows, their names rebuilt as "<_id>_<file_name>" to match the coded
			// file names.
			cursor = dbAdapter.select("image_lock", new String[] { "_id", "file_name" }, "lock_id = ?", args, null, null, null, null);
			while (cursor.moveToNext()) {
				// The delete result is ignored, so a missing file does not stop the deletion.
				new File(FileCoder.getLockFile(cursor.getLong(0) + "_" + cursor.getString(1))).delete();
			}

			// Items are removed before their lock row.
			dbAdapter.delete("image_lock", "lock_id = ?", args);
			dbAdapter.delete("lock", "_id = ?", args);

			dbAdapter.setTransactionSuccessful();

		} catch (final Exception e) {
			Log.w(TAG, e);
			returnValue = false;
		} finally {
			// Without success this rolls back the rows, but files already deleted stay deleted.
			dbAdapter.endTransaction();
			dbAdapter.closeCursor(cursor);
			dbAdapter.close();
		}
		return returnValue;
	}

	/** The updated row count, -1 if the name exists. */
	public static int rename(Context context, String name, MediaSetObject set) {
		// Also -1 when the name is the folder's current name.
		return DataManager.updateName(context, "lock", name, set.mId);
	}

	/** The new lock folder's _id, -1 if the name exists. */
	public static int add(Context context, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return DataManager.insertName(context, "lock", values);
	}
}
