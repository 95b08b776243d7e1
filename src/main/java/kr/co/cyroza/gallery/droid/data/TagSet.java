/*
 * Builds tag albums for the gallery from the app's tag tables, filtered by the current media type
 * mode (image, video or both). loadSetList runs a per-type count query, merges the counts per tag
 * id in a map, gives each new tag a cover from loadItemList, and sorts the tags by name.
 * loadItemList turns a tag's stored media ids into a media store "_id in (...)" clause and queries
 * ImageObject and/or VideoObject. loadSetNameList lists every tag, each with whichever of the
 * given items carry it.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class TagSet extends MediaSetObject {
    
    private static final String TAG = "TagSet";
    /**
     * Column positions in the rows returned by the makeQuery SQL.
     */
    private static final int INDEX_TAG_ID = 0;
    private static final int INDEX_TAG_NAME = 1;
    private static final int INDEX_TAG_COUNT = 2;

	public TagSet(long id, String name, int coverCount)	{
		super(id, name, coverCount);
	}

    /**
     * The left outer join keeps tags with no items, giving them a count of 0. Any media type other
     * than image or video yields an empty string.
     */
    private static String makeQuery(int nMediaType) {
        String sql = "";

        switch(nMediaType) {
        case MEDIA_TYPE_IMAGE:
            sql = "select a._id, a.name, count(b.image_id) from tag a left outer join image_tag b "
                + " on a._id = b.tag_id group by a._id, a.name";
            break;

        case MEDIA_TYPE_VIDEO:
            sql = "select a._id, a.name, count(b.video_id) from tag a left outer join video_tag b "
                + " on a._id = b.tag_id group by a._id, a.name";
            break;

        default:
            break;
        }

        return sql;
    }

    /**
     * In both-types mode the image pass and the video pass share the map, so counts add up per
     * tag. For example, a tag with 2 images and 1 video is created with count 2 and then raised to
     * 3. The cover set in the first pass is kept.
     */
    public static TagSet[] loadSetList(GalleryApp gallApp) {

        HashMap<Long, TagSet> _map = new HashMap<Long, TagSet>();
        TagSet[] retsets = null;

        switch( GalleryUtils.getMediaType() ) {
        case MEDIA_TYPE_IMAGE:
            queryTagList(gallApp, _map, MEDIA_TYPE_IMAGE);
            break;

        case MEDIA_TYPE_VIDEO:
            queryTagList(gallApp, _map, MEDIA_TYPE_VIDEO);
            break;

        default:
            queryTagList(gallApp, _map, MEDIA_TYPE_IMAGE);
            queryTagList(gallApp, _map, MEDIA_TYPE_VIDEO);
            break;
        }

        retsets = new TagSet[_map.size()];
        _map.values().toArray(retsets);

        MediaComparator.sort(retsets, MediaComparator.SORT_BY_NAME_ASC);

        return retsets;
    }

    /**
     * 태그 목록에 데이타 추가.
     * 
     * @param nMediaType
     *            읽을 미디어 타입.
     */
    private static void queryTagList(GalleryApp gallApp, HashMap<Long, TagSet> _map, int nMediaType) {
        // Each call opens and closes its own adapter, so the two passes in loadSetList use
        // separate connections.
        DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());
        Cursor cursor = null;
        String sql = "";

        sql = makeQuery(nMediaType);

        try {
            dbAdapter.open();
            cursor = dbAdapter.query(sql);

            while (cursor.moveToNext()) {

                TagSet old = _map.get(cursor.getLong(INDEX_TAG_ID));
                if (old != null) {
                    // For a tag already seen, only the count is added; its cover fields stay as
                    // first set.
                    old.mItemCount += cursor.getInt(INDEX_TAG_COUNT);
                } else {
                    TagSet tagSet = new TagSet(cursor.getLong(INDEX_TAG_ID), cursor.getString(INDEX_TAG_NAME),
                            cursor.getInt(INDEX_TAG_COUNT));
                    Bundle _data = new Bundle();
                    _data.putLong("key", cursor.getLong(INDEX_TAG_ID));
                    // A limit of 1 asks for just enough items to pick a cover. loadItemList
                    // chooses media types from GalleryUtils, not from nMediaType.
                    _data.putInt("limit", 1);

                    MediaObject[] items = loadItemList(gallApp, _data);

                    // A tag with no resolvable media keeps its cover fields unset but is still
                    // added to the map.
                    if (items != null && items.length > 0) {
                        tagSet.mData = items[0].mData;
                        tagSet.mType = items[0].mType;
                        tagSet.mOrientation = items[0].mOrientation;
                        tagSet.mDisplay_Name = cursor.getString(INDEX_TAG_NAME);
                        tagSet.mSize = items[0].mSize;
                    }
                    _map.put(cursor.getLong(INDEX_TAG_ID), tagSet);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        } finally {
            dbAdapter.closeCursor(cursor);
            if (dbAdapter != null)
                dbAdapter.close();
        }
    }

    /**
     * Collects the tag's stored ids into a clause, for example ids 4 and 9 give "_id in (4, 9)".
     * The same column name serves both images and videos. It returns null when the tag has no
     * rows, letting callers skip the media store query.
     */
    private static String getWhereFromIdList(int nMediaType, int nTagID, DBAdapter dbAdapter) {
        Cursor tagCursor = null;
        String tagQuery = "";
        StringBuffer sbWhere = new StringBuffer();

        if (MEDIA_TYPE_IMAGE == nMediaType) {
            tagQuery = "SELECT image_id FROM image_tag WHERE tag_id=" + nTagID;
        } else if (MEDIA_TYPE_VIDEO == nMediaType) {
            tagQuery = "SELECT video_id FROM video_tag WHERE tag_id=" + nTagID;
        }

        try {
            tagCursor = dbAdapter.query(tagQuery);

            while (tagCursor.moveToNext()) {
                // The first row opens the "in (" list and later rows append ", id"; the closing
                // parenthesis is added after the loop only when something was written.
                if (tagCursor.isFirst()) {
                    sbWhere.append(MediaStore.Images.Media._ID).append(" in ");
                    sbWhere.append("(").append(tagCursor.getInt(0));
                } else {
                    sbWhere.append(", ").append(tagCursor.getInt(0));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            dbAdapter.closeCursor(tagCursor);
        }
        if (sbWhere.length() > 0) {
            sbWhere.append(")");
            return sbWhere.toString();
        } else
            return null;
    }

    /**
     * Reads the tag id from "key" (cast to int) and a row limit from "limit", both passed through
     * to the queries. It returns null when no items are found. Otherwise the result is sorted with
     * MediaComparator.sort.
     */
    public static MediaObject[] loadItemList(GalleryApp gallApp, Bundle _data) {
        MediaObject[] items = null;
        long key = _data.getLong("key");
        int limit = _data.getInt("limit");
        ArrayList<MediaObject> tempList = new ArrayList<MediaObject>();
        String where = null;

        ContentResolver cr = gallApp.getContentResolver();
        DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());

        // The sort order from MediaComparator is passed to each media store query.
        String orderStr = MediaComparator.getOrderBy();

        try {
            dbAdapter.open();
            switch( GalleryUtils.getMediaType() ) {
            case MEDIA_TYPE_IMAGE:
                where = getWhereFromIdList(MEDIA_TYPE_IMAGE, (int) key, dbAdapter);
                if (where != null) {
                    ImageObject.query(cr, where, null, orderStr, limit, tempList);
                }
                break;

            case MEDIA_TYPE_VIDEO:
                where = getWhereFromIdList(MEDIA_TYPE_VIDEO, (int) key, dbAdapter);
                if (where != null) {
                    VideoObject.query(cr, where, null, orderStr, limit, tempList);
                }
                break;

            // Image results and video results are appended to one list, so the sort below merges
            // them into a single order.
            default:
                where = getWhereFromIdList(MEDIA_TYPE_IMAGE, (int) key, dbAdapter);
                if (where != null) {
                    ImageObject.query(cr, where, null, orderStr, limit, tempList);
                }

                where = getWhereFromIdList(MEDIA_TYPE_VIDEO, (int) key, dbAdapter);
                if (where != null) {
                    VideoObject.query(cr, where, null, orderStr, limit, tempList);
                }
                break;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        } finally{
            if (dbAdapter != null) dbAdapter.close();
        }

        // With an empty list, items stays null rather than becoming an empty array.
        if (tempList.size() > 0) {
            items = new MediaObject[tempList.size()];
            tempList.toArray(items);

            MediaComparator.sort(items);
        }

        return items;
    }

    /**
     * Splits the given items into quoted image and video id lists, for example "'3','8'". Items of
     * any other type are ignored. Each tag row from "tag", ordered by name, gets the subset of
     * those items that carry it, and the sum of both lists as its count. If an exception stops the
     * loop, the remaining array slots stay null; if it happens before the array is made, the
     * result is null.
     */
    public static TagSet[] loadSetNameList(GalleryApp gallApp, MediaObject[] mediaItems) {
        DBAdapter dbAdapter = new DBAdapter(gallApp.getAndroidContext());
        Cursor cursor = null;
        TagSet[] result = null;

        String image_ids = "";
        String video_ids = "";

        for (MediaObject item : mediaItems) {
            if (item.mType == MEDIA_TYPE_IMAGE) {
                if (image_ids.length() > 0) {
                    image_ids += ",";
                }
                image_ids += "'" + item.mId + "'";
            } else if (item.mType == MEDIA_TYPE_VIDEO) {
                if (video_ids.length() > 0) {
                    video_ids += ",";
                }
                video_ids += "'" + item.mId + "'";
            }
        }
        if (image_ids.length() > 0) {
            // The query keeps one "?" for the tag id, which is passed with it to
            // DataManager.selectItems.
            image_ids = "select image_id from image_tag where tag_id = ? "
                    + "   and image_id in ( " + image_ids + ")";
        }
        if (video_ids.length() > 0) {
            video_ids = "select video_id from video_tag where tag_id = ? "
                    + "   and video_id in ( " + video_ids + ")";
        }

        try {
            dbAdapter.open();
            cursor = dbAdapter.select("tag",
                    new String[] {"_id", "name"}, null, null, null,
                    null, "name", null);

            // The array is sized from the tag count, so every tag gets a slot even when no given
            // item carries it.
            result = new TagSet[cursor.getCount()];
            int nCount = 0;
            while (cursor.moveToNext()) {
                TagSet set = new TagSet(cursor.getLong(0), cursor.getString(1), 0);

                set.mImageList = DataManager.selectItems(dbAdapter, image_ids, cursor.getLong(0), true);
                set.mVideoList = DataManager.selectItems(dbAdapter, video_ids, cursor.getLong(0), true);

                // The count is rebuilt from the two selected lists; a null list counts as zero.
                set.mItemCount = 0;
                set.mItemCount += set.mImageList != null ? set.mImageList.length : 0;
                set.mItemCount += set.mVideoList != null ? set.mVideoList.length : 0;

                result[nCount] = set;
                ++nCount;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        } finally {
            dbAdapter.closeCursor(cursor);
            if (dbAdapter != null)
                dbAdapter.close();
        }

        return result;
    }
}
