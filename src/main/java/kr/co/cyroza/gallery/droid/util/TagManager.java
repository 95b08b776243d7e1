/*
 * Static helpers that keep tags and their links to images and videos in the database, each call
 * opening its own DBAdapter and closing it in finally. update adds and removes one media item's
 * tag links using the id collections returned by the inherited getInsertIds and getDeleteIds. add
 * and rename keep tag names unique by looking the name up first. remove drops only the tag row,
 * while delete first has every image and video carrying the tag deleted and then drops the tag and
 * notifies MainActivity listeners. Exceptions are logged and reported through the return value.
 */
package kr.co.cyroza.gallery.droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import kr.co.cyroza.gallery.droid.app.MainActivity;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import android.util.Log;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;

public class TagManager extends DataManager {

	private static final String TAG = "TagManager";

	/**
	 * Any type other than MEDIA_TYPE_IMAGE is treated as video; returns false on any exception,
	 * and the transaction is then rolled back because setTransactionSuccessful is never reached.
	 */
	public static boolean update(Context context,long mediaId, int type) {

		final DBAdapter dbAdapter = new DBAdapter(context);
		Cursor cursor = null;

		boolean returnValue = true;
		try {

			String tableName = "";
			String fieldId = "";

			if (type == MediaObject.MEDIA_TYPE_IMAGE) {
				tableName = "image_tag";
				fieldId = "image_id";
			} else { // VIDEO
				tableName = "video_tag";
				fieldId = "video_id";
			}

			dbAdapter.open();
			dbAdapter.beginTransaction();

			if (getInsertIds() != null) {
				for (Long id : getInsertIds()) {

					// Counting first keeps links unique: if tag 3 is already linked to media 10
					// the count is 1 and no second row is inserted.
					String query = "SELECT COUNT(" + fieldId + ") FROM " + tableName + " WHERE tag_id=" + id + " and " + fieldId + " = " + mediaId;

					cursor = dbAdapter.query(query);
					cursor.moveToNext();

					if (cursor.getInt(0) < 1) {
						final ContentValues cVal = new ContentValues();
						cVal.put(fieldId, mediaId);
						cVal.put("tag_id", id);
						dbAdapter.insert(tableName, cVal);
					}
					// The cursor variable is reused for each id, so each one is closed here; the
					// finally block only closes whichever cursor is still held.
					cursor.close();
				}
			}

			if (getDeleteIds() != null) {
				// The string form of getDeleteIds() is spliced straight into the IN list, so it
				// has to read as comma-separated ids for the statement to parse.
				String query = "DELETE FROM " + tableName + " WHERE " + fieldId + " = " + mediaId + "   AND tag_id in (" + getDeleteIds() + ") ";
				dbAdapter.excute(query);
			}

			dbAdapter.setTransactionSuccessful();

		} catch (final Exception e) {
			Log.w(TAG, e);
			returnValue = false;
		} finally {
			dbAdapter.endTransaction();
			dbAdapter.closeCursor(cursor);
			dbAdapter.close();
		}

		return returnValue;
	}

	/**
	 * Deletes only the tag row, without turning foreign keys on as delete does, and does not touch
	 * the media linked to it.
	 */
	public static boolean remove(Context mContext, long mId) {
		final DBAdapter dbAdapter = new DBAdapter(mContext);

		boolean returnValue = true;
		try {
			dbAdapter.open();
			dbAdapter.beginTransaction();

			dbAdapter.delete("tag", "_id = ? ", new String[] { String.valueOf(mId) });

			dbAdapter.setTransactionSuccessful();

		} catch (final Exception e) {
			Log.w(TAG, e);
			returnValue = false;

		} finally {
			dbAdapter.endTransaction();
			dbAdapter.close();
		}
		return returnValue;
	}

	public static boolean delete(Context mContext, long mId) {
		final DBAdapter dbAdapter = new DBAdapter(mContext);

		boolean returnValue = true;
		try {
			dbAdapter.open();
			dbAdapter.excute(" PRAGMA foreign_keys = ON ");
			dbAdapter.beginTransaction();

			returnValue = deleteMedia(mContext, dbAdapter, MediaObject.MEDIA_TYPE_IMAGE, mId);
			// Using &= runs the video pass even when the image pass failed; the tag row is kept if
			// either pass reports failure.
			returnValue &= deleteMedia(mContext, dbAdapter, MediaObject.MEDIA_TYPE_VIDEO, mId);

			if (returnValue) {
				dbAdapter.delete("tag", "_id = ? ", new String[] { String.valueOf(mId) });
			}

			// Reached even when returnValue is false, so media already deleted by deleteMedia
			// stays deleted.
			dbAdapter.setTransactionSuccessful();

		} catch (final Exception e) {
			Log.w(TAG, e);
			returnValue = false;

		} finally {
			dbAdapter.endTransaction();
			dbAdapter.excute(" PRAGMA foreign_keys = OFF ");
			dbAdapter.close();
		}

		// Listeners are told only on success, after the adapter has been closed.
		if (returnValue) {
			if (MainActivity.AlbumListener != null) {
				MainActivity.AlbumListener.onChanged();
			}

			if (MainActivity.LocationListener != null) {
				MainActivity.LocationListener.onChanged();
			}
		}
		return returnValue;
	}

	/**
	 * 선택된 태그에 해당하는 미디어를 시스템과 DB에서 삭제한다.
	 */
	private static boolean deleteMedia(Context mContext, DBAdapter dbAdapter, int type, long tagId) {

		// Image settings are the default, so any type other than MEDIA_TYPE_VIDEO is handled as an
		// image.
		String fieldId = "image_id";
		String tableName = "image_tag";
		Uri baseUri = ImageObject.URI;

		if (type == MediaObject.MEDIA_TYPE_VIDEO) {
			fieldId = "video_id";
			tableName = "video_tag";
			baseUri = VideoObject.URI;
		}

		Cursor subCursor = null;
		try {

			// Tag All Cursor
			subCursor = dbAdapter.select(tableName, new String[] { fieldId }, "tag_id = ? ", new String[] { String.valueOf(tagId) }, null, null, null, null);

			// Builds a comma list of linked media ids: ids 4 and 9 give "4,9," and the trailing
			// comma is cut off below, giving "4,9".
			String in = "";

			// Table에 있는 tag에 속하는 Image or Video id를 기반으로 미디어 테이블 검색
			while (subCursor.moveToNext()) {
				in = in + subCursor.getLong(0) + ",";
			}
			subCursor.close();

			// 리스트의 미디어 객체 제거 (DB, 로컬파일)
			if (in.length() > 0) {
				in = in.substring(0, in.length() - 1);
				// Looks up _id and _data of those ids through the content resolver at the image or
				// video URI; an empty list skips this step.
				subCursor = mContext.getContentResolver().query(baseUri, new String[] { "_id", "_data" }, "_id in (" + in + ")", null, null);
				if (type == MediaObject.MEDIA_TYPE_IMAGE) {
					while (subCursor.moveToNext()) {
						final MediaObject imageData = ImageObject.newInstance();
						imageData.mId = subCursor.getLong(0);
						imageData.mData = subCursor.getString(1);
						// Each media object deletes itself first, and the adapter then removes its
						// database row.
						imageData.delete(mContext);
						dbAdapter.deleteImage(String.valueOf(imageData.mId));
					}
				} else {
					while (subCursor.moveToNext()) {
						final MediaObject videoData = VideoObject.newInstance();
						videoData.mId = subCursor.getLong(0);
						videoData.mData = subCursor.getString(1);
						videoData.delete(mContext);
						dbAdapter.deleteVideo(String.valueOf(videoData.mId));
					}
				}
				subCursor.close();
			}

		} catch (final Exception e) {
			Log.w(TAG, e);
			// A failure returns false with the caller's transaction still open; delete decides
			// whether to keep the tag.
			return false;
		} finally {
			dbAdapter.closeCursor(subCursor);
		}

		return true;
	}

	/**
	 * Returns -1 when the name is already used by any tag, including this one, or on failure;
	 * otherwise the row count from update on the tag with mObj.mId.
	 */
	public static int rename(Context context, String tagName, MediaSetObject mObj) {

		final DBAdapter dbAdapter = new DBAdapter(context);
		Cursor cursor = null;

		int chk = -1;
		try {

			dbAdapter.open();

			cursor = dbAdapter.select("tag", new String[] { "_id" }, "name = ?", new String[] { tagName }, null, null, null, "1");

			if (cursor.getCount() == 0) {
				cursor.close();

				dbAdapter.beginTransaction();
				try {
					final ContentValues cVal = new ContentValues();
					cVal.put("name", tagName);

					chk = dbAdapter.update("tag", cVal, "_id = ? ", new String[] { String.valueOf(mObj.mId) });

					dbAdapter.setTransactionSuccessful();

				} catch (final Exception e) {
					Log.w(TAG, e);
				} finally {
					dbAdapter.endTransaction();
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		} finally {
			dbAdapter.closeCursor(cursor);
			dbAdapter.close();
		}
		return chk;
	}

	/**
	 * Returns the new tag's _id, -1 if the name already exists or cannot be read back, and -999 if
	 * an exception escapes the inner try.
	 */
	public static int add(Context context, String tagName) {

		final DBAdapter dbAdapter = new DBAdapter(context);
		Cursor cursor = null;

		int newId = -1;
		try {

			dbAdapter.open();

			cursor = dbAdapter.select("tag", new String[] { "_id" }, "name = ?", new String[] { tagName }, null, null, null, "1");

			if (cursor.getCount() == 0) {
				cursor.close();

				dbAdapter.beginTransaction();
				try {
					final ContentValues cVal = new ContentValues();
					cVal.put("name", tagName);

					dbAdapter.insert("tag", cVal);

					dbAdapter.setTransactionSuccessful();

				} catch (final Exception e) {
					Log.w(TAG, e);
				} finally {
					dbAdapter.endTransaction();
				}

				// The new id is read back by name from the tag table instead of being taken from
				// insert.
				cursor = dbAdapter.select("tag", new String[] { "_id" }, "name = ?", new String[] { tagName }, null, null, null, "1");
				if (cursor.moveToNext()) {
					newId = cursor.getInt(0);
				}
			}
		} catch (final Exception e) {
			newId = -999;
			Log.w(TAG, e);
		} finally {
			dbAdapter.closeCursor(cursor);
			dbAdapter.close();
		}
		return newId;
	}

}
