/*
 * Holds one gallery image or video record copied from MediaStore columns and passes it between
 * components as a Parcelable. Subclasses supply the content URI, cursor parsing, refresh and file
 * operations. This class builds cache keys and labelled "name : value" detail text, adding EXIF
 * lines for JPEG images and a reverse-geocoded address when the location is valid. It also reads
 * and writes the app's own memo, voice memo, tag and album rows through a caller-opened DBAdapter,
 * and a process-wide serial stamps mDataVersion whenever cursor data changes.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.format.Formatter;

import kr.co.cyroza.gallery.droid.R;
import android.util.Log;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;
import kr.co.cyroza.gallery.droid.util.TagManager;

public class MediaObject  implements Parcelable {

    private static final String TAG = "MediaObject";

    /**
     * Capability bits for getSupportedOperations; each is a distinct power of two, so they can be
     * OR-ed together and tested with a mask.
     */
    public static final int SUPPORT_DELETE    = 0x001;
    public static final int SUPPORT_ROTATE    = 0x002;
    public static final int SUPPORT_SHARE     = 0x004;
    public static final int SUPPORT_SHOW_ON_MAP = 0x008;
    public static final int SUPPORT_SETAS     = 0x010;
    public static final int SUPPORT_EDIT      = 0x020;
    public static final int SUPPORT_COPYTO    = 0x040;
    public static final int SUPPORT_MOVETO    = 0x080;
    public static final int SUPPORT_ALBUM     = 0x100;
    public static final int SUPPORT_TAG       = 0x200;
    public static final int SUPPORT_MEMO      = 0x400;
    public static final int SUPPORT_DETAILINFO= 0x1000;
    public static final int SUPPORT_SLIDESHOW = 0x800;
    public static final int SUPPORT_CROP      = 0x2000;

    /**
     * All 32 bits set, which is -1 as an int, so it passes any mask test.
     */
    public static final int SUPPORT_ALL      = 0xffffffff;

    /**
     * Column positions within a cursor projection, used when copying a row into the fields below.
     */
    public static final int INDEX_ID                       =  0;
    public static final int INDEX_TITLE                    =  1;
    public static final int INDEX_MIME_TYPE                =  2;
    public static final int INDEX_LATITUDE                 =  3;
    public static final int INDEX_LONGITUDE                =  4;
    public static final int INDEX_DATE_TAKEN               =  5;
    public static final int INDEX_DATE_ADDED               =  6;
    public static final int INDEX_DATE_MODIFIED            =  7;
    public static final int INDEX_DATA                     =  8;
    public static final int INDEX_ORIENTATION              =  9;
    /**
     * Orientation and duration share position 9, so a single projection can hold only one of them
     * in that slot.
     */
    public static final int INDEX_DURATION                 =  9;
    public static final int INDEX_DISPLAY_NAME             = 10;
    public static final int INDEX_BUCKET_ID                = 11;
    public static final int INDEX_BUCKET_DISPLAY_NAME      = 12;
    public static final int INDEX_SIZE                     = 13;
    public static final int INDEX_DESCRIPTION              = 14;

    /**
     * Media types are separate bits, so MEDIA_TYPE_ALL is 6 and matches both images (2) and videos
     * (4) in a mask test.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE   = 2;
    public static final int MEDIA_TYPE_VIDEO   = 4;
    public static final int MEDIA_TYPE_ALL    = MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO;

    public int mType;
    public long mId;
    public long mDate_Taken;
    public long mDate_Added;
    public long mDate_Modified;
    public long mSize;
    public long mBucket_Id;
    /**
     * Stays 0 until the first detected change; nextVersionNumber starts at 1, so any stamped
     * version is nonzero.
     */
    public long mDataVersion = 0;
    public String mDisplay_Name;
    public String mData;
    public String mMime_Type;
    public String mTitle;
    public String mBucket_Display_Name;
    public String mDescription;
    public double mLatitude ;
    public double mLongitude;
    public int mOrientation;
    public int mDuration;
    /**
     * Built lazily by getExif and not written to the parcel, so an unparcelled copy extracts EXIF
     * again on first use.
     */
    protected MediaExif mExifInfo;

    public MediaObject() {
    }

    public MediaObject(Parcel in) {
        // Restores fields in the same order writeToParcel wrote them.
        readFromParcel( in );
    }

    @Override
    public int hashCode() {
        // Hashes by file path only, so two objects for the same path share a bucket; a null path
        // hashes to 0.
        return mData != null ? mData.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values carry no names, so this order must match readFromParcel exactly; adding or
        // reordering a field on one side shifts every later value.
        dest.writeLong( mId );
        dest.writeString( mData);
        dest.writeInt( mType );
        dest.writeString( mDisplay_Name );
        dest.writeLong( mDate_Taken );
        dest.writeLong( mDate_Added );
        dest.writeLong( mDate_Modified );
        dest.writeString( mMime_Type );
        dest.writeLong( mSize );
        dest.writeString( mTitle );
        dest.writeLong( mBucket_Id );
        dest.writeString( mBucket_Display_Name );
        dest.writeString( mDescription );
        dest.writeDouble( mLongitude );
        dest.writeDouble( mLatitude );
        dest.writeInt( mOrientation );
        dest.writeInt( mDuration);
        dest.writeLong( mDataVersion );
    }

    private void readFromParcel(Parcel in) {
        mId = in.readLong();
        mData = in.readString();
        mType = in.readInt();
        mDisplay_Name = in.readString();
        mDate_Taken = in.readLong();
        mDate_Added = in.readLong();
        mDate_Modified = in.readLong();
        mMime_Type = in.readString();
        mSize = in.readLong();
        mTitle = in.readString();
        mBucket_Id = in.readLong();
        mBucket_Display_Name = in.readString();
        mDescription = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mOrientation = in.readInt();
        mDuration = in.readInt();
        mDataVersion = in.readLong();
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses return an OR of SUPPORT_* bits; 0 means no operation is offered.
     */
    public int getSupportedOperations() {
        return 0;
    }

    public void rotate(Context context, int degrees) {
        throw new UnsupportedOperationException();
    }

    public void delete(Context context) {
        throw new UnsupportedOperationException();
    }

    public boolean copyTo(Context context ) {
        // Success is judged only by FileManager returning a non-null path for the copy.
        String newFile = FileManager.copyFile(  mData );
        return newFile != null ;
    }

    public boolean moveTo(Context context ) {
        return FileManager.moveFile( context, this );
    }

    public boolean moveToLock(Context context ) {
        return FileManager.moveToLock( context, this );
    }

    public boolean addToAlbum( Context context ) {
        // The row id and media type are passed so the album link can target the image or video
        // table.
        return AlbumManager.update( context, mId, mType );
    }

    public boolean addToTag( Context context ) {
        return TagManager.update( context, mId, mType);
    }

    public long getDBKeyValue() {
        // The display name's hash is widened to long and the byte size is added, e.g. a hash of
        // 100 and a size of 2048 give 2148. A null display name throws a NullPointerException
        // here.
        return (long)mDisplay_Name.hashCode() + mSize;
    }

    public String getThumbnailKey() {
        // Path, size and orientation together, e.g. "/sdcard/a.jpg_2048_90", so rotating the file
        // or changing its size yields a new thumbnail key.
        return mData + "_" + mSize + "_" + mOrientation;
    }

    public String getVoiceMemoPath(Context context) {
      // The file name comes from getDBKeyValue, so the path depends on the display name and size
      // rather than the row id.
      return context.getExternalCacheDir().getAbsolutePath() + "/voicememo/" + String.valueOf(getDBKeyValue()) + ".amr";
    }

    protected void updateContent(Cursor cursor) {
        // The version moves only when the subclass reports that the cursor changed something,
        // letting callers compare versions to detect stale data.
        if (updateFromCursor(cursor)) mDataVersion = nextVersionNumber();
    }

    protected boolean updateFromCursor(Cursor cursorIn) {
        throw new UnsupportedOperationException();
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    /**
     * Shared by every instance and changed only inside the synchronized nextVersionNumber.
     */
    private static long sVersionSerial = 0;

    /**
     * Update the current content according to the Mediastore's Uri
     */
    public boolean update(Context context, ContentValues values) {
        // Writes only to the row whose _id equals mId under the subclass's content URI; the base
        // getContentUri throws, so this needs a subclass.
        int cnt = context.getContentResolver().update( getContentUri(), values,
                BaseColumns._ID+"=?", new String[]{ String.valueOf(mId) } );
        // The in-memory copy is reloaded only when the provider reports at least one changed row.
        if ( cnt > 0 )
            refresh( context );

        return cnt > 0 ;
    }

    /**
     * Refresh the current content with its metadata's info.
     */
    public void refresh(Context context) {
        throw new UnsupportedOperationException();
    }

    public static synchronized long nextVersionNumber() {
        // Pre-increment, so the first call returns 1 and each later call returns a larger value.
        return ++sVersionSerial;
    }

    protected MediaExif getExif() {
        // EXIF is read from the file at mData only once; later calls reuse the cached object.
        if (null == mExifInfo ) {
            mExifInfo = new MediaExif();
            mExifInfo.extractExifInfo( mData );
        }
        return mExifInfo;
    }

    public void updateExifInfo(Context context, String exifKey, String exifValue) {
        throw new UnsupportedOperationException();
    }

    public String getDetailInfo(Context context) {

        StringBuffer buff = new StringBuffer();

        // Videos list duration first and never EXIF; every other type lists MIME type, size and
        // folder, then EXIF for JPEG, then the dates.
        if (mType == MEDIA_TYPE_VIDEO) {
            buff.append(getValue(context, INDEX_DETAIL_DURATION));
            buff.append(getValue(context, INDEX_DETAIL_MIMETYPE));
            buff.append(getValue(context, INDEX_DETAIL_SIZE));
            buff.append(getValue(context, INDEX_DETAIL_PATH));
            buff.append(getValue(context, INDEX_DETAIL_DATE_ADDED));
            buff.append(getValue(context, INDEX_DETAIL_DATE_MODIFIED));

        }
        else {
            buff.append(getValue(context, INDEX_DETAIL_MIMETYPE));
            buff.append(getValue(context, INDEX_DETAIL_SIZE));
            buff.append(getValue(context, INDEX_DETAIL_PATH));
            // The MIME comparison ignores case, so "IMAGE/JPEG" also gets EXIF lines.
            if ( mMime_Type != null && mMime_Type.equalsIgnoreCase( "image/jpeg") ) {
                buff.append( getExif().getExifInfo(context) );
                buff.append("\n");
            }
            buff.append(getValue(context, INDEX_DETAIL_DATE_ADDED));
            buff.append(getValue(context, INDEX_DETAIL_DATE_MODIFIED));

        }

        // Each getValue line ends with a newline, so trim removes the final one.
        return  buff.toString().trim();
    }

    public String getShortExifInfo (Context context) {

        // Videos return only the formatted duration line; non-JPEG images return an empty string.
        if (mType == MEDIA_TYPE_VIDEO) {
            return getValue(context, INDEX_DETAIL_DURATION).trim();
        }

        if ( mMime_Type != null && mMime_Type.equalsIgnoreCase( "image/jpeg") ) {
            return getExif().getShortExifInfo(context);
        }

        return "";

    }

    public String[] getDBinfo(Context context, int count) {

        // Returns null when mId is 0, before any database access.
        if ( mId == 0 )
            return null;

        DBAdapter dbAdapter = new DBAdapter(context);
        String[] result = null;

        try {

            dbAdapter.open();

            // Slots 0 and 1 are always filled with memo and tags, so count must be at least 2;
            // slot 2 holds the address, 3 the albums and 4 the voice memo byte length as text.
            result = new String[count];

            result[0] = seletMemo(dbAdapter);
            result[1] = seletTag(dbAdapter);

            // Slot 2 stays null when the location is invalid.
            if ( count > 2 && GalleryUtils.isValidLocation(mLatitude,mLongitude) ) {
                ReverseGeocoder rGC = new ReverseGeocoder(context);
                result[2] = rGC.getStrFullAddress( mLatitude, mLongitude);
            }
            if ( count > 3 )
                result[3] = seletAlbum(dbAdapter);
            if ( count > 4 ) {
                result[4] =  Integer.toString( haveVoiceMemo(dbAdapter));
            }
        }catch ( Exception e) {
            // Any failure is logged and the partly filled array is still returned.
            Log.w(TAG, e);
        }finally {
            try {
                // Close errors are ignored so they cannot replace the result.
                dbAdapter.close();
            } catch (Exception e1) {
            }
        }

        return result;
    }

    public String getWholeInfo(Context context) {

        StringBuffer buff = new StringBuffer();

        if (mType == MEDIA_TYPE_VIDEO) {
            buff.append(getValue(context, INDEX_DETAIL_DURATION));
            buff.append(getValue(context, INDEX_DETAIL_MIMETYPE));
            buff.append(getValue(context, INDEX_DETAIL_SIZE));
            buff.append(getValue(context, INDEX_DETAIL_PATH));
            buff.append(getValue(context, INDEX_DETAIL_DATE_ADDED));
            buff.append(getValue(context, INDEX_DETAIL_DATE_MODIFIED));

        }
        else {
            buff.append(getValue(context, INDEX_DETAIL_MIMETYPE));
            buff.append(getValue(context, INDEX_DETAIL_SIZE));
            buff.append(getValue(context, INDEX_DETAIL_PATH));
            if ( mMime_Type != null && mMime_Type.equalsIgnoreCase( "image/jpeg") ) {
                buff.append( getExif().getExifInfo(context) );
                buff.append("\n");
            }
            buff.append(getValue(context, INDEX_DETAIL_DATE_ADDED));
            buff.append(getValue(context, INDEX_DETAIL_DATE_MODIFIED));

        }

        // After the file details, each database-derived line below is added only when its value is
        // non-empty.
        DBAdapter dbAdapter = new DBAdapter(context);

        try {

            dbAdapter.open();

            String value = seletMemo(dbAdapter);
            if ( null != value && value.length() > 0 )
                buff.append(getValue(context, INDEX_DETAIL_MEMO, value));

            value = seletTag(dbAdapter);
            if ( null != value && value.length() > 0 )
                buff.append(getValue(context, INDEX_DETAIL_TAG, value));

            value = seletAlbum(dbAdapter);
            if ( null != value && value.length() > 0 )
                buff.append(getValue(context, INDEX_DETAIL_ALBUM, value));

            // The address line is built directly because the location value comes from the
            // geocoder instead of a field.
            if ( GalleryUtils.isValidLocation(mLatitude,mLongitude) ) {
                ReverseGeocoder rGC = new ReverseGeocoder(context);
                buff.append(String.format("%s : %s\n", getDetailsName(context, INDEX_DETAIL_LOCATION),
                        rGC.getStrFullAddress( mLatitude, mLongitude)));
            }

        }catch ( Exception e) {
            Log.w(TAG, e);
        }finally {
            try {
                dbAdapter.close();
            } catch (Exception e1) {
            }
        }

        return  buff.toString().trim();
    }


    /**
     * Returns an empty string for a null or empty value, so callers can append without checking.
     */
    protected String getValue(Context context, int index, String value) {
        StringBuffer strBf = new StringBuffer();

        if (value != null && value.length() > 0) {
            strBf.append(String.format("%s : %s\n", getDetailsName(context, index), value));
        }

        return strBf.toString();

    }
    /**
     * These indexes select both the value in getValue and its label in getDetailsName.
     */
    public static final int INDEX_DETAIL_TITLE = 0;
    public static final int INDEX_DETAIL_DESCRIPTION = 1;
    public static final int INDEX_DETAIL_LOCATION = 2;
    public static final int INDEX_DETAIL_DURATION = 3;
    public static final int INDEX_DETAIL_MIMETYPE = 4;
    public static final int INDEX_DETAIL_SIZE = 5;
    public static final int INDEX_DETAIL_PATH = 6;
    public static final int INDEX_DETAIL_ORIENTATION = 7;
    public static final int INDEX_DETAIL_MEMO = 8;
    public static final int INDEX_DETAIL_TAG = 9;
    public static final int INDEX_DETAIL_ALBUM = 10;
    public static final int INDEX_DETAIL_DATE_ADDED = 11;
    public static final int INDEX_DETAIL_DATE_MODIFIED = 12;


    protected String getValue(Context context, int index) {
        String value = null;
        StringBuffer strBf = new StringBuffer();
        // Indexes without a case here (title, location, memo, tag, album) leave value null, so the
        // result is an empty string.
        switch (index) {
            case INDEX_DETAIL_MIMETYPE:
                value = mMime_Type;
                break;
            case INDEX_DETAIL_DESCRIPTION:
                value = mDescription;
                break;
            case INDEX_DETAIL_DURATION:
                value = GalleryUtils.formatDuration(context, mDuration);
                break;
            case INDEX_DETAIL_SIZE:
                value =  Formatter.formatFileSize(context, mSize);
                break;
            case INDEX_DETAIL_PATH:
                try {
                    // Keeps only the folder part, e.g. "/sdcard/DCIM/a.jpg" becomes
                    // "/sdcard/DCIM". With no slash, lastIndexOf gives -1 and substring throws;
                    // that exception, like one from a null path, is swallowed and the line is left
                    // out.
                    value = mData.substring(0, mData.lastIndexOf("/"));
                } catch (Exception e) { }
                break;
            case INDEX_DETAIL_ORIENTATION:
                value = String.valueOf(mOrientation);
                break;
            case INDEX_DETAIL_DATE_ADDED:
                value = GalleryUtils.formatDate(mDate_Added).toString();
                break;
            case INDEX_DETAIL_DATE_MODIFIED:
                value = GalleryUtils.formatDate(mDate_Modified).toString();
                break;
        }
        if (value != null) {
            strBf.append(String.format("%s : %s\n", getDetailsName(context, index), value));
        }
        return strBf.toString();

    }

    private String getDetailsName(Context context, int index) {
        // An index without a case returns an empty label.
        String name = "";
        switch (index) {
            case INDEX_DETAIL_TITLE:
                name = context.getString(R.string.title);
                break;
            case INDEX_DETAIL_DESCRIPTION:
                name = context.getString(R.string.description);
                break;
            case INDEX_DETAIL_LOCATION:
                name = context.getString(R.string.location);
                break;
            case INDEX_DETAIL_MIMETYPE:
                name = context.getString(R.string.mimetype);
                break;
            case INDEX_DETAIL_DURATION:
                name = context.getString(R.string.duration);
                break;
            case INDEX_DETAIL_SIZE:
                name = context.getString(R.string.file_size);
                break;
            case INDEX_DETAIL_PATH:
                name = context.getString(R.string.path);
                break;
            case INDEX_DETAIL_ORIENTATION:
                name = context.getString(R.string.orientation);
                break;
            case INDEX_DETAIL_MEMO:
                name = context.getString(R.string.memo);
                break;
            case INDEX_DETAIL_TAG:
                name = context.getString(R.string.tag);
                break;
            case INDEX_DETAIL_ALBUM:
                name = context.getString(R.string.album);
                break;
            case INDEX_DETAIL_DATE_ADDED:
                name = context.getString(R.string.date_added);
                break;
            case INDEX_DETAIL_DATE_MODIFIED:
                name = context.getString(R.string.date_modified);
                break;
        }
        return name;
    }


    public String seletMemo(DBAdapter dbAdapter) {

        // Memo data lives in a table named for the media type, keyed by the MediaStore id.
        String tblName = mType == MEDIA_TYPE_VIDEO ? "video" : "image";

        String sql = "select text_memo"
                + " from " + tblName
                + " where _id = " + mId;

        // Returns "" when no row exists or the query fails; a NULL column returns null from
        // getString.
        String value = "";
        Cursor cursor = null;
        try {

            cursor = dbAdapter.query( sql);

            if (cursor.moveToNext()) {
                value = cursor.getString(0);
            }

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.closeCursor(cursor);
        }

        return value ;
    }


    public boolean updateMemo(DBAdapter dbAdapter, String memo) {
        String tblName = mType == MEDIA_TYPE_VIDEO ? "video" : "image";
        boolean result = false;
        Cursor cursor = null;
        boolean flag_update = true;

        // count(*) always yields one row, so the row count decides between updating and inserting.
        String sql = "select count(*) from " + tblName  + " where _id = " + mId;

        try {

            cursor = dbAdapter.query(sql);
            if (cursor.moveToNext()) {
                flag_update = cursor.getInt(0) > 0  ;
            }
            dbAdapter.closeCursor(cursor);
            // Cleared so the finally block does not close the same cursor a second time.
            cursor = null ;

            // The count query runs before the transaction starts, so only the write is inside it.
            dbAdapter.beginTransaction();

            ContentValues initialValues = new ContentValues();
            initialValues.put("text_memo", memo);

            if (flag_update) {
                dbAdapter.update(tblName, initialValues, "_id = ? ", new String[]{ String.valueOf(mId) } );
            } else {
                // A new row is given the media id as its _id so later lookups by mId find it.
                initialValues.put("_id", mId);
                int id = (int)dbAdapter.insert(tblName, initialValues);
            }

            dbAdapter.setTransactionSuccessful();

            // True only once the transaction has been marked successful.
            result = true;

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.endTransaction();
            dbAdapter.closeCursor( cursor);
        }

        return result;
    }

    public int haveVoiceMemo(DBAdapter dbAdapter) {
        String tblName = mType == MEDIA_TYPE_VIDEO ? "video" : "image";

        // SQLite length() on a blob gives its byte count, so the voice memo is measured without
        // loading it.
        String sql = "select length(voice_memo"
                + ") from " + tblName
                + " where _id = " + mId;

        // Stays 0 when no row exists or the query fails; a NULL column also reads as 0 through
        // getInt.
        int value = 0;
        Cursor cursor = null;
        try {

            cursor = dbAdapter.query( sql);

            if (cursor.moveToNext()) {
                value = cursor.getInt(0);
            }

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.closeCursor(cursor);
        }

        return value;
    }


    public byte[] seletVoiceMemo(DBAdapter dbAdapter) {

        String tblName = mType == MEDIA_TYPE_VIDEO ? "video" : "image";

        String sql = "select voice_memo"
                + " from " + tblName
                + " where _id = " + mId;

        // Stays null when no row exists or the query fails.
        byte[] value = null;
        Cursor cursor = null;
        try {

            cursor = dbAdapter.query( sql);

            if (cursor.moveToNext()) {
                value = cursor.getBlob(0);
            }

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.closeCursor( cursor);
        }

        return value;
    }


    public boolean updateVoiceMemo(DBAdapter dbAdapter, byte[] voiceMemo) {
        String tblName = mType == MEDIA_TYPE_VIDEO ? "video" : "image";
        boolean result = false;
        Cursor cursor = null;
        boolean flag_update = true;

        // Follows the same count-then-update-or-insert flow as updateMemo, writing the voice_memo
        // blob instead of text.
        String sql = "select count(*) from " + tblName  + " where _id = " + mId;

        try {

            cursor = dbAdapter.query(sql);
            if (cursor.moveToNext()) {
                flag_update = cursor.getInt(0) > 0  ;
            }
            dbAdapter.closeCursor(cursor);
            cursor = null ;

            dbAdapter.beginTransaction();

            ContentValues initialValues = new ContentValues();
            initialValues.put("voice_memo", voiceMemo);

            if (flag_update) {
                dbAdapter.update(tblName, initialValues, "_id = ? ", new String[]{ String.valueOf(mId) } );
            } else {
                initialValues.put("_id", mId);
                int id = (int)dbAdapter.insert(tblName, initialValues);
            }

            dbAdapter.setTransactionSuccessful();

            result = true;

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.endTransaction();
            dbAdapter.closeCursor( cursor);
        }

        return result;
    }

    /*
     * Tag
     */
    public String seletTag(DBAdapter dbAdapter) {

        String srcTName = mType == MEDIA_TYPE_VIDEO ? "video_tag" : "image_tag";
        String srcFName = mType == MEDIA_TYPE_VIDEO ? "video_id" : "image_id";

        // Joins the media-to-tag link table with the tag table to get every tag name linked to
        // this media id.
        String sql = "select b.name"
                + " from " + srcTName + " a"
                + ", tag b "
                + " where a.tag_id = b._id"
                + "    and a." + srcFName +"= " + mId;

        Cursor cursor = null;

        StringBuffer strBf = new StringBuffer();
        try {

            cursor = dbAdapter.query( sql);
            while (cursor.moveToNext()) {
                String tagName = cursor.getString(0);
                strBf.append(tagName);
                strBf.append(",");
            }

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.closeCursor(cursor);
        }

        // Drops the trailing comma, e.g. "trip,family," becomes "trip,family"; no matches give "".
        return (strBf.length() > 0 ) ? strBf.substring(0, strBf.length() -1) : "";
    }

    /*
     * Album
     */
    public String seletAlbum(DBAdapter dbAdapter) {

        String srcTName = mType == MEDIA_TYPE_VIDEO ? "video_album" : "image_album";
        String srcFName = mType == MEDIA_TYPE_VIDEO ? "video_id" : "image_id";

        // Joins the media-to-album link table with the album table to get every album name linked
        // to this media id.
        String sql = "select b.name"
                + " from " + srcTName + " a"
                + ", album b "
                + " where a.album_id = b._id"
                + "    and a." + srcFName +"= " + mId;

        Cursor cursor = null;

        StringBuffer strBf = new StringBuffer();
        try {

            cursor = dbAdapter.query( sql);
            while (cursor.moveToNext()) {
                String albumName = cursor.getString(0);
                strBf.append(albumName);
                strBf.append(",");
            }

        } catch (Exception e) {
              Log.w(TAG,e);
        } finally {
            dbAdapter.closeCursor(cursor);
        }

        // Drops the trailing comma from the joined names; no matches give "".
        return (strBf.length() > 0 ) ? strBf.substring(0, strBf.length() -1) : "";
    }

}
