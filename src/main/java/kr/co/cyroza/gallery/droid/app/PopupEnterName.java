/*
 * Builds a name-entry dialog whose job depends on the action id: creating or renaming a folder,
 * tag, album or lock folder. init picks the title and layout from the action id and strips
 * punctuation as it is typed. For a new folder it also shows a parent-folder panel that
 * PopupNewFolder can change. OK trims the text and routes it to FolderActionTask for a folder
 * rename, to createFolder on the UI thread for a new folder, or to ActionTask, which runs action()
 * in the background. Outcomes are left in the public mEnterName and success fields for a listener
 * given to setOnDismissListener.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Pattern;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.LockFolderManager;
import kr.co.cyroza.gallery.droid.util.MediaScanner;
import kr.co.cyroza.gallery.droid.util.TagManager;

public class PopupEnterName {
	private static final String TAG = PopupEnterName.class.getSimpleName();
	private Context mContext;
	private MonteDialog mDialog;
	private EditText mEditText;
	/**
	 * Holds the trimmed text taken by ok(); the managers and FileManager.rename read it later as
	 * the new name.
	 */
	public String mEnterName;
	private TextView mInformation, mParentFolder;
	private final int mActionId;
	private MediaScanner.ScanListener scanListener;
	private Handler mHandler;

	private MediaSetObject mSetObj;
	private ProgressDialog progressDialog;

	/**
	 * Set by createFolder, ActionTask or FolderActionTask, so its meaning depends on which path
	 * the action id took.
	 */
	public boolean success = false;

	public PopupEnterName(Context context, int actionId) {
		mActionId = actionId;
		init(context, actionId);
	}

	/**
	 * Rename actions need this constructor, because ok(), action() and FolderActionTask read
	 * mSetObj; it is assigned before init so the field can prefill the current name.
	 */
	public PopupEnterName(Context context, int actionId, MediaSetObject setObj) {
		mActionId = actionId;
		mSetObj = setObj;
		init(context, actionId);
	}

	private void init(Context context, int actionId) {

		mContext = context;
		mDialog = new MonteDialog(mContext);
		mDialog.setView(getLayoutId(actionId), getTitleId(actionId));
		mEditText = (EditText) mDialog.findViewById(R.id.editText);

		// New items show the dialog title as a hint, while renames start from the existing name so
		// the user edits it.
		if (mSetObj == null) {
			mEditText.setHint(mDialog.getTitle());
		} else {
			mEditText.setText(mSetObj.mSetName);
		}

		mEditText.setFilters(new InputFilter[] { new InputFilter() {

			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				// The check looks at the whole source, but the replacement works only on the
				// start..end slice; returning null keeps the typed text as is. For example, typing
				// "a.b" is stored as "ab", while "my_pic-1" passes unchanged.
				Pattern ps = Pattern
						.compile("[\\p{Punct}|<>&&[^_-]]"); //특수문자중 _ - 제외
				if (ps.matcher(source).find()) {
					return ps.matcher(source.subSequence(start, end)).replaceAll("");
				} else {
					return null;
				}
			}

		} });

		// The information line is optional in the layout, so it is filled only when the view
		// exists.
		mInformation = (TextView) mDialog.findViewById(R.id.information_input_new);

		if (mInformation != null) {
			mInformation.setText(getInfo());
		}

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

		// The keyboard is requested in onShow, once the dialog window exists, so the EditText can
		// take input at once.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText, 0);
			}
		});


		// Only the new-folder action gets the parent-folder panel; this runs after mDialog is
		// built, because newFolder looks up views in it.
		if (actionId == R.id.action_new_folder) {
			newFolder();
		}
	}

	/**
	 * Ids not listed here return 0, so setView gets no title resource for them.
	 */
	private int getTitleId(int actionId) {
		int id = 0;
		switch (actionId) {
		case R.id.action_moveto:
			id = R.string.action_moveto;
			break;
		case R.id.action_copyto:
			id = R.string.action_copyto;
			break;
		case R.id.action_new_folder:
			id = R.string.action_new_folder;
			break;

		case R.id.action_rename_folder:
			id = R.string.action_rename;
			break;
			
		case R.id.action_new_tag:
			id = R.string.action_new_tag;
			break;

		case R.id.action_new_album:
			id = R.string.action_new_album;
			break;

		case R.id.action_rename_tag:
		case R.id.action_rename_album:
		case R.id.action_rename_lock_folder:
			id = R.string.action_rename;
			break;
		case R.id.action_new_lock_folder:
			id = R.string.action_new_lock_folder;
			break;
		}
		return id;
	}

	/**
	 * Every listed id maps to the same layout, and any other id yields 0.
	 */
	private int getLayoutId(int actionId) {
		int id = 0;
		switch (actionId) {
		case R.id.action_new_folder:
			id = R.layout.popup_entername;
			break;
		case R.id.action_rename_folder:
			id = R.layout.popup_entername;
			break;
		case R.id.action_new_tag:
			id = R.layout.popup_entername;
			break;

		case R.id.action_new_album:
			id = R.layout.popup_entername;
			break;

		case R.id.action_rename_tag:
		case R.id.action_rename_album:
		case R.id.action_rename_lock_folder:
			id = R.layout.popup_entername;
			break;
		case R.id.action_new_lock_folder:
			id = R.layout.popup_entername;
			break;
		}
		return id;
	}

	/**
	 * The parent path starts from the saved default-folder setting, with GalleryUtils.DEFAULT_PATH
	 * as the fallback; tapping the up row opens the folder chooser.
	 */
	private void newFolder() {
		mDialog.findViewById(R.id.folderPanel).setVisibility(View.VISIBLE);
		mParentFolder = (TextView) mDialog.findViewById(R.id.parentFolder);
		mParentFolder.setText(SettingValue.getStringValue(mContext, R.string.setting_default_folder_location_key, GalleryUtils.DEFAULT_PATH));
		mDialog.findViewById(R.id.uplayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSelectFolder();
			}
		});
	}

	/**
	 * The chooser opens at the path currently shown, and the chosen path is copied back only when
	 * the chooser was closed with OK, which sets popup.success.
	 */
	private void openSelectFolder() {
		final PopupNewFolder popup = new PopupNewFolder(mContext, R.id.action_select_folder, R.string.action_new_folder);
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (popup.success) {
					mParentFolder.setText(popup.getPath());
					Toast.makeText(mContext, mContext.getString(R.string.complete), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		popup.show(mParentFolder.getText().toString());
	}
	
	/**
	 * mParentFolder is assigned only in newFolder, so this works only for a dialog built with
	 * R.id.action_new_folder.
	 */
	public void setParentFolder (String dir) {
		this.mParentFolder.setText(dir);
	}
	
	
	
	public void show() {
		mDialog.show();
	}

	private void ok() {
		mEnterName = mEditText.getText().toString().trim();
		// A name that is empty after trimming triggers no action.
		if (mEnterName.length() > 0) {
			// renaming to the unchanged name does nothing
			if (!((mActionId == R.id.action_rename_album)
					|| (mActionId == R.id.action_rename_tag)
					|| mActionId == R.id.action_rename_lock_folder
					|| mActionId == R.id.action_rename_folder)
					|| !mEnterName.equals(mSetObj.mSetName)) {
			
				// A folder rename needs a background task with progress, and a new folder is made
				// directly; tags, albums and lock folders all go through action().
				if (mActionId == R.id.action_rename_folder) {
					new FolderActionTask().execute();
				} else if (mActionId == R.id.action_new_folder) {
					createFolder();
				} else {
					
					new ActionTask().execute();
				}
			}
		}
	}

	/**
	 * The new path is the parent text plus "/" plus the name, e.g. parent "/sdcard/Pictures" and
	 * name "Trip" give "/sdcard/Pictures/Trip". If that path already exists, a toast is shown and
	 * the dialog is not dismissed by this method.
	 */
	private void createFolder() {
		String dir = mParentFolder.getText().toString();
		if (dir != null) {
			dir+= "/" + mEnterName;
		}
		if (dir == null || dir.length() == 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.select_a_folder), Toast.LENGTH_SHORT).show();
		} else {
			File f = new File(dir);
			if (f.exists()) {
				Toast.makeText(mContext, mContext.getString(R.string.already_exist, dir), Toast.LENGTH_LONG).show();
			} else {
				// scanListener is whatever setScanListener supplied and stays null if it was never
				// called.
				success = FileManager.createNewFolder(mContext, dir, scanListener);
				mDialog.dismiss();
			}
		}
	}
	
	public void setScanListener(MediaScanner.ScanListener scanListener) {
		this.scanListener = scanListener;
	}
	
	/**
	 * Builds the hint sentence by putting the lowercased word folder, tag or album into
	 * information_input_new; other action ids give an empty string.
	 */
	private String getInfo() {
		String titleAux = "";
		switch (mActionId) {
		case R.id.action_new_folder:
		case R.id.action_rename_folder:
		case R.id.action_new_lock_folder:
		case R.id.action_rename_lock_folder:
			titleAux = mContext.getString(R.string.folder);
			break;
		case R.id.action_new_tag:
		case R.id.action_rename_tag:
			titleAux = mContext.getString(R.string.tag);
			break;
		case R.id.action_new_album:
		case R.id.action_rename_album:
			titleAux = mContext.getString(R.string.album);
			break;
		default:
			return "";
		}
		return mContext.getString(R.string.information_input_new, titleAux.toLowerCase());

	}

	/**
	 * Returns -999 when no case matches. ActionTask reads -1 from a manager as "already exists"
	 * and any value of zero or more as success, so -999 and other negatives count as neither.
	 */
	private int action() {
		int isNew = -999;
		switch (mActionId) {
		case R.id.action_new_tag:
			isNew = TagManager.add(mContext, mEnterName);
			break;

		case R.id.action_new_album:
			isNew = AlbumManager.add(mContext, mEnterName);
			break;

		case R.id.action_rename_tag:
			isNew = TagManager.rename(mContext, mEnterName, mSetObj);
			break;

		case R.id.action_rename_album:
			isNew = AlbumManager.rename(mContext, mEnterName, mSetObj);
			break;

		case R.id.action_new_lock_folder:
			isNew = LockFolderManager.add(mContext, mEnterName);
			break;
		case R.id.action_rename_lock_folder:
			isNew = LockFolderManager.rename(mContext, mEnterName, mSetObj);
			break;
		}
		return isNew;
	}

	/**
	 * Runs action() off the UI thread behind a spinner and closes both dialogs when it ends,
	 * whatever the result.
	 */
	private class ActionTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return action();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			// The spinner can be cancelled with back, which only hides it; the background work
			// keeps running.
			progressDialog.setCancelable(true);
			progressDialog.setMessage(mContext.getString(R.string.progress_message));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// -1 gets a duplicate-name toast, but the entry dialog still closes afterwards.
			int indicator = result;
			if (indicator == -1) {
				Toast.makeText(mContext, mContext.getString(R.string.already_exist, mEnterName), Toast.LENGTH_LONG).show();
			} else if (indicator >= 0){
				success = true;
			}
			progressDialog.dismiss();
			mDialog.dismiss();
		}
	}
	

	/**
	 * Renames the folder on disk while a horizontal bar tracks progress. The entry dialog closes
	 * in onPreExecute, before the rename starts, so its dismiss listener may run before success is
	 * set. On success the bar stays up until the scan listener's onDisconnected closes it and
	 * signals mHandler.
	 */
	private class FolderActionTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Progress arrives two ways: scan callbacks report a count, and the main-looper
			// Handler takes arg1 from messages that FileManager.rename posts.
			success = FileManager.rename(mContext, mEnterName, mSetObj, new MediaScanner.ScanListener() {

				@Override
				public void onScanCompleted(int cnt, String path, Uri uri) {
					progressDialog.setProgress(cnt);					
				}

				@Override
				public void onDisconnected() {
					// mHandler comes from setHandler, which lets the caller learn when the scan
					// ends; it is skipped when none was set.
					if (mHandler != null) {
						mHandler.sendEmptyMessage(0);
					}
					progressDialog.dismiss();						
				}
			}, new Handler(mContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					progressDialog.setProgress(msg.arg1);
				}
			});
			return success;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setCancelable(false);
			// The bar's maximum is the set's item count, so the scan counts passed to setProgress
			// are measured against it.
			progressDialog.setMax(mSetObj.mItemCount);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(mContext.getString(R.string.progress_message));
			progressDialog.show();

			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0); // hide keyboard
			mDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure no scan finishes to close the bar, so it is dismissed here.
			if (!result) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Callers read success or mEnterName here once the dialog closes.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mDialog.setOnDismissListener(onDismissListener);
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
}
