/*
 * Shows the items of a single folder. The folder id comes from the launching intent's "media_path"
 * extra, and -1 is used when the extra is absent. It is read before the first reload, because
 * getParams builds the query from it. The query parameters ask BucketSet for every item in that
 * folder, with no limit.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.BucketSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;

public class FolderItemFragment extends ImageGridFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "FolderItemFragment";

    private long mBucketId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mBucketId = getSherlockActivity().getIntent().getLongExtra("media_path", -1);
        reload();
        return v;
    }

    @Override
    public MediaObject[] getItemList() {
        return BucketSet.loadItemList(mApplication, getParams());
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putLong("key", mBucketId);
        // -1 means no limit
        bundle.putInt("limit", -1);
        return bundle;
    }

    @Override
    public int getFragmentIndex() {
        return R.string.tab_title_folder;
    }
}
