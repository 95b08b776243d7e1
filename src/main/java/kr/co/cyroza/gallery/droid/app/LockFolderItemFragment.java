/*
 * Lists the items inside one lock folder. The folder id comes from the starting activity's intent
 * extra "media_path", and onCreateView stores it in the static lock_id before reloading.
 * getItemList and getParams both read lock_id, so they give the right folder only after the view
 * has been created.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.LockFolderSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;

public class LockFolderItemFragment extends LockImageGridFragment {
    /**
     * Static, so it is shared by every instance. It is -1 when the intent has no "media_path"
     * extra.
     */
    public static long lock_id;


    private ProgressDialog mDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        lock_id = getSherlockActivity().getIntent().getLongExtra("media_path", -1);
        // The reload runs after lock_id is set, so the list loads this folder's items.
        reload();
        return v;
    }


    /**
     * Builds a non-cancelable dialog and shows it at once. It uses a horizontal bar only when more
     * than one step is expected, and otherwise keeps the default spinner style.
     */
    private ProgressDialog showProgressDialog(Context context, String title, int progressMax) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMax(progressMax);
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        if (progressMax > 1) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        dialog.show();
        return dialog;
    }

    @Override
    public void onProgressUpdate(int num) {
    }


    @Override
    public MediaObject[] getItemList() {
        return LockFolderSet.loadItemList(mApplication, lock_id);
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putLong("key", lock_id);
        return bundle;
    }


    @Override
    public int getFragmentIndex() {
        return R.string.tab_title_lock_folder;
    }

}
