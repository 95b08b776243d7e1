/*
 * Lists location sets in a grid. A click opens the bottom preview gallery in preview mode, unless
 * the activity is getting content; otherwise it starts the grid activity with the set's id, tab
 * index and name. The popup menu adds slideshow and show-on-map actions. The map action starts
 * MapViewActivity with a params bundle, and the other actions go to executeAction(). A static flag
 * set in onCreateView() is consumed once by getOnCreate().
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ActionItem;
import kr.co.cyroza.gallery.droid.data.LocationSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class LocationFragment extends SetFragment implements
		MainActivity.DataChangeListener {
	private static final String TAG = "LocationFragment";
	/* check for getting data first */
	public static boolean onCreate = false;
	
	public LocationFragment() {
		mTitle = "Location";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		setPopupMenu();
		// Static, so the flag is shared by every instance of this fragment.
		onCreate = true;
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Preview type
				if(GalleryUtils.getPreviewType() == 1 && !((MainActivity)getActivity()).isGetContent()) {
					// Preview type 1 shows the tapped set's items below the grid instead of
					// leaving the screen.
					showBottomGallery(position);
				}else {
					// Grid List Type
					Intent intent = new Intent();
					// Uses the click position directly as the mItems index; LocationItemFragment
					// reads this same extra as its location key.
					intent.putExtra("media_path", grid.mItems[position].mId);
					intent.putExtra("tab_path", getFragmentIndex());
					intent.putExtra("key_title",
							( (MediaSetObject) grid.mItems[position]).mSetName);
					startGridActivity(intent);
				}
			}
		});
		return fragmentView;
	}
	
	private void setPopupMenu() {
		ActionItem menu1 = new ActionItem(R.id.action_slideshow, getString(R.string.action_slideshow), getResources().getDrawable(R.drawable.icon_pop_slideshow));
		ActionItem menu2 = new ActionItem(R.id.action_show_on_map, getString(R.string.action_show_on_map), getResources().getDrawable(R.drawable.icon_pop_map));

		addActionItem(menu1);
		addActionItem(menu2);
	}
	
	@Override
	public void reload() {
		// Reloads only when the observer reports no change and the grid exists.
		if(!dbObserver.isChanged() && grid != null) {
			grid.reload();
		}	
	}
	
	@Override
	public MediaObject[] getItemList() {
		return LocationSet.loadSetList(mApplication);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_location);
	}
	
	@Override
	public void onPopupItemClick(PopupMenuBar menuBar, int pos, int actionId) {
				
		// Guards the popup's stored position against the current item array before indexing it.
		if(grid != null && mPopupMenu.getMediaPos() < grid.mItems.length && mPopupMenu.getMediaPos() >= 0) {
			MediaSetObject setObj = ((MediaSetObject) grid.mItems[mPopupMenu.getMediaPos()]);
			if(actionId == R.id.action_show_on_map) {
				Intent mapViewIntent = new Intent(mContext.getApplicationContext(), MapViewActivity.class);

				Bundle args = getParams(grid.mItems[mPopupMenu.getMediaPos()]);
				// Adds a parent marker of 1 and the set name to the key bundle from getParams().
				args.putInt("extra_parms_parent", 1);
				args.putString("extra_parms_title",setObj.mSetName);
				mapViewIntent.putExtra("extra_params", args);

				// NEW_TASK is required because the activity is started from the application
				// context, not from an activity.
				mapViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.getApplicationContext().startActivity(mapViewIntent);
			}else {
				executeAction(actionId, setObj);
			}	
		}
	}
	
	@Override
	public MediaObject[] getPreviewItemList(MediaObject item) {
		// Builds the preview list with the same key bundle that the map action uses.
		return LocationSet.loadLocationItemList(mApplication, getParams(item));
	}
	
	@Override
	public Bundle getParams(MediaObject item) {
		Bundle params = new Bundle();
		params.putLong("key", item.mId);
		return params;
	}
	
	@Override
	public int getFragmentIndex() {		
		return R.string.tab_title_location;
	}

	@Override
	public void onChanged() {
		reload();
		// Hides the bottom gallery, because it may show a set that the data change has affected.
		setBottomVisibility(View.GONE);
	}
	
	/* Returns true once after onCreateView, then resets the flag */
	public static boolean getOnCreate() {
		// Test-and-clear: the first call after onCreateView() returns true, and later calls return
		// false until the next onCreateView().
		boolean onOrder = false;
		if(onCreate) {
			onCreate = false;
			onOrder = true;
		}
		return onOrder; 
	}
}
