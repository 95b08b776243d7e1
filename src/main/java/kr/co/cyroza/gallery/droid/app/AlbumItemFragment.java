/*
 * Shows the items of a single album in an image grid. The album id comes from the hosting
 * activity's media_path extra, defaulting to -1, and the grid reloads right after the view is
 * built. Items are loaded from AlbumSet with that id as key and a limit of -1. The album settings
 * menu entry opens the settings screen for the same id, and data-change callbacks reload the list.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.AlbumSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;

public class AlbumItemFragment extends ImageGridFragment implements
		ImageGridActivity.DataChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = "AlbumItemFragment";

	private long mAlbumId;

	public AlbumItemFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Must be read before reload below, because getParams builds the load query from mAlbumId.
		mAlbumId = this.getSherlockActivity().getIntent()
				.getLongExtra("media_path", -1);
		reload();
		return v;
	}

	@Override
	public MediaObject[] getItemList() {
		return AlbumSet.loadItemList(mApplication, getParams());
	}
	
	@Override
	public Bundle getParams() {
		// Unlike the album tab's preview params, which carry only the key, these also set limit to
		// -1.
		Bundle bundle = new Bundle();
		bundle.putLong("key", mAlbumId);
		bundle.putInt("limit", -1);
		return bundle;
	}

	@Override
	public int getFragmentIndex() {
		return R.string.tab_title_album;
	}

	@Override
	public void onChanged() {
		this.reload();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.action_album_setting:
			Intent intent = new Intent(getActivity().getApplicationContext(),
					AlbumSettingActivity.class);
			// The id comes from the intent extra rather than from a grid item, so it is -1 if the
			// activity was started without media_path.
			intent.putExtra("EXTRA_ALBUM_ID", mAlbumId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().getApplicationContext().startActivity(intent);
			// Returning true marks the item as handled, so the superclass handler is not called
			// for it.
			ret = true;
			break;
		
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
}
