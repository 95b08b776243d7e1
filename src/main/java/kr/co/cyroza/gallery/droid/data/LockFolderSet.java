package kr.co.cyroza.gallery.droid.data;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.FileCoder;

public class LockFolderSet extends MediaSetObject {
	private static final String TAG = "LockFolderSet";

	/**
	 * Column positions in the select list built by makeQuery: id, name, item count.
	 */
	private static final int INDEX_LOCK_FOLDER_ID = 0;
	private static final int INDEX_LOCK_FOLDER_NAME = 1;
	private static final int INDEX_LOCK_FOLDER_COUNT = 2;

	public LockFolderSet(long _id, String _name, int _item_count) {
		super(_id, _name, _item_count);
	}


	/**
	 * Joins ten fields with the literal two-character separator "/n" in a fixed order that
	 * setMetaData reads back by position. For example, title "cat", mime "image/jpeg" and latitude
	 * 0.0 begin "cat/nimage/jpeg/n0.0/n". A null field is written as "null".
	 */
	public static String getMetaData(MediaObject media) {
		StringBuffer meta_data = new StringBuffer();
		meta_data.append(media.mTitle).append("/n");
		meta_data.append(media.mMime_Type).append("/n");
		meta_data.append(media.mLatitude).append("/n");
		meta_data.append(media.mLongitude).append("/n");
		meta_data.append(media.mDate_Taken).append("/n");
		meta_data.append(media.mDate_Added).append("/n");
		meta_data.append(media.mDate_Modified).append("/n");
		meta_data.append(media.mOrientation).append("/n");
		meta_data.append(media.mDescription).append("/n");
		meta_data.append(media.mType);

		return meta_data.toString();
	}

	/**
	 * Expects the pieces of a split meta_data string, at least ten of them. A number that fails to
	 * parse throws, and loadItemList's catch then ends its loop.
	 */
	public static void setMetaData(ImageObject media, String[] metadata) {
		media.mTitle = metadata[0];
		media.mMime_Type = metadata[1];
		media.mLatitude = Double.parseDouble(metadata[2]);
		media.mLongitude = Double.parseDouble(metadata[3]);
		media.mDate_Taken = Long.parseLong(metadata[4]);
		media.mDate_Added = Long.parseLong(metadata[5]);
		media.mDate_Modified = Long.parseLong(metadata[6]);
		media.mOrientation = Integer.parseInt(metadata[7]);
		// the description may hold the separator itself: it takes every field up to the last one, the type
		media.mDescription = TextUtils.join("/n", Arrays.copyOfRange(metadata, 8, metadata.length - 1));
		media.mType = Integer.parseInt(metadata[metadata.length - 1]);
	}

	/**
	 * 잠금 폴더에 파일을 추가한 후 원본 데이터에 대해 암호화를 수행한다.
	 */
	public static boolean insert(Context mContext, long folder_id, MediaObject media) {
		boolean result = true;
		DBAdapter adapter = new DBAdapter(mContext);
		try {
			adapter.open();
			adapter.beginTransaction();

			// 잠금 정보를 insert 한다.
			ContentValues values = new ContentValues();
			values.put("file_name", media.mDisplay_Name);
			// Stores only the directory part of mData, and unLock later appends the stored file
			// name to it.
			values.put("file_path", media.mData.substring(0, media.mData.lastIndexOf("/")));
			values.put("lock_id", folder_id);
			values.put("text_memo", media.seletMemo(adapter));
			values.put("voice_memo", media.seletVoiceMemo(adapter));
			values.put("file_size", media.mSize);
			values.put("meta_data", getMetaData(media));
			// The new row id becomes the _id of the moved album and tag links and the prefix of
			// the encoded file's name.
			long insert_lock_id = adapter.insert("image_lock", values);

			// 추가된 잠금 정보를 이용하여 앨범, 태그 정보를 이동시킨다.
			String sql = "insert into lock_album(_id, album_id) select " + insert_lock_id + " , album_id from image_album where image_id = " + media.mId;
			adapter.excute(sql);

			sql = "insert into lock_tag(_id, tag_id) select " + insert_lock_id + " , tag_id from image_tag where image_id = " + media.mId;
			adapter.excute(sql);

			// 기존 정보는 삭제한다.
			adapter.excute("delete from image_album where image_id = " + media.mId);
			adapter.excute("delete from image_tag where image_id = " + media.mId);

			// 데이터를 암호화한다.
			FileCoder coder = new FileCoder(mContext);
			// Encoded name "<row id>_<display name>", for example "12_cat.jpg", is the same string
			// loadItemList later puts in mDisplay_Name.
			result = coder.encoder(media.mData, insert_lock_id + "_" + media.mDisplay_Name);

			if(result) {
				adapter.setTransactionSuccessful();
			}
			
		} catch (Exception e) {
			Log.w(TAG, e);
			result = false;
		}finally {
			if (adapter != null) {
				adapter.endTransaction();
				adapter.close();
			}
		}

		return result;
	}

	/**
	 * The left outer join keeps folders with no locked images. count(b.lock_id) counts only
	 * matched rows, so an empty folder reports 0.
	 */
	private static String makeQuery() {
		StringBuilder sb = new StringBuilder();

		sb.append("select ")
		.append("a._id").append(", ")
		.append("a.name").append(", ")
		.append("count(b.lock_id)")
		.append(" from ")
		.append("lock").append(" a left outer join ")
		.append("image_lock").append(" b ")
		.append(" on a._id = b.").append("lock_id").append(" ")
		.append("group by ")
		.append("a._id, a.name ")
		.append("order by a.name");

		return sb.toString();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Load
	// ////////////////////////////////////////////////////////////////////////
	public static LockFolderSet[] loadSetList(final GalleryApp gallApp) {
		// The returned array follows HashMap iteration order, not the name order of the query.
		HashMap<Long, LockFolderSet> dummy_set = new HashMap<Long, LockFolderSet>();
		queryLockFolderList(gallApp, dummy_set);
		LockFolderSet[] album_set = new LockFolderSet[dummy_set.size()];
		dummy_set.values().toArray(album_set);
		return album_set;
	}

	/**
	 * 잠금 폴더 목록과 폴더별 항목 수를 가져온다.
	 */
	private static void queryLockFolderList(final GalleryApp gallApp, HashMap<Long, LockFolderSet> dummy_set) {
		DBAdapter adapter = new DBAdapter(gallApp.getAndroidContext());

		Cursor cursor = null;
		String query = makeQuery();
		try {
			adapter.open();

			cursor = adapter.query(query);

			while (cursor.moveToNext()) {
				LockFolderSet folderSet = dummy_set.get(cursor.getLong(INDEX_LOCK_FOLDER_ID));

				if(folderSet != null) {
					folderSet.mItemCount += cursor.getInt(INDEX_LOCK_FOLDER_COUNT);
				} else {
					folderSet = new LockFolderSet(cursor.getLong(INDEX_LOCK_FOLDER_ID), 	
							cursor.getString(INDEX_LOCK_FOLDER_NAME), cursor.getInt(INDEX_LOCK_FOLDER_COUNT));

					dummy_set.put(cursor.getLong(INDEX_LOCK_FOLDER_ID), folderSet);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			adapter.closeCursor(cursor);
			if (adapter != null) {
				adapter.close();
			}
		}
	}

	/**
	 * Counts the image_lock rows of one lock folder, returning 0 if the query fails.
	 */
	public static int makeTempFileLength(final GalleryApp gallApp, long bucket_id) {
		DBAdapter adapter = new DBAdapter(gallApp.getAndroidContext());

		Cursor cursor = null;
		int result = 0;
		try {
			adapter.open();

			cursor = adapter.select("image_lock", new String[] {"_id"}, "lock_id = ?", new String[] {Long.toString(bucket_id)}, null, null, null, null);
			result = cursor.getCount();
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if (adapter != null) {
				adapter.close();
			}
		}

		return result;
	}

	/**
	 * Returns null, not an empty array, when the folder has no rows or the query fails. The result
	 * is sorted by the current sort setting.
	 */
	public static MediaObject[] loadItemList(final GalleryApp gallApp, long bucket_id) {
		MediaObject[] media_objs = null;

		DBAdapter adapter = new DBAdapter(gallApp.getAndroidContext());

		Cursor cursor = null;
		LinkedHashMap<String, MediaObject> dummy_list = new LinkedHashMap<String, MediaObject>();
		
		try {
			adapter.open();

			cursor = adapter.select("image_lock", null, "lock_id = ?", new String[] {Long.toString(bucket_id)}, null, null, null, null);

			while (cursor.moveToNext()) {
				String file_name = cursor.getString(cursor.getColumnIndex("_id")) + "_" + cursor.getString(cursor.getColumnIndex("file_name"));

				String meta = cursor.getString(cursor.getColumnIndex("meta_data"));
				String[] metadata = meta.split("/n");

				ImageObject dummy = ImageObject.newInstance();
				dummy.mId = cursor.getLong(cursor.getColumnIndex("_id"));
				dummy.mDisplay_Name = file_name;
				dummy.mSize = cursor.getLong(cursor.getColumnIndex("file_size"));
				// For row 12 with file "cat.jpg", this gives LOCK_PATH + "/.12_cat.monte". A name
				// without "." throws here and ends the loop.
				dummy.mData = FileCoder.LOCK_PATH + File.separator 
											+"." + file_name.substring(0, file_name.lastIndexOf(".")) + ".monte";
				setMetaData(dummy, metadata);

				// Entries are keyed by thumbnail key, so a repeated key keeps the later object.
				dummy_list.put(dummy.getThumbnailKey(), dummy);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if (adapter != null) {
				adapter.close();
			}
		}

		// 배열로 변환하여 정렬한다.
		if(dummy_list != null && dummy_list.size() > 0) {
			media_objs = new MediaObject[dummy_list.size()];
			dummy_list.values().toArray(media_objs);
			MediaComparator.sort(media_objs);
		}

		return media_objs;
	}

	/**
	 * Maps each restored file path to its image_lock row id. Rows are not deleted here. A failing
	 * item is logged and skipped, and progress still advances once per item.
	 */
	public static HashMap<String, Long> unLock(final GalleryApp gallApp, MediaObject[] items, ProgressDialog mdDialog) {

		DBAdapter adapter = new DBAdapter(gallApp.getAndroidContext());
		HashMap<String, Long> restore = new HashMap<String, Long>();
		try {

			adapter.open();

			int cnt = 0;
			for(MediaObject item : items) {
				Cursor cursor = null;
				String item_id = item.mDisplay_Name;
				String lock_id = item_id.substring(0, item_id.indexOf("_"));

				try {
					cursor = adapter.select("image_lock", null, "_id = ? ", new String[] {lock_id}, null, null, null, null);

					while (cursor.moveToNext()) {
						String file_path = cursor.getString(cursor.getColumnIndex("file_path"));
						String file_name = cursor.getString(cursor.getColumnIndex("file_name"));

						// 데이터를 원래 경로로 복호화한다.
						FileCoder coder = new FileCoder(gallApp.getAndroidContext());
						String path = coder.decoder(item_id, file_path + File.separator + file_name);

						if(path != null) {
							// 해제된 파일 경로와 id 를 map 에 담는다.
							restore.put(path, cursor.getLong(cursor.getColumnIndex("_id")));
						}
					}
				} catch (Exception e) { 
					Log.w(TAG, e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				cnt++;
				mdDialog.setProgress(cnt);
			}

		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (adapter != null) {
				adapter.close();
			}
		}

		return restore;
	}

	/**
	 * Deletes each item's encoded file, built the same way as in loadItemList, and then its row,
	 * whether or not the file deletion succeeded. An exception stops the remaining items and
	 * returns false.
	 */
	public static boolean delete(final GalleryApp gallApp, MediaObject[] items, ProgressDialog mdialog) {
		boolean result = false;
		DBAdapter adapter = new DBAdapter(gallApp.getAndroidContext());
		int cnt = 0;
		try {

			adapter.open();

			for(MediaObject item : items) {
				String item_id = item.mDisplay_Name;
				String lock_id = item_id.substring(0, item_id.indexOf("_"));
				item_id = item_id.substring(0, item_id.lastIndexOf("."));

				File delete_file = new File(FileCoder.LOCK_PATH + File.separator + "." + item_id + ".monte");
				delete_file.delete();

				adapter.excute("delete from image_lock where _id = " + lock_id);
				cnt++;
				mdialog.setProgress(cnt);
			}

			result = true;
		} catch (Exception e) {
			Log.w(TAG, e);
		}finally {
			if (adapter != null) {
				adapter.close();
			}
		}
		return result;
	}

	/**
	 * 잠금 폴더 이름 정보를 가져옴
	 */
	public static LockFolderSet[] loadSetNameList(final GalleryApp mApplication) {

		DBAdapter adapter = new DBAdapter(mApplication.getAndroidContext());

		Cursor cursor = null;

		LockFolderSet[] lockSets = null;

		try {
			adapter.open();

			cursor = adapter.select("lock", new String[] {"_id", "name"}, null, null, null, null, "name", null);

			lockSets = new LockFolderSet[cursor.getCount()];

			int index = 0;

			while (cursor.moveToNext()) {
				LockFolderSet dummy = new LockFolderSet(cursor.getLong(0), cursor.getString(1), 0);
				lockSets[index] = dummy;
				index++;
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if (adapter != null) {
				adapter.close();
			}
		}

		return lockSets;
	}

	/**
	 * Reads from the media store, not the lock database, using the bucket id of the first image
	 * whose bucket display name matches.
	 */
	public static ArrayList<MediaObject> loadItemList(final GalleryApp app, final String bucketName) {
		// bucket id 를 구해낸다.
		Long bucketId = getBucketId(app, bucketName);

		ArrayList<MediaObject> items = new ArrayList<MediaObject>();

		ContentResolver resolver = app.getContentResolver();

		String order = MediaComparator.getOrderBy();
		ImageObject.query(resolver, "bucket_id = ?", new String[] { String.valueOf(bucketId) }, order, -1, items);

		return items;
	}

	/**
	 * Returns 0 when no image has that bucket name. Query exceptions are not caught here.
	 */
	public static long getBucketId(final GalleryApp app, final String bucketName) {
		long bucketId = 0;
		Cursor cursor = null;

		try {
			cursor = app.getContentResolver().query(ImageObject.URI, new String[] { "bucket_id" }, "bucket_display_name = ? ", new String[] { bucketName }, null);

			if(cursor.moveToNext()) { 
				bucketId = cursor.getLong(0);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return bucketId;
	}
}
