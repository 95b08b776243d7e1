/*
 * Represents an audio track from the device media store and builds lists of such tracks for an
 * album. getAlbumMusicList reads an album's stored track ids and titles from the app database's
 * "album_music" table and hands them to getMusicList. getMusicList fills each entry with the media
 * store's current columns by matching ids. selectMusic looks up a single track by id. The
 * Parcelable members write and read the four public fields in one fixed order. Failures are logged
 * and surface as a null result rather than an exception.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.common.Utils;

public class MusicObject implements Parcelable {
	private static final String TAG = "MusicObject";
	
	public static final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Projection order fixes the cursor indices 0..3 read as _id, title, display_name and data in
     * getMusicList and selectMusic, so reordering it breaks those reads.
     */
    private static final String[] columns = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.DISPLAY_NAME,
		MediaStore.Audio.Media.DATA
    };
    
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MusicObject createFromParcel(Parcel in) {
			return new MusicObject(in);
		}

		public MusicObject[] newArray(int size) {
			return new MusicObject[size];
		}
	};

	public long _id = 0;
	public String title = null;
	public String display_name = null;
	public String data = null;

    public MusicObject() { }

    /**
     * Restores the fields in exactly the order writeToParcel wrote them.
     */
    public MusicObject(Parcel p) {
        readFromParcel(p);
    }

    /**
     * Returns null when the album has no rows or any step throws. Rows come back ordered by
     * album_music's _ID; for example rows (12,"A"), (5,"B") give the arrays [12,5] and ["A","B"],
     * and a two-item list in that order.
     */
    public static ArrayList<MusicObject> getAlbumMusicList(Context context, DBAdapter dbAdapter, long album_id) {
    	ArrayList<MusicObject> item = null;
    	Cursor cursor = null;
    	try {
    		cursor = dbAdapter.select("album_music", new String[]{"music_id", "music_title"}, "album_id=?", 
    				new String[]{String.valueOf(album_id)}, null, null, BaseColumns._ID, null);
    		// The arrays are sized from getCount, so the loop below fills exactly cnt slots.
    		int cnt = cursor.getCount();
    		long[] music_id = null;
    		String[] title = null;
    		if (cnt > 0) {
    			int i = 0;
    			music_id = new long[cnt];
    			title = new String[cnt];
        		while (cursor.moveToNext()) {
        			music_id[i] = cursor.getLong(0);
        			title[i] = cursor.getString(1);
        			i++;
        		}
        		item = getMusicList(context, music_id, title);
    		}
    	} catch(Exception e) {
    		Log.w(TAG, e);
    	} finally {
    		// Runs even when select threw, so the cursor may still be null here.
    		dbAdapter.closeCursor(cursor);
    	}
    	return item;
    }
	
    /**
     * Returns null for an empty id array; otherwise ids {12,5} give the clause "_id in
     * ('12','5')". Entries are pre-filled from the stored ids and titles, so a track the media
     * store no longer has still appears with its stored title and null display_name and data.
     */
    private static ArrayList<MusicObject> getMusicList(Context context, long[] id, String[] title) {
    	ArrayList<MusicObject> music = null;
    	String where = "";
    	for(long l : id) {
    		if (where.length() > 0) where += ",";
    		where += "'" + l + "'";
    	}
    	if (where.length() > 0) {
    		where = BaseColumns._ID + " in (" + where + ")";
        	Cursor cursor = null;
	    	try {
	            music = new ArrayList<MusicObject>();
	            int idx;
	            for(int i = 0; i < id.length; i++) {
	            	MusicObject item = new MusicObject();
	            	item._id = id[i];
	            	item.title = title[i];
		            music.add(item);
		        }
	            // The provider's row order is unspecified, so each row's list position is
	            // recovered by searching the id array rather than by row order.
	            cursor = context.getContentResolver().query(uri, columns, where, null, null);
		        while(cursor.moveToNext()) {
		        	// find the list position of the row's id
		        	for(idx = 0; idx < id.length && id[idx] != cursor.getLong(0); idx++);
		        	if (idx >= 0 && idx < id.length) {
			        	MusicObject item = music.get(idx);
			        	// Media store values replace the stored title, so the list shows current
			        	// metadata.
			        	item._id = cursor.getLong(0);
			        	item.title = cursor.getString(1);
			        	item.display_name = cursor.getString(2);
			        	item.data = cursor.getString(3);
		        	}
		        }
			} catch(Exception e) {
				Log.w(TAG, e);
			} finally {
				Utils.closeSilently(cursor);
			}
    	}
    	return music;
	}
    
	/**
	 * Takes only the first matching row; returns null when none matches or the query throws.
	 */
	public static MusicObject selectMusic(Context context, long music_id) {
		MusicObject item = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, columns, BaseColumns._ID + "=?", 
				new String[]{String.valueOf(music_id)}, null);
			if (cursor.moveToNext()) {
				item = new MusicObject();
	        	item._id = cursor.getLong(0);
	        	item.title = cursor.getString(1);
	        	item.display_name = cursor.getString(2);
	        	item.data = cursor.getString(3);
			}
		} catch(Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
		return item;
	}
	
	public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay in step with readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(title);
        out.writeString(display_name);
        out.writeString(data);
    }

    private void readFromParcel(Parcel in) {
    	_id = in.readLong();
    	title = in.readString();
    	display_name = in.readString();
    	data = in.readString();
    }
}
