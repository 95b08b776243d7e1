/*
 * Shows the lock folders as a grid and guards opening and deleting them with the app's stored
 * password. A grid tap first needs a password to exist, and one is created through
 * PopupSetPassWord if none is set. open then reads two settings to decide whether to ask for the
 * password again, and startDetailActivity passes the folder's id, tab index and name on to the
 * grid activity. The static isFirstOpen flag is cleared each time the view is created and set
 * after a successful open, which lets the "once the first" mode skip the prompt on later taps. The
 * popup menu's delete action asks for confirmation, checks the password if one is set, then
 * deletes through LockFolderManager and reloads the grid.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ActionItem;
import kr.co.cyroza.gallery.droid.data.LockFolderSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.LockFolderManager;

public class LockFolderFragment extends SetFragment {
    /**
     * Static, so every instance shares it. It is reset in onCreateView, and when true a folder has
     * been opened since then, so in "once the first" mode open skips the password prompt.
     */
    public static boolean isFirstOpen = false;

    public LockFolderFragment() {
        mTitle = "Lock";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        isFirstOpen = false;
        setPopupMenu();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, final int position, long id) {

                // An empty stored password means none has been set yet. The folder opens only if
                // the set-password popup reports success when it is dismissed, so cancelling
                // leaves it closed.
                if (SettingValue.getStringValue(mContext, R.string.setting_password_key, "").equals("")) {
                    final PopupSetPassWord popupSetPassWord = new PopupSetPassWord(mContext);
                    popupSetPassWord.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (popupSetPassWord.isSuccess) {
                                open(position);
                            }
                        }
                    });

                    popupSetPassWord.show();
                } else {
                    open(position);
                }
            }
        });
        return v;
    }

    private void open(final int position) {
        // Both settings are stored as indices into string arrays and are matched by comparing
        // label text. The default of 0 selects the first entry of each array.
        int lockOpenValue = SettingValue.getIntValue(mContext, R.string.setting_how_to_open_a_lock_folder_key, 0);
        int securityValue = SettingValue.getIntValue(mContext, R.string.setting_apps_lock_key, 0);
        // No password prompt when app lock is off, only at startup, or the folder was already unlocked once
        if (getResources().getStringArray(R.array.apps_lock)[securityValue].equals(getString(R.string.setting_apps_lock_none))
                || getResources().getStringArray(R.array.apps_lock)[securityValue].equals(getString(R.string.setting_apps_lock_app_startup))
                || (getResources().getStringArray(R.array.how_to_open_a_lock_folder)[lockOpenValue].equals
                (getString(R.string.setting_how_to_open_a_lock_folder_once_the_first)) && isFirstOpen)) {
            // Reaching here without a prompt, because app lock is none or startup-only, still
            // counts as the first open in "once the first" mode.
            if (getResources().getStringArray(R.array.how_to_open_a_lock_folder)[lockOpenValue].equals
                    (getString(R.string.setting_how_to_open_a_lock_folder_once_the_first))) {
                isFirstOpen = true;
            }

            startDetailActivity(position);
        } else {
            // The folder opens only when the dialog closes with success. isFirstOpen is set in
            // every mode, but it is only read in the "once the first" check above.
            final PopupInputPassWord pop = new PopupInputPassWord(getSherlockActivity());
            pop.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (pop.isSuccess) {
                        isFirstOpen = true;
                        startDetailActivity(position);
                    }
                }
            });
            pop.show();
        }
    }

    private void startDetailActivity(int position) {
        Intent intent = new Intent();
        // The set id travels as "media_path", which LockFolderItemFragment reads back as lock_id.
        // "tab_path" carries the string resource id from getFragmentIndex. Items in this grid are
        // cast to MediaSetObject, as they are in onPopupItemClick.
        intent.putExtra("media_path", grid.mItems[position].mId);
        intent.putExtra("tab_path", getFragmentIndex());
        intent.putExtra("key_title", ((MediaSetObject) grid.mItems[position]).mSetName);
        startGridActivity(intent);
    }

    private void setPopupMenu() {
        // Delete has its own case in onPopupItemClick. Rename has none, so it falls to
        // executeAction.
        ActionItem delete_lock_folder_item = new ActionItem(R.id.action_delete_lock_folder, getString(R.string.action_delete), getResources().getDrawable(R.drawable.icon_pop_delete));
        ActionItem rename_lock_folder_item = new ActionItem(R.id.action_rename_lock_folder, getString(R.string.action_rename), getResources().getDrawable(R.drawable.icon_pop_rename));

        addActionItem(rename_lock_folder_item);
        addActionItem(delete_lock_folder_item);
    }

    @Override
    public void onPopupItemClick(PopupMenuBar menuBar, int position, int actionId) {
        // The position from the popup menu is checked against the current items, so a position
        // left over after a reload that shrank the list is ignored.
        if (grid != null && mPopupMenu.getMediaPos() < grid.mItems.length && mPopupMenu.getMediaPos() >= 0) {
            final MediaSetObject setObj = (MediaSetObject) grid.mItems[mPopupMenu.getMediaPos()];
            switch (actionId) {
                case R.id.action_delete_lock_folder:
                    final MonteDialog deleteDialog = new MonteDialog(mContext, false);
                    deleteDialog.setTitle(R.string.delete);
                    // The argument joins the set name and item count, for example a set "Travel"
                    // with 12 items gives "Travel 12 ".
                    deleteDialog.setMessage(mContext.getApplicationContext().getString(R.string.delete_file_confirm, (setObj.mSetName + " " + setObj.mItemCount + " ")));
                    deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                            // With no password set, deletion follows the confirmation directly.
                            // Otherwise it happens only after the password popup closes with
                            // success.
                            if (SettingValue.getStringValue(mContext, R.string.setting_password_key, "").equals("")) {
                                deleteLockFolder( setObj.mId);
                            } else {
                                final PopupInputPassWord inputPassWord = new PopupInputPassWord(mContext);
                                inputPassWord.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (inputPassWord.isSuccess) {
                                            deleteLockFolder( setObj.mId);
                                        }
                                    }
                                });
                                inputPassWord.show();
                            }
                        }
                    });
                    deleteDialog.show();
                    break;
                default:
                    executeAction(actionId, setObj);
                    break;
            }
        }
    }

    private void deleteLockFolder(long id) {
        // The grid is reloaded, refreshed and a toast shown only when the delete reports success.
        // A failed delete gives no feedback.
        if (LockFolderManager.delete(mContext.getApplicationContext(), id)) {
            reload();
            grid.notifyDataSetChanged();
            Toast.makeText(mContext, mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Reloading on every start keeps the grid in step with changes made while the fragment was
        // not visible.
        reload();
    }

    @Override
    public void reload() {
        if (grid != null) {
            grid.reload();
        }
    }

    @Override
    public MediaObject[] getItemList() {

        return LockFolderSet.loadSetList(mApplication);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // These lines hide the media-type and preview items added by the superclass menu before
        // the lock-folder menu resource is inflated. The null checks let this run whether or not
        // those items exist.
        if (menu != null && menu.findItem(R.id.action_mediatype) != null)
            menu.findItem(R.id.action_mediatype).setVisible(false);

        if (menu != null && menu.findItem(R.id.action_preview) != null) {
            menu.findItem(R.id.action_preview).setVisible(false);

        }


        onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_lock_folder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Creating a lock folder has no target item, so null is passed. Every other id goes to
            // the superclass.
            case R.id.action_new_lock_folder:
                result = executeAction(item.getItemId(), null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }


    @Override
    public Bundle getParams(MediaObject item) {

        Bundle bundle = new Bundle();
        // The set id is the only parameter passed for an item, under "key".
        bundle.putLong("key", item.mId);
        return bundle;
    }

    @Override
    public int getFragmentIndex() {
        // The string resource id of the tab title serves as the tab index, and
        // LockFolderItemFragment returns the same value.
        return R.string.tab_title_lock_folder;
    }

    @Override
    public MediaObject[] getPreviewItemList(MediaObject item) {
        // Lock folders offer no preview list, so this is always null.
        return null;
    }
}
