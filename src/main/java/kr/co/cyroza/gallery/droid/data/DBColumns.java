/*
 * Holds the table and column names of the app's own database as string constants, grouped by
 * feature, so that code building SQL can spell each name the same way.
 */
package kr.co.cyroza.gallery.droid.data;

public class DBColumns {
	
	/**
	 * Generic columns used for ids, names and key/value pairs.
	 */
	public static final String COLUMN_ID			= "_id";
	public static final String COLUMN_NAME			= "name";
	public static final String COLUMN_KEY			= "key";
	public static final String COLUMN_VALUE			= "value";
	
	/**
	 * Columns describing a locked file: its id, path, name, metadata and size.
	 */
	public static final String COLUMN_LOCK_ID			= "lock_id";
	public static final String COLUMN_LOCK_FILE_PATH	= "file_path";
	public static final String COLUMN_LOCK_FILE_NAME	= "file_name";
	public static final String COLUMN_LOCK_FILE_METADATA= "meta_data";
	public static final String COLUMN_LOCK_FILE_SIZE	= "file_size";
	
	public static final String COLUMN_OPTIONS		= "options";
	
	// Slide Show
	public static final String COLUMN_MUSIC_ID		= "music_id";
	public static final String COLUMN_MUSIC_TITLE	= "music_title";
	public static final String COLUMN_INTERVAL		= "interval";
	public static final String COLUMN_EFFECT		= "effect";
	
	// Location
	public static final String COLUMN_LOCATION_ID = "location_id";
	public static final String COLUMN_COUNTRYNAME = "countryname";
	public static final String COLUMN_ADMINAREA = "adminarea";
	public static final String COLUMN_SUBADMINAREA = "subadminarea";
	public static final String COLUMN_LOCALITY = "locality";
	public static final String COLUMN_SUBLOCALITY = "sublocality";
	public static final String COLUMN_THOROUGHFARE = "thoroughfare";
	
	// Note
	public static final String COLUMN_VOICE_MEMO = "voice_memo";
	public static final String COLUMN_TEXT_MEMO = "text_memo";
	
	/**
	 * Foreign-key style columns; "bucket_id" is the same string used in CalendarCell's
	 * hidden-folder filter.
	 */
	public static final String COLUMN_ALBUM_ID	= "album_id";
	public static final String COLUMN_TAG_ID	= "tag_id";
	public static final String COLUMN_BUCKET_ID	= "bucket_id";
	
	/**
	 * Identify an image row or a video row.
	 */
	public static final String COLUMN_IMAGE_ID		= "image_id";
	public static final String COLUMN_VIDEO_ID		= "video_id";
	
	/**
	 * Lock tables, per folder, album, tag and image.
	 */
	public static final String TABLE_NAME_LOCK_FOLDER		= "lock";
	public static final String TABLE_NAME_LOCK_ALBUM		= "lock_album";
	public static final String TABLE_NAME_LOCK_TAG			= "lock_tag";
	public static final String TABLE_NAME_IMAGE_LOCK_FOLDER	= "image_lock";
	public static final String TABLE_NAME_ALBUM_MUSIC		= "album_music";
	
	/**
	 * Settings and the hidden folder list.
	 */
	public static final String TABLE_NAME_SETTINGS			= "settings";
	public static final String TABLE_NAME_HIDDEN_FOLDERS	= "hidden_folders";
	
	/**
	 * Video tables and their location, tag and album link tables.
	 */
	public static final String TABLE_NAME_VIDEO				= "video";
	public static final String TABLE_NAME_VIDEO_LOCATION	= "video_location";
	public static final String TABLE_NAME_VIDEO_TAG			= "video_tag";
	public static final String TABLE_NAME_VIDEO_ALBUM		= "video_album";
	
	/**
	 * Image tables and their location, tag and album link tables.
	 */
	public static final String TABLE_NAME_IMAGE				= "image";
	public static final String TABLE_NAME_IMAGE_LOCATION	= "image_location";
	public static final String TABLE_NAME_IMAGE_TAG			= "image_tag";
	public static final String TABLE_NAME_IMAGE_ALBUM		= "image_album";
	
	/**
	 * Tag, album and location tables shared by images and videos.
	 */
	public static final String TABLE_NAME_TAG		= "tag";
	public static final String TABLE_NAME_ALBUM		= "album";
	public static final String TABLE_NAME_LOCATION	= "location";
}
