/*
 * Drives a MediaScannerConnection over a fixed list of paths. connect stores the paths and the
 * optional id maps and opens the connection, and onMediaScannerConnected queues every path.
 * onScanCompleted counts the reports, re-keys moved files and posts each report to the listener
 * through a main-thread Handler. After the last report, or at once for an empty list, finish
 * disconnects and posts onDisconnected.
 */
package kr.co.cyroza.gallery.droid.util;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;

import kr.co.cyroza.gallery.droid.data.DBAdapter;

/**
 * Scans files into the media store and reports each one to a ScanListener on the main thread.
 * Files moved by FileManager get their app DB rows re-keyed from the old media id to the new one.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = "MediaScanner";

    public interface ScanListener {
        public void onScanCompleted(int cnt, String path, Uri uri);

        public void onDisconnected();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaScannerConnection mConn;
    private ScanListener mListener;
    private String[] mPaths;
    private HashMap<String, Long> mImageIds;
    private HashMap<String, Long> mVideoIds;
    private int mCount;

    public MediaScanner(Context context) {
        mContext = context;
    }

    public void setListener(ScanListener listener) {
        mListener = listener;
    }

    /**
     * @param srcImageIds dest path -> media id before the move (null when nothing was moved)
     */
    public void connect(String[] paths, HashMap<String, Long> srcImageIds, HashMap<String, Long> srcVideoIds) {
        mPaths = paths;
        mImageIds = srcImageIds;
        mVideoIds = srcVideoIds;
        mCount = 0;
        mConn = new MediaScannerConnection(mContext, this);
        mConn.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // With no paths, no report would ever come, so finish is called here to still disconnect
        // and notify.
        if (mPaths.length == 0) {
            finish();
        }
        for (String path : mPaths) {
            mConn.scanFile(path, null);
        }
    }

    @Override
    public synchronized void onScanCompleted(final String path, final Uri uri) {
        // The count is taken inside the synchronized method and copied into a final, so each
        // posted runnable carries its own number, e.g. 1, 2, 3 for three paths.
        final int cnt = ++mCount;
        if (uri != null) {
            // The path must equal a map key exactly. A path found in the image map is not looked
            // up in the video map.
            if (mImageIds != null && mImageIds.containsKey(path)) {
                rekey(mImageIds.get(path), ContentUris.parseId(uri), "image", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else if (mVideoIds != null && mVideoIds.containsKey(path)) {
                rekey(mVideoIds.get(path), ContentUris.parseId(uri), "video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onScanCompleted(cnt, path, uri);
            }
        });
        if (cnt == mPaths.length) {
            finish();
        }
    }

    private void finish() {
        mConn.disconnect();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onDisconnected();
            }
        });
    }

    /** Moves the memo, album, tag and location rows of a moved file to its new media id and drops the stale media row. */
    private void rekey(long oldId, long newId, String type, Uri mediaUri) {
        // An unchanged id leaves nothing to move, and deleting the media row would remove the
        // file's own entry.
        if (oldId == newId) return;
        DBAdapter db = new DBAdapter(mContext);
        try {
            db.open();
            // The stale media store row is deleted outside the app DB transaction, so it stays
            // deleted even if the updates below fail.
            mContext.getContentResolver().delete(ContentUris.withAppendedId(mediaUri, oldId), null, null);
            db.beginTransaction();
            try {
                String set = " set " + type + "_id = " + newId + " where " + type + "_id = " + oldId;
                // update or replace lets the moved row take newId even when a row with that _id
                // exists, replacing it. For example, old 41 and new 97 turn row 41 into row 97,
                // and the tag, album and location rows are then pointed from 41 to 97.
                db.excute("update or replace " + type + " set _id = " + newId + " where _id = " + oldId);
                db.excute("update " + type + "_tag" + set);
                db.excute("update " + type + "_album" + set);
                db.excute("update " + type + "_location" + set);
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
