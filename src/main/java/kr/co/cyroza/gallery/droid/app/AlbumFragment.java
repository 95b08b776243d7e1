/*
 * Lists albums in a grid fed by AlbumSet.loadSetList and lets the user open, play, configure,
 * rename or remove each one. A tap either shows the bottom preview strip or starts the grid
 * activity with the album id, tab index and album name as extras. Popup actions apply to the album
 * at the popup's media position. Album settings and remove are handled here, and every other
 * action id goes to executeAction. Data-change callbacks reload the grid and pass View.GONE to
 * setBottomVisibility.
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
import kr.co.cyroza.gallery.droid.data.AlbumSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class AlbumFragment extends SetFragment implements MainActivity.DataChangeListener {
	@SuppressWarnings("unused")
	private static final String TAG = "AlbumFragment";

	public AlbumFragment() {
		mTitle = "Album";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The grid is created by the superclass view setup, so the popup actions and the click
		// listener can only be attached after this call.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		setPopupMenu();

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view,
					final int position, long id) {				
				// Preview type 1 shows the bottom preview only when the activity is not serving a
				// get-content request. In every other case the album opens in the grid activity:
				// for example, tapping position 2 sends grid.mItems[2].mId as media_path.
				if(GalleryUtils.getPreviewType() == 1 && !((MainActivity)getActivity()).isGetContent()){
					showBottomGallery(position);
				}else{
					Intent intent = new Intent();
					intent.putExtra("media_path", grid.mItems[position].mId);
					intent.putExtra("tab_path", getFragmentIndex());
					intent.putExtra("key_title", ((MediaSetObject)grid.mItems[position]).mSetName);
					startGridActivity(intent);
				}
			}
		});

		return v;
	}

	/**
	 * Builds four popup actions, each pairing an action id with a label and an icon, and adds them
	 * in the order play, settings, rename, remove.
	 */
	private void setPopupMenu() {
		ActionItem play = new ActionItem(R.id.action_slideshow, getString(R.string.action_play_album), this
				.getResources().getDrawable(R.drawable.icon_pop_albumplay));
		ActionItem albumSetting = new ActionItem(R.id.action_album_setting, getString(R.string.action_album_setting), this
				.getResources().getDrawable(R.drawable.icon_pop_albumsetting));
		ActionItem rename = new ActionItem(R.id.action_rename_album, getString(R.string.action_rename), this
				.getResources().getDrawable(R.drawable.icon_pop_rename));
		ActionItem remove = new ActionItem(R.id.action_remove_album, getString(R.string.action_remove), this
				.getResources().getDrawable(R.drawable.icon_pop_remove));
		addActionItem(play);
		addActionItem(albumSetting);
		addActionItem(rename);
		addActionItem(remove);
	}

	@Override
	public void reload() {
		// Skips the reload when the grid has not been created yet.
		if (grid != null) {
			grid.reload();
		}
	}

	@Override
	public MediaObject[] getItemList() {
		return AlbumSet.loadSetList(mApplication);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflates the album-specific menu resource on top of whatever the superclass menu already
		// added.
		onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_album);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.action_new_album:
			// Creating an album has no selected album to act on, so null is passed as the target.
			ret = executeAction(item.getItemId(), null);
			break;			
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onPopupItemClick(PopupMenuBar menuBar, int pos, int actionId) {
		// Ignores a popup position that no longer fits the current items. With 3 albums, positions
		// 0 to 2 proceed, while 3 or -1 do nothing.
		if (grid != null && grid.mItems.length > mPopupMenu.getMediaPos()
				&& mPopupMenu.getMediaPos() >= 0) {
			final MediaSetObject setObj = (MediaSetObject) grid.mItems[mPopupMenu.getMediaPos()];
			switch (actionId) {
			case R.id.action_album_setting:
				Intent intent = new Intent(mContext.getApplicationContext(),
						AlbumSettingActivity.class);
				intent.putExtra("EXTRA_ALBUM_ID", setObj.mId);
				// The settings screen is started from the application context, which is not an
				// activity, so FLAG_ACTIVITY_NEW_TASK is required.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.getApplicationContext().startActivity(intent);
				break;
			case R.id.action_remove_album:
				MonteDialog alertDialog = new MonteDialog(mContext, false);
				alertDialog.setTitle(R.string.remove);
				alertDialog.setMessage(mContext.getApplicationContext().getString(R.string.remove_confirm, setObj.mSetName));
				alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The reload, refresh, toast and dismissal happen only when removal
						// succeeds. If AlbumManager.remove returns false, the dialog stays open.
						if (AlbumManager.remove(mContext.getApplicationContext(), setObj.mId)) {
							reload();
							grid.notifyDataSetChanged();
							Toast.makeText(
									mContext,
									mContext.getApplicationContext().getString(
											R.string.complete), Toast.LENGTH_SHORT)
									.show();
							dialog.dismiss();
							setBottomVisibility(false);
						}
					}
				});
				alertDialog.show();
				break;
			default:
				// Play, rename and any other action ids are passed to executeAction together with
				// the selected album.
				executeAction(actionId, setObj);
				break;
			}
		}
	}

	@Override
	public void onChanged() {
		reload();
		setBottomVisibility(View.GONE);
	}

	@Override
	public MediaObject[] getPreviewItemList(MediaObject item) {
		// The preview strip loads the album's items through AlbumSet.loadItemList, using getParams
		// to key the query by album id.
		return AlbumSet.loadItemList(mApplication, getParams(item));
	}

	@Override
	public Bundle getParams(MediaObject item) {
		Bundle bundle = new Bundle();
		bundle.putLong("key", item.mId);
		return bundle;
	}

	@Override
	public int getFragmentIndex() {
		// The tab title resource id serves as this fragment's index and is sent as the tab_path
		// extra when an album opens.
		return R.string.tab_title_album;
	}

}
