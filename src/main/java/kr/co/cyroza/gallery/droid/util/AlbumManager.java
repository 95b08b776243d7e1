package kr.co.cyroza.gallery.droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;

/**
 * Adds, renames and removes albums and updates the albums of an item (as TagManager does for tags).
 */
public class AlbumManager extends DataManager {
	/**
	 * Tag for the warnings logged when removing an album fails.
	 */
	private static final String TAG = "AlbumManager";

	/** Puts the item into the albums of the insert ids and out of those of the delete ids. */
	public static boolean update(Context context, long mediaId, int type) {
		// "album" selects the tables image_album or video_album and the column album_id. The
		// insert and delete ids must already be set through DataManager.
		return updateMembers(context, "album", mediaId, type);
	}

	/** The new album's _id, -1 if the name exists. */
	public static int add(Context context, String albumName) {
		ContentValues values = new ContentValues();
		values.put("name", albumName);
		// SlideshowActivity's defaults: interval 2, effect 0, repeat
		values.put("interval", 2);
		values.put("effect", 0);
		values.put("options", 8);
		// insertName checks the name before inserting, and returns -999 on a database error.
		return insertName(context, "album", values);
	}

	/** The updated row count, -1 if the name exists. */
	public static int rename(Context context, String albumName, MediaSetObject set) {
		return updateName(context, "album", albumName, set.mId);
	}

	/** Removes the album; its members and music go with it (ON DELETE CASCADE), not the media. */
	public static boolean remove(Context context, long albumId) {
		DBAdapter dbAdapter = new DBAdapter(context);
		try {
			// This uses openWithFK rather than open, and the cascade of member and music rows
			// depends on it.
			dbAdapter.openWithFK();
			dbAdapter.delete("album", "_id = ? ", new String[] { String.valueOf(albumId) });
			// Also true when no album has albumId, because the deleted row count is not checked.
			return true;
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		} finally {
			dbAdapter.close();
		}
	}
}
