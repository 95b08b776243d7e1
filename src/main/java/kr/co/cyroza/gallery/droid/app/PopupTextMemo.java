/*
 * Shows, edits or clears the text memo that the database holds for one MediaObject. The
 * constructor fills the dialog through setData. For R.id.action_memo it shows an editable field
 * with an OK button; for any other id it shows a scrolling read-only view with an Edit button,
 * which turns the same dialog into edit mode. ok() and delete() both write through updateMemo.
 * selectMemo and updateMemo each open and close their own DBAdapter around a single MediaObject
 * call. isSuccess lets a dismiss listener know whether a write went through.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import android.util.Log;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;

public class PopupTextMemo {
	private static final String TAG = "PopupTextMemo";

	private Context mContext;

	private MonteDialog mDialog;

	private EditText mEditText;
	private TextView mTextView;
	private MediaObject mObject;

	/**
	 * Becomes true only when updateMemo reports success, just before the dialog is dismissed.
	 */
	public boolean isSuccess = false;

	public PopupTextMemo(Context c, int viewID,MediaObject object) {
		mContext = c;
		mDialog = new MonteDialog(mContext,true,true);
		mDialog.setView(R.layout.popup_textmemo, R.string.action_memo);
		mObject = object;
		mEditText = (EditText) mDialog.findViewById(R.id.editText);
		mTextView = (TextView) mDialog.findViewById(R.id.textView);
		// Lets a long memo scroll inside the read-only view instead of stretching the dialog.
		mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mDialog.dismiss();
					}
				});
		mDialog.setNeutralButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				});
		// Runs last because it needs both views and also installs the positive button for the
		// chosen mode.
		setData(viewID);
	}

	/**
	 * Each call reads the memo from the database again, so switching from view to edit reloads the
	 * stored text into the EditText.
	 */
	private void setData(int viewID){
		if (viewID == R.id.action_memo) {
			mEditText.setText(selectMemo());
			mEditText.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			
			mDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ok();
						}
					});
			mDialog.setBackgroundColor(R.color.popup_bg_90);
			mEditText.selectAll();
		} else {
			mTextView.setText(selectMemo());
			mTextView.setVisibility(View.VISIBLE);
			mEditText.setVisibility(View.GONE);

			mDialog.setPositiveButton(R.string.edit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Turns the open dialog into edit mode. It relabels the positive
							// button, reruns setData so the OK listener replaces this one, then
							// brings up the keyboard and focuses the field.
							mDialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.ok);
							setData(R.id.action_memo);
							mEditText.selectAll();
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, 0);
							mEditText.requestFocus();
						}
					});

			mDialog.setBackgroundColor(R.color.popup_bg_70);
		}
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener li){
		mDialog.setOnDismissListener(li);
	}
	public void show() {
		mDialog.show();
	}

	/**
	 * An empty memo is refused with a toast and the dialog stays open; clearing is done only
	 * through delete(). If updateMemo returns false, the dialog also stays open and isSuccess is
	 * left unchanged.
	 */
	private void ok() {
		String memo = mEditText.getText().toString();
		if (memo.length() == 0) {
			android.widget.Toast.makeText(mContext,mContext.getResources().getString(R.string.input_memo),android.widget.Toast.LENGTH_SHORT).show();
		} else {
			boolean ret = updateMemo(memo);
			if (ret) {
				isSuccess = true;
				mDialog.dismiss();
			}
		}
	}

	private void delete() {
		// A cleared memo is stored as an empty string, written through the same path as an edit.
		boolean ret = updateMemo("");
		if (ret) {
			isSuccess = true;
			mDialog.dismiss();
		}
	}

	/**
	 * Any exception while opening or reading is logged and "" is returned, so the view or editor
	 * starts blank. Errors from close are swallowed so they cannot replace the result.
	 */
	private String selectMemo(){
		DBAdapter adapter = new DBAdapter(mContext);
		String memo = "";
		try {
			adapter.open();
			memo = mObject.seletMemo(adapter);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			try {
				adapter.close();
			} catch (Exception e) {
			}
		}
		return memo;
	}

	/**
	 * Returns false on any exception; ok() and delete() treat that as failure and keep the dialog
	 * open.
	 */
	private boolean updateMemo(String memo) {
		DBAdapter adapter = new DBAdapter(mContext);
		boolean ret = false;
		try {
			adapter.open();
			ret = mObject.updateMemo(adapter, memo);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			try {
				adapter.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}

}
