/*
 * Asks for a password and compares it with the value saved under setting_password_key. A match
 * sets isSuccess and dismisses the dialog, a mismatch only shows a toast, and Cancel clears
 * isSuccess before dismissing. Callers read isSuccess from the listener given to
 * setOnDismissListener.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;

public class PopupInputPassWord {
    private Context mContext;
    private MonteDialog mDialog;
    private EditText mPassword;

    /**
     * Becomes true only after a matching password; a dismiss listener checks it to tell a verified
     * close from a cancel.
     */
    public boolean isSuccess = false;

    public PopupInputPassWord(Context context) {

        mContext = context;
        mDialog = new MonteDialog(mContext, true, false);
        mDialog.setView(R.layout.popup_input_password, R.string.action_password);
        mPassword = (EditText) mDialog.findViewById(R.id.password);

        // Set Cancel Button
        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isSuccess = false;
                mDialog.dismiss();
            }
        });

        // Set OK Button
        mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is compared exactly with the saved setting, with no trimming or
                // case folding.
                if (mPassword.getText().toString().equals(SettingValue.getStringValue(mContext, R.string.setting_password_key, ""))) {
                    isSuccess = true;
                    mDialog.dismiss();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.password_different_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The keyboard is shown once the window is visible, so the password can be typed at once.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPassword, 0);
            }
        });
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    public void show() {
        mDialog.show();
    }
}
