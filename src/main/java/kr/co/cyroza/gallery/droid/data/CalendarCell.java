/*
 * Groups the device's images and videos by calendar day so that calendar cells can be filled with
 * them. loadSetList covers the span from the first cell's date to one day past the last. It
 * queries images, videos or both, depending on the media type setting, and queryList files each
 * row under a "yyyy/MM/dd" key. Each cell then takes the sorted array stored under its own date's
 * key. loadItemList repeats the query for the single day held in a bundle, collecting rows without
 * grouping. In both paths the calendar sort setting picks the date column that query filters on,
 * and buckets returned by BucketSet.selectHiddenFolders are excluded.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class CalendarCell {
	public static final int SORT_BY_DATE_TAKEN = 0;
	public static final int SORT_BY_DATE_UPLOADED = 1;
	private static final String TAG = "CalendarCell";
	/**
	 * Shared day-key format; cell lookups and row grouping must both use it, in the default time
	 * zone, or no key would match.
	 */
	private static final SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
	
	public int mDay;
	public long mDate;
	public boolean mInThisMonth;
	public MediaObject[] mItems;
	public int mImageCount = 0;
	public int mVideoCount = 0;
	
	public static CalendarCell newInstance() {
		return new CalendarCell();
	}
	
	/**
	 * mItems starts null and becomes an array only when loadSetList finds media for this day.
	 */
	public static CalendarCell newInstance(int day, boolean thisMonth, long date) {
		CalendarCell cell = new CalendarCell();
		cell.mDay = day;
		cell.mInThisMonth = thisMonth;
		cell.mDate = date;
		cell.mItems = null;
		return cell;
	}
	
	/**
	 * Requires a non-empty array ordered by date, because the range comes from the first and last
	 * cells only. Cells with no matching media keep their existing mItems, and the counts are not
	 * updated here.
	 */
	public static void loadSetList(GalleryApp gallApp, CalendarCell[] cells) {
		HashMap<String, ArrayList<MediaObject>> hashMap = new HashMap<String, ArrayList<MediaObject>>();
		
		long start = cells[0].mDate;
		// One day is added so that the whole last day is covered; an item stamped exactly at the
		// end gets the following day's key and matches no cell.
		long end = (cells[cells.length-1].mDate + DateUtils.DAY_IN_MILLIS);
		
		ContentResolver cr = gallApp.getContentResolver();
		switch (GalleryUtils.getMediaType()) {
			case MediaObject.MEDIA_TYPE_IMAGE:
				queryList(gallApp, hashMap, 
						query(gallApp.getAndroidContext(), cr, start, end, true), true);
				break;
				
			case MediaObject.MEDIA_TYPE_VIDEO:
				queryList(gallApp, hashMap, 
						query(gallApp.getAndroidContext(), cr, start, end, false), false);
				break;
				
			default:
				queryList(gallApp, hashMap, 
						query(gallApp.getAndroidContext(), cr, start, end, true), true);
				queryList(gallApp, hashMap, 
						query(gallApp.getAndroidContext(), cr, start, end, false), false);
				break;
		}
		
		Iterator<CalendarCell> itr = Arrays.asList(cells).iterator();
		while (itr.hasNext()) {
			CalendarCell cell = itr.next();
			ArrayList<MediaObject> list = 
					hashMap.get(sf.format(new Date(cell.mDate)));
			if (list != null) {
				cell.mItems = new MediaObject[list.size()];
				list.toArray(cell.mItems);
				
				MediaComparator.sort(cell.mItems);
			}
		}
	}
	
	/**
	 * Reads the cursor to the end, appending each row to the list for its day key, and closes the
	 * cursor afterwards.
	 */
	private static void queryList(GalleryApp gallApp, 
			HashMap<String, ArrayList<MediaObject>> hashMap, 
			Cursor cursor, boolean isImage) {
		int sortType = GalleryUtils.getCalSortType();
		int dateTakenIndex = MediaObject.INDEX_DATE_TAKEN;
		int multiplier = 1;
		
		// date_added is stored in seconds, date taken in milliseconds
		if (sortType == SORT_BY_DATE_UPLOADED) {
			dateTakenIndex = MediaObject.INDEX_DATE_ADDED;
			// Converts seconds to milliseconds before formatting, e.g. 1,700,000,000 becomes
			// 1,700,000,000,000.
			multiplier = 1000;
		}
		
		try {
			while (cursor.moveToNext()) {
				long dateTaken = cursor.getLong(dateTakenIndex);
				String strDate = sf.format(new Date(dateTaken * multiplier));
				ArrayList<MediaObject> list = hashMap.get(strDate);
				if (list == null) {
					list = new ArrayList<MediaObject>();
				}
				
				addItem(list, cursor, isImage);
				
				// Put back on every row so that a newly created list gets registered; re-putting
				// an existing list changes nothing.
				hashMap.put(strDate, list);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Returns null rather than an empty array when the day has no media.
	 */
	public static MediaObject[] loadItemList(GalleryApp gallApp, Bundle bundle) {
		MediaObject retValues[] = null;
		
		ArrayList<MediaObject> values = new ArrayList<MediaObject>();
		
		long date = bundle.getLong("key");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		// Truncates the bundle's timestamp to local midnight of the same day.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long start = cal.getTimeInMillis();
		// Minus one because "between" is inclusive, so the next midnight is left out: 00:00:00.000
		// to 23:59:59.999.
		long end = start + DateUtils.DAY_IN_MILLIS - 1;
		
		ContentResolver cr = gallApp.getContentResolver();
		switch (GalleryUtils.getMediaType()) {
			case MediaObject.MEDIA_TYPE_IMAGE:
				queryItemList(gallApp, values, 
						query(gallApp.getAndroidContext(), cr, start, end, true), true);
				break;
				
			case MediaObject.MEDIA_TYPE_VIDEO:
				queryItemList(gallApp, values, 
						query(gallApp.getAndroidContext(), cr, start, end, false), false);
				break;
				
			default:
				queryItemList(gallApp, values, 
						query(gallApp.getAndroidContext(), cr, start, end, true), true);
				queryItemList(gallApp, values, 
						query(gallApp.getAndroidContext(), cr, start, end, false), false);
				break;
		}
		
		if (values != null && values.size() > 0) {
			retValues = new MediaObject[values.size()];
			values.toArray(retValues);
			MediaComparator.sort(retValues);
		}
		
		return retValues;
	}
	
	private static void queryItemList(GalleryApp gallApp, 
			ArrayList<MediaObject> items, Cursor cursor, boolean isImage) {
		try {
			while (cursor.moveToNext()) {
				addItem(items, cursor, isImage);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Builds an ImageObject or a VideoObject from the cursor's current row, as isImage selects.
	 */
	private static void addItem(
			ArrayList<MediaObject> arr, Cursor cursor, boolean isImage) {
		if (isImage) {
			ImageObject item = ImageObject.newInstance();
			item.loadFromCursor(cursor);
			arr.add(item);
		} else {
			VideoObject item = VideoObject.newInstance();
			item.loadFromCursor(cursor);
			arr.add(item);
		}
	}
	
	/**
	 * Builds a date-range selection on either datetaken or date_added, newest first with ties
	 * broken by _id descending, and hands it to the image or video query.
	 */
	private static Cursor query(Context context, ContentResolver cr, 
			long start, long end, boolean isImage) {

		String where = "";
		String sortOrder = null;
		String whereField = null;
		
		int sortType = GalleryUtils.getCalSortType();
		// date_added is stored in seconds
		if (sortType == SORT_BY_DATE_UPLOADED) {
			// Integer division truncates, e.g. 1,000,999 ms becomes 1,000 s.
			start /= 1000;
			end /= 1000;
		}
		
		String hiddenFolders = 
				BucketSet.selectHiddenFolders(context);
		// The returned string is placed directly inside the IN list, so it must already be
		// comma-separated ids.
		if (hiddenFolders.length() > 0) {
			where = "bucket_id not in (" + hiddenFolders + ") and ";
		}
		
		String[] whereArgs = new String[2];
		
		if (isImage) {
			whereField = (sortType == SORT_BY_DATE_TAKEN)? "datetaken" : "date_added";
			where += (whereField + " between ? and ? ");
			sortOrder = whereField + " DESC, " + "_id" + " DESC";
			whereArgs[0] = String.valueOf(start);
			whereArgs[1] = String.valueOf(end);
			
			return ImageObject.query(cr, where, whereArgs, sortOrder, -1);
		} else {
			whereField = (sortType == SORT_BY_DATE_TAKEN)? "datetaken" : "date_added";
			where += (whereField + " between ? and ? ");
			sortOrder = whereField + " DESC, " + "_id" + " DESC";
			whereArgs[0] = String.valueOf(start);
			whereArgs[1] = String.valueOf(end);
			
			return VideoObject.query(cr, where, whereArgs, sortOrder, -1);
		}
	}
}
