/*
 * Keeps a private SQLite database of per-media data (memos, albums, tags, locks, settings, hidden
 * folders and reverse-geocoded locations) in step with the device media store. Callers open a
 * connection with open, openReadOnly or openWithFK, use the thin wrappers around SQLiteDatabase,
 * and then call close(); every wrapper acts on the mDB of the most recent open. reloadDBTable and
 * reloadLocationTable start background tasks that reopen this same adapter. Those tasks compare
 * media-store ids with the image, video, image_location and video_location tables, apply the
 * differences in transactions with foreign keys on so cascades fire, and notify static activity
 * listeners on the main thread. Ids that tableSync newly adds also get thumbnail work queued on
 * the app thread pool and, when the network is up, location rows through reverse geocoding.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.app.GeoCodeService;
import kr.co.cyroza.gallery.droid.app.ImageGridActivity;
import kr.co.cyroza.gallery.droid.app.MainActivity;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.imageutil.ThumbCacheRequest;
import kr.co.cyroza.gallery.droid.util.FutureWork;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

/**
 * One instance holds at most one open connection at a time: each open variant replaces mHelper and
 * mDB, and the reload tasks open and close through these same fields.
 */
public class DBAdapter {

    private static final String TAG = "DBAdapter";
    public static final Uri CONTENT_URI = Uri.parse("content://kr.co.cyroza.gallery.droid");

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * here only reruns the CREATE ... IF NOT EXISTS statements.
     */
    private static final String DATABASE_NAME = "itf_gallery.db";
    private static final int DATABASE_VERSION = 2;

    private final Context mContext;

    /**
     * Both are replaced on every open call and are only usable between an open and close(); every
     * wrapper below dereferences mDB without a null check.
     */
    private DatabaseHelper mHelper;
    private SQLiteDatabase mDB;

    /**
     * Public, mutable list of table names kept by hand; it is not derived from SQL_CREATES, so a
     * table added there must be added here too if callers depend on this list.
     */
    public static String[] TABLE_NAMES = {
        "tag",
        "image",
        "video",
        "album",
        "image_album",
        "video_album",
        "image_tag",
        "video_tag",
        "album_music",
        "lock",
        "image_lock",
        "location",
        "settings",
        "hidden_folders"
    };

    private static final String[] SQL_CREATES = {
        "CREATE TABLE IF NOT EXISTS tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS image (_id INTEGER PRIMARY KEY, text_memo TEXT, voice_memo BLOB)",
        "CREATE TABLE IF NOT EXISTS video (_id INTEGER PRIMARY KEY, text_memo TEXT, voice_memo BLOB)",
        "CREATE TABLE IF NOT EXISTS album (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, interval INTEGER, effect INTEGER, options INTEGER)",
        "CREATE TABLE IF NOT EXISTS image_album (image_id INTEGER REFERENCES image(_id) ON DELETE CASCADE, album_id INTEGER REFERENCES album(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS video_album (video_id INTEGER REFERENCES video(_id) ON DELETE CASCADE, album_id INTEGER REFERENCES album(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS image_tag (image_id INTEGER REFERENCES image(_id) ON DELETE CASCADE, tag_id INTEGER REFERENCES tag(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS video_tag (video_id INTEGER REFERENCES video(_id) ON DELETE CASCADE, tag_id INTEGER REFERENCES tag(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS album_music (album_id INTEGER REFERENCES album(_id) ON DELETE CASCADE, _id INTEGER PRIMARY KEY AUTOINCREMENT, music_id INTEGER, music_title TEXT)",
        "CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)",
        "CREATE TABLE IF NOT EXISTS hidden_folders (bucket_id INTEGER PRIMARY KEY)",
        "CREATE TABLE IF NOT EXISTS lock (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, interval INTEGER, effect INTEGER, options INTEGER)",
        "CREATE TABLE IF NOT EXISTS image_lock (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, file_path TEXT, lock_id INTEGER REFERENCES lock(_id) ON DELETE CASCADE, text_memo TEXT, voice_memo BLOB, file_size INTEGER , meta_data TEXT)",
        "CREATE TABLE IF NOT EXISTS lock_album (_id INTEGER REFERENCES image_lock(_id) ON DELETE CASCADE, album_id INTEGER REFERENCES album(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS lock_tag (_id INTEGER REFERENCES image_lock(_id) ON DELETE CASCADE, tag_id INTEGER REFERENCES tag(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS location (_id INTEGER PRIMARY KEY AUTOINCREMENT, countryname TEXT, adminarea TEXT, subadminarea TEXT, locality TEXT, sublocality TEXT, thoroughfare TEXT)",
        "CREATE TABLE IF NOT EXISTS image_location (image_id INTEGER PRIMARY KEY REFERENCES image(_id) ON DELETE CASCADE, location_id INTEGER REFERENCES location(_id) ON DELETE CASCADE)",
        "CREATE TABLE IF NOT EXISTS video_location (video_id INTEGER PRIMARY KEY REFERENCES video(_id) ON DELETE CASCADE, location_id INTEGER REFERENCES location(_id) ON DELETE CASCADE)",
        "CREATE INDEX IF NOT EXISTS image_album_idx_image_id ON image_album(image_id)",
        "CREATE INDEX IF NOT EXISTS image_album_idx_album_id ON image_album(album_id)",
        "CREATE INDEX IF NOT EXISTS image_tag_idx_image_id ON image_tag(image_id)",
        "CREATE INDEX IF NOT EXISTS image_tag_idx_tag_id ON image_tag(tag_id)",
        "CREATE INDEX IF NOT EXISTS video_album_idx_video_id ON video_album(video_id)",
        "CREATE INDEX IF NOT EXISTS video_album_idx_album_id ON video_album(album_id)",
        "CREATE INDEX IF NOT EXISTS video_tag_idx_video_id ON video_tag(video_id)",
        "CREATE INDEX IF NOT EXISTS video_tag_idx_tag_id ON video_tag(tag_id)",
        "CREATE INDEX IF NOT EXISTS image_lock_idx_lock_id ON image_lock(_id)",
        "CREATE INDEX IF NOT EXISTS lock_album_idx_lock_album_id ON lock_album(_id)",
        "CREATE INDEX IF NOT EXISTS lock_tag_idx_lock_tag_id ON lock_tag(_id)",
        "CREATE INDEX IF NOT EXISTS image_location_idx_image_id ON image_location(image_id)",
        "CREATE INDEX IF NOT EXISTS image_location_idx_location_id ON image_location(location_id)",
        "CREATE INDEX IF NOT EXISTS video_location_idx_video_id ON video_location(video_id)",
        "CREATE INDEX IF NOT EXISTS video_location_idx_location_id ON video_location(location_id)"
    };

    /**
     * Static, so all adapters in the process share it: set for the whole of locTableSync(int,
     * ArrayList) and read by locationRelaodTask, which does nothing while it is true.
     */
    public static boolean SYNC_LOCATION_TABLE = false;

    /**
     * Only stores the context; no database is opened until one of the open methods runs.
     */
    public DBAdapter(Context context) {
        mContext = context;
    }

    /**
     * Open database with writable mode.
     *
     */
    public DBAdapter open() throws SQLException {
        // A new helper on each call, so pair every open with close() before opening again on the
        // same instance.
        mHelper = new DatabaseHelper(mContext);

        // On first use getWritableDatabase creates the file and runs onCreate, or onUpgrade after
        // a version bump, so the very first open also seeds the image and video tables from the
        // media store.
        mDB = mHelper.getWritableDatabase();

        return this;
    }

    /**
     * Open database with read-only mode.
     *
     */
    public DBAdapter openReadOnly() throws SQLException {
        mHelper = new DatabaseHelper(mContext);

        // getReadableDatabase normally returns the same writable database and falls back to
        // read-only only when it cannot be opened for writing.
        mDB = mHelper.getReadableDatabase();

        return this;
    }
    
    public DBAdapter openWithFK() throws SQLException {
        mHelper = new DatabaseHelper(mContext);

        mDB = mHelper.getWritableDatabase();
        // SQLite leaves foreign-key enforcement off per connection; turning it on makes the
        // cascades in SQL_CREATES fire, so deleteImage here also removes that image's image_album,
        // image_tag and image_location rows.
        mDB.execSQL(" PRAGMA foreign_keys = ON ");

        return this;
    }

    /**
     * Close database connection
     *
     */
    public void close() {
        // Must follow one of the open methods, since mHelper is null before that; afterwards mDB
        // still holds its reference but the database it points to is closed.
        mHelper.close();
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert hits a constraint such as a
        // duplicate primary key; insertGroupMapping and insertGroupInfo turn that -1 into false.
        return mDB.insert(table, null, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows removed; a null whereClause removes every row in the table.
        return mDB.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values,
            String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return mDB.update(table, values, whereClause, whereArgs);
    }

    public Cursor select(String table, String[] columns,
            String selection, String[] selectionArgs,
            String groupBy, String having,
            String orderBy, String limit) {
        // Pass-through to SQLiteDatabase.query; the caller owns the returned cursor and must close
        // it, for example through closeCursor.
        return mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String sql) {
        return query(sql, null);
    }

    public Cursor query(String sql, String[] selectionArgs) {
        // selectionArgs fill the ? placeholders in order; the reload tasks use the one-argument
        // form with a fixed statement.
        return mDB.rawQuery(sql, selectionArgs);
    }

    public void excute(String sql) {
        mDB.execSQL(sql);
    }

    public void deleteImage(String id){
        // The id is bound as an argument rather than spliced into the SQL. Linked album, tag and
        // location rows go with it only on a connection opened by openWithFK.
        mDB.execSQL("delete from image where _id = ?", new Object[]{id});
    }
    
    public void deleteVideo(String id){
        mDB.execSQL("delete from video where _id = ?", new Object[]{id});
    }
    
    public void beginTransaction() {
        // A batch is committed only if setTransactionSuccessful ran before endTransaction;
        // otherwise endTransaction rolls back everything since beginTransaction.
        mDB.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    public void reloadDBTable() {
        // Does nothing unless external storage is mounted. The task runs off the main thread and
        // reports through onPostExecute, so this call returns before the sync starts or finishes.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new dbRelaodTask().execute();
        }
    }

    /**
     * Accepts null and swallows any exception from close, so the task finally blocks can pass
     * cursors that were never created or were already closed.
     */
    public void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads column 0 of each row as an int from the cursor's current position to the end. The
     * cursor is left exhausted but open, and closing it is up to the caller; an empty cursor gives
     * an empty list.
     */
    private ArrayList<Integer> cusorToArray(Cursor cursor) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            array.add(cursor.getInt(0));
        }

        return array;
    }

    /**
     * Returns the items of a1 that are not in a2, in a1's order, and leaves both inputs untouched
     * because it works on a clone. removeAll compares Integer values with equals, so a1 = [1, 2,
     * 3] and a2 = [2, 4] give [1, 3].
     */
    private ArrayList<Integer> getDifferenceSet(ArrayList<Integer> a1, ArrayList<Integer> a2) {
        ArrayList<Integer> mArray = (ArrayList<Integer>) a1.clone();
        mArray.removeAll(a2);

        return mArray;
    }

    
    /**
     * Makes table hold exactly the ids in mediaArray: with mediaArray = [1, 2, 3] and itfsArray =
     * [2, 3, 4], id 1 is inserted, id 4 is deleted and true is returned. Equal sets return false
     * without touching the database. Any table other than "image" is treated as video when
     * thumbnails and locations are loaded.
     */
    private boolean tableSync(ArrayList<Integer> mediaArray, ArrayList<Integer> itfsArray, String table) {
        ArrayList<Integer> insertArray = getDifferenceSet(mediaArray, itfsArray);
        ArrayList<Integer> deleteArray = getDifferenceSet(itfsArray, mediaArray);
        Log.d(TAG, "tableSync::" + table + " Insert cnt->" + insertArray.size());
        Log.d(TAG, "tableSync::" + table + " Delete cnt->" + deleteArray.size());

        boolean change = false;

        if (deleteArray.size() > 0 || insertArray.size() > 0) {
            ContentValues values = null;

            change = true;

            try {
                mDB.execSQL(" PRAGMA foreign_keys = ON ");
                beginTransaction();
                try {
                    // Insert List
                    for (int i = 0; i < insertArray.size(); i++) {
                        // New rows carry only _id; text_memo and voice_memo stay NULL until they
                        // are set elsewhere.
                        values = new ContentValues();
                        values.put("_id", insertArray.get(i));

                        insert(table, values);
                    }

                    // Delete List
                    if (deleteArray.size() > 0) {
                        for (int i = 0; i < deleteArray.size(); i++) {
                            // Each delete is bound to one id, and with foreign keys on it also
                            // removes that media's album, tag and location links.
                            delete(table, "_id = ?", new String[]{deleteArray.get(i).toString()});
                        }
                    }

                    setTransactionSuccessful();
                } catch (Exception e) {
                    Log.w(TAG, e);
                } finally {
                    endTransaction();
                    mDB.execSQL(" PRAGMA foreign_keys = OFF ");
                }

                // Post-processing runs only for newly seen ids. The location pass is skipped while
                // GeoCodeService.Loading_GeoCodeService is true or when there is no connection;
                // those ids stay absent from the location tables, so a later locationRelaodTask
                // run finds them as missing.
                if (insertArray.size() > 0) {
                    loadThumbs(table.equals("image") ? MediaObject.MEDIA_TYPE_IMAGE : MediaObject.MEDIA_TYPE_VIDEO, insertArray);
                    if (!GeoCodeService.Loading_GeoCodeService && GalleryUtils.checkInternetConnection(mContext)) {
                        locTableSync(table.equals("image") ? MediaObject.MEDIA_TYPE_IMAGE : MediaObject.MEDIA_TYPE_VIDEO, insertArray);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                mDB.execSQL(" PRAGMA foreign_keys = OFF ");
            }
        }

        return change;
    }

    /**
     * Builds a selection such as "_id in (5,9,12)" from the ids, so insertArray must not be empty;
     * tableSync calls this only in that case. Each matching media-store row becomes a MediaObject
     * submitted as a ThumbCacheRequest to the app's thread pool, so this method returns before any
     * thumbnail work finishes.
     */
    private void loadThumbs(int type, ArrayList<Integer> insertArray) {
        GalleryApp mApplication = (GalleryApp) mContext.getApplicationContext();
        Cursor cursor = null;

        try {
            StringBuffer buf = new StringBuffer();
            buf.append(BaseColumns._ID);
            buf.append(" in (");
            for (int i = 0; i < insertArray.size(); i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(insertArray.get(i));
            }
            buf.append(")");

            if (type == MediaObject.MEDIA_TYPE_IMAGE) {
                cursor = mContext.getContentResolver().query(ImageObject.URI,
                        new String[]{
                            BaseColumns._ID,
                            Images.Media.DATA,
                            Images.Media.SIZE,
                            Images.Media.ORIENTATION},
                        buf.toString(),
                        null,
                        null);
            } else {
                // Video rows select the literal "-1" as their fourth column, so cursor.getInt(3)
                // gives -1 for orientation and one read loop serves both types.
                cursor = mContext.getContentResolver().query(VideoObject.URI,
                        new String[]{
                            BaseColumns._ID,
                            Video.Media.DATA,
                            Video.Media.SIZE,
                            "-1"},
                        buf.toString(),
                        null,
                        null);
            }

            MediaObject obj;
            while (cursor.moveToNext()) {
                obj = new MediaObject();
                obj.mId = cursor.getLong(0);
                obj.mData = cursor.getString(1);
                obj.mType = type;
                obj.mSize = cursor.getLong(2);
                obj.mOrientation = cursor.getInt(3);

                // The listener never keeps the bitmap the work returns: it recycles it as soon as
                // the future completes and only logs interruption or failure.
                mApplication.getThreadPool().submit(new FutureWork(new ThumbCacheRequest(mApplication, obj, false, 180),
                        new ThreadPool.FutureListener<Bitmap>() {

                            @Override
                            public void onFutureDone(Future<Bitmap> future) {
                                try {
                                    if (future.get() != null) {
                                        future.get().recycle();
                                    }
                                } catch (InterruptedException e) {
                                    Log.w(TAG, e);
                                } catch (ExecutionException e) {
                                    Log.w(TAG, e);
                                }
                            }
                        }));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            closeCursor(cursor);
        }

    }

    /**
     * Returns the _id of the location row whose six fields equal the address's, 0 when addr is
     * null or no row matches, and -1 when the query throws. Callers map the media on a positive
     * id, insert a new location on 0, and skip the media on -1. checkNull turns null parts into ""
     * because a column = ? test against NULL never matches, and insertGroupInfo stores the same
     * normalized values.
     */
    private int selectGroupID(Address addr) {
        int groupid = 0;
        Cursor cursor = null;
        if (addr != null) {
            try {
                StringBuffer selection = new StringBuffer();
                selection.append("countryname=?");
                selection.append(" and adminarea=?");
                selection.append(" and subadminarea=?");
                selection.append(" and locality=?");
                selection.append(" and sublocality=?");
                selection.append(" and thoroughfare=?");

                // Trimmed exactly as in insertGroupInfo, so " Seoul" and "Seoul" select the same
                // row.
                String[] selectionArgs = {
                    checkNull(addr.getCountryName()).trim(),
                    checkNull(addr.getAdminArea()).trim(),
                    checkNull(addr.getSubAdminArea()).trim(),
                    checkNull(addr.getLocality()).trim(),
                    checkNull(addr.getSubLocality()).trim(),
                    checkNull(addr.getThoroughfare()).trim(),};

                cursor = select("location",
                        new String[]{"_id"},
                        selection.toString(),
                        selectionArgs,
                        null,
                        null,
                        null,
                        null);

                // When several rows match, the first one the query returns wins.
                if (cursor.moveToNext()) {
                    groupid = cursor.getInt(0);
                }
            } catch (Exception e) {
                groupid = -1;
                Log.w(TAG, e);
            } finally {
                closeCursor(cursor);
            }
        }
        return groupid;
    }

    /**
     * Links one media id to one location id in the mapping table for its type. image_id and
     * video_id are primary keys, so a second mapping for the same media makes insert return -1 and
     * this method return false. With foreign keys on, the media id must also exist in image or
     * video.
     */
    private boolean insertGroupMapping(int media_id, int group_id, int mediaType) {
        boolean result = false;
        String table = null, colIdName = null;

        if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
            table = "image_location";
            colIdName = "image_id";
        } else if (mediaType == MediaObject.MEDIA_TYPE_VIDEO) {
            table = "video_location";
            colIdName = "video_id";
        }

        try {
            ContentValues values = new ContentValues();
            values.put(colIdName, media_id);
            values.put("location_id", group_id);

            result = insert(table, values) != -1;
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return result;
    }

    /**
     * Adds a location row built with the same checkNull and trim steps as selectGroupID, so the
     * lookup that follows finds it. A null addr throws inside the try and yields false.
     */
    private boolean insertGroupInfo(Address addr) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("countryname", checkNull(addr.getCountryName()).trim());
            values.put("adminarea", checkNull(addr.getAdminArea()).trim());
            values.put("subadminarea", checkNull(addr.getSubAdminArea()).trim());
            values.put("locality", checkNull(addr.getLocality()).trim());
            values.put("sublocality", checkNull(addr.getSubLocality()).trim());
            values.put("thoroughfare", checkNull(addr.getThoroughfare()).trim());

            result = insert("location", values) != -1;
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return result;
    }

    /**
     * Location pass for the ids tableSync has just added. It reads their coordinates from the
     * media store, reverse-geocodes each valid pair, and then, in one transaction, finds or
     * creates a location row per address and maps the media id to it. For example, id 7 whose
     * address has no row yet gets selectGroupID = 0; insertGroupInfo adds a row, the second
     * selectGroupID returns its new _id, say 3, and image_location gets (7, 3).
     */
    private void locTableSync(int type, ArrayList<Integer> insertArray) {
        // Raised before any work and lowered in the finally block, so locationRelaodTask stays out
        // for the whole pass, even when the pass fails.
        SYNC_LOCATION_TABLE = true;
        Uri uri;
        if (type == MediaObject.MEDIA_TYPE_IMAGE) {
            uri = ImageObject.URI;
        } else {
            uri = VideoObject.URI;
        }

        String[] projection = null;

        ReverseGeocoder geocode = null;

        if (type == MediaObject.MEDIA_TYPE_IMAGE) {
            projection = new String[]{BaseColumns._ID, Media.LATITUDE, Media.LONGITUDE};
        } else if (type == MediaObject.MEDIA_TYPE_VIDEO) {
            projection = new String[]{BaseColumns._ID, Video.Media.LATITUDE, Video.Media.LONGITUDE};
        }

        // insertArray must not be empty, or the selection would read "_id in ()"; tableSync only
        // calls this with new ids.
        StringBuffer buf = new StringBuffer();
        buf.append(BaseColumns._ID);
        buf.append(" in (");
        for (int i = 0; i < insertArray.size(); i++) {
            if (i > 0) {
                buf.append(",");
            }
            buf.append(insertArray.get(i));
        }
        buf.append(")");

        // These terms drop rows with missing or zero coordinates in the query itself;
        // isValidLocation then checks each remaining row.
        if (type == MediaObject.MEDIA_TYPE_IMAGE) {
            buf.append(" and ");
            buf.append(Media.LATITUDE);
            buf.append(" not null and ");
            buf.append(Media.LONGITUDE);
            buf.append(" not null and ");
            buf.append(Media.LATITUDE);
            buf.append(" !=0 and ");
            buf.append(Media.LONGITUDE);
            buf.append(" !=0");
        } else if (type == MediaObject.MEDIA_TYPE_VIDEO) {
            buf.append(" and ");
            buf.append(Video.Media.LATITUDE);
            buf.append(" not null and ");
            buf.append(Video.Media.LONGITUDE);
            buf.append(" not null and ");
            buf.append(Video.Media.LATITUDE);
            buf.append(" !=0 and ");
            buf.append(Video.Media.LONGITUDE);
            buf.append(" !=0");
        }

        try {
            Cursor cursor = mContext.getContentResolver().query(
                    uri,
                    projection,
                    buf.toString(),
                    null,
                    null);

            HashMap<Integer, Double[]> locMap = new HashMap<Integer, Double[]>();

            // 맵에다가 해당 이미지 id와 lat long 값을 매핑
            while (cursor.moveToNext()) {
                // Rows that fail isValidLocation never enter locMap and so get no location
                // mapping.
                if (GalleryUtils.isValidLocation(cursor.getDouble(1), cursor.getDouble(2))) {
                    Double[] temp = new Double[2];
                    temp[0] = cursor.getDouble(1);
                    temp[1] = cursor.getDouble(2);

                    locMap.put(cursor.getInt(0), temp);
                }
            }

            // Closed here by hand because this cursor is not covered by the finally block.
            closeCursor(cursor);

            // The geocoder is built only when there is something to look up; with an empty locMap
            // the lookup loop is skipped, so the null geocode is never used.
            if (locMap.size() > 0) {
                geocode = new ReverseGeocoder(mContext);
            }

            HashMap<Integer, Address> AddressMap = new HashMap<Integer, Address>();

            Set<Integer> keys = locMap.keySet();
            Iterator<Integer> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Integer id = iterator.next();
                Double[] temp = locMap.get(id);

                // All lookups finish before beginTransaction, so the transaction covers only
                // database writes; ids whose lookup returns null get no mapping.
                Address tmpAddr = geocode.lookupAddress(temp[0], temp[1], true);
                if (tmpAddr != null) {
                    AddressMap.put(id, tmpAddr);
                }
            }

            Address address = null;
            int groupid = 0;

            // With foreign keys on, insertGroupMapping accepts only media ids present in image or
            // video and location ids present in location.
            mDB.execSQL(" PRAGMA foreign_keys = ON ");
            beginTransaction();

            keys = AddressMap.keySet();
            iterator = keys.iterator();
            while (iterator.hasNext()) {
                Integer id = iterator.next();

                address = AddressMap.get(id);

                // A -1 from a failed query matches neither branch below, so this id is left
                // unmapped.
                groupid = selectGroupID(address);

                if (groupid > 0) { // 해당 동네의 grouid 가 존재
                    if (!insertGroupMapping(id, groupid, type)) {
                        Log.d(TAG, (type == MediaObject.MEDIA_TYPE_IMAGE ? "image_location" : "video_location") + " Insert Fail");
                    }

                } else if (groupid == 0) { // 해당 동네의 groupid 가 없음
                    if (insertGroupInfo(address)) {
                        groupid = selectGroupID(address);
                        if (groupid > 0) {
                            if (!insertGroupMapping(id, groupid, type)) {
                                Log.d(TAG, (type == MediaObject.MEDIA_TYPE_IMAGE ? "image_location" : "video_location") + " Insert Fail");
                            }
                        }
                    } else {
                        Log.d(TAG, "Location Groupid Insert Fail");
                    }
                }
            }

            setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // An exception before beginTransaction leaves no transaction open, so endTransaction
            // is called only when one is active.
            if (mDB.inTransaction()) {
                endTransaction();
            }
            mDB.execSQL(" PRAGMA foreign_keys = OFF ");
            SYNC_LOCATION_TABLE = false;
        }
    }

    /**
     * Brings image_location or video_location in line with the media-store ids that have
     * coordinates. mediaArray holds those ids and itfsArray the ids already mapped; for example,
     * [4, 7] against [7, 9] geocodes 4 and drops the mapping for 9. Returns true whenever either
     * difference is non-empty, even if geocoding then adds nothing. Only mappings are deleted
     * here; location rows stay.
     */
    private boolean locTableSync(ArrayList<Integer> mediaArray, ArrayList<Integer> itfsArray, int mediaType) {
        ArrayList<Integer> insertArray = getDifferenceSet(mediaArray, itfsArray);
        ArrayList<Integer> deleteArray = getDifferenceSet(itfsArray, mediaArray);

        String table = null, colIdName = null;

        String[] projection = null;

        Cursor cursor = null;

        if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
            table = "image_location";
            projection = new String[]{BaseColumns._ID, Media.LATITUDE, Media.LONGITUDE};
            colIdName = "image_id";
        } else if (mediaType == MediaObject.MEDIA_TYPE_VIDEO) {
            table = "video_location";
            projection = new String[]{BaseColumns._ID, Video.Media.LATITUDE, Video.Media.LONGITUDE};
            colIdName = "video_id";
        }

        Log.d(TAG, "locTableSync::" + table + " Insert cnt->" + insertArray.size());
        Log.d(TAG, "locTableSync::" + table + " Delete cnt->" + deleteArray.size());

        boolean change = false;

        if (deleteArray.size() > 0 || insertArray.size() > 0) {
            change = true;

            ReverseGeocoder geocode = null;
            // Created only when there are ids to geocode; locMap can only fill from insertArray,
            // so a null geocode is never reached.
            if (insertArray.size() > 0) {
                geocode = new ReverseGeocoder(mContext);
            }

            try {
                int id;
                HashMap<Integer, Double[]> locMap = new HashMap<Integer, Double[]>();

                // 맵에다가 해당 이미지 id와 lat long 값을 매핑
                for (int i = 0; i < insertArray.size(); i++) {
                    id = insertArray.get(i);
                    if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
                        // One media-store query per id, each cursor closed before the next; the id
                        // enters the selection as a number taken from the Integer list.
                        cursor = ImageObject.query(
                                mContext.getContentResolver(),
                                projection,
                                BaseColumns._ID + "=" + id,
                                null,
                                null,
                                1);
                    } else if (mediaType == MediaObject.MEDIA_TYPE_VIDEO) {
                        cursor = VideoObject.query(
                                mContext.getContentResolver(),
                                projection,
                                BaseColumns._ID + "=" + id,
                                null,
                                null,
                                1);
                    }

                    while (cursor.moveToNext()) {
                        if (GalleryUtils.isValidLocation(cursor.getDouble(1), cursor.getDouble(2))) {
                            Double[] temp = new Double[2];
                            temp[0] = cursor.getDouble(1);
                            temp[1] = cursor.getDouble(2);

                            locMap.put(id, temp);
                        }
                    }
                    closeCursor(cursor);
                }

                HashMap<Integer, Address> AddressMap = new HashMap<Integer, Address>();

                Set<Integer> keys = locMap.keySet();
                Iterator<Integer> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    Integer idx = iterator.next();
                    Double[] temp = locMap.get(idx);

                    // Ids whose coordinates are rejected or whose lookup gives null stay out of
                    // the mapping table, so the next run finds them in insertArray again and
                    // retries them.
                    Address tmpAddr = geocode.lookupAddress(temp[0], temp[1], true);
                    if (tmpAddr != null) {
                        AddressMap.put(idx, tmpAddr);
                    }
                }

                Address address = null;
                int groupid = 0;

                mDB.execSQL(" PRAGMA foreign_keys = ON ");
                beginTransaction();
                keys = AddressMap.keySet();
                iterator = keys.iterator();
                while (iterator.hasNext()) {
                    Integer idx = iterator.next();
                    address = AddressMap.get(idx);

                    // Same find-or-create steps as in locTableSync(int, ArrayList); a -1 from a
                    // failed query leaves the id unmapped.
                    groupid = selectGroupID(address);
                    if (groupid > 0) { // 해당 동네의 grouid 가 존재
                        if (!insertGroupMapping(idx, groupid, mediaType)) {
                            Log.d(TAG, table + " Insert Fail");
                        }
                    } else if (groupid == 0) { // 해당 동네의 groupid 가 없음
                        if (insertGroupInfo(address)) {
                            groupid = selectGroupID(address);
                            if (groupid > 0) {
                                if (!insertGroupMapping(idx, groupid, mediaType)) {
                                    Log.d(TAG, table + " Insert Fail");
                                }
                            }
                        } else {
                            Log.d(TAG, "Location Groupid Insert Fail");
                        }
                    }
                }

                // Delete List
                if (deleteArray.size() > 0) {
                    for (int i = 0; i < deleteArray.size(); i++) {
                        // Deletes run in the same transaction as the inserts, so a failure
                        // anywhere rolls both back together.
                        delete(table, colIdName + " = ?", new String[]{deleteArray.get(i).toString()});
                    }
                }

                setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                // Guards against an exception thrown before beginTransaction, such as during a
                // media-store query or a lookup.
                if (mDB.inTransaction()) {
                    endTransaction();
                }
                mDB.execSQL(" PRAGMA foreign_keys = OFF ");
            }
        }

        return change;

    }

    public void reloadLocationTable() {
        // Needs mounted storage and a network connection because new mappings depend on reverse
        // geocoding; otherwise no task is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && GalleryUtils.checkInternetConnection(mContext)) {
            new locationRelaodTask().execute();
        }
    }

    /**
     * Maps null and the literal text "null" to "", so absent address parts are stored and matched
     * as empty strings rather than SQL NULL. Any other value is returned unchanged and untrimmed.
     */
    private String checkNull(String s) {
        if (s == null) {
            s = "";
        } else if (s.equals("null")) {
            s = "";
        }

        return s;
    }

    /**
     * SQLiteOpenHelper for itf_gallery.db; it keeps the context so init can read the media store
     * while the database is first created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs once, when the database file does not exist yet, inside the helper's own
         * transaction: it creates every table and index and then seeds image and video.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SQL_CREATES) {
                Log.d("DB Create!->", sql);
                db.execSQL(sql);
            }

            init(db);
        }

        /**
         * Only reruns the creates: missing tables and indexes appear, existing tables keep their
         * columns and rows, and image and video are not reseeded. A column change to an existing
         * table needs its own statement here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            for (String sql : SQL_CREATES) {
                Log.d("DB Create!->", sql);
                db.execSQL(sql);
            }
        }

        /**
         * Fills the image and video tables with the ids currently found in
         * the media store.
         *
         * @param db the database being created
         */
        private void init(SQLiteDatabase db) {

            Cursor cursor = null;
            Cursor subCursor = null;
            // onCreate runs in the helper's own transaction: end only the one begun here
            boolean inTransaction = false;

            try {
                // No bucket filter here: hidden_folders was created just before this and has no
                // rows yet. Ids arrive in date-taken order.
                cursor = ImageObject.query(
                        context.getContentResolver(),
                        new String[]{BaseColumns._ID},
                        null,
                        null,
                        Media.DATE_TAKEN + " asc",
                        0);
                Log.d(TAG, "MediaDB image cnt->" + cursor.getCount());

                subCursor = VideoObject.query(
                        context.getContentResolver(),
                        new String[]{BaseColumns._ID},
                        null,
                        null,
                        Video.Media.DATE_TAKEN + " asc",
                        0);
                Log.d(TAG, "MediaDB video cnt->" + subCursor.getCount());

                // The transaction starts only after both queries succeed; an earlier failure
                // leaves image and video empty, and a later dbRelaodTask run fills them through
                // tableSync.
                db.beginTransaction();
                inTransaction = true;

                ContentValues cv;

                // images
                while (cursor.moveToNext()) {
                    cv = new ContentValues();

                    cv.put(BaseColumns._ID, cursor.getInt(0));
                    db.insert("image", null, cv);
                }

                // videos
                while (subCursor.moveToNext()) {
                    cv = new ContentValues();

                    cv.put(BaseColumns._ID, subCursor.getInt(0));
                    db.insert("video", null, cv);
                }

                // An exception from any insert skips this, so the finally block rolls back all
                // seeded rows together.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (inTransaction) {
                    db.endTransaction();
                }
                Utils.closeSilently(cursor);
                Utils.closeSilently(subCursor);
            }
        }
    }

    /**
     * Background sync of the image and video id tables with the media store, leaving out hidden
     * buckets; the result says whether any row was added or removed.
     */
    private class dbRelaodTask extends AsyncTask<Void, Void, Boolean> {

        public dbRelaodTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean change = false;
            Cursor cursor = null, cursor1 = null, cursor2 = null;
            try {
                // Opens through the outer adapter, replacing its mHelper and mDB; the finally
                // block closes that connection, so a caller sharing this adapter sees its
                // connection swapped and then closed.
                open();
                String hidden = "SELECT bucket_id FROM hidden_folders";
                cursor = query(hidden);
                // The SQL string is reused to build the id list: with hidden buckets 11 and 42 it
                // becomes "bucket_id not in (11,42) ", and with none it stays empty.
                hidden = "";

                while (cursor.moveToNext()) {
                    if (hidden.length() > 0) {
                        hidden += ",";
                    }
                    hidden += cursor.getString(0);
                }

                if (hidden.length() > 0) {
                    hidden = new StringBuilder("bucket_id not in (").append(hidden).append(") ").toString();
                }

                closeCursor(cursor);

                ArrayList<Integer> mImageArray = null, mVideoArray = null;

                // Hidden media are left out of mImageArray, so tableSync deletes them from image,
                // and with foreign keys on their album, tag and location rows go too.
                cursor = ImageObject.query(
                        mContext.getContentResolver(),
                        new String[]{BaseColumns._ID},
                        hidden,
                        null,
                        null,
                        0);

                mImageArray = cusorToArray(cursor);
                closeCursor(cursor);

                cursor1 = select("image", new String[]{BaseColumns._ID},
                        null, null,
                        null, null, null, null);

                ArrayList<Integer> mImageArrayTable = cusorToArray(cursor1);
                change = tableSync(mImageArray, mImageArrayTable, "image");
                closeCursor(cursor1);

                cursor2 = VideoObject.query(
                        mContext.getContentResolver(),
                        new String[]{BaseColumns._ID},
                        hidden,
                        null,
                        null,
                        0);

                mVideoArray = cusorToArray(cursor2);
                closeCursor(cursor2);

                cursor2 = select("video", new String[]{BaseColumns._ID},
                        null, null,
                        null, null, null, null);

                ArrayList<Integer> mVideoArrayTable = cusorToArray(cursor2);
                // |= keeps the result true if either the image pass or the video pass changed
                // something.
                change |= tableSync(mVideoArray, mVideoArrayTable, "video");

            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                // cursor and cursor2 were already closed above; closeCursor ignores errors, so
                // closing them again has no effect.
                closeCursor(cursor);
                closeCursor(cursor1);
                closeCursor(cursor2);

                close();
            }
            return change;
        }

        @Override
        protected void onPostExecute(Boolean change) {
            super.onPostExecute(change);

            // Runs on the main thread. The listeners are static fields on the activities and may
            // be null; each is checked, and any exception from a callback is only logged.
            if (change) {
                try {
                    if (MainActivity.AlbumListener != null) {
                        MainActivity.AlbumListener.onChanged();
                    }

                    if (MainActivity.TagListener != null) {
                        MainActivity.TagListener.onChanged();
                    }

                    if(MainActivity.LocationListener != null){
                        MainActivity.LocationListener.onChanged();
                    }

                    if (ImageGridActivity.LocationListener != null) {
                        ImageGridActivity.LocationListener.onChanged();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Background pass that fills and prunes image_location and video_location from media-store
     * rows with coordinates; only MainActivity.LocationListener is told about changes.
     */
    private class locationRelaodTask extends AsyncTask<Void, Void, Boolean> {

        public locationRelaodTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean change = false;
            // Skips the whole run and returns false while locTableSync(int, ArrayList) holds
            // SYNC_LOCATION_TABLE.
            if (!SYNC_LOCATION_TABLE) {
                Cursor cursor = null, cursor1 = null, cursor2 = null, cursor3 = null;
                try {

                    open();
                    String hidden = "SELECT bucket_id FROM hidden_folders";
                    cursor = query(hidden);

                    hidden = "";
                    while (cursor.moveToNext()) {
                        if (hidden.length() > 0) {
                            hidden += ",";
                        }
                        hidden += cursor.getString(0);
                    }

                    if(hidden.length() > 0 ){
                        // Ends with " and " so the coordinate terms below can follow directly,
                        // giving for example "bucket_id not in (11) and latitude not null and
                        // ..."; with no hidden buckets the selection starts at the coordinate
                        // terms.
                        hidden = new StringBuilder("bucket_id not in (").append(hidden).append(") and ").toString();
                    }

                    closeCursor(cursor);

                    ArrayList<Integer> mLocImageAry = null;
                    ArrayList<Integer> mLocVideoAry = null;

                    // 이미지의 위치정보에 대한 맵핑 데이터 삽입
                    cursor = ImageObject.query(
                            mContext.getContentResolver(),
                            new String[]{BaseColumns._ID},
                            new StringBuilder().append(hidden).append(Media.LATITUDE).append(" not null and ").append(Media.LONGITUDE).append(" not null and ").append(Media.LATITUDE).append(" !=0 and ").append(Media.LONGITUDE).append(" !=0").toString(),
                            null,
                            null,
                            0);
                    // Ids of visible images with coordinates; hidden ones drop out here, so
                    // locTableSync deletes their existing mappings.
                    mLocImageAry = cusorToArray(cursor);
                    closeCursor(cursor);

                    // Ids already mapped; comparing them with mLocImageAry yields the ids to
                    // geocode and the ids to drop.
                    cursor1 = select("image_location", new String[]{"image_id"},
                            null, null,
                            null, null, null, null);
                    ArrayList<Integer> mLocImageArrayTable = cusorToArray(cursor1);

                    change = locTableSync(mLocImageAry, mLocImageArrayTable, MediaObject.MEDIA_TYPE_IMAGE);
                    closeCursor(cursor1);

                    cursor2 = VideoObject.query(
                            mContext.getContentResolver(),
                            new String[]{BaseColumns._ID},
                            new StringBuilder().append(hidden).append(Video.Media.LATITUDE).append(" not null and ").append(Video.Media.LONGITUDE).append(" not null and ").append(Video.Media.LATITUDE).append(" !=0 and ").append(Video.Media.LONGITUDE).append(" !=0").toString(),
                            null,
                            null,
                            0);

                    mLocVideoAry = cusorToArray(cursor2);
                    closeCursor(cursor2);

                    cursor3 = select("video_location", new String[]{"video_id"},
                            null, null,
                            null, null, null, null);
                    ArrayList<Integer> mLocVideoArrayTable = cusorToArray(cursor3);
                    // |= keeps the result true if either the image pass or the video pass changed
                    // a mapping.
                    change |= locTableSync(mLocVideoAry, mLocVideoArrayTable, MediaObject.MEDIA_TYPE_VIDEO);

                } catch (Exception e) {
                    Log.w(TAG, e);
                } finally {
                    closeCursor(cursor);
                    closeCursor(cursor1);
                    closeCursor(cursor2);
                    closeCursor(cursor3);

                    close();
                }
            }

            return change;
        }

        @Override
        protected void onPostExecute(Boolean change) {
            super.onPostExecute(change);

            if (change) {
                try {
                    // Only the location view is refreshed, since this task changes only the
                    // location and mapping tables.
                    if (MainActivity.LocationListener != null) {
                        MainActivity.LocationListener.onChanged();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }
}
