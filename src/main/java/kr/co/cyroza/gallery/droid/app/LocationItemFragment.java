/*
 * Shows the items of one location in a grid. The location key comes from the host activity's
 * intent extra "media_path". The key is stored in a field before reload() is called in
 * onCreateView(). getParams() wraps it in a "key" bundle for LocationSet. A data change triggers
 * another reload.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.LocationSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;

public class LocationItemFragment extends ImageGridFragment implements ImageGridActivity.DataChangeListener {
	private static final String TAG = "LocationItemFragment";
	private long mKeyHashCodeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Stays -1 when the intent lacks the extra; it is read before reload() so getParams() sees
		// the real key.
		mKeyHashCodeId = getSherlockActivity().getIntent().getLongExtra("media_path", -1L);
		reload();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public MediaObject[] getItemList() {
		return LocationSet.loadLocationItemList(mApplication, getParams());
	}

	@Override
	public Bundle getParams() {			
		Bundle params = new Bundle();
		params.putLong("key", mKeyHashCodeId);
		return params;
	}
	
	@Override
	public int getFragmentIndex() {
		return R.string.tab_title_location;
	}

	@Override
	public void onChanged() {
		reload();
	}
	
}
