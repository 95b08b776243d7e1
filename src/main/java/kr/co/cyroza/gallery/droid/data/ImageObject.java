/*
 * Represents one image row from the Android MediaStore external images table. The static query
 * helpers run a ContentResolver query with PROJECTION and build one object per row through
 * loadFromCursor. refresh re-reads a single row by id and passes it to updateContent. Column
 * positions in loadFromCursor, updateFromCursor and print follow the order of PROJECTION, so the
 * array and those methods must change together. For JPEGs, rotation and EXIF edits write to the
 * file on disk, and rotate then pushes orientation and size back to the provider.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.common.BitmapUtils;
import kr.co.cyroza.gallery.droid.common.Utils;
import android.util.Log;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.UpdateHelper;

public class ImageObject extends MediaObject { 
	private static final String TAG = "ImageObject";
	

	public static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * The order here fixes the cursor indices 0 to 14 used across this class. For example, index 8
	 * is DATA, the file path that rotate and updateExifInfo open.
	 */
	public static final String[] PROJECTION = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DESCRIPTION,
			};
	
	public static ImageObject newInstance() {
		return new ImageObject();
	}

	/**
	 * Reads columns by position, not by name, so the cursor must come from a query that used
	 * PROJECTION. DATE_ADDED and DATE_MODIFIED are stored by MediaStore in seconds and are scaled
	 * to milliseconds here, while DATE_TAKEN is already in milliseconds and is kept as is.
	 */
	public void loadFromCursor(Cursor cursor) {
		mId = cursor.getLong(0);
		mTitle = cursor.getString(1);
		mMime_Type = cursor.getString(2);
		mLatitude = cursor.getDouble(3);
		mLongitude = cursor.getDouble(4);
		mDate_Taken = cursor.getLong(5);
		// For example, 1500000000 seconds becomes 1500000000000 ms.
		mDate_Added = cursor.getLong(6) * 1000;
		mDate_Modified = cursor.getLong(7) * 1000;
		mData = cursor.getString(8);
		mOrientation = cursor.getInt(9);
		mDisplay_Name = cursor.getString(10);
		mBucket_Id = cursor.getLong(11);
		mBucket_Display_Name = cursor.getString(12);
		mSize = cursor.getLong(13);
		mDescription = cursor.getString(14);
		// Marks the object as an image so that getSupportedOperations grants the image operation
		// set.
		mType = MEDIA_TYPE_IMAGE;
	}
	
	@Override
	protected boolean updateFromCursor(Cursor cursor) {
		boolean updated = false;
		try {
			UpdateHelper uh = new UpdateHelper();
			mId = uh.update(mId, cursor.getInt(0));
			mTitle = uh.update(mTitle, cursor.getString(1));
			mMime_Type = uh.update(mMime_Type, cursor.getString(2));
			mLatitude = uh.update(mLatitude, cursor.getDouble(3));
			mLongitude = uh.update(mLongitude, cursor.getDouble(4));
			mDate_Taken = uh.update(mDate_Taken, cursor.getLong(5));
			mDate_Added = uh.update(mDate_Added, cursor.getLong(6) * 1000);
			mDate_Modified = uh.update(mDate_Modified, cursor.getLong(7) * 1000);
			mData = uh.update(mData, cursor.getString(8));
			mOrientation = uh.update(mOrientation, cursor.getInt(9));
			mDisplay_Name = uh.update(mDisplay_Name, cursor.getString(10));
			mBucket_Id = uh.update(mBucket_Id, cursor.getInt(11));
			mBucket_Display_Name = uh.update(mBucket_Display_Name, cursor.getString(12));
			mSize = uh.update(mSize, cursor.getLong(13));
			mDescription = uh.update(mDescription, cursor.getString(14));
			updated = uh.isUpdated();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return updated;
	}
	
	@Override
	public Uri getContentUri() {
		// For example, id 42 yields the images content URI with the path segment 42 appended.
		return URI.buildUpon().appendPath(String.valueOf(mId)).build();
	}

	@Override
	public void rotate(Context context, int degrees) {
		GalleryUtils.assertNotInRenderThread();
		ContentValues values = new ContentValues();
		// Normalizes to the range 0..359. For example, orientation 90 with degrees -180 gives -90
		// % 360 = -90, which becomes 270. getExifOrientation accepts only 0, 90, 180 and 270, so
		// for JPEGs any other result throws AssertionError.
		int rotation = (mOrientation + degrees) % 360;
		if (rotation < 0) rotation += 360;
		// Only JPEGs have their file's EXIF tag rewritten and their size refreshed; other types
		// update just the orientation column.
		if (mMime_Type.equalsIgnoreCase("image/jpeg")) {
			try {
				ExifInterface exif = new ExifInterface(mData);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION,
						getExifOrientation(rotation));
				exif.saveAttributes();
			} catch (IOException e) {
				Log.w(TAG, "cannot set exif data: " + mData);
			}
			// Then we need to update the orientation and size in database. Size
			// is changed because file length changes after we rotate the image.
			// (Rotation info is stored in exif.)
			File f = new File(mData);
			// Length is read after saveAttributes so it reflects the rewritten file. It is read
			// even when the EXIF save failed.
			mSize = f.length();
			values.put("_size", mSize);
		}
		values.put("orientation", rotation);
		update(context, values);
	}

	@Override
	public void delete(Context context) {
		try {
			// Sits inside the try, so any exception from this check is caught and logged, and
			// nothing is deleted.
			GalleryUtils.assertNotInRenderThread();
			ContentResolver cr = context.getContentResolver();
			cr.delete(URI, "_id=?", new String[]{String.valueOf(mId)});
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
	
	@Override
	public int getSupportedOperations() {
		// Stays 0 for any object not marked as an image; rotate and show-on-map are added only
		// when their conditions hold.
		int operation = 0;
		if (mType == MEDIA_TYPE_IMAGE) {
			operation = SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_SETAS | SUPPORT_EDIT | SUPPORT_COPYTO | SUPPORT_MOVETO
					| SUPPORT_ALBUM | SUPPORT_TAG | SUPPORT_MEMO | SUPPORT_SLIDESHOW | SUPPORT_DETAILINFO | SUPPORT_CROP;
			if (BitmapUtils.isRotationSupported(mMime_Type)) {
				operation |= SUPPORT_ROTATE;
			}

			if (GalleryUtils.isValidLocation(mLatitude, mLongitude)) {
				operation |= SUPPORT_SHOW_ON_MAP;
			}
		}
		return operation;
	}
	/**
	 * Returns the EXIF orientation constant as a string because ExifInterface.setAttribute takes
	 * string values.
	 */
	private static String getExifOrientation(int orientation) {
		switch (orientation) {
			case 0: return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
			case 90: return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
			case 180: return String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
			case 270: return String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
			default: throw new AssertionError("invalid: " + orientation);
		}
	}
	
	@Override
	public void refresh(Context context) {
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			// Looks up this object's row by id; only the first row, if any, is used.
			cursor = cr.query(URI, PROJECTION, "_id=?", new String[]{String.valueOf(mId)}, null);
			if (cursor == null) {
				Log.w(TAG, "query fail: " + URI);
			} else {
				if(cursor.moveToNext() == true) {
					print(cursor);
					updateContent(cursor);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
		// Drops the cached EXIF data so it can be extracted again; this happens even when the
		// query failed or found no row.
		if(mExifInfo != null) {
			mExifInfo = null;
		}
	}

	@Override
	public void updateExifInfo(Context context, String exifKey, String exifValue) {
		if (mMime_Type.equalsIgnoreCase("image/jpeg")) {
			try {
				ExifInterface exif = new ExifInterface(mData);
				if(exif.getAttribute(exifKey) != null) {
					exif.setAttribute(exifKey,exifValue);
					exif.saveAttributes();
					if(mExifInfo == null) {
						mExifInfo = new MediaExif();
					}
					mExifInfo.extractExifInfo(mData);
				}
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
	}
	
	/**
	 * Debug helper that re-queries this object's row and logs it; failures are only logged.
	 */
	public void print(Context context) {
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(URI, PROJECTION, "_id=?", new String[]{String.valueOf(mId)}, null);
			if (cursor == null) {
				Log.w(TAG, "query fail: " + URI);
			} else {
				if(cursor.moveToNext()) {
					print(cursor);
				}					
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}		
	}
	/**
	 * Logs every column, then DATE_TAKEN and DATE_MODIFIED as formatted dates. DATE_MODIFIED is
	 * scaled to ms as in loadFromCursor, and indices 5 and 7 assume PROJECTION order.
	 */
	public void print(Cursor cursor) {
		StringBuffer buf = new StringBuffer();
		buf.append("[" + cursor.getString(0) + "]");
		for(int idx = 0; idx < cursor.getColumnCount(); idx++) {
			buf.append(cursor.getColumnName(idx) + "==>" + cursor.getString(idx) + "\n");
		}
		buf.append("DateTaken==>" + GalleryUtils.formatDate(cursor.getLong(5)) + "\n");
		buf.append("DateModif==>" + GalleryUtils.formatDate(cursor.getLong(7) * 1000 ) + "\n");
		
		Log.d(TAG, buf.toString());
	}
	
	/**
	 * Appends to the caller's list rather than replacing it. If an exception occurs mid-loop, the
	 * rows added so far stay in the list.
	 */
	public static void query(
			ContentResolver cr, String selection, String[] selectionArgs,
			String orderClause, int limit,
			ArrayList<MediaObject> items) {
		Cursor cursor = null;
		try {
			cursor = query(cr, selection, selectionArgs, orderClause, limit);
			if (cursor == null) {
				Log.w(TAG, "query fail: " + URI);
			} else {
				while(cursor.moveToNext()) {
					ImageObject image = newInstance();
					image.loadFromCursor(cursor);
					items.add(image);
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

	/**
	 * Queries an arbitrary URI with PROJECTION, so the resulting cursor suits loadFromCursor.
	 */
	public static Cursor query(ContentResolver cr, Uri uri) {
		return cr.query(uri, PROJECTION, null, null, null);
	}

	public static Cursor query(ContentResolver cr, String[] projection,
			String selection, String[] selectionArgs, String orderClause, int limit) {
		Uri uri = URI;
		// A limit of 0 or less leaves the URI unchanged; for example, 20 appends the query
		// parameter limit=20.
		if (limit > 0) {
			uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
		}
		return cr.query(uri, projection, selection, selectionArgs, orderClause);
	}
	
	/**
	 * Rebuilds ImageObject instances from a Parcel through the Parcel constructor below.
	 */
	public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {
		public ImageObject createFromParcel(Parcel in) {
			return new ImageObject(in);
		}
		
		public ImageObject[] newArray(int size) {
			return new ImageObject[size];
		}
	};
	
	public ImageObject() {
		super();
	}
	
	/**
	 * All unparceling is done by MediaObject's Parcel constructor.
	 */
	public ImageObject(Parcel in) {
		super(in);
	}

}
