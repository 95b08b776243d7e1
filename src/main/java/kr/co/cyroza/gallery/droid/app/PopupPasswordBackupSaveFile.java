/*
 * Asks for a backup file name and a target folder, then writes the password backup message, built
 * from the stored password, to that file through FileManager. The folder label starts at the saved
 * default folder location and can be replaced by picking a folder in PopupNewFolder. On OK with a
 * non-empty trimmed name and a non-empty folder the write runs. On success type 1, the name and
 * the path are saved, which is what PopupPasswordBackup.autoBackup needs to repeat the write
 * later.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class PopupPasswordBackupSaveFile {
    
    private static final String TAG = "PopupPasswordBackupSaveFile";
    
    private Context mContext;
    private MonteDialog mDialog;
    private EditText mEditText;
    private TextView mInformation;
    private TextView mParentFolder;
    
    /**
     * Trimmed name from the latest OK press; it is set before the folder is checked.
     */
    public String mEnterName;
    
    /**
     * Becomes true only when the file write reports success; it stays false after cancel, an empty
     * name or an empty folder, and a failed write assigns false.
     */
    public boolean success = false;
    
    public PopupPasswordBackupSaveFile(Context context) {
        
        init(context);
    }
    
    private void init(Context context) {
        mContext = context;
        mDialog = new MonteDialog(mContext);
        mDialog.setView(R.layout.popup_entername, R.string.setting_password_backup);
        
        mEditText = (EditText) mDialog.findViewById(R.id.editText);
        mInformation = (TextView) mDialog.findViewById(R.id.information_input_new);
        
        // Guarded because the lookup may return null; the text is built from the lowercased dialog
        // title.
        if (mInformation != null) {
            mInformation.setText(mContext.getString(R.string.information_input_new, mContext.getString(R.string.setting_password_backup).toLowerCase()));
        }
        
        mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ok();
            }
        });
        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
            }
        });
        
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // This method will be invoked when the dialog is shown.
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, 0);
            }
        });
        
        // Must run after setView, because it looks up the folder views in this dialog's layout and
        // sets mParentFolder, which openSelectFolder, setParentFolder and backup all read.
        newFolder();
    }
    
    private void newFolder() {
        mDialog.findViewById(R.id.folderPanel).setVisibility(View.VISIBLE);
        mParentFolder = (TextView)mDialog.findViewById(R.id.parentFolder);
        // The fallback repeats the lookup of the same key, so with the key unset the label shows
        // GalleryUtils.DEFAULT_PATH.
        mParentFolder.setText(SettingValue.getStringValue(mContext, R.string.setting_default_folder_location_key, SettingValue.getStringValue(mContext, R.string.setting_default_folder_location_key, GalleryUtils.DEFAULT_PATH)));
        mDialog.findViewById(R.id.uplayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSelectFolder();
            }
        });
    }
    
    private void openSelectFolder(){
        // The chooser opens at the folder currently shown. The label changes only if the chooser
        // reports success, so cancelling it keeps the previous folder.
        final PopupNewFolder popup = new PopupNewFolder(mContext, R.id.action_select_folder, R.string.select_a_folder);
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (popup.success) {
                    mParentFolder.setText(popup.getPath());
                }
            }
        });
        popup.show(mParentFolder.getText().toString());
    }
    
    public void setParentFolder(String path){
        mParentFolder.setText(path);
    }
    
    public void show() {
        mDialog.show();
    }
    
    private void ok() {
        // For example "  notes " becomes "notes"; a name of only spaces becomes empty, and then
        // nothing is written or dismissed here.
        mEnterName = mEditText.getText().toString().trim();
        
        if (mEnterName.length() > 0) {
            backup();
        }
    }
    
    private void backup() {
        String path = mParentFolder.getText().toString();
        // The label's text is never null, so in practice only an empty folder reaches the toast
        // branch; the dialog is not dismissed there.
        if(path == null || path.length() == 0){
            Toast.makeText(mContext, mContext.getResources().getString(R.string.select_a_folder), Toast.LENGTH_SHORT).show(); 
        } else {
            String pass = SettingValue.getStringValue(mContext, R.string.setting_password_key, "");
            success = FileManager.createBackupFile(mContext, path, mEnterName,
                    mContext.getString(R.string.password_backup_message,
                            mContext.getString(R.string.app_name), pass));
            if (success) {
                // Saving type 1 together with the name and path gives autoBackup everything it
                // checks before rewriting the file.
                SettingValue.setValue(mContext, R.string.setting_password_backup_key, 1);
                SettingValue.setValue(mContext, R.string.setting_password_backup_type_file_name, mEnterName);
                SettingValue.setValue(mContext, R.string.setting_password_backup_type_file_path, path);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.complete), Toast.LENGTH_SHORT).show();
            }
            // Dismissed whether or not the write succeeded, so a dismiss listener can read success
            // to tell the two apart.
            mDialog.dismiss();
        }
    }
    
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }
}
