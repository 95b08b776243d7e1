/*
 * Warms the thumbnail cache for every image and video the media provider lists. Each start queries
 * images, then videos, newest id first, and submits one thumbnail request per row to a thread
 * pool. Each finished task posts a message to the handler. The handler drops that task from the
 * pending map and counts it, and the service stops itself once the count reaches the total.
 * Destroying the service cancels the pending tasks and discards the map, so late messages are
 * ignored.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;
import kr.co.cyroza.gallery.droid.imageutil.ThumbCacheRequest;
import kr.co.cyroza.gallery.droid.util.FutureWork;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public class ThumbnailService extends Service {
	
	private final static String TAG							= "ThumbnailService";

	public final static String KEY_MEDIA_ITEMS              = "KEY_MEDIA_ITEMS";
	public final static String KEY_MEDIA_START_POS          = "KEY_MEDIA_START_POS";
    
	/**
	 * Cleared on each start and set by onDestroy; the query loop checks it once per row and stops
	 * submitting when it is true.
	 */
	private boolean isCancelled = false;
	
	private static GalleryApp mApplication;	
	private ThreadPool mThreadPool;
	/**
	 * Pending tasks keyed by the hash of the file path, the same value a done message carries in
	 * arg1. Two paths with equal hashes share one key, so the later put replaces the earlier entry
	 * while both tasks still run.
	 */
	private HashMap<Integer, FutureWork<Bitmap>> mTaskSet;
	/**
	 * Holds only the most recently built task; the map keeps track of all of them.
	 */
	private FutureWork<Bitmap> task;
	
    public static final int MSG_THUMB_LOADED            = 2;
	private int loadedCount = 0;
	/**
	 * Sum of the row counts of the image and video queries; it is compared against the number of
	 * finished tasks.
	 */
	private int totalCount = 0;

	/**
	 * Created on first use, then reused for every later submission.
	 */
	private ThreadPool getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
		isCancelled = true;
		// Cancels every pending task and nulls the map, which makes the handler ignore any done
		// message that still arrives.
		if (mTaskSet != null) {
			for (FutureWork<Bitmap> tTask : mTaskSet.values()) {
				tTask.cancel(true);
			}
			mTaskSet.clear();
			mTaskSet = null;
		}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        Log.d(TAG, "Start Service");
        
        mApplication = (GalleryApp)getApplication();
        
		isCancelled = false;
		// A new map and counter for each start.
		mTaskSet = new HashMap<Integer, FutureWork<Bitmap>>();
		loadedCount = 0;
		// Images are queried and submitted before videos, so totalCount grows in two steps.
		loadAllThumbs(MediaObject.MEDIA_TYPE_IMAGE);
		loadAllThumbs(MediaObject.MEDIA_TYPE_VIDEO);
        
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }
    
	/**
	 * Runs on the calling thread. It only reads rows and submits tasks; the thumbnail work itself
	 * happens on the pool. Any failure, including a null cursor, is logged and ends the loop
	 * early.
	 */
	private void loadAllThumbs (int type) {
		Cursor cursor = null;
		
		try {
			if (type == MediaObject.MEDIA_TYPE_IMAGE) {
				cursor = getContentResolver().query(ImageObject.URI, 
							new String[]{"_id", "_data", "_size", "orientation"}, 
							null,
							null, 
							"_id desc");
			} else {
				cursor = getContentResolver().query(VideoObject.URI, 
							new String[]{"_id", "_data", "_size", "-1"}, 
							null,
							null, 
							"_id desc");
			}
			
			// With 3 images and then 2 videos, totalCount becomes 3 after the first call and 5
			// after the second.
			totalCount = totalCount + cursor.getCount();
			Log.d(TAG, "loadAllThumbs:" + type + "/" + totalCount);
			while (cursor.moveToNext()) {
				final MediaObject obj = new MediaObject();
				obj.mId = cursor.getLong(0);
				obj.mData = cursor.getString(1);
				obj.mType = type;
				obj.mSize = cursor.getLong(2);
				obj.mOrientation = cursor.getInt(3);
				
				// The check comes after the row is read, so the row current at cancellation is
				// dropped without a task.
				if (isCancelled) 
					break;

				final String path = obj.mData;
				task = 
						new FutureWork<Bitmap>( 
								new ThumbCacheRequest(mApplication, obj, false, 180), 
								new ThreadPool.FutureListener<Bitmap>() {
									@Override
									public void onFutureDone(Future<Bitmap> future) {
										try {
											// The bitmap is not kept here and is recycled at once.
											// Failures are only logged, so the done message is
											// sent in every case and the counter still advances.
											if (future.get() != null) {
												future.get().recycle();
											}
										} catch (InterruptedException e) {
											Log.w(TAG, e);
										} catch (ExecutionException e) {
											Log.w(TAG, e);
										}
										
										Message msg = new Message();
										msg.what = MSG_THUMB_LOADED;
										msg.arg1 = path.hashCode();
										// arg2 holds totalCount as it stands when this task
										// finishes, not when it was submitted.
										msg.arg2 = totalCount;
										
										mHandler.sendMessage(msg);
										
									}
								});
				
				// Stored before submission, under the same key the done message will name.
				mTaskSet.put(path.hashCode(), task);
				getThreadPool().submit(task);
				
			}
		} catch (Exception e) {
    		Log.w(TAG, e);
		} finally {
			// Closes the cursor on both the normal and the exception path.
			Utils.closeSilently(cursor);
		}
	}
	

	/**
	 * Built without a Looper argument, so it handles messages on the thread that created the
	 * service. onStartCommand and onDestroy run on that thread too, so all changes to mTaskSet and
	 * loadedCount happen on one thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
    		if (mTaskSet != null) {
    			if (msg.what == MSG_THUMB_LOADED) {
    				mTaskSet.remove(msg.arg1);
    				loadedCount++;
    				
    				// With totalCount 5, the fifth done message raises loadedCount to 5 and the
    				// service stops.
    				if (loadedCount == msg.arg2) {
    					Log.d(TAG, "Stop ThumbnailService:" + totalCount);
    					stopSelf();
    				}
    			}
    		}
        }
	};
 
}
