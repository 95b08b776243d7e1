/*
 * Offers a choice of password backup methods in a dialog and carries out the chosen one. The first
 * row only records the choice. The second hands off to PopupPasswordBackupSaveFile. The third
 * records the choice and sends the stored password message to a share chooser. A checkbox persists
 * an auto-apply flag, and autoBackup reads that flag together with the stored type, file name and
 * path to repeat a file write or share without showing the dialog. A listener given to
 * setOnDismissListener is also passed on to the save-file popup, so it should be set before the
 * user picks a row.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.FileManager;

public class PopupPasswordBackup {
    
    private static final String TAG = "PopupPasswordBackup";
    
    private Context mContext;
    private MonteDialog mDialog;
    public boolean success = false;
    /**
     * Kept so the click handler can forward it to the save-file popup; it stays null until
     * setOnDismissListener is called, and that popup then gets null.
     */
    private DialogInterface.OnDismissListener listener;
    
    public PopupPasswordBackup(Context context) {
        
        init(context);
    }
    
    private void init(Context context) {
        mContext = context;
        mDialog = new MonteDialog(mContext);
        // The list and checkbox lookups below depend on this layout being set first.
        mDialog.setView(R.layout.popup_password_backup, R.string.setting_password_backup, 2, 0, 2, 0);
        
        ListView mList = (ListView) mDialog.findViewById(R.id.list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                mContext, R.array.pasword_backup_type, R.layout.simple_list);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Closed for every row, before that row's action runs.
                mDialog.dismiss();
                switch (position) {
                    case 0: {
                        // Records type 0; autoBackup handles only types 1 and 2, so this choice
                        // makes it do nothing.
                        SettingValue.setValue(mContext, R.string.setting_password_backup_key, position);
                        break;
                    }
                    case 1: {
                        // Type 1 is not stored here: the save-file popup stores it, along with the
                        // name and path, only after its file write succeeds.
                        PopupPasswordBackupSaveFile popup = new PopupPasswordBackupSaveFile(mContext);
                        popup.setOnDismissListener(listener);
                        popup.show();
                        break;
                    }
                    case 2: {
                        SettingValue.setValue(mContext, R.string.setting_password_backup_key, position);
                        // Falls back to an empty string when no password is stored, so the message
                        // is still built and shared.
                        String pass = SettingValue.getStringValue(mContext, 
                                R.string.setting_password_key, "");
                        Intent mShareIntent = new Intent();
                        mShareIntent.setAction(Intent.ACTION_SEND);
                        mShareIntent.setType("text/plain");
                        mShareIntent.putExtra(Intent.EXTRA_TEXT, 
                                mContext.getString(R.string.password_backup_message, 
                                        mContext.getString(R.string.app_name), pass));
                        mContext.startActivity(Intent.createChooser(mShareIntent, 
                                mContext.getResources().getString(R.string.action_share)));
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        
        CheckBox checkBox = (CheckBox) mDialog.findViewById(R.id.btn_check);
        // The flag is stored as the text of a boolean; parseBoolean gives true only for "true"
        // ignoring case, so the "false" default or any other value leaves the box unchecked.
        String checked = SettingValue.getStringValue(context, R.string.setting_password_backup_type_apply, "false");
        checkBox.setChecked(Boolean.parseBoolean(checked));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingValue.setValue(mContext, R.string.setting_password_backup_type_apply, Boolean.toString(isChecked));
            }
        });
    }
    
    public void show() {
        mDialog.show();
    }
    
    /**
     * Runs only when the auto-apply flag is true. Type 1 needs both a saved file name and a saved
     * path, so for example type 1 with a path but no saved name does nothing. Type 2 opens the
     * share chooser again, and type 0 or any other value does nothing.
     */
    public void autoBackup() {
        boolean auto = Boolean.parseBoolean(SettingValue.getStringValue(mContext, R.string.setting_password_backup_type_apply, "false"));
        if (auto) {
            int type = SettingValue.getIntValue(mContext, R.string.setting_password_backup_key, 0);
            // Read without a default; the null checks below decide whether a file backup can be
            // repeated.
            String name = SettingValue.getStringValue(mContext, R.string.setting_password_backup_type_file_name);
            String path = SettingValue.getStringValue(mContext, R.string.setting_password_backup_type_file_path);
            if (type == 1 && name != null && path != null) {
                String pass = SettingValue.getStringValue(mContext, R.string.setting_password_key, "");
                FileManager.createBackupFile(mContext, path, name,
                        mContext.getString(R.string.password_backup_message,
                                mContext.getString(R.string.app_name), pass));
            } else if (type == 2) {
                String pass = SettingValue.getStringValue(mContext, R.string.setting_password_key, "");
                Intent mShareIntent = new Intent();
                mShareIntent.setAction(Intent.ACTION_SEND);
                mShareIntent.setType("text/plain");
                mShareIntent.putExtra(Intent.EXTRA_TEXT, 
                        mContext.getString(R.string.password_backup_message, 
                                mContext.getString(R.string.app_name), pass));
                mContext.startActivity(Intent.createChooser(mShareIntent, 
                        mContext.getResources().getString(R.string.action_share)));
            }
        }
    }
    
    /**
     * Stored for forwarding to the save-file popup and also attached to this dialog.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener mlistener) {
        this.listener = mlistener;
        mDialog.setOnDismissListener(listener);
    }
}
