/*
 * Lists tag sets in the shared set grid and handles what the user does with them. Tapping a tag
 * either opens a bottom preview strip or launches the grid activity, passing the tag id, the
 * fragment index and the tag name as extras. The long-press popup offers slideshow, rename, remove
 * and delete. Remove and delete ask for confirmation through a dialog and, on success, reload the
 * grid. The other popup actions and the action-bar new-tag item go to executeAction. Tag contents
 * for previews are loaded with a bundle that holds only the tag id.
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
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.TagSet;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.TagManager;

public class TagFragment extends SetFragment implements MainActivity.DataChangeListener {

	private static final String TAG = "TagFragment";

	public TagFragment() {
		super();
		mTitle = "Tag";
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        setPopupMenu();
        
        // Items are cast to MediaSetObject here, so the grid must hold the set objects returned by
        // getItemList.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Preview type 1 shows the inline preview, except when the activity was started to
                // pick content; in that case the full grid activity is opened.
                if (GalleryUtils.getPreviewType() == 1
                        && !((MainActivity) getActivity()).isGetContent()) {
                    showBottomGallery(position);

                } else {
                    Intent intent = new Intent();
                    // TagItemFragment reads this id back from the same "media_path" extra.
                    intent.putExtra("media_path", grid.mItems[position].mId);
                    intent.putExtra("tab_path", getFragmentIndex());
                    intent.putExtra("key_title",
                            ((MediaSetObject) grid.mItems[position]).mSetName);

                    startGridActivity(intent);
                }
            }
        });
        return view;
    }

	private void setPopupMenu() {
		/* 리스트 항목 클릭 시 팝업 메뉴 */
        final ActionItem slideShow = new ActionItem(R.id.action_slideshow, getString(R.string.action_slideshow),
                getResources()
                .getDrawable(R.drawable.icon_pop_slideshow));
        final ActionItem rename = new ActionItem(R.id.action_rename_tag, getString(R.string.action_rename),
                getResources()
                        .getDrawable(R.drawable.icon_pop_rename));
        final ActionItem remove = new ActionItem(R.id.action_remove_tag, getString(R.string.action_remove), getResources()
                .getDrawable(R.drawable.icon_pop_remove));
        final ActionItem delete = new ActionItem(R.id.action_delete_tag, getString(R.string.action_delete),
                getResources()
                        .getDrawable(R.drawable.icon_pop_delete));
        addActionItem(slideShow);
        addActionItem(rename);
        addActionItem(remove);
        addActionItem(delete);
	}

	public void reload() {
		// Calls made while grid is still null do nothing.
		if (grid != null)
			grid.reload();
	}

	public MediaObject[] getItemList() {
		return TagSet.loadSetList(mApplication);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflates the tag-specific action-bar menu on top of what the superclass adds.
		onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_tag);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.action_new_tag:
			// Creating a tag needs no selected set, so null is passed as the target.
			ret = executeAction(item.getItemId(), null);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void onPopupItemClick(PopupMenuBar menuBar, int pos, int actionId) {
		// The popup's stored position is checked against the current item array, so a position
		// that no longer indexes an item is ignored.
		if ((grid != null) && (mPopupMenu.getMediaPos() < grid.mItems.length) && (mPopupMenu.getMediaPos() >= 0)) {

			final MediaSetObject setObj = (MediaSetObject) grid.mItems[mPopupMenu.getMediaPos()];
			switch (actionId) {
			case R.id.action_delete_tag:
				final MonteDialog deDialog = new MonteDialog(mContext, false);
				deDialog.setTitle(R.string.delete);
				// The confirmation message is formatted with the tag name and its item count.
				deDialog.setMessage(mContext.getApplicationContext().getString(R.string.delete_file_confirm,
						setObj.mSetName + " " + setObj.mItemCount + " "));
				deDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				deDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The grid is refreshed and dismiss is called only when the delete reports
						// success. On failure nothing further happens here.
						if (TagManager.delete(mContext.getApplicationContext(), setObj.mId)) {
							reload();
							grid.notifyDataSetChanged();
							Toast.makeText(mContext.getApplicationContext(),
									mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT)
									.show();
							dialog.dismiss();
							setBottomVisibility(false);
						}
					}
				});
				deDialog.show();
				break;
			case R.id.action_remove_tag:
				final MonteDialog reDialog = new MonteDialog(mContext, false);
				reDialog.setTitle(R.string.remove);
				reDialog.setMessage(mContext.getApplicationContext().getString(R.string.remove_confirm, setObj.mSetName));
				reDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				reDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Follows the same flow as delete, but goes through TagManager.remove and
						// a confirmation that shows only the tag name.
						if (TagManager.remove(mContext.getApplicationContext(), setObj.mId)) {
							reload();
							grid.notifyDataSetChanged();
							Toast.makeText(mContext.getApplicationContext(),
									mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT)
									.show();
							dialog.dismiss();
							setBottomVisibility(false);
						}
					}
				});
				reDialog.show();
				break;
			default:
				// Slideshow, rename and any other popup action go to the shared executeAction with
				// the chosen set.
				executeAction(actionId, setObj);
				break;
			}
		}
	}

	@Override
	public void onChanged() {
		reload();
		// Runs when shared data changes: reloads the list and hides the bottom preview.
		setBottomVisibility(View.GONE);
	}

	@Override
    public MediaObject[] getPreviewItemList(MediaObject object) {
        // Preview items come from the same tag lookup the item screen uses, keyed only by the tag
        // id, with no limit entry in the bundle.
        return TagSet.loadItemList(mApplication, getParams(object));
    }
	
	@Override
	public Bundle getParams(MediaObject object) {
		Bundle bundle = new Bundle();
		bundle.putLong("key", object.mId);
		return bundle;
	}

	@Override
	public int getFragmentIndex() {
		// A string resource id serves as the tab index, and it matches the one TagItemFragment
		// returns.
		return R.string.tab_title_tag;
	}
}
