/*
 * Holds one row of the external MediaStore video table as a MediaObject. The static query methods
 * add an optional limit to the URI, query with PROJECTION and turn each row into an instance
 * through loadFromCursor, which reads columns by position. delete removes the row by id, and
 * getSupportedOperations adds map display only for a valid location. CREATOR and the Parcel
 * constructor let instances pass through Parcels, with the fields handled by MediaObject.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class VideoObject extends MediaObject {
	private static final String TAG = "VideoObject";

	public static final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	// same column order as ImageObject.PROJECTION, DURATION in place of ORIENTATION
	public static final String[] PROJECTION = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.LATITUDE,
				MediaStore.Video.Media.LONGITUDE,
				MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.DATE_MODIFIED,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DESCRIPTION,
			};

	public static VideoObject newInstance() {
		return new VideoObject();
	}

	/**
	 * Columns are read by index, so this order must match PROJECTION exactly; changing one without
	 * the other misreads every field.
	 */
	public void loadFromCursor(Cursor cursor) {
		mId = cursor.getLong(0);
		mTitle = cursor.getString(1);
		mMime_Type = cursor.getString(2);
		mLatitude = cursor.getDouble(3);
		mLongitude = cursor.getDouble(4);
		mDate_Taken = cursor.getLong(5);
		// MediaStore keeps these two dates in seconds; times 1000 gives milliseconds, e.g.
		// 1500000000 becomes 1500000000000, while DATE_TAKEN is read as it is.
		mDate_Added = cursor.getLong(6) * 1000;
		mDate_Modified = cursor.getLong(7) * 1000;
		mData = cursor.getString(8);
		mDuration = cursor.getInt(9);
		mDisplay_Name = cursor.getString(10);
		mBucket_Id = cursor.getLong(11);
		mBucket_Display_Name = cursor.getString(12);
		mSize = cursor.getLong(13);
		mDescription = cursor.getString(14);
		// no rotation: the thumbnail key of videos carries -1
		mOrientation = -1;
		mType = MEDIA_TYPE_VIDEO;
	}

	@Override
	public Uri getContentUri() {
		// The id is appended to the collection URI, e.g. id 42 gives the video collection URI
		// followed by /42.
		return URI.buildUpon().appendPath(String.valueOf(mId)).build();
	}

	@Override
	public void delete(Context context) {
		try {
			// Any exception from this check or from the delete is caught below and only logged;
			// the caller gets no result either way.
			GalleryUtils.assertNotInRenderThread();
			ContentResolver cr = context.getContentResolver();
			cr.delete(URI, "_id=?", new String[]{String.valueOf(mId)});
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public int getSupportedOperations() {
		int operation = SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_COPYTO | SUPPORT_MOVETO | SUPPORT_ALBUM
				| SUPPORT_TAG | SUPPORT_MEMO | SUPPORT_SLIDESHOW | SUPPORT_DETAILINFO;
		if (GalleryUtils.isValidLocation(mLatitude, mLongitude)) {
			operation |= SUPPORT_SHOW_ON_MAP;
		}
		return operation;
	}

	public static void query(
			ContentResolver cr, String selection, String[] selectionArgs,
			String orderClause, int limit,
			ArrayList<MediaObject> items) {
		Cursor cursor = null;
		try {
			// A null cursor is logged and leaves items unchanged; rows added before an exception
			// stay in items.
			cursor = query(cr, selection, selectionArgs, orderClause, limit);
			if (cursor == null) {
				Log.w(TAG, "query fail: " + URI);
			} else {
				while(cursor.moveToNext()) {
					VideoObject video = newInstance();
					video.loadFromCursor(cursor);
					items.add(video);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
	}

	public static Cursor query(
			ContentResolver cr, String selection, String[] selectionArgs, String orderClause, int limit) {
		return query(cr, PROJECTION, selection, selectionArgs, orderClause, limit);
	}

	public static Cursor query(ContentResolver cr, String[] projection,
			String selection, String[] selectionArgs, String orderClause, int limit) {
		Uri uri = URI;
		// A limit of 0 or less adds nothing; 50 appends the query parameter limit=50.
		if (limit > 0) {
			uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
		}
		return cr.query(uri, projection, selection, selectionArgs, orderClause);
	}

	public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {
		public VideoObject createFromParcel(Parcel in) {
			return new VideoObject(in);
		}

		public VideoObject[] newArray(int size) {
			return new VideoObject[size];
		}
	};

	public VideoObject() {
		super();
	}

	public VideoObject(Parcel in) {
		super(in);
	}

}
