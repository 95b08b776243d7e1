/*
 * Asks for a new four-character password twice in one dialog and stores it in the settings when
 * both entries match. The OK listener checks the length first and then checks that the two entries
 * are equal. On success it sets isSuccess, saves the value under the password key, shows a
 * completion toast, dismisses the dialog and starts an automatic backup through
 * PopupPasswordBackup. Callers construct the popup, may attach a dismiss listener, then call
 * show().
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;

public class PopupSetPassWord {

	private Context mContext;
	private MonteDialog mDialog;

	/**
	 * Set to true only on the success path, before dismiss, so a dismiss listener can read it. It
	 * stays false after cancel or after a failed check.
	 */
	public boolean isSuccess = false;

	public PopupSetPassWord(Context c) {
		mContext = c;
		mDialog = new MonteDialog(mContext);
		mDialog.setView(R.layout.popup_setting_password,
				R.string.input_new_password);
		// Both fields are final locals so the anonymous listeners below can read them.
		final EditText input_new_pass = (EditText) mDialog
				.findViewById(R.id.new_password);
		final EditText input_confirm_pass = (EditText) mDialog
				.findViewById(R.id.confirm_password);
		mDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The length is counted in characters, so "123" or "12345" fails here and
						// only the length toast appears. Neither failure branch calls dismiss.
						if(input_new_pass.getText().length() == 4){
							if (input_new_pass.getText().toString()
									.equals(input_confirm_pass.getText().toString())) {
								isSuccess = true;
								SettingValue.setValue(mContext,
										R.string.setting_password_key,
										input_new_pass.getText().toString());
								android.widget.Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.complete),
										android.widget.Toast.LENGTH_SHORT)
										.show();
								dialog.dismiss();
								// The backup is started only after the new value has been written
								// to the settings.
								PopupPasswordBackup popup = new PopupPasswordBackup(
										mContext);
								popup.autoBackup();
							} else {
								android.widget.Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.password_new_different_message),
										android.widget.Toast.LENGTH_SHORT)
										.show();
							}
						}else{
							android.widget.Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.password_length_limit),
									android.widget.Toast.LENGTH_SHORT)
									.show();
							input_new_pass.requestFocus();
						}
					}
				});
		mDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Runs when the dialog is shown, so the keyboard opens for the first field as the
				// dialog appears.
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input_new_pass, 0);
			}
		});
	}

	/**
	 * Forwards to the inner dialog, so it should be set before show() for the first dismissal to
	 * be seen.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener li){
		mDialog.setOnDismissListener(li);
	}
	public void show() {
		mDialog.show();
	}
}
