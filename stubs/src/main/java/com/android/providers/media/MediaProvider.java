/*
 * Stand-in for the device's media store (the MediaStore provider, authority "media"), which Robolectric lacks.
 * Serves Images.Media, Video.Media, Audio.Media and Audio.Albums from SQLite, and MediaStore's "scan_file" call,
 * which indexes a file as the device's media scanner does.
 * Register it with Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URIs are content://media/VOLUME/{images,video,audio}/media[/ID] and content://media/VOLUME/audio/albums[/ID].
 * All media rows live in one table, told apart by media_type (1 image, 2 audio, 3 video).
 */
public class MediaProvider extends ContentProvider {

    private static final String TAG = "MediaProvider";

    private static final List<String> KINDS = Arrays.asList("images", "audio", "video");

    private static final String ALBUMS = "(SELECT album_id AS _id, album, artist, album_key, count(*) AS numsongs,"
            + " NULL AS album_art FROM files WHERE media_type=2 GROUP BY album_id)";

    /** What readMedia asks MediaMetadataRetriever for, in this order. */
    private static final int[] META = { MediaMetadataRetriever.METADATA_KEY_DURATION,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            MediaMetadataRetriever.METADATA_KEY_LOCATION, MediaMetadataRetriever.METADATA_KEY_DATE,
            MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                        + " latitude DOUBLE, longitude DOUBLE, description TEXT, isprivate INTEGER,"
                        + " mini_thumb_magic INTEGER, duration INTEGER, resolution TEXT, tags TEXT, category TEXT,"
                        + " language TEXT, bookmark INTEGER, artist TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, is_music INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** media_type of a URI's kind: 1 images, 2 audio, 3 video. */
    private static int type(Uri uri) {
        // A kind other than images, audio or video gives 0 here, so such URIs match rows with
        // media_type=0 instead of failing as unknown URIs, as the device's provider does.
        return KINDS.indexOf(uri.getPathSegments().get(1)) + 1;
    }

    private static boolean isAlbums(Uri uri) {
        return "albums".equals(uri.getPathSegments().get(2));
    }

    /** The rows a URI names, and the caller's selection in parentheses, as the device's provider builds it. */
    private static String where(Uri uri, String selection) {
        String w = isAlbums(uri) ? "1" : "media_type=" + type(uri);
        if (uri.getPathSegments().size() > 3) {
            w += " AND _id=" + ContentUris.parseId(uri);
        }
        return TextUtils.isEmpty(selection) ? w : w + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(isAlbums(uri) ? ALBUMS : "files", projection,
                where(uri, selection), selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        boolean item = uri.getPathSegments().size() > 3;
        if (item && !isAlbums(uri)) {
            Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return "vnd.android.cursor." + (item ? "item/" : "dir/")
                + (isAlbums(uri) ? "albums" : new String[] { "image", "audio", "video" }[type(uri) - 1]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        ContentValues cv = path != null ? pathValues(new File(path)) : new ContentValues();
        cv.put("date_added", System.currentTimeMillis() / 1000);
        cv.putAll(values);
        cv.put("media_type", type(uri));
        long id = mHelper.getWritableDatabase().insert("files", null, cv);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update("files", values, where(uri, selection), selectionArgs);
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** Deletes the rows and, as the device does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String w = where(uri, selection);
        Cursor c = db.query("files", new String[] { "_data" }, w, selectionArgs, null, null, null);
        ArrayList<File> files = new ArrayList<File>();
        while (c.moveToNext()) {
            files.add(new File(c.getString(0)));
        }
        c.close();
        int n = db.delete("files", w, selectionArgs);
        for (File f : files) {
            f.delete();
        }
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** MediaStore.scanFile and MediaScannerConnection call "scan_file" with the path and read the URI back. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        }
        return out;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** The columns a file's path gives: name, title, folder as bucket, size and time. */
    private static ContentValues pathValues(File f) {
        ContentValues cv = new ContentValues();
        String name = f.getName();
        File dir = f.getParentFile();
        cv.put("_data", f.getAbsolutePath());
        cv.put("_display_name", name);
        cv.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        cv.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        cv.put("bucket_display_name", dir.getName());
        cv.put("_size", f.length());
        cv.put("date_modified", f.lastModified() / 1000);
        return cv;
    }

    /**
     * Indexes an image, video or audio file, or updates its row, and returns the item's URI.
     * A file that is gone loses its row, and gives null, as do files of other types.
     */
    private Uri scan(File f) {
        String path = f.getAbsolutePath();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                : mime.startsWith("video/") ? 3 : 0;
        if (type == 0) {
            return null;
        }
        Uri base = new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }[type - 1];
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (!f.isFile()) {
            if (db.delete("files", "_data=?", new String[] { path }) > 0) {
                notifyChange(base);
            }
            return null;
        }
        ContentValues cv = pathValues(f);
        cv.put("mime_type", mime);
        cv.put("media_type", type);
        if (type == 1) {
            readImage(path, cv);
        } else {
            readMedia(path, type, cv);
        }
        Cursor c = db.query("files", new String[] { "_id" }, "_data=?", new String[] { path }, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id < 0) {
            cv.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("files", null, cv);
        } else {
            db.update("files", cv, "_id=" + id, null);
        }
        Uri item = ContentUris.withAppendedId(base, id);
        notifyChange(item);
        return item;
    }

    /** Width and height from the bitmap's bounds; orientation, GPS and date taken from EXIF. */
    private static void readImage(String path, ContentValues cv) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        cv.put("width", o.outWidth);
        cv.put("height", o.outHeight);
        long taken = new File(path).lastModified();
        try {
            ExifInterface exif = new ExifInterface(path);
            int r = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            cv.put("orientation", r == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : r == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : r == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            float[] ll = new float[2];
            if (exif.getLatLong(ll)) {
                cv.put("latitude", ll[0]);
                cv.put("longitude", ll[1]);
            }
            String dt = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (dt == null) {
                dt = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (dt != null) {
                taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dt).getTime();
            }
        } catch (Exception e) {
            Log.w(TAG, "no exif: " + path, e);
        }
        cv.put("datetaken", taken);
    }

    /** Duration, size, place and date of a video; title, artist and album of a song (else its name and folder). */
    private static void readMedia(String path, int type, ContentValues cv) {
        String[] m = new String[META.length];
        try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
            r.setDataSource(path);
            for (int i = 0; i < m.length; i++) {
                m[i] = r.extractMetadata(META[i]);
            }
        } catch (Exception e) {
            Log.w(TAG, "no metadata: " + path, e);
        }
        cv.put("duration", m[0]);
        long taken = new File(path).lastModified();
        if (type == 3) {
            cv.put("width", m[1]);
            cv.put("height", m[2]);
            cv.put("resolution", m[1] == null ? null : m[1] + "x" + m[2]);
            Matcher loc = Pattern.compile("([+-][0-9.]+)([+-][0-9.]+)").matcher(m[3] == null ? "" : m[3]);
            if (loc.find()) {
                cv.put("latitude", Double.parseDouble(loc.group(1)));
                cv.put("longitude", Double.parseDouble(loc.group(2)));
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                taken = m[4] == null ? taken : f.parse(m[4]).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "bad date: " + m[4]);
            }
        } else {
            String album = m[7] != null ? m[7] : cv.getAsString("bucket_display_name");
            if (m[5] != null) {
                cv.put("title", m[5]);
            }
            cv.put("artist", m[6] != null ? m[6] : MediaStore.UNKNOWN_STRING);
            cv.put("album", album);
            cv.put("album_key", album.toLowerCase(Locale.ROOT));
            cv.put("album_id", album.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff);
            cv.put("is_music", 1);
        }
        cv.put("datetaken", taken);
    }
}
