/*
 * Shows a list of media objects in a GridView, loads that list in the background and pads the grid
 * with blank cells. reload() posts a start message, runs the subclass's reloadTask() on the
 * application thread pool, and posts a completion message carrying a result code, a count and the
 * items. mHandler stores the items only on success and passes each event to the ProgressListener.
 * setLayout() reads the column count, sizes the items, picks how many leading spacer cells
 * (overlay style) and trailing filler cells (preview style) the adapter adds, and reattaches the
 * adapter. The style setters take effect only at the next setLayout().
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public abstract class ImageGridView {
	private static final String TAG = "ImageGridView";
	protected FrameLayout.LayoutParams mItemLayoutParams;
	protected int mNumColumnsID;
	protected int mItemLayoutID;
	/**
	 * Replaced on the handler's thread only after a successful load; grid positions are offset
	 * from this array by the leading spacer count.
	 */
	public MediaObject[] mItems;
	private GalleryApp mApplication;
	private GridView mGrid;
	private ImageAdapter mAdapter;
	private ThumbnailCache mThumbCache;
	/**
	 * Default size until setLayout() runs; the height is later derived as width times
	 * mItemHeightRatio.
	 */
	private int mItemWidth = 100;
	private int mItemHeight = 100;
	private float mItemHeightRatio = 1.0f;
	private boolean mOverlayStyle = false;
	private boolean mPreviewStyle = false;
	private int mPreviewGalleryHeight  = 0;

	/**
	 * Sent in arg1 of MSG_TASK_COMPLETE so the listener can tell success, failure and cancel
	 * apart.
	 */
	public static final int EXECUTION_RESULT_SUCCESS = 1;
	public static final int EXECUTION_RESULT_FAIL = 2;
	public static final int EXECUTION_RESULT_CANCEL = 3;

	/**
	 * Returns the view for the item at the given position.
	 * 
	 */
	public abstract View getItemView(int position, View convertView,
			ViewGroup parent);

	/**
	 * Called on a worker thread to load the items.
	 * 
	 */
	public abstract MediaObject[] reloadTask();

	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_COMPLETE = 1;
	private static final int MSG_TASK_UPDATE = 2;

	private ProgressListener mListener = null;
	/**
	 * A Handler built with the no-arg constructor binds to the looper of the thread that
	 * constructs this object, so mItems is updated and the listener is called there, not on the
	 * pool thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_START:
				if (mListener != null)
					mListener.onPreExecute();
				break;
			case MSG_TASK_COMPLETE:
				// On failure or cancel mItems is left unchanged, but the listener still gets the
				// message with arg1 as the result code, arg2 as the count and obj as the items.
				if (msg.arg1 == EXECUTION_RESULT_SUCCESS)
					mItems = (MediaObject[]) msg.obj;
				if (mListener != null)
					mListener.onProgressComplete(msg);
				break;
			case MSG_TASK_UPDATE:
				if (mListener != null)
					mListener.onProgressUpdate(msg.arg1);

				break;
			}
		}
	};

	public interface ProgressListener {
		public void onPreExecute();

		public void onProgressComplete(Message msg);

		public void onProgressUpdate(int count);
	};

	public void setListener(ProgressListener listener) {
		mListener = listener;
	}

	/**
	 * Cancel thumbnail tasks and report the cancellation.
	 * 
	 */
	public void cancelTask() {
		mThumbCache.cancelTask();
		// Reports cancellation through the same completion path, with arg1 3, arg2 0 and no obj.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE,
				EXECUTION_RESULT_CANCEL, 0));
	}

	public void resume() {
		mThumbCache.resume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clear cached bitmaps.
	 * 
	 */
	public void clearCache() {
		ThumbnailCache.clearCache();
	}

	/**
	 * Clear cached bitmaps.
	 * 
	 * @param items
	 *            <code>MediaObject</code> items to be cleared.
	 */
	public void clearCache(MediaObject[] items) {
		ThumbnailCache.clearCache(items);
	}

	/**
	 * Release resources.
	 * 
	 */
	public void destroy() {
		// After this, calls that reach mGrid or mAdapter directly, such as setSelection() or
		// notifyDataSetChanged(), must not be made.
		mGrid.removeAllViewsInLayout();
		mGrid = null;
		mItems = null;
		mAdapter = null;
	}

	public void reload() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));
		// reloadTask() runs on a pool thread, and its result comes back through onFutureDone.
		mApplication.getThreadPool().submit(new Callable<MediaObject[]>() {
			public MediaObject[] call() throws Exception {
				return reloadTask();
			}
		}, new ThreadPool.FutureListener<MediaObject[]>() {
			@Override
			public void onFutureDone(Future<MediaObject[]> future) {
				int ret = EXECUTION_RESULT_SUCCESS;
				int count = 0;
				// Starts from the current list, so a failed load reports the items already shown
				// and their count.
				MediaObject[] items = mItems;
				try {
					items = future.get();
				} catch (InterruptedException e) {
					Log.w(TAG, e);
					ret = EXECUTION_RESULT_FAIL;
				} catch (ExecutionException e) {
					Log.w(TAG, e);
					ret = EXECUTION_RESULT_FAIL;
				} finally {
					// Runs in finally, so a completion message is posted even when get() throws.
					count = (items != null) ? items.length : 0;
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_TASK_COMPLETE, ret, count, items));
				}
			}
		});
	}

	public void sendEmptyMessage(int msg) {
		mHandler.sendEmptyMessage(msg);
	}

	public void sendMessage(final Message msg) {
		mHandler.sendMessage(msg);
	}

	public ImageGridView(GalleryApp application, View container,
			float heightRatio, ThumbnailCache cache) {
		mApplication = application;
		mThumbCache = cache;
		mGrid = (GridView) container;
		mItemHeightRatio = heightRatio;
		mAdapter = new ImageAdapter();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mGrid.setOnItemClickListener(l);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		mGrid.setOnItemLongClickListener(l);
	}

	/**
	 * Turns a grid position into an mItems index. For example, with 3 leading spacers, grid
	 * position 5 maps to item 2.
	 */
	public int getPosition(int position) {
		return position - mAdapter.getEmptyColumns();
	}

	public void setAdapter() {
		if (mGrid != null) {
			mGrid.setAdapter(mAdapter);
		}
	}

	public int getFirstVisiblePosition() {
		return mGrid.getFirstVisiblePosition();
	}

	public void setSelection(int position) {
		mGrid.setSelection(position);
	}

	/**
	 * Keeps the first visible position across the relayout and restores it after the adapter is
	 * reattached.
	 */
	public void setLayout(int numColumns, int itemLayout) {
		int firstPosition = mGrid.getFirstVisiblePosition();
		mNumColumnsID = numColumns;
		mItemLayoutID = itemLayout;
		int colunms = mApplication.getResources().getInteger(mNumColumnsID);
		switch (itemLayout) {
		// Thumbnail-list items are square at a fixed dimension. Other layouts use the column width
		// times the ratio; for example, width 240 and ratio 0.75 give a height of 180.
		case R.layout.thumblist_item:
			mItemWidth = (int) mApplication.getResources().getDimension(R.dimen.image_thumbnail_size);
			mItemHeight = mItemWidth;
			break;
		default :
			mItemWidth = GalleryUtils.getColumnWidth(colunms);
			mItemHeight= (int)(mItemWidth * mItemHeightRatio);
			break;
		}
		mItemLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mItemHeight);
		mGrid.setNumColumns(colunms);

		// Must precede setAdapter() so that getCount() already includes the padding cells.
		mAdapter.setEmptyColumns(colunms);
		mGrid.setAdapter(mAdapter);
		mGrid.setSelection(firstPosition);
	}
	
	public void invalidate() {
		mGrid.invalidate();
	}
	
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Counts only real items, not padding cells.
	 */
	public int getImageCount() {
		if (mItems != null && mItems.length > 0)
			return mItems.length;
		else
			return 0;
	}

	public MediaObject getItem(int position) {
		// The position must point at an item cell; a spacer position gives an index outside the
		// array.
		return mItems[getPosition(position)];
	}

	public void onConfigurationChanged() {
		// Reruns the layout with the stored resource ids so the column count is read again for the
		// new configuration.
		setLayout(mNumColumnsID, mItemLayoutID);
	}

	public void loadImage(MediaObject item, ThumbImageView thumbView) {
		mThumbCache.loadImage(item, thumbView);
	}

	public void setOverlayStyle(boolean isOverlay) {
		mOverlayStyle = isOverlay;
	}

	public ViewGroup.LayoutParams getLayoutParams() {
		return mGrid.getLayoutParams();
	}

	public void setPreviewStyle(boolean isPreviewType) {
		mPreviewStyle = isPreviewType;
	}
	public void setPreviewGalleryHeight(int height) {
		mPreviewGalleryHeight = height;
	}

	public void post(Runnable r) {
		mGrid.post(r);
	}

	/**
	 * Positions run from [0, mEmptyColumns) for spacers of action-bar height, then one cell per
	 * item, then mPreviewColumns trailing filler cells.
	 */
	private class ImageAdapter extends BaseAdapter {
		private int mEmptyColumns = 0;
		private int mActionBarHeight = -1;

		private int mPreviewColumns = 0;
		
		@Override
		public int getCount() {
			// For example, 10 items and 3 columns with both styles on give 16 cells; an empty list
			// gives 0, so no spacers are drawn.
			if (mItems != null && mItems.length > 0)
				return mItems.length + mEmptyColumns + mPreviewColumns;
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for spacer and filler positions.
			if (mItems != null && mItems.length > 0
					&& position - mEmptyColumns < mItems.length
					&& position >= mEmptyColumns)
				return mItems[position - mEmptyColumns];
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			if (mItems != null && mItems.length > 0
					&& position - mEmptyColumns < mItems.length
					&& position >= mEmptyColumns)
				return mItems[position - mEmptyColumns].mId;
			else
				return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Types are 1 for leading spacers, 2 for trailing fillers and 0 for items, so recycled
			// views are only reused within the same kind.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return (position < mEmptyColumns) ? 1
					: ((mItems != null && position >= mItems.length
							+ mEmptyColumns) ? 2 : 0);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View newView = null;
			try {
				
				if (position < mEmptyColumns) {
					if (convertView == null) {
						convertView = new View(mApplication.getAndroidContext());
					}
					
					// Resolved once and then cached for later spacer cells.
					if( mActionBarHeight < 0 ) {
						mActionBarHeight = mApplication.getResources()
								.getDimensionPixelSize(R.dimen.actionbar_height);
					}
					
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
					newView = convertView;
				} else if(mItems != null && position >= mItems.length + mEmptyColumns ){
				
					if (convertView == null) {
						convertView = new View(mApplication.getAndroidContext());
					}
					// Trailing cells in the last item row take the preview gallery height
					if(mPreviewColumns > 0 && position%mPreviewColumns <= (mItems.length + mEmptyColumns-1)%mPreviewColumns) {
						convertView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, mPreviewGalleryHeight));
					}else {
						convertView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
					}
					newView = convertView;					
				} else {
					// Subclass views are indexed without the spacers; a null result is replaced by
					// a blank view.
					newView = getItemView(position - mEmptyColumns,
							convertView, parent);
					if( newView == null )
						newView = new View(mApplication.getAndroidContext());
				}
			} catch (Exception e) {
				// Any exception still yields a blank cell, so the grid keeps drawing.
				Log.w(TAG, e);
				newView = new View(mApplication.getAndroidContext());
			}
			return newView;
		}

		public void setEmptyColumns(int numColumns) {
			// Reads the style flags at call time, which is why style changes need a new
			// setLayout().
			if (mOverlayStyle) {
				mEmptyColumns = numColumns;
			} else {
				mEmptyColumns = 0;
			}
			if( mPreviewStyle ) {
				mPreviewColumns = numColumns;				
			}else {
				mPreviewColumns = 0;
			}
		}

		public int getEmptyColumns() {
			return mEmptyColumns;
		}
	}
}
