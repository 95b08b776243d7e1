/*
 * Shows the images that carry one tag. It reads the tag id from the launching intent's
 * "media_path" extra and loads the tag's items through the tag lookup.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.TagSet;

public class TagItemFragment extends ImageGridFragment implements ImageGridActivity.DataChangeListener {

	private static final String TAG = "TagItemFragment";

	private long mTagId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        // Falls back to -1 when the extra is missing. The id must be read before reload so that
        // getItemList queries the right tag.
        mTagId = getSherlockActivity().getIntent().getLongExtra("media_path", -1L);
        
        reload();
        return v;
    }
	
	@Override
    public MediaObject[] getItemList() {
        return TagSet.loadItemList(mApplication, getParams());
    }

	public Bundle getParams() {
		Bundle bundle = new Bundle();
		bundle.putLong("key", mTagId);
		// Adds a limit of -1, an entry that the preview bundle in TagFragment leaves out.
		bundle.putInt("limit", -1);
		return bundle;
	}
	
	public int getFragmentIndex() {
		return R.string.tab_title_tag;
	}

	public void onChanged() {
		reload();
	}
}
