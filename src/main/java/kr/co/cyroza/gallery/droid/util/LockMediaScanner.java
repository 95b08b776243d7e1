/*
 * Connects MediaScanner to the lock tables. connect scans each restored path, and for every file
 * the media store accepts, restore copies that locked item's memo, album and tag rows onto the new
 * media id in one transaction. Scan reports reach this class on the main thread through
 * MediaScanner's handler, so restore also runs there, before the caller's listener hears about
 * that file. Only the image tables are written.
 */
package kr.co.cyroza.gallery.droid.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import kr.co.cyroza.gallery.droid.data.DBAdapter;

/**
 * Scans files restored from a lock folder and moves their memo, album and tag rows
 * from the lock tables back to the new media id (the inverse of LockFolderSet.insert).
 */
public class LockMediaScanner {

    private static final String TAG = "LockMediaScanner";

    public interface ScanListener {
        public void onScanCompleted(int totalCount);

        public void onDisconnected();
    }

    private final Context mContext;
    private ScanListener mListener;

    public LockMediaScanner(Context context) {
        mContext = context;
    }

    public void setListener(ScanListener listener) {
        mListener = listener;
    }

    /**
     * @param restored   restored file path -> image_lock._id
     * @param deleteLock also delete the image_lock row (and its lock_album/lock_tag rows)
     */
    public void connect(final HashMap<String, Long> restored, final boolean deleteLock) {
        // A new MediaScanner is made for each call. The restored map's keys are the paths scanned,
        // and its values are looked up again by the exact path the scan reports.
        MediaScanner scanner = new MediaScanner(mContext);
        scanner.setListener(new MediaScanner.ScanListener() {
            @Override
            public void onScanCompleted(int cnt, String path, Uri uri) {
                // A null uri means the media store did not accept the file, so no rows are moved,
                // but the count is still passed on.
                if (uri != null) {
                    restore(restored.get(path), ContentUris.parseId(uri), deleteLock);
                }
                if (mListener != null) mListener.onScanCompleted(cnt);
            }

            @Override
            public void onDisconnected() {
                if (mListener != null) mListener.onDisconnected();
            }
        });
        scanner.connect(restored.keySet().toArray(new String[restored.size()]), null, null);
    }

    private void restore(long lockId, long newId, boolean deleteLock) {
        DBAdapter db = new DBAdapter(mContext);
        try {
            db.open();
            db.beginTransaction();
            try {
                // insert or replace overwrites any image row that already holds newId, so the lock
                // row's memos win.
                db.excute("insert or replace into image(_id, text_memo, voice_memo) select " + newId
                        + ", text_memo, voice_memo from image_lock where _id = " + lockId);
                db.excute("insert into image_album(image_id, album_id) select " + newId + ", album_id from lock_album where _id = " + lockId);
                db.excute("insert into image_tag(image_id, tag_id) select " + newId + ", tag_id from lock_tag where _id = " + lockId);
                // When deleteLock is false, the lock rows stay after the copy. The deletes come
                // after the inserts because the inserts read from these rows.
                if (deleteLock) {
                    db.excute("delete from lock_album where _id = " + lockId);
                    db.excute("delete from lock_tag where _id = " + lockId);
                    db.excute("delete from image_lock where _id = " + lockId);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            db.close();
        }
    }
}
