/*
 * Shows a dialog for choosing where media should be copied or moved: a list of destination kinds,
 * a media bucket, a storage directory or a lock folder, depending on the type given to the
 * constructor. The constructor clears FileManager's destination and wires buttons for the type;
 * show() sizes the dialog and calls getList() to fill the list. Bucket and lock-folder lists load
 * on the app thread pool and post a completion message to mHandler, which installs the matching
 * adapter; directory lists are read on the calling thread. The choice leaves through FileManager's
 * destination folder and lock-folder id or the public selectedType, so callers read it from a
 * dismiss listener.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.BucketSet;
import kr.co.cyroza.gallery.droid.data.LockFolderSet;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.FileCoder;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.LockFolderManager;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

/**
 * Each instance serves one mode, fixed by mType at construction; the adapters, list clicks and
 * button handlers all branch on it.
 */
public class PopupCopyOrMoveTo implements AdapterView.OnItemClickListener {
	private static final String TAG = "PopupCopyOrMoveTo";

	/**
	 * 선택 된 대상
	 */
	public static final int TYPE_SELECT_TYPE = 0;
	public static final int TYPE_MEDIA_FOLDER = 1;
	public static final int TYPE_SYSTEM_FOLDER = 2;
	public static final int TYPE_LOCK_FOLDER = 3;
	/**
	 * Switches show(), getList(), setLayout(), ok(), onItemClick() and the completion handler; it
	 * is set only in the constructor.
	 */
	private int mType = TYPE_SELECT_TYPE;

	/**
	 * 복사 또는 이동 커맨드 완료 결과
	 */
	public static final int EXECUTION_RESULT_SUCCESS = 1;
	public static final int EXECUTION_RESULT_FAIL = 2;

	private LayoutInflater inflater;
	private MonteDialog mDialog;

	private View mUp, mImageUp;
	private ProgressBar mProgressBar;
	private TextView mParentFolder;

	private ListView mList;
	
	/**
	 * Data path of the tapped media bucket item; ok() trims it to the containing directory.
	 */
	private String selectedPath = null;
	/**
	 * Set to the tapped row index plus one in the destination-kind mode, so row 0 gives 1, the
	 * same value as TYPE_MEDIA_FOLDER; it stays 0 if the dialog closes without a tap.
	 */
	public int selectedType = 0;
	/**
	 * Zero means no lock folder chosen, and ok() refuses to finish while it is zero.
	 */
	public long seletedLockFolderId = 0;
	
	private boolean isLockFolderHidden = false;

	private GalleryApp mApplication;
	private ThumbnailCache mThumbnailCache;
	private Context mContext;
	/**
	 * Filled by the background loads for the media and lock-folder modes and indexed by row
	 * position in the adapters and onItemClick().
	 */
	private MediaObject[] mediaList;
	private BaseAdapter adapter;
	/**
	 * Subdirectories of sdRoot after sorting, indexed by row position; null when storage was not
	 * mounted or the listing failed.
	 */
	private File[] dirList;
	/**
	 * Directory currently browsed in the storage mode; its path is also the text of mParentFolder.
	 */
	private File sdRoot;

	private FrameLayout.LayoutParams mItemLayoutParams;
	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_COMPLETE = 1;
	private static final int MSG_TASK_UPDATE = 2;

	/**
	 * Created without a Looper argument, so it runs on the thread that built this object, and list
	 * changes happen there even when the result arrives from a pool thread. Only MSG_TASK_COMPLETE
	 * is acted on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_COMPLETE:
				mProgressBar.setVisibility(View.GONE);

				// arg1 defaults to 0 for messages built from the `what` value alone, so the
				// destination-kind mode's completion message hides the progress bar without
				// replacing the ArrayAdapter it installs.
				if (msg.arg1 == EXECUTION_RESULT_SUCCESS) {
					if (mType == TYPE_MEDIA_FOLDER) {
						adapter = new mediaAdapter();
					} else if (mType == TYPE_LOCK_FOLDER) {
						adapter = new lockAdapter();
					} else {
						// Falls through here for the storage mode, whose rows come from dirList.
						adapter = new dirAdapter();
					}
					
					mList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};
	
	/**
	 * Clearing FileManager's destination first means a null destination after dismissal shows that
	 * no folder was chosen in this dialog.
	 */
	public PopupCopyOrMoveTo(Context c, int actionId, int type, boolean isLockFolderHidden) {
		seletedLockFolderId = 0;
		this.isLockFolderHidden = isLockFolderHidden;
		mContext = c;
		mApplication = (GalleryApp) c.getApplicationContext();
		mType = type;
		FileManager.setDestFolder(null);

		inflater = (LayoutInflater) mApplication.getAndroidContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new MonteDialog(c);
		mDialog.setView(R.layout.popup_copyormoveto, getTitleId(actionId), 2, 0, 2, 0);

		mUp = mDialog.findViewById(R.id.uplayout);
		mImageUp = mDialog.findViewById(R.id.imageUp);
		mProgressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
		mParentFolder = (TextView) mDialog.findViewById(R.id.parentFolder);

		mList = (ListView) mDialog.findViewById(R.id.list);
		mList.setOnItemClickListener(this);

		setLayout();

		// The cache feeds bucket thumbnails in mediaAdapter.
		mThumbnailCache = new ThumbnailCache(mApplication);
	}

	/**
	 * Returns 0 for any action other than move-to or copy-to.
	 */
	private int getTitleId(int actionId) {
		int titleId = 0;
		switch (actionId) {
		case R.id.action_moveto:
			titleId = R.string.action_moveto;
			break;
		case R.id.action_copyto:
			titleId = R.string.action_copyto;
			break;
		}
		return titleId;
	}

	/**
	 * The destination-kind mode wraps its content; the other modes fill the width and take two
	 * thirds of the display height, e.g. 1920 pixels tall gives 1280. The up row appears only in
	 * the storage mode.
	 */
	public void show() {
		ViewGroup.LayoutParams lp = mDialog.getView().getLayoutParams();

		switch (mType) {
		case TYPE_SELECT_TYPE:
			mUp.setVisibility(View.GONE);
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			break;
		case TYPE_MEDIA_FOLDER:
			mUp.setVisibility(View.GONE);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = GalleryUtils.getDisplayHeight() * 2 / 3;
			break;
		case TYPE_SYSTEM_FOLDER:
			mUp.setVisibility(View.VISIBLE);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = GalleryUtils.getDisplayHeight() * 2 / 3;
			break;
		case TYPE_LOCK_FOLDER:
			mUp.setVisibility(View.GONE);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = GalleryUtils.getDisplayHeight() * 2 / 3;
			break;
		}
		getList();
		mDialog.show();
	}

	/**
	 * Records the destination for the current mode and closes the dialog, or shows a prompt and
	 * keeps it open when nothing usable was chosen.
	 */
	private void ok() {
		String path;
		switch (mType) {
		case TYPE_SELECT_TYPE:
			mUp.setVisibility(View.GONE);
			break;
		case TYPE_MEDIA_FOLDER:
			if (selectedPath == null) {
				path = null;
			} else {
				// Keeps everything before the last slash, so an item at "/sdcard/DCIM/a.jpg" gives
				// the folder "/sdcard/DCIM"; a path whose only slash is at index 0 gives an empty
				// string and the prompt.
				path = selectedPath.substring(0, selectedPath.lastIndexOf("/"));
			}
			if (path == null || path.length() == 0) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.select_a_folder), Toast.LENGTH_SHORT).show();
			} else {
				FileManager.setDestFolder(path);
				mDialog.dismiss();
			}

			break;
		case TYPE_SYSTEM_FOLDER:
			// The header text always holds the directory being browsed, so the current directory
			// itself becomes the destination.
			path = mParentFolder.getText().toString();
			if (path == null || path.length() == 0) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.select_a_folder), Toast.LENGTH_SHORT).show();
			} else {
				FileManager.setDestFolder(path);
				mDialog.dismiss();
			}

			break;
		case TYPE_LOCK_FOLDER:
			if (seletedLockFolderId == 0) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.select_a_folder), Toast.LENGTH_SHORT).show();
			} else {
				// Lock-folder moves go to the shared lock path; the chosen folder is passed
				// separately through FileManager's static id.
				FileManager.setDestFolder(FileCoder.LOCK_PATH);
				FileManager.seletedLockFolderId = seletedLockFolderId;
				mUp.setVisibility(View.GONE);
				mDialog.dismiss();
			}
			break;
		}
	}

	/**
	 * Records a subfolder of the browsed directory as the destination without creating it, e.g.
	 * "/sdcard/Pictures" plus "Trip" gives "/sdcard/Pictures/Trip". An empty name is ignored.
	 */
	private void openNewFolderDialog() {
		View view = inflater.inflate(R.layout.popup_entername, null);
		view.findViewById(R.id.keyboardLayout).setVisibility(View.GONE);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setHint(R.string.newfolder);
		input.selectAll();

		MonteDialog dialog = new MonteDialog(mContext, false);
		dialog.setTitle(R.string.newfolder);
		dialog.setView(view);
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String path = input.getText().toString();
				if (path.length() > 0) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					FileManager.setDestFolder(mParentFolder.getText() + "/" + path);
					dialog.dismiss();
					// Closes the picker too, since the destination is now set.
					mDialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	
	/**
	 * Unlike the storage variant, this creates the lock folder at once and then finishes through
	 * ok().
	 */
	private void openNewLockFolderDialog() {
		View view = inflater.inflate(R.layout.popup_entername, null);
		view.findViewById(R.id.keyboardLayout).setVisibility(View.GONE);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setHint(R.string.newfolder);
		input.selectAll();

		MonteDialog dialog = new MonteDialog(mContext, false);
		dialog.setTitle(R.string.newfolder);
		dialog.setView(view);
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String lockFolderName = input.getText().toString();
				if (lockFolderName.length() > 0) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					
					// -1 means a lock folder with this name already exists
					long lockFolderId = LockFolderManager.add(mContext, lockFolderName);
					
					if (lockFolderId == -1 ) {
						Toast.makeText(mContext, mContext.getString(R.string.already_exist,lockFolderName), Toast.LENGTH_LONG).show();
					} else {
						seletedLockFolderId = lockFolderId;
						dialog.dismiss();
						// seletedLockFolderId is now nonzero, so ok() records the lock path and
						// dismisses the picker.
						ok();
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Clears the previous rows, then fills the list for the current mode, in the background or
	 * inline depending on the mode.
	 */
	public void getList() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));
		dirList = null;
		mediaList = null;
		// Lets the visible adapter redraw empty while the new data loads.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		switch (mType) {
		case TYPE_SELECT_TYPE:
			mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE));
			// This local shadows the adapter field, so the field keeps its previous value in this
			// mode.
			ArrayAdapter<CharSequence> adapter;
			// The two arrays differ by whether the lock-folder entry is offered.
			if (isLockFolderHidden) {
				adapter = ArrayAdapter.createFromResource(mContext, R.array.folder_copy_type, R.layout.simple_list);
			} else {
				adapter = ArrayAdapter.createFromResource(mContext, R.array.folder_type, R.layout.simple_list);
			}
			 
			mList.setAdapter(adapter);
			break;

		case TYPE_MEDIA_FOLDER:
			mApplication.getThreadPool().submit(new Callable<MediaObject[]>() {
				public MediaObject[] call() throws Exception {
					// The third argument is passed as true; its meaning is defined by BucketSet.
					return BucketSet.loadSetList(mApplication, MediaObject.MEDIA_TYPE_ALL, true);
				}
			}, new ThreadPool.FutureListener<MediaObject[]>() {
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
						// Sent in finally so the progress bar is hidden on failure too; only a
						// success result installs the adapter.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, result, 0));
					}
				}
			});
			break;
		case TYPE_SYSTEM_FOLDER:
			rootPath(GalleryUtils.TOP_PATH);
			break;
		case TYPE_LOCK_FOLDER:
			mApplication.getThreadPool().submit(new Callable<MediaObject[]>() {
				public MediaObject[] call() throws Exception {
					return LockFolderSet.loadSetNameList(mApplication);
				}
			}, new ThreadPool.FutureListener<MediaObject[]>() {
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
						mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, result, 0));
					}
				}
			});
			break;
		}
	}

	/**
	 * Creates the start directory if needed and lists it, but only while external storage is
	 * mounted; otherwise dirList stays null from getList() and no rows appear.
	 */
	private void rootPath(String path) {
		String ext_storage_state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(ext_storage_state)) {
			sdRoot = new File(path);

			if (!sdRoot.exists()) {
				sdRoot.mkdir();
			}
			readFileList();
		}
	}

	/**
	 * Lists only directories through filter and sorts them with the directory comparator.
	 * listFiles returns null when sdRoot cannot be read; then the header keeps its old text but
	 * the completion message still rebuilds an empty list.
	 */
	private void readFileList() {
		dirList = sdRoot.listFiles(filter);
		if ( dirList != null ) {
			Arrays.sort(dirList, new MediaComparator.ComparatorDirAsc());
			
			// At the top path the up controls are disabled, which matches the up listener refusing
			// to climb above it.
			if (sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH)) {
				mUp.setEnabled(false);
				mImageUp.setEnabled(false);
				mParentFolder.setEnabled(true);
			} else {
				mUp.setEnabled(true);
				mImageUp.setEnabled(true);
				mParentFolder.setEnabled(true);
			}
			mParentFolder.setSelected(true);
			mParentFolder.setText(sdRoot.getPath());
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, EXECUTION_RESULT_SUCCESS, 0));
	}

	/**
	 * Called once from the constructor; the destination-kind mode gets no buttons because a row
	 * tap closes the dialog.
	 */
	public void setLayout() {
		switch (mType) {
		case TYPE_SELECT_TYPE:
			break;
		case TYPE_MEDIA_FOLDER:
			mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ok();
				}
			});
			mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mDialog.dismiss();
				}
			});
			break;
		case TYPE_SYSTEM_FOLDER:
			mUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stops at the top path, so browsing never leaves that tree.
					if (!sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH)) {
						sdRoot = sdRoot.getParentFile();
						readFileList();
					}
				}
			});

			mDialog.setNeutralButton(R.string.newfolder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openNewFolderDialog();
				}
			});
			mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ok();
				}
			});
			mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mDialog.dismiss();
				}
			});
			break;
		case TYPE_LOCK_FOLDER:
			mDialog.setNeutralButton(R.string.newfolder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openNewLockFolderDialog();
				}
			});
			mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ok();
				}
			});
			mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mDialog.dismiss();
				}
			});
			break;
		}
		
		// Each thumbnail fills the row width and is as tall as the folder thumbnail dimension; the
		// bucket and lock adapters share this one params object.
		int mItemWidth = (int) mApplication.getResources().getDimension(R.dimen.folder_thumbnail_size);
		mItemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mItemWidth);
	}

	/**
	 * Only the destination-kind mode closes the dialog on a tap; the other modes record or
	 * navigate and wait for OK.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (mType) {
		case TYPE_SELECT_TYPE:
			selectedType = position + 1;
			mDialog.dismiss();
			break;
		case TYPE_MEDIA_FOLDER:
			selectedPath = mediaList[position].mData;
			break;
		case TYPE_SYSTEM_FOLDER:
			File file = dirList[position];
			// A directory that cannot be listed is not entered, so the browser stays where it is.
			if (file.listFiles(filter) == null)
				break;
			sdRoot = file;
			readFileList();
			break;
		case TYPE_LOCK_FOLDER:
			seletedLockFolderId = mediaList[position].mId;
			break;
		}
		view.setSelected(true);
	}

	/**
	 * Accepts directories only, so files never appear as rows or count as children.
	 */
	FileFilter filter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	/**
	 * Lists lock folders with a fixed placeholder image instead of loading thumbnails.
	 */
	private class lockAdapter extends BaseAdapter {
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
			// The row id comes from the bucket id, while onItemClick reads mId for the selection.
			return mediaList[position].mBucket_Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Reuses a recycled row only when it carries this adapter's holder; otherwise a new
			// row is inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				convertView = inflater.inflate(R.layout.popup_media_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ThumbImageView) convertView.findViewById(R.id.image);
				// Only the lock rows get this inset; bucket rows show thumbnails at full size.
				holder.imageView.setPadding(10, 10, 10, 10);
				holder.imageView.setLayoutParams(mItemLayoutParams);
				holder.textName = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			}

			holder.imageView.setImageResource(R.drawable.new_privite_thumb);
			// Assumes every element is a MediaSetObject for its set name.
			holder.textName.setText((((MediaSetObject)mediaList[position]).mSetName));
			holder.imageView.setMediaType(mediaList[position].mType);

			return convertView;
		}

		class ViewHolder {
			ThumbImageView imageView;
			TextView textName;
		}
	}
	
	/**
	 * Lists media buckets, loading each row's thumbnail asynchronously through mThumbnailCache.
	 */
	private class mediaAdapter extends BaseAdapter {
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
			return mediaList[position].mBucket_Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				convertView = inflater.inflate(R.layout.popup_media_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ThumbImageView) convertView.findViewById(R.id.image);
				holder.imageView.setLayoutParams(mItemLayoutParams);
				holder.textName = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			}

			// Called on each bind, so a recycled row gets the thumbnail for its new position.
			mThumbnailCache.loadImage(mediaList[position], holder.imageView);
			holder.textName.setText((((MediaSetObject)mediaList[position]).mSetName));
			holder.imageView.setMediaType(mediaList[position].mType);

			return convertView;
		}

		class ViewHolder {
			ThumbImageView imageView;
			TextView textName;
		}
	}

	/**
	 * Lists the subdirectories of sdRoot by name only; row ids are positions because files have no
	 * stable id here.
	 */
	private class dirAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dirList == null ? 0 : dirList.length;
		}

		@Override
		public Object getItem(int position) {
			return dirList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder == null) {
				convertView = inflater.inflate(R.layout.popup_folder_item, parent, false);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			}

			holder.textName.setText(dirList[position].getName());

			return convertView;
		}

		class ViewHolder {
			TextView textName;
		}
	}

	/**
	 * Callers use this to read the result after the dialog closes, since ok(), cancel and row taps
	 * all end with dismissal.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}
}
