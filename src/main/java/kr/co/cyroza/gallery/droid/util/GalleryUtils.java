package kr.co.cyroza.gallery.droid.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.CalendarCell;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;

/**
 * Process-wide view state (media type, sort types, preview mode) and display helpers.
 */
public class GalleryUtils {
	private static final String TAG = "GalleryUtils";

	/** root of the folder browsers */
	public static final String TOP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** default parent of new folders, exported voice memos and password backups */
	public static final String DEFAULT_PATH = TOP_PATH + "/DCIM";

	/**
	 * initialize must run before any display helper, since they all read sContext.
	 */
	private static Context sContext;
	// media type 2: image, 4: video, 6: all (MediaObject.MEDIA_TYPE_*)
	private static int sMediaType = MediaObject.MEDIA_TYPE_ALL;
	// media type asked by a GET_CONTENT / PICK request, 0: none
	private static int sGetContentMediaType = 0;
	// MediaComparator.SORT_BY_*
	private static int sSortType = MediaComparator.SORT_BY_DATE_DESC;
	// 0: date taken, 1: date added (CalendarCell.SORT_BY_*)
	private static int sCalSortType = CalendarCell.SORT_BY_DATE_TAKEN;
	// 1: a tap on a set shows the bottom preview gallery
	private static int sPreviewType = 0;
	// height of the action bar and the tab indicator
	private static int sTopHeight;

	public static void initialize(Context context) {
		sContext = context;
		// A 96dp default that stays until setGalleryTopHeight replaces it.
		sTopHeight = dpToPixel(96);
		DBAdapter db = new DBAdapter(context);
		try {
			db.open();
			// These settings are stored as int, with 1 meaning on. The duration defaults to off
			// and the memo icon to on. On failure the previous values stay.
			SettingValue.DISPLAY_VIDEO_DURATION = SettingValue.getIntValue(context, R.string.setting_display_duration_time_on_thumbnail_key, 0, db) == 1;
			SettingValue.DISPLAY_MEMO_ICON = SettingValue.getIntValue(context, R.string.setting_display_memo_icon_on_thumbnail_key, 1, db) == 1;
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			db.close();
		}
	}

	public static int getMediaType() {
		// While a GET_CONTENT request is running, its type overrides the user's choice.
		return sGetContentMediaType != 0 ? sGetContentMediaType : sMediaType;
	}

	public static int setMediaType(int type) {
		return sMediaType = type;
	}

	/** 0 ends the GET_CONTENT restriction */
	public static void setGetContentMediaType(int type) {
		sGetContentMediaType = type;
	}

	public static int getSortType() {
		return sSortType;
	}

	public static int setSortType(int type) {
		return sSortType = type;
	}

	public static int getCalSortType() {
		return sCalSortType;
	}

	public static int setCalSortType(int type) {
		return sCalSortType = type;
	}

	public static int getPreviewType() {
		return sPreviewType;
	}

	public static int setPreviewType(int type) {
		return sPreviewType = type;
	}

	/**
	 * Media type (2, 4 or 6) a GET_CONTENT / PICK intent asks for. An intent without a type
	 * (the app's own grid opened from a pick) keeps the type of the running request.
	 */
	public static int determineTypeBits(Context context, Intent intent) {
		String type = intent.resolveType(context);
		if (type == null) {
			return sGetContentMediaType != 0 ? sGetContentMediaType : MediaObject.MEDIA_TYPE_ALL;
		}
		// Also matches types such as "vnd.android.cursor.dir/image".
		if (type.startsWith("image/") || type.endsWith("/image")) {
			return MediaObject.MEDIA_TYPE_IMAGE;
		}
		if (type.startsWith("video/") || type.endsWith("/video")) {
			return MediaObject.MEDIA_TYPE_VIDEO;
		}
		return MediaObject.MEDIA_TYPE_ALL;
	}

	public static int getDisplayWidth() {
		return sContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return sContext.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dpToPixel(int dp) {
		// Example: at density 2.0, 96dp gives 192 pixels.
		return Math.round(sContext.getResources().getDisplayMetrics().density * dp);
	}

	public static int getColumnWidth(int numColumns) {
		// Integer division drops the remainder: 1080 / 7 gives 154, leaving 2 pixels unused.
		return getDisplayWidth() / numColumns;
	}

	public static void setGalleryTopHeight(int height) {
		sTopHeight = height;
	}

	// display height less the status bar
	private static int getContentHeight() {
		// A fixed 25dp is used as the status bar height.
		return getDisplayHeight() - dpToPixel(25);
	}

	/** height of the thumbnails of the bottom preview gallery */
	public static int getBottomGalleryHeight(Context context, int orientation) {
		return dpToPixel(orientation == Configuration.ORIENTATION_LANDSCAPE ? 64 : 88);
	}

	public static int getBottomGalleryHeightWithTitle(Context context, int orientation) {
		return getBottomGalleryHeight(context, orientation) + dpToPixel(36);
	}

	public static int getMapViewHeight(Context context, int orientation) {
		return getContentHeight() - getBottomGalleryHeightWithTitle(context, orientation);
	}

	/** the month grid (day labels and six weeks), at most the room left above the bottom gallery */
	public static int getCalendarGridHeight(Context context, int orientation) {
		// Landscape shows two months side by side, so the grid has 14 columns.
		int columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 14 : 7;
		int label = context.getResources().getDimensionPixelSize(R.dimen.month_label_height);
		int title = context.getResources().getDimensionPixelSize(R.dimen.month_title_height);
		int room = getContentHeight() - sTopHeight - title - getBottomGalleryHeightWithTitle(context, orientation);
		// 42 / columns is integer division: 6 rows at 7 columns, 3 at 14. Example: label + 6 * 154
		// at width 1080, capped by room.
		return Math.min(label + 42 / columns * getColumnWidth(columns), room);
	}

	public static String formatDate(long millis) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
	}

	/** duration in ms as "MM:SS" or "H:MM:SS" */
	public static String formatDuration(Context context, int duration) {
		// Milliseconds are truncated to whole seconds, so 61500 gives "01:01".
		return DateUtils.formatElapsedTime(duration / 1000);
	}

	public static String getMimeType(int type) {
		return type == MediaObject.MEDIA_TYPE_VIDEO ? "video/*" : "image/*";
	}

	/** bucket id the media store gives the folder at path */
	public static int getBucketId(String path) {
		// Must match the media store's bucket id, the same rule MediaSetUtils uses.
		return path.toLowerCase().hashCode();
	}

	public static boolean isValidLocation(double latitude, double longitude) {
		// A zero latitude or longitude counts as no location, even for a real position on the
		// equator or prime meridian.
		return latitude != 0 && longitude != 0;
	}

	/** ids of the images (type 2) or videos (type 4) that have a text or voice memo */
	public static List<Long> selectMemoList(Context context, int type) {
		ArrayList<Long> list = new ArrayList<Long>();
		// With the memo icon off, this returns an empty list without opening the database.
		if (!SettingValue.DISPLAY_MEMO_ICON) {
			return list;
		}
		DBAdapter db = new DBAdapter(context);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.query("select _id from " + (type == MediaObject.MEDIA_TYPE_VIDEO ? "video" : "image")
					+ " where length(text_memo) > 0 or length(voice_memo) > 0");
			while (cursor.moveToNext()) {
				list.add(cursor.getLong(0));
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			db.closeCursor(cursor);
			db.close();
		}
		return list;
	}

	public static boolean checkInternetConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Mail to the support address, with the app's recent log when includeSystemLog. */
	public static void sendEmail(Context context, boolean includeSystemLog) {
		StringBuilder body = new StringBuilder("\n\n----\n")
				.append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append('\n');
		if (includeSystemLog) {
			try {
				// Adds the last 500 log lines, with timestamps. A read failure still sends the
				// mail without them.
				Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-t", "500", "-v", "time" });
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				for (String line; (line = reader.readLine()) != null;) {
					body.append(line).append('\n');
				}
				reader.close();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		// ACTION_SENDTO with a mailto uri limits the chooser to mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		context.startActivity(Intent.createChooser(intent, null));
	}

	/** Media store and file work belongs off the UI thread. */
	public static void assertNotInRenderThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Only logs a warning. The work still goes ahead.
			Log.w(TAG, "media work on the UI thread");
		}
	}
}
