/*
 * Shows every image and video bucket with a checkbox that marks whether its id is in the
 * hidden_folders table. onCreate opens the DBAdapter and calls getList. getList first prunes and
 * reads hidden_folders on the UI thread, then loads the bucket sets on the app thread pool. The
 * pool callback posts MSG_TASK_COMPLETE, and the handler builds the adapter. Each checkbox click
 * runs UpdateHiddenFolderTask, which writes the row and then updates mHiddenFolderList. onDestroy
 * notifies DBAdapter.CONTENT_URI observers only if some write succeeded.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.BucketSet;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public class SettingActivityHiddenFolders extends SherlockActivity {

	private static final String TAG = "SettingActivityHiddenFolders";

	/**
	 * Sent as arg1 of MSG_TASK_COMPLETE; handleMessage builds the adapter whichever value arrives,
	 * and getCount returns 0 while mediaList is null.
	 */
	public static final int EXECUTION_RESULT_SUCCESS = 1;
	public static final int EXECUTION_RESULT_FAIL = 2;

	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_COMPLETE = MSG_TASK_START + 1;
	@SuppressWarnings("unused")
	private static final int MSG_TASK_UPDATE = MSG_TASK_START + 2;

	/**
	 * Shared by every row's thumbnail: full width, with a height of folder_thumbnail_size in
	 * pixels, truncated to an int.
	 */
	private FrameLayout.LayoutParams mItemLayoutParams;

	private static ActionBar mActionBar;

	private GalleryApp mApplication;
	private DBAdapter mDBAdapter;

	private ListView mList;
	private ProgressBar mProgressBar;
	private LayoutInflater inflater;
	private ThumbnailCache mThumbnailCache;

	/**
	 * Bucket ids that are hidden now. Filled by selectHiddenFolderArray, changed only in
	 * onPostExecute on the UI thread, and read by getView to set each checkbox.
	 */
	private List<Long> mHiddenFolderList;
	private MediaObject[] mediaList;

	/**
	 * Set only after a successful insert or delete, so onDestroy sends a change notification only
	 * when the table really changed.
	 */
	private boolean isUpdated = false;

	/**
	 * The field initializer runs on the thread that builds the activity, so this Handler delivers
	 * messages there; onFutureDone runs on a pool thread and must post here to touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_TASK_START: {
				break;
			}
			case MSG_TASK_COMPLETE: {
				mProgressBar.setVisibility(View.GONE);

				// Each completion makes a new adapter over the mediaList that has just been
				// loaded.
				adapter = new mediaAdapter();
				mList.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				break;
			}
			}
		}
	};

	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Basic_Detail);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_copyormoveto);

		mApplication = (GalleryApp) getApplicationContext();
		mDBAdapter = new DBAdapter(this);
		mDBAdapter.open();

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setTitle(R.string.setting_hidden_folders);
		mActionBar.setIcon(R.drawable.icon_title_setting);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mList = (ListView) findViewById(R.id.list);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Reuses the copy/move popup layout, with its upper section hidden.
		findViewById(R.id.uplayout).setVisibility(View.GONE);

		mThumbnailCache = new ThumbnailCache(mApplication);

		int mItemWidth = (int) getResources().getDimension(R.dimen.folder_thumbnail_size);
		mItemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mItemWidth);

		mList.setItemsCanFocus(false);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setSelector(android.R.color.transparent);

		getList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDBAdapter.close();

		Log.d(TAG, "onDestroy:" + isUpdated);
		if (isUpdated)
			mApplication.getContentResolver().notifyChange(DBAdapter.CONTENT_URI, null);
	}

	/**
	 * Pruning and reading hidden_folders run synchronously first, so mHiddenFolderList is complete
	 * before the async load can build the adapter that reads it.
	 */
	private void getList() {
		hiddenFolderSync();
		selectHiddenFolderArray();
		mApplication.getThreadPool().submit(new Callable<MediaObject[]>() {
			@Override
			public MediaObject[] call() throws Exception {
				return BucketSet.loadSetList(mApplication, MediaObject.MEDIA_TYPE_ALL, false);
			}
		}, new ThreadPool.FutureListener<MediaObject[]>() {
			@Override
			public void onFutureDone(Future<MediaObject[]> future) {
				int result = EXECUTION_RESULT_SUCCESS;
				try {
					mediaList = future.get();
				} catch (InterruptedException e) {
					Log.w(TAG, e);
					result = EXECUTION_RESULT_FAIL;
				} catch (ExecutionException e) {
					Log.w(TAG, e);
					result = EXECUTION_RESULT_FAIL;
				} finally {
					// Posted in finally, so the progress bar is hidden even when the load throws.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, result, 0));
				}
			}
		});
	}

	/**
	 * Rebuilds mHiddenFolderList from scratch; if the query fails partway, the list keeps whatever
	 * ids were read before the error.
	 */
	private void selectHiddenFolderArray() {
		mHiddenFolderList = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			String selectQry = "SELECT bucket_id FROM hidden_folders";
			cursor = mDBAdapter.query(selectQry);
			while (cursor.moveToNext())
				mHiddenFolderList.add(cursor.getLong(0));
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			try {
				mDBAdapter.closeCursor(cursor);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * params[0] must be a Long bucket id and params[1] a Boolean new check state. Locking
	 * mDBAdapter keeps the count check and the write of one task from interleaving with another
	 * task.
	 */
	private class UpdateHiddenFolderTask extends AsyncTask<Object, Void, Boolean> {
		long bucketId = -1;
		boolean chk = false;

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean result = false;
			synchronized (mDBAdapter) {
				Cursor cursor = null;
				bucketId = (Long) params[0];
				chk = (Boolean) params[1];
				try {
					// Inserts only when no row exists yet, so the table gets no duplicates. If cnt
					// is 1, result stays false, the toast shows, and mHiddenFolderList is left as
					// it was.
					if (chk) {
						int cnt = -1;
						try {
							String sql = "SELECT COUNT(bucket_id) FROM hidden_folders WHERE bucket_id = " + bucketId;
							cursor = mDBAdapter.query(sql);
							if (cursor.moveToNext())
								cnt = cursor.getInt(0);
						} catch (Exception e) {
							// The rethrown exception reaches the outer catch, which logs it and
							// leaves result false.
							throw e;
						} finally {
							mDBAdapter.closeCursor(cursor);
						}
						if (cnt == 0) {
							mDBAdapter.beginTransaction();
							mDBAdapter.excute("INSERT INTO hidden_folders VALUES(" + bucketId + ")");
							mDBAdapter.setTransactionSuccessful();
							result = true;
						}
					} else {
						mDBAdapter.beginTransaction();
						mDBAdapter.excute("DELETE FROM hidden_folders WHERE bucket_id = " + bucketId);
						mDBAdapter.setTransactionSuccessful();
						result = true;
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				} finally {
					// Exceptions from endTransaction are ignored, including on the path where no
					// transaction was begun.
					try {
						mDBAdapter.endTransaction();
					} catch (Exception e) {
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so mHiddenFolderList is changed only there.
			// bucketId is a long, so remove boxes it and calls remove(Object), not remove(int
			// index).
			if (result) {
				if (chk)
					mHiddenFolderList.add(bucketId);
				else
					mHiddenFolderList.remove(bucketId);
				isUpdated = true;
			} else
				Toast.makeText(mApplication.getAndroidContext(), getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
		}
	}

	private void updateHiddenFolder(long bucketId, boolean chk) {
		// Autoboxes to Long and Boolean, which are the types doInBackground casts its params to.
		new UpdateHiddenFolderTask().execute(bucketId, chk);
	}

	private class mediaAdapter extends BaseAdapter {
		class ViewHolder {
			ThumbImageView imageView;
			TextView textView;
			CheckBox checkBox;
		}

		@Override
		public int getCount() {
			return mediaList == null ? 0 : mediaList.length;
		}

		@Override
		public Object getItem(int position) {
			return mediaList[position];
		}

		@Override
		public long getItemId(int position) {
			// Item ids are bucket ids, not positions.
			return mediaList[position].mBucket_Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder == null) {
				convertView = inflater.inflate(R.layout.hidden_folders_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ThumbImageView) convertView.findViewById(R.id.image);
				holder.imageView.setLayoutParams(mItemLayoutParams);
				holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
				holder.checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
				holder.checkBox.setOnClickListener(new checkListener());

				// A click on the row calls performClick on its checkbox, which toggles it and
				// fires checkListener, so the row and the box act the same.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						holder.checkBox.performClick();
					}
				});
				convertView.setTag(holder);
			}
			mThumbnailCache.loadImage(mediaList[position], holder.imageView);
			// Assumes every entry from loadSetList is a MediaSetObject.
			holder.textView.setText(((MediaSetObject) mediaList[position]).mSetName);
			holder.imageView.setMediaType(mediaList[position].mType);
			// The boxed Long is matched by value through Long.equals. Setting the state on every
			// bind keeps recycled rows from showing an old check.
			holder.checkBox.setChecked(mHiddenFolderList.contains(mediaList[position].mBucket_Id));
			// The tag is where checkListener gets this row's bucket id.
			holder.checkBox.setTag(mediaList[position].mBucket_Id);
			return convertView;
		}

		private class checkListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				long bucketId = (Long) v.getTag();
				// Read after the click has toggled the box, so chk is the new state: checked means
				// hide.
				boolean chk = ((CheckBox) v).isChecked();
				updateHiddenFolder(bucketId, chk);
			}
		}
	}

	/**
	 * Joins the bucket ids of images and then videos into one comma list, and deletes
	 * hidden_folders rows whose id is not in it. For example, image buckets 10 and 20 plus video
	 * bucket 20 give "10,20,20", which the IN clause accepts. An empty list skips the delete, so
	 * no rows are removed when no ids were read.
	 */
	private synchronized void hiddenFolderSync() {
		Cursor cursor = null;
		String result = "";
		try {
			// The selection closes the WHERE clause early to append a GROUP BY, yielding distinct bucket ids
			cursor = mApplication.getContentResolver().query(ImageObject.URI, new String[] { "bucket_id" }, "1) GROUP BY 1,(1", null, null);
			while (cursor.moveToNext()) {
				if (result.length() > 0)
					result += ",";
				result += cursor.getString(0);
			}
			// The first cursor is closed before the variable is reused for the video query.
			Utils.closeSilently(cursor);
			cursor = mApplication.getContentResolver().query(VideoObject.URI, new String[] { "bucket_id" }, "1) GROUP BY 1,(1", null, null);
			while (cursor.moveToNext()) {
				if (result.length() > 0)
					result += ",";
				result += cursor.getString(0);
			}
			Utils.closeSilently(cursor);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
		if (result.length() > 0) {
			try {
				String sql = "DELETE FROM hidden_folders WHERE bucket_id NOT IN (" + result + ")";
				mDBAdapter.beginTransaction();
				mDBAdapter.excute(sql);
				mDBAdapter.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					mDBAdapter.endTransaction();
				} catch (Exception e) {
				}
			}
		}
	}

}
