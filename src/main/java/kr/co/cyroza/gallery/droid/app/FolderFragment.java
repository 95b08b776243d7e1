/*
 * Shows the device's media folders in a grid and handles the actions that apply to a whole folder.
 * The grid's items come from BucketSet.loadSetList. Tapping a folder either opens the bottom
 * preview gallery or starts the grid activity with the folder's id, tab index and name as extras.
 * The popup menu offers slideshow, rename and delete. Rename and delete read the selected index
 * from mPopupMenu.getMediaPos(), which onPopupItemClick range-checks against grid.mItems before
 * dispatching. Deletion runs in ActionTask off the main thread behind a progress dialog, then
 * reloads the grid and notifies CONTENT_URI.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import kr.co.cyroza.gallery.droid.data.BucketSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.MediaScanner;

public class FolderFragment extends SetFragment implements MediaScanner.ScanListener {
    @SuppressWarnings("unused")
    private static final String TAG = "FolderFragment";

    /**
     * Passed to notifyChange once a folder delete finishes; nothing in this class queries it.
     */
    public static final Uri CONTENT_URI =  Uri.parse("content://kr.co.cyroza.gallery.droid/folderFragment");

    public FolderFragment() {
        mTitle = "Folder";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setPopupMenu();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Preview type 1 shows the inline bottom gallery, except when the activity was
                // started to get content; that case and every other preview type open the grid
                // activity instead.
                if(GalleryUtils.getPreviewType() == 1 && !((MainActivity)getActivity()).isGetContent()) {
                    showBottomGallery(position);
                } else {
                    Intent intent = new Intent();
                    // The "media_path" extra carries the folder's numeric id (mId), not a file
                    // path; FolderItemFragment reads it back with getLongExtra.
                    intent.putExtra("media_path", grid.mItems[position].mId);
                    intent.putExtra("tab_path", getFragmentIndex());
                    intent.putExtra("key_title", ((MediaSetObject)grid.mItems[position]).mSetName);
                    startGridActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Registers the folder popup actions. Their ids are what onPopupItemClick switches on: rename
     * and delete are handled here, and slideshow falls through to executeAction.
     */
    private void setPopupMenu() {
        ActionItem slideshow = new ActionItem(R.id.action_slideshow, getString(R.string.action_slideshow), getResources().getDrawable(R.drawable.icon_pop_slideshow));
        ActionItem rename = new ActionItem(R.id.action_rename_folder, getString(R.string.action_rename), getResources().getDrawable(R.drawable.icon_pop_rename));
        ActionItem delete = new ActionItem(R.id.action_delete_folder, getString(R.string.action_delete), getResources().getDrawable(R.drawable.icon_pop_delete));
        addActionItem(slideshow);
        addActionItem(rename);
        addActionItem(delete);
    }

    @Override
    public void reload() {
        // grid is null until the base onCreateView has built it, so a reload before that does
        // nothing.
        if(grid != null)
            grid.reload();
    }

    @Override
    public MediaObject[] getItemList() {
        return BucketSet.loadSetList(mApplication);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the folder-specific menu resource on top of whatever the base class inflated.
        onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_folder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_new_folder:
                setBottomVisibility(false);
                final PopupEnterName popup = new PopupEnterName(mContext, item.getItemId());
                // This fragment is the scan listener, so the grid reloads when the scanner calls
                // onDisconnected; onScanCompleted itself does nothing.
                popup.setScanListener(this);
                popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The toast appears only when the popup set success, so dismissing without
                        // creating a folder stays silent.
                        if(popup.success)
                            Toast.makeText(mContext, mContext.getString(R.string.complete), Toast.LENGTH_SHORT).show();
                    }
                });
                popup.show();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Deletes one folder in the background. params[0] is the folder path and params[1] must be a
     * Long bucket id, because doInBackground casts it. onPostExecute shows the completion toast
     * without checking the returned result.
     */
    private class ActionTask extends AsyncTask<Object, Void, Boolean> {

        private ProgressDialog progressDialog;
        String srcPath;
        long bucketId;

        @Override
        protected Boolean doInBackground(Object... params) {
            srcPath = params[0].toString();
            bucketId = (Long)params[1];
            // The Handler is bound to the main looper, so progress messages sent while deleting
            // are handled on the UI thread, where the dialog can be touched; msg.arg1 becomes the
            // bar position.
            boolean result = FileManager.delete(mContext.getApplicationContext(), srcPath, bucketId, new Handler(mContext.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    progressDialog.setProgress(msg.arg1);
                }
            });
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            // The maximum is the folder's item count, read from the popup selection when the task
            // starts. For a folder of 40 items, the bar is full when arg1 reaches 40.
            progressDialog.setMax(((MediaSetObject)grid.mItems[mPopupMenu.getMediaPos()]).mItemCount);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(mContext.getString(R.string.progress_message));
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The grid is reloaded before observers of CONTENT_URI are told, so this fragment's
            // view is already current when they react.
            grid.reload();
            mApplication.getContentResolver().notifyChange(CONTENT_URI, null);
            Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Derives the folder directory by cutting mData, a file path inside the folder, at its last
     * slash. The handler swaps the last segment for the entered name: with mData
     * "/sdcard/DCIM/Trip/a.jpg" and the name "Beach", srcPath is "/sdcard/DCIM/Trip" and destPath
     * is "/sdcard/DCIM/Beach".
     */
    private void rename(int actionId) {
        final MediaSetObject setObj = ((MediaSetObject)grid.mItems[mPopupMenu.getMediaPos()]);
        String path = null;
        if(setObj!=null) {
            path = setObj.mData.substring(0, setObj.mData.lastIndexOf("/"));
        }
        final PopupEnterName popup = new PopupEnterName(mContext, actionId, setObj);
        final String srcPath = path;
        // The popup sends this handler a message once a name has been entered; the handler updates
        // the set in place through BucketSet.replace.
        popup.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String destPath = new StringBuilder().append(srcPath.substring(0, srcPath.lastIndexOf("/"))).append("/").append(popup.mEnterName).toString();
                ((BucketSet)setObj).replace(mApplication, destPath, popup.mEnterName);
                // Refreshes the adapter on the existing items rather than reloading the folder
                // list.
                grid.notifyDataSetChanged();
                Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT).show();
            }
        });
        popup.show();
    }

    /**
     * Asks for confirmation before deleting the selected folder. The directory is derived as in
     * rename, and the message is built from the folder name and count, for example "Trip 12 ".
     */
    private void delete(int actionId) {

        final MediaSetObject setObj = ((MediaSetObject)grid.mItems[mPopupMenu.getMediaPos()]);
        String path = null;
        if(setObj!=null) {
            path = setObj.mData.substring(0, setObj.mData.lastIndexOf("/"));
        }
        MonteDialog confirmDialog = new MonteDialog(mContext);
        confirmDialog.setTitle(R.string.delete);
        confirmDialog.setMessage(mContext.getApplicationContext().getString(R.string.delete_file_confirm, new StringBuilder().append(setObj.mSetName).append(" ").append(setObj.mItemCount).append(" ").toString()));
        final String srcPath = path;
        confirmDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bucket id is boxed as Long to match the cast in ActionTask.doInBackground.
                new ActionTask().execute(srcPath, Long.valueOf(setObj.mBucket_Id));
                dialog.dismiss();
            }
        });
        confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onPopupItemClick(PopupMenuBar menuBar, int position, int actionId) {
        // Out-of-range popup positions are ignored, so no action runs on an index that is not in
        // grid.mItems.
        if( grid != null && mPopupMenu.getMediaPos() < grid.mItems.length && mPopupMenu.getMediaPos() >= 0) {
            switch (actionId) {
                case R.id.action_rename_folder:
                    setBottomVisibility(false);
                    rename(actionId);
                    break;
                case R.id.action_delete_folder:
                    setBottomVisibility(false);
                    delete(actionId);
                    break;
                default:
                    // Any other action, including slideshow, goes to executeAction with the
                    // selected folder.
                    executeAction(actionId, (MediaSetObject) grid.mItems[mPopupMenu.getMediaPos()]);
                    break;
            }
        }
    }

    @Override
    public void onScanCompleted(int cnt, String path, Uri uri) {
    }

    @Override
    public void onDisconnected() {
        reload();
    }

    @Override
    public MediaObject[] getPreviewItemList(MediaObject item) {
        // Loads the folder's items for the preview, keyed by the folder id from getParams.
        return BucketSet.loadItemList(mApplication, getParams(item));
    }

    @Override
    public Bundle getParams(MediaObject item) {
        Bundle bundle = new Bundle();
        // "key" holds the folder id, the same key FolderItemFragment puts in its parameters.
        bundle.putLong("key", item.mId);
        return bundle;
    }

    @Override
    public int getFragmentIndex() {
        // The string resource id serves as this tab's index; onItemClick passes it on as the
        // "tab_path" extra.
        return R.string.tab_title_folder;
    }
}
