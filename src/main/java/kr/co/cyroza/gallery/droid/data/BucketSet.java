/*
 * Lists the provider's folders (buckets) for images, videos or both, with per-bucket counts and a
 * cover item. It leaves out folders listed in the app's hidden_folders table when asked to. The
 * selection string carries a GROUP BY so that one provider query yields one row per bucket. Counts
 * from the image and video queries are merged by bucket id. The merged list is sorted by name,
 * then the camera and download buckets are moved to the front. Other helpers load a bucket's
 * items, look up a bucket id by its display name, and repoint a set at a new bucket.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.MediaSetUtils;

public class BucketSet extends MediaSetObject {
	
	private static final String TAG = "BucketSet";
	
	private static final String[] PROJECTION_BUCKET = {
		"bucket_id", 
		"bucket_display_name",
		"count(_id)"};
	
    private static final int INDEX_BUCKET_ID        = 0;
    private static final int INDEX_BUCKET_NAME      = 1;
    private static final int INDEX_BUCKET_COUNT     = 2;

    /**
     * Together with BUCKET_WHERE this forms a selection such as "  1)   GROUP BY 1,(1". The
     * provider wraps a selection in parentheses, so the SQL reads WHERE (1) GROUP BY 1,(1):
     * grouped by bucket_id, with count(_id) per bucket.
     */
    private static final String BUCKET_GROUP_BY = "  GROUP BY 1,(1";
    /**
     * Static and rewritten by each loadSetList call. queryBucketList reads whatever the latest
     * call left here, so it must run after that setup.
     */
    private static       String BUCKET_WHERE    = "  1) ";
    
    public BucketSet(long id, String name, int imagecount) {
		super(id, name, imagecount);
		mBucket_Id = id;
		mBucket_Display_Name = name;
	}
    
	/**
	 * Linear search by mId; returns -1 when the id is absent.
	 */
	private static int findBucket(BucketSet[] buckets, long id){
		for (int i = 0, n = buckets.length; i < n; i++) {
			if (buckets[i].mId == id) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Moves array[j] to index i and shifts i..j-1 one step right. For [A,B,C,D] with i=0 and j=2
	 * this gives [C,A,B,D].
	 */
	private static <T> void circularShiftRight(T[] array, int i, int j) {
		T temp = array[j];
		for (int k = j; k > i; k--) {
			array[k] = array[k-1];
		}
		array[i] = temp;
	}
    
	public static BucketSet[] loadSetList(GalleryApp gallApp) {
		return loadSetList(gallApp, GalleryUtils.getMediaType(), true);
	}
	
    public static BucketSet[] loadSetList(GalleryApp gallApp, int mediaType, boolean isRemoveHidden) {
        HashMap<Long, BucketSet> _map = new HashMap<Long, BucketSet>();
        
        // Reset first, so an earlier call's hidden filter does not carry over.
        BUCKET_WHERE = "  1) ";
        if (isRemoveHidden) {
        	String hiddenFolders = "";
        	hiddenFolders = selectHiddenFolders(gallApp.getAndroidContext());
        	if (hiddenFolders.length() > 0) {
    			// With hidden ids "12,34" the SQL becomes WHERE (bucket_id not in (12,34)) GROUP
    			// BY 1,(1).
    			BUCKET_WHERE = "bucket_id not in (" + hiddenFolders + ")) ";
        	}
        }
        
        switch (mediaType) {
        case MEDIA_TYPE_IMAGE:
            queryBucketList(gallApp, _map, ImageObject.URI, mediaType);
        	break;
        case MEDIA_TYPE_VIDEO:
            queryBucketList(gallApp, _map, VideoObject.URI, mediaType);
        	break;
        default:
            queryBucketList(gallApp, _map, ImageObject.URI, mediaType);
            queryBucketList(gallApp, _map, VideoObject.URI, mediaType);
        	break;
        }

        BucketSet[] result = new BucketSet[_map.size()];
        _map.values().toArray(result);
        Arrays.sort(result, new MediaComparator.ComparatorSetNameAsc());

        // move the camera and download buckets to the front
        int offset = 0;
        // Camera goes to index 0. Download goes to the next free front slot: index 1, or 0 if
        // there is no camera bucket. Its index is looked up after the first shift, so that shift
        // does not throw it off.
        int index = findBucket(result, MediaSetUtils.CAMERA_BUCKET_ID);
        if (index != -1) {
            circularShiftRight(result, offset++, index);
        }

        index = findBucket(result, MediaSetUtils.DOWNLOAD_BUCKET_ID);
        if (index != -1) {
            circularShiftRight(result, offset++, index);
        }

        return result;
    }
    
    @Override
	public Uri getContentUri() {
		// Always the image URI, whatever media type the set holds.
		return ImageObject.URI;
	}

    /**
     * A bucket holding both images and videos appears in both queries; the second query only adds
     * its count. For example, 4 images and 1 video give 5.
     */
    private static void queryBucketList(GalleryApp gallApp, HashMap<Long, BucketSet> _map, Uri uri, int mediaType) {
        Cursor cursor = null;
        BucketSet item = null;
    	try {
    		cursor = gallApp.getContentResolver().query(uri, 
    				PROJECTION_BUCKET, 
    				BUCKET_WHERE + BUCKET_GROUP_BY, null, MediaComparator.getGroupOrderBy());
    		while(cursor.moveToNext()) {
    			
    			item = _map.get(cursor.getLong(INDEX_BUCKET_ID));
    			if(item != null) {
    				item.mItemCount += cursor.getInt(INDEX_BUCKET_COUNT);
    			} else {
    				item = new BucketSet(cursor.getLong(INDEX_BUCKET_ID), cursor.getString(INDEX_BUCKET_NAME), cursor.getInt(INDEX_BUCKET_COUNT));
    		        Bundle bundle = new Bundle();
    		        bundle.putLong("key", item.mId);
    		        bundle.putInt("limit", 1);
    		        // Fetches a single item to use as the cover, using this method's mediaType.
    		        MediaObject[] objs = loadItemList(gallApp, bundle, mediaType);

    		        if (objs != null && objs.length > 0) {
    		            item.mData        = objs[0].mData;
    		            item.mType        = objs[0].mType;
    		            item.mOrientation = objs[0].mOrientation;
    		            item.mDisplay_Name = objs[0].mDisplay_Name;
    		            item.mSize        = objs[0].mSize;
    		        }
    		        
    		        // A new bucket enters the map only if mData is not empty after the cover
    		        // lookup.
    		        if (!item.mData.equals("")) {
    		        	_map.put(cursor.getLong(INDEX_BUCKET_ID), item);
    		        }
    			}
    		}
    	} catch (Exception e) {
    		Log.w(TAG, e);
    	} finally {
			Utils.closeSilently(cursor);
		}
    }

    public static MediaObject[] loadItemList(GalleryApp gallApp, Bundle bundle) {
    	return loadItemList(gallApp, bundle, GalleryUtils.getMediaType());
    }
    
    /**
     * Matches by bound bucket_id. In the combined case each type is limited separately, so limit 1
     * can return two items. It returns null when nothing matched, otherwise an array sorted by
     * MediaComparator.sort.
     */
    public static MediaObject[] loadItemList(GalleryApp gallApp, Bundle bundle, int mediaType) {
        long id      = bundle.getLong("key");
        int  limit   = bundle.getInt ("limit");
        ArrayList<MediaObject> _result = new ArrayList<MediaObject>();
        ContentResolver resolver = gallApp.getContentResolver();        
        String where = "bucket_id = ?";
        String orderBy = MediaComparator.getOrderBy();
        MediaObject[] result = null;
        
        switch(mediaType) {
        case MEDIA_TYPE_IMAGE:
        	ImageObject.query(resolver, where, new String[] {String.valueOf(id)}, orderBy, limit, _result);
        	break;
        	
        case MEDIA_TYPE_VIDEO:
        	VideoObject.query(resolver, where, new String[] {String.valueOf(id)}, orderBy, limit, _result);
        	break;
        	
        default:
        	where = "bucket_id = ?";
        	ImageObject.query(resolver, where, new String[] {String.valueOf(id)}, orderBy, limit, _result);
        	where = "bucket_id = ?";
        	VideoObject.query(resolver, where, new String[] {String.valueOf(id)}, orderBy, limit, _result);
        	break;
        }

        if(_result.size() > 0) {
        	result = new MediaObject[_result.size()];
            _result.toArray(result);
            MediaComparator.sort(result);
        }
        return result;
    }

    /**
     * Takes the first matching image row. Videos are searched only when that gives 0, and 0 is
     * returned when neither table has the name.
     */
    public static long getBucketId(GalleryApp gallApp, String bucketName) {
    	long tmpId = 0;
    	Cursor cursor = null;
        
        try {
            cursor = gallApp.getContentResolver().query(
            		ImageObject.URI, new String[]{"bucket_id"},
                    "bucket_display_name = ? ", new String[]{bucketName},
                    null);
            if (cursor.moveToNext()) {
            	tmpId = cursor.getLong(0);
            }
            cursor.close();
            
            if (tmpId == 0) {
	            cursor = gallApp.getContentResolver().query(
	            		VideoObject.URI, new String[]{"bucket_id"},
	            		"bucket_display_name = ? ", new String[]{bucketName},
	                    null);
	            if(cursor.moveToNext()) {
	            	tmpId = cursor.getLong(0);
	            }
	            cursor.close();
            }
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
        }
        return tmpId;
        
    }
    
    /**
     * Returns every image whose display name is "Camera" (limit -1), in orderBy order with no
     * extra sort. It returns null when there are none.
     */
    public static MediaObject[] loadItemListTest(GalleryApp gallApp) {
        ArrayList<MediaObject> _result = new ArrayList<MediaObject>();
        ContentResolver resolver = gallApp.getContentResolver();
        String where = "bucket_display_name = ?";
        String orderBy = MediaComparator.getOrderBy();
        MediaObject[] result = null;
        
        ImageObject.query(resolver, where, new String[] {"Camera"}, orderBy, -1, _result);

        if(_result.size() > 0) {
        	result = new MediaObject[_result.size()];
            _result.toArray(result);
        }
        return result;
    }

	/**
	 * mId takes the new bucket id even when the bucket has no items. The other fields change only
	 * when an item is found. A non-null objs always has at least one element, since loadItemList
	 * returns null for an empty result.
	 */
	public MediaSetObject replace(GalleryApp gallApp, String dest, String bucketName) {
		long bucketId = GalleryUtils.getBucketId(dest);
		mId = bucketId;

        Bundle bundle = new Bundle();
        bundle.putLong("key", bucketId);
        bundle.putInt("limit", 1);
        MediaObject[] objs = loadItemList(gallApp, bundle);
        if (objs != null) {
    		mId = bucketId;
    		mSetName = objs[0].mBucket_Display_Name;
    		mBucket_Id = mId;
    		mBucket_Display_Name = mSetName;
    		mData = objs[0].mData;
        }

		return this;
	}
	
	/**
	 * Joins the hidden bucket ids with commas, for example "12,34". It returns "" when there are
	 * none or when the read fails. Errors raised while closing are swallowed.
	 */
	public static String selectHiddenFolders(Context ctx) {
		
		DBAdapter dbAdapter = new DBAdapter(ctx);
		Cursor cursor = null;
    	
    	String retVal = "";
    	String selectQry = "";

    	try {

    		dbAdapter.open();
    		
    		selectQry = "SELECT bucket_id FROM hidden_folders";

    		cursor = dbAdapter.query(selectQry);
    		
    		while(cursor.moveToNext()) {
    			
    			if (retVal.length() > 0) retVal = retVal + ",";
    			
    			retVal = retVal + cursor.getString(0);
    		}
    		cursor.close();
    		
    	} catch (Exception e) {
    		Log.w(TAG, e);
    	} finally {
    		try {
	    		dbAdapter.closeCursor(cursor);
	    		dbAdapter.close();
		    } catch (Exception e) {
		    	
		    }
    	}
    	
    	return retVal;
	}
}
