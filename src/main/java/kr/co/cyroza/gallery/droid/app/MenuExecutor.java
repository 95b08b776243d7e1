package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.MediaScanner;

/**
 * Runs the item actions of the viewer's menu and the grid's action mode on the given items
 * and reports them through a ProgressListener on the UI thread.
 */
public class MenuExecutor {
	private static final String TAG = "MenuExecutor";

	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_FAIL = 2;
	private static final int RESULT_CANCEL = 3;

	/** Menu item ids and the supported operation each needs. */
	private static final int[][] MENU_OPERATIONS = {
		{ R.id.action_delete, MediaObject.SUPPORT_DELETE },
		{ R.id.action_rotate_cw, MediaObject.SUPPORT_ROTATE },
		{ R.id.action_rotate_ccw, MediaObject.SUPPORT_ROTATE },
		{ R.id.action_rotate_180, MediaObject.SUPPORT_ROTATE },
		{ R.id.action_share, MediaObject.SUPPORT_SHARE },
		{ R.id.action_show_on_map, MediaObject.SUPPORT_SHOW_ON_MAP },
		{ R.id.action_copyto, MediaObject.SUPPORT_COPYTO },
		{ R.id.action_moveto, MediaObject.SUPPORT_MOVETO },
		{ R.id.action_album, MediaObject.SUPPORT_ALBUM },
		{ R.id.action_tag, MediaObject.SUPPORT_TAG },
		{ R.id.action_memo, MediaObject.SUPPORT_MEMO },
		{ R.id.action_crop, MediaObject.SUPPORT_CROP },
	};

	/** Result: 1 success, 2 fail, 3 cancel. Every onProgressComplete follows an onPreExecute. */
	public interface ProgressListener {
		void onPreExecute();
		void onProgressUpdate(int index);
		void onProgressComplete(int result, int action);
	}

	private final SherlockFragmentActivity mActivity;
	private final Context mContext;
	private final ProgressListener mListener;
	private final Menu mMenu;
	private final boolean mMultiSelect;
	private MediaObject[] mItems;

	/** multiSelect: the menu is the grid's action mode, with select all / deselect all. */
	public MenuExecutor(SherlockFragmentActivity activity, ProgressListener listener, Menu menu, boolean multiSelect) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mListener = listener;
		mMenu = menu;
		mMultiSelect = multiSelect;
	}

	public void updateMenuOptions(MediaObject[] items) {
		updateMenuOptions(items, items == null ? 0 : items.length);
	}

	/** Shows the actions that all items support and gives the share provider their intent. */
	public void updateMenuOptions(MediaObject[] items, int totalCount) {
		mItems = items;
		int count = items == null ? 0 : items.length;
		int operations = count > 0 ? MediaObject.SUPPORT_ALL : 0;
		for (int i = 0; i < count; i++) {
			operations &= items[i].getSupportedOperations();
		}
		for (int[] op : MENU_OPERATIONS) {
			setVisible(op[0], (operations & op[1]) != 0 && (op[0] != R.id.action_crop || count == 1));
		}
		if (mMultiSelect) {
			setVisible(R.id.action_selectall, count < totalCount);
			setVisible(R.id.action_deselectall, count > 0);
		}
		ShareActionProvider provider = getShareProvider();
		if (provider != null) {
			provider.setShareIntent(getShareIntent());
		}
	}

	/** The share provider that the menu's share item declares, if any. */
	private ShareActionProvider getShareProvider() {
		MenuItem share = mMenu.findItem(R.id.action_share);
		return share != null && share.getActionProvider() instanceof ShareActionProvider
				? (ShareActionProvider) share.getActionProvider() : null;
	}

	private void setVisible(int id, boolean visible) {
		MenuItem item = mMenu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/** ACTION_SEND(_MULTIPLE) with the content uris of the items last given to updateMenuOptions. */
	public Intent getShareIntent() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String type = null;
		if (mItems != null) {
			for (MediaObject obj : mItems) {
				uris.add(obj.getContentUri());
				String mime = obj.mMime_Type;
				if (type == null) {
					type = mime;
				} else if (!type.equals(mime)) {
					// same kind ("image/", "video/") keeps its kind, otherwise anything
					type = type.regionMatches(0, mime, 0, 6) ? mime.substring(0, 6) + "*" : "*/*";
				}
			}
		}
		Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType(type == null ? "*/*" : type);
		if (uris.size() > 1) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (uris.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * Runs the action itemId on items; v is the view the action came from.
	 * Returns false for actions it does not run, and for share when the menu item's share provider shows the targets.
	 */
	public boolean onActionItemClicked(View v, final int itemId, final MediaObject[] items) {
		switch (itemId) {
		case R.id.action_share:
			if (getShareProvider() != null) {
				return false;
			}
			mActivity.startActivity(Intent.createChooser(getShareIntent(), mActivity.getString(R.string.action_share)));
			break;
		case R.id.action_delete:
		case R.id.action_rotate_cw:
		case R.id.action_rotate_ccw:
		case R.id.action_rotate_180:
			new ActionTask(itemId, items, false).execute();
			break;
		case R.id.action_copyto:
		case R.id.action_moveto:
			copyOrMove(itemId, items);
			break;
		case R.id.action_album:
		case R.id.action_tag:
			final PopupSelectSet select = new PopupSelectSet(mActivity, itemId, items);
			select.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (DataManager.getInsertIds() != null || DataManager.getDeleteIds() != null) {
						new ActionTask(itemId, items, false).execute();
					}
				}
			});
			select.show();
			break;
		case R.id.action_memo:
		case R.id.action_memo_view:
			final PopupTextMemo memo = new PopupTextMemo(mActivity, itemId, items[0]);
			memo.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (memo.isSuccess) {
						report(RESULT_SUCCESS, itemId);
					}
				}
			});
			memo.show();
			break;
		case R.id.action_voicememo:
			recordVoice(items[0]);
			break;
		case R.id.action_play_voicememo:
			final PopupVoicePlayer player = new PopupVoicePlayer(mActivity, itemId, items[0]);
			player.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					player.release();
					player.deleteFile();
					if (player.openRecorder) {
						recordVoice(items[0]);
					} else {
						// the memo may have been deleted
						report(RESULT_SUCCESS, itemId);
					}
				}
			});
			player.show();
			break;
		case R.id.action_show_on_map:
			MediaObject obj = items[0];
			Bundle params = new Bundle();
			params.putInt(MapViewActivity.EXTRA_PARMS_PARENT, MapViewActivity.INDEX_PARENT_DETAIL);
			params.putString(MapViewActivity.EXTRA_PARMS_TILTE, obj.mDisplay_Name);
			params.putDouble(MapViewActivity.EXTRA_PARMS_LATITUDE, obj.mLatitude);
			params.putDouble(MapViewActivity.EXTRA_PARMS_LONGITUDE, obj.mLongitude);
			mActivity.startActivity(new Intent(mActivity, MapViewActivity.class)
					.putExtra(MapViewActivity.EXTRA_PARAMS, params));
			break;
		default:
			return false;
		}
		return true;
	}

	private void report(int result, int action) {
		mListener.onPreExecute();
		mListener.onProgressComplete(result, action);
	}

	private void recordVoice(MediaObject item) {
		final PopupVoiceRecorder recorder = new PopupVoiceRecorder(mActivity, R.id.action_voicememo, item);
		recorder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				recorder.release();
				recorder.deleteFile(); // the memo is saved in the DB, the file is only a cache
				if (recorder.state == PopupVoiceRecorder.State.STOP) {
					report(RESULT_SUCCESS, R.id.action_voicememo);
				}
			}
		});
		recorder.show();
	}

	/** Asks for the kind of target, then for the target folder, then copies or moves the items. */
	private void copyOrMove(final int action, final MediaObject[] items) {
		final boolean copy = action == R.id.action_copyto;
		// only pictures are moved into lock folders
		boolean lockHidden = copy;
		for (MediaObject item : items) {
			lockHidden |= item.mType == MediaObject.MEDIA_TYPE_VIDEO;
		}
		final PopupCopyOrMoveTo typePopup = new PopupCopyOrMoveTo(mActivity, action, PopupCopyOrMoveTo.TYPE_SELECT_TYPE, lockHidden);
		typePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				final int type = typePopup.selectedType;
				if (type == 0) {
					report(RESULT_CANCEL, action);
					return;
				}
				PopupCopyOrMoveTo folderPopup = new PopupCopyOrMoveTo(mActivity, action, type, copy);
				folderPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (FileManager.getDestFolder() == null) {
							report(RESULT_CANCEL, action);
						} else {
							new ActionTask(action, items, type == PopupCopyOrMoveTo.TYPE_LOCK_FOLDER).execute();
						}
					}
				});
				folderPopup.show();
			}
		});
		typePopup.show();
	}

	/** Runs an action on every item off the main thread; copies and moves are media-scanned before completing. */
	private class ActionTask extends AsyncTask<Void, Integer, Integer> {
		private final int mAction;
		private final MediaObject[] mTaskItems;
		private final boolean mToLock;
		private boolean mScan = false;

		ActionTask(int action, MediaObject[] items, boolean toLock) {
			mAction = action;
			mTaskItems = items;
			mToLock = toLock;
		}

		@Override
		protected void onPreExecute() {
			mListener.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			boolean success = true;
			if (mAction == R.id.action_moveto && !mToLock) {
				FileManager.setMoveMode();
			}
			for (int i = 0; i < mTaskItems.length; i++) {
				boolean done = false;
				try {
					done = perform(mTaskItems[i]);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				success &= done;
				mScan |= done && !mToLock && (mAction == R.id.action_copyto || mAction == R.id.action_moveto);
				publishProgress(i);
			}
			return success ? RESULT_SUCCESS : RESULT_FAIL;
		}

		private boolean perform(MediaObject obj) {
			switch (mAction) {
			case R.id.action_delete:
				obj.delete(mContext);
				return true;
			case R.id.action_rotate_cw:
				obj.rotate(mContext, 90);
				return true;
			case R.id.action_rotate_ccw:
				obj.rotate(mContext, -90);
				return true;
			case R.id.action_rotate_180:
				obj.rotate(mContext, 180);
				return true;
			case R.id.action_copyto:
				return obj.copyTo(mContext);
			case R.id.action_moveto:
				return mToLock ? obj.moveToLock(mContext) : obj.moveTo(mContext);
			case R.id.action_album:
				return obj.addToAlbum(mContext);
			case R.id.action_tag:
				return obj.addToTag(mContext);
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... index) {
			mListener.onProgressUpdate(index[0]);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (mAction == R.id.action_album || mAction == R.id.action_tag) {
				// the main pages observe the app DB while they are stopped and reload on return
				mContext.getContentResolver().notifyChange(DBAdapter.CONTENT_URI, null);
			}
			if (!mScan) {
				mListener.onProgressComplete(result, mAction);
				return;
			}
			// the listeners touch the app DB only after the scanner re-keyed the rows of moved files (reported on the UI thread)
			FileManager.mediaScan(mContext, new MediaScanner.ScanListener() {
				public void onScanCompleted(int cnt, String path, Uri uri) {
				}

				public void onDisconnected() {
					mListener.onProgressComplete(result, mAction);
				}
			});
		}
	}
}
