/*
 * Builds the album list from the app's own album tables, joined to the media provider's images and
 * videos. loadSetList merges per-album counts from the image and video join tables, chosen by the
 * current media type. It gives each new album a cover taken from the first item that loadItemList
 * returns. loadItemList turns an album's join-table rows into an "_id in (...)" selection, queries
 * the provider with it, and sorts the result. loadSetNameList reports, for every album, how many
 * of a given set of selected items it holds.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class AlbumSet extends MediaSetObject {

    private static final String TAG = "AlbumSet";

    private static final int INDEX_ALBUM_ID        = 0;
    private static final int INDEX_ALBUM_NAME      = 1;
    private static final int INDEX_ALBUM_COUNT     = 2;

    public AlbumSet(long id, String name, int imagecount) {
        super(id, name, imagecount);
    }
    
    /**
     * Returns the grouped count query for one type. The left outer join keeps albums with no
     * items, with a count of 0. Any other type yields an empty string.
     */
    private static String makeQuery(int type) {
    
    	String query = "";
    	switch(type) {
    	case MEDIA_TYPE_IMAGE:
    		query = 
    			"select a._id, a.name, count(b.image_id) from album a left outer join image_album b  on a._id = b.album_id group by a._id, a.name";
    		break;
    	case MEDIA_TYPE_VIDEO:
    		query = 
			"select a._id, a.name, count(b.video_id) from album a left outer join video_album b  on a._id = b.album_id group by a._id, a.name";
    		break;
    	}
    	
    	return query;
    }

    /**
     * Merges counts by album id when both types are queried. For example, album 7 with 3 images
     * and 2 videos gets 3 from the image query, then 5 after the video query adds 2. The result is
     * sorted by name, ascending.
     */
    public static AlbumSet[] loadSetList(GalleryApp gallApp) {
        HashMap<Long, AlbumSet> _map = new HashMap<Long, AlbumSet>();

        int mediaType = GalleryUtils.getMediaType();
        switch(mediaType) {
        case MEDIA_TYPE_IMAGE:
        	queryAlbumList(gallApp, _map, MEDIA_TYPE_IMAGE);
        	break;
        case MEDIA_TYPE_VIDEO:
        	queryAlbumList(gallApp, _map, MEDIA_TYPE_VIDEO);
        	break;
        
        default:
        	queryAlbumList(gallApp, _map, MEDIA_TYPE_IMAGE);
        	queryAlbumList(gallApp, _map, MEDIA_TYPE_VIDEO);
        	break;
        }

        AlbumSet[] result = new AlbumSet[_map.size()];
        _map.values().toArray(result);

        MediaComparator.sort(result, MediaComparator.SORT_BY_NAME_ASC);
        return result;
    }

    /**
     * Each query opens its own database connection and closes it in the finally block. An
     * exception stops the scan but keeps the albums already put in the map.
     */
    private static void queryAlbumList(GalleryApp gallApp, HashMap<Long, AlbumSet> _map, int mediaType) {
    	DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());
        Cursor cursor = null;
        String query = makeQuery(mediaType);
    	
    	try {

    		dbAdapter.open();
    		cursor = dbAdapter.query(query);
    		
    		while(cursor.moveToNext()) {
    			AlbumSet item = _map.get(cursor.getLong(INDEX_ALBUM_ID));
            
	            if (item != null) {
	                // Seen in an earlier query, so only the count is added; the cover chosen the
	                // first time stays.
	                item.mItemCount += cursor.getInt(INDEX_ALBUM_COUNT);
	            } else {
	                item = new AlbumSet(cursor.getLong(INDEX_ALBUM_ID), cursor.getString(INDEX_ALBUM_NAME), cursor.getInt(INDEX_ALBUM_COUNT));
	                Bundle bundle = new Bundle();
	                bundle.putLong("key", cursor.getLong(INDEX_ALBUM_ID));
	                bundle.putInt("limit", 1);
	                // loadItemList picks its tables from GalleryUtils.getMediaType, not from this
	                // method's mediaType, so the cover can be an image even during the video
	                // query.
	                MediaObject[] objs = loadItemList(gallApp, bundle);
	                
	                if (objs != null && objs.length > 0) {
	                    item.mData        = objs[0].mData;
	                    item.mType        = objs[0].mType;
	                    item.mOrientation = objs[0].mOrientation;
	                    // The display name is set to the album name, not to the name of the cover
	                    // item.
	                    item.mDisplay_Name = cursor.getString(INDEX_ALBUM_NAME);
	                    item.mSize        = objs[0].mSize;
	                }
	                _map.put(cursor.getLong(INDEX_ALBUM_ID), item);
	            }
    		}
    	} catch (Exception e) {
    		Log.w(TAG, e);
    	} finally {
			dbAdapter.closeCursor(cursor);
			if(dbAdapter != null) dbAdapter.close();
		}
    }
    
    /**
     * Turns the ids linked to album id into a selection for the provider. Ids 4 and 9 give "_id in
     * (4, 9)". It returns null when the album has no linked rows, and callers then skip the
     * provider query.
     */
    private static String getWhereFromIdList (int type, long id, DBAdapter dbAdapter) {
    	Cursor cursor = null;
    	String query = "";
    	StringBuffer whereStr = new StringBuffer();
    	
    	if(MEDIA_TYPE_IMAGE == type) {
    		query = "SELECT image_id FROM image_album WHERE album_id=" + id;
    	} else if (MEDIA_TYPE_VIDEO == type) {
    		query = "SELECT video_id FROM video_album WHERE album_id=" + id;
    	}
    	
    	try {
    		cursor = dbAdapter.query(query);
    		while (cursor.moveToNext()) {
    			// The first row opens the "_id in (" list; the closing parenthesis is added only
    			// after the loop, once rows are known to exist.
    			if (cursor.isFirst()) {
    				whereStr.append("_id").append(" in ");
    				whereStr.append("(").append(cursor.getLong(0));
    			} else {
    				whereStr.append(", ").append(cursor.getLong(0));
    			}
    		}
    	} catch (Exception e) {
    		Log.w(TAG, e);
    	}	finally {
    		dbAdapter.closeCursor(cursor);
    	}
    	
    	if(whereStr.length() > 0) {
    		whereStr.append(")");
    		return whereStr.toString();
    	} else {
    		return null;
    	}
    }

    /**
     * Reads the album id from "key" and the row limit from "limit". Bundle.getInt gives 0 when
     * "limit" is absent.
     */
    public static MediaObject[] loadItemList(GalleryApp gallApp, Bundle bundle) {
        long id      = bundle.getLong("key");
        int  limit   = bundle.getInt ("limit");
        ArrayList<MediaObject> _result = new ArrayList<MediaObject>();
        ContentResolver resolver = gallApp.getContentResolver();
		DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());
        String orderBy = MediaComparator.getOrderBy();
        MediaObject[] result = null;
    	String where = "";
        try {
        	
        	dbAdapter.open();
        	
        	int mediaType = GalleryUtils.getMediaType();
        	
        	switch(mediaType) {
        	case MEDIA_TYPE_IMAGE:
        		
        		where = getWhereFromIdList(MEDIA_TYPE_IMAGE, id, dbAdapter);
        		if (where != null) {
        			// The selection is a plain string with no bound arguments, so null is passed
        			// for selectionArgs.
        			ImageObject.query(resolver, where, null, orderBy, limit, _result);
        		}
        		break;
        		
        	case MEDIA_TYPE_VIDEO:
        		where = getWhereFromIdList(MEDIA_TYPE_VIDEO, id, dbAdapter);
        		if (where != null) {
        			VideoObject.query(resolver, where, null, orderBy, limit, _result);
        		}
        		break;

        	// Both types are queried, each with its own limit, so with limit 1 up to two items
        	// come back. After sorting, objs[0] is the one that comparator ranks first.
        	default:
        		where = getWhereFromIdList(MEDIA_TYPE_IMAGE, id, dbAdapter);
        		if (where != null) {
        			ImageObject.query(resolver, where, null, orderBy, limit, _result);
        		}
        		where = getWhereFromIdList(MEDIA_TYPE_VIDEO, id, dbAdapter);
        		if (where != null) {
        			VideoObject.query(resolver, where, null, orderBy, limit, _result);
        		}
        		break;
        	}
        } catch (Exception e)	{
        	Log.w(TAG, e);
        } finally {
        	if (dbAdapter != null) dbAdapter.close();
        }
        
        // Null instead of an empty array when nothing matched, which is why callers check for null
        // before reading objs[0].
        if(_result.size() > 0) {
        	result = new MediaObject[_result.size()];
            _result.toArray(result);
            MediaComparator.sort(result);
        }
        return result;
    }
    
    /**
     * 다중 선택된 항목이 속한 앨범의 이름 목록을 구함.
     * @param gallApp
     * @param items
     * @return 앨범 목록
     */ 
    public static AlbumSet[] loadSetNameList(GalleryApp gallApp, MediaObject[] items) {
    	
    	DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());
    	Cursor cursor = null;
    	
        AlbumSet[] result = null;
        
    	String IMAGE_ITEM = "";
    	String VIDEO_ITEM = "";
    	
    	String IMAGE_ITEM_ID = "";
    	String VIDEO_ITEM_ID = "";
    	
    	// Collects quoted ids per type; images 3 and 8 give "'3','8'". Items of any other type are
    	// ignored.
    	for (MediaObject item : items) {
    		if (item.mType == MEDIA_TYPE_IMAGE) {
    			if (IMAGE_ITEM_ID.length() > 0) IMAGE_ITEM_ID += ",";
    			IMAGE_ITEM_ID += "'" + item.mId + "'";
    		} else if (item.mType == MEDIA_TYPE_VIDEO) {
    			if (VIDEO_ITEM_ID.length() > 0) VIDEO_ITEM_ID += ",";
    			VIDEO_ITEM_ID += "'" + item.mId + "'";
    		}
    	}
		// A query stays an empty string when no selected item has that type. Its only parameter is
		// album_id.
		if (IMAGE_ITEM_ID.length() > 0) IMAGE_ITEM = "select image_id from image_album where album_id = ?    and image_id in ( " + IMAGE_ITEM_ID + ")";
		if (VIDEO_ITEM_ID.length() > 0) VIDEO_ITEM = "select video_id from video_album where album_id = ?    and video_id in ( " + VIDEO_ITEM_ID + ")";
    	
    	try {
    		dbAdapter.open();
    		// Every album is listed, ordered by name, whether or not it holds a selected item.
    		cursor = dbAdapter.select("album", 
    								  new String[]{ "_id",
    								  			    "name"}, 
    								  null,
    								  null, 
    								  null, 
    								  null, 
    								  "name", null);
    		
    		// Sized from the cursor, so the array has one slot per album row.
    		result = new AlbumSet[cursor.getCount()];
    		
    		int index = 0;
    		while (cursor.moveToNext()) {
    			AlbumSet item = new AlbumSet(cursor.getLong(INDEX_ALBUM_ID), cursor.getString(INDEX_ALBUM_NAME), 0);
    				item.mImageList = DataManager.selectItems(dbAdapter, 
    														  IMAGE_ITEM, 
    														  cursor.getLong(INDEX_ALBUM_ID),
    														  true);
    				item.mVideoList = DataManager.selectItems(dbAdapter, 
    						  								  VIDEO_ITEM, 
    						  								  cursor.getLong(INDEX_ALBUM_ID),
    						  								  true);
    				item.mItemCount = 0;
    				// mItemCount becomes the number of selected items in this album, not the
    				// album's full size.
    				item.mItemCount += (item.mImageList != null)? item.mImageList.length : 0;
    				item.mItemCount += (item.mVideoList != null)? item.mVideoList.length : 0;
    				result[index] = item;
    			++index;
    		}
    		
    	} catch (Exception e) {
    		Log.w(TAG, e);
    	} finally {
			dbAdapter.closeCursor(cursor);
			if(dbAdapter != null) dbAdapter.close();
		}
    	
		// Null if the database could not be opened or queried before the array was allocated.
		return result;
    }
}
