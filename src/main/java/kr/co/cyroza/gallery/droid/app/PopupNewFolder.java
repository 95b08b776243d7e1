/*
 * Folder chooser that lists the subdirectories of the current directory sdRoot, sorted by
 * MediaComparator.ComparatorDirAsc. Tapping an entry enters it, and the up row climbs to the
 * parent but stops at GalleryUtils.TOP_PATH. Each read posts MSG_TASK_COMPLETE to mHandler, which
 * rebuilds the adapter from dirList. OK sets success, and getPath then gives the directory last
 * browsed to, which PopupEnterName copies back.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class PopupNewFolder implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = PopupNewFolder.class.getSimpleName();

	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_COMPLETE = 1;
	private static final int MSG_TASK_UPDATE = 2;
	public static final int EXECUTION_RESULT_SUCCESS = 1;
	public static final int EXECUTION_RESULT_FAIL = 2;
	private View mUp, mImageUp, mFrame;
	private ListView mList;
	private File dirList [];
	private LayoutInflater inflater;
	
	private Context mContext;
	private GalleryApp mApplication;
	private MonteDialog mDialog;
	private File sdRoot;
    private BaseAdapter adapter; 
	private TextView mParentFolder;
	
	public boolean success = false;
	
	/**
	 * A new dirAdapter is built on every successful completion, so the list always reflects the
	 * dirList array just read.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch(msg.what) {
			case MSG_TASK_COMPLETE: {
				if(msg.arg1 == EXECUTION_RESULT_SUCCESS) {
					adapter = new dirAdapter();
					mList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			} break;
			}
		}
	};
	
	/**
	 * Only directories are listed; files are dropped by listFiles.
	 */
	FileFilter filter = new FileFilter() {
		
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	public PopupNewFolder(Context context, int actionId, int titleId) {
		mContext = context;
		mApplication = (GalleryApp) context.getApplicationContext();
		
		FileManager.setDestFolder(null);

		inflater = (LayoutInflater) mApplication.getAndroidContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDialog = new MonteDialog(mContext);
		mDialog.setView(R.layout.popup_select_folder, titleId);
		
		mUp = mDialog.findViewById(R.id.uplayout);
		mImageUp = mDialog.findViewById(R.id.imageUp);
		mFrame = mDialog.findViewById(R.id.frame);
		
		mList = (ListView) mDialog.findViewById(R.id.list);
		mParentFolder = (TextView) mDialog.findViewById(R.id.parentFolder);
		
		mUp.setOnClickListener(this);
		mList.setOnItemClickListener(this);
		

		// Set OK Button
		mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				success = true;
				mDialog.dismiss();
			}
		});

		// Set Cancel Button
		mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * Returns the directory being browsed, which is null if show was never called or storage was
	 * not mounted.
	 */
	public String getPath() {
		return sdRoot.getPath();
	}

	public void show(String path) {
		ViewGroup.LayoutParams lp = mFrame.getLayoutParams();
		// The list frame takes two thirds of the display height, e.g. 1920 pixels gives 1920 * 2 /
		// 3 = 1280.
		lp.height = GalleryUtils.getDisplayHeight() * 2 / 3;
		getList(path);
		mDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uplayout:
			// The stop is an exact string compare of the absolute path with TOP_PATH, so the up
			// row does nothing at that level.
			if (!sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH)) {
				sdRoot = sdRoot.getParentFile();
				readFileList();
			}
			break;
		}
	}
	
	/**
	 * dirList is cleared and the adapter refreshed first, so the old listing is not shown while
	 * the new path is read.
	 */
	public void getList(String path) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));

		dirList = null;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		rootPath(path);
	}
	
	/**
	 * Nothing is read unless external storage is mounted; a missing start directory is created
	 * with mkdir, which makes only one level.
	 */
	private void rootPath(String path) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdRoot = new File(path);
			if (!sdRoot.exists()) {
				sdRoot.mkdir();
			}
			readFileList();
		}
	}
	
	private void readFileList() {
		// listFiles returns null when sdRoot can't be listed; the labels are then left alone, but
		// the complete message is still sent and the list shows zero rows.
		dirList = sdRoot.listFiles(filter);
		if (dirList != null) {

			Arrays.sort(dirList, new MediaComparator.ComparatorDirAsc());

			
			// At the top path the up controls are disabled, while the path label stays enabled in
			// both cases.
			if (!(sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH))) {
				mUp.setEnabled(true);
				mImageUp.setEnabled(true);
				mParentFolder.setEnabled(true);
			}
			else {
				mUp.setEnabled(false);
				mImageUp.setEnabled(false);
				mParentFolder.setEnabled(true);
			}
			mParentFolder.setSelected(true);
			mParentFolder.setText(sdRoot.getPath());

		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, EXECUTION_RESULT_SUCCESS, 0));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions match dirList indexes, since the adapter serves that array directly; entering
		// a folder rereads the list and updates the path label.
		File file = dirList[position];
		sdRoot = file;
		readFileList();
		view.setSelected(true);

	}
	
	private class dirAdapter extends BaseAdapter {

		public int getCount() {
            return dirList == null? 0 : dirList.length;
		}

		public Object getItem(int position) {
            return dirList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			// A row is inflated only when no recycled view with a ViewHolder tag is available;
			// otherwise only its name text is replaced.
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
	
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    	mDialog.setOnDismissListener(onDismissListener);
    }
}
