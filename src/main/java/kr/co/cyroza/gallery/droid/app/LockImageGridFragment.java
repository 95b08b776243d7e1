/*
 * An abstract fragment that shows media items from its subclass in a grid or a detail list. A tap
 * either opens the item in ImageDetailActivity or, in action mode, toggles the item's selection.
 * Selected items can be deleted or unlocked in the background. The inner _Grid adapter gets its
 * items from getItemList and calls back through the ProgressListener methods, which save and
 * restore the scroll position and switch the empty-state image. Its selection map exists only
 * while the action mode is alive. Delete and unlock share the mDialog progress dialog. Unlock runs
 * in two steps: LockFolderSet.unLock, then a media scan that ends by rebuilding the location table
 * and reloading the grid.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.LockFolderSet;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.LockMediaScanner;

/**
 * Base grid for lock-mode media screens; each subclass supplies the items, the fragment index and
 * the params passed on to the detail screen, while this class acts as the click, long-click and
 * load-progress listener of its own grid.
 */
public abstract class LockImageGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageGridView.ProgressListener {

	private final static String TAG = "LockImageGridFragment";
	/**
	 * Static, so it is shared by every instance; it is set in onCreateView, and _Grid.getItemView
	 * reads it through the class name.
	 */
	protected static GalleryApp mApplication;

	public abstract Bundle getParams();
	public abstract int getFragmentIndex();
	public abstract MediaObject[] getItemList();

	/**
	 * True from onCreateActionMode until onDestroyActionMode; while set, item taps toggle
	 * selection instead of opening the detail screen.
	 */
	protected boolean isActionMode = false;
	public _Grid grid;

	private static final int VIEW_TYPE_SIMPLE = 0;
	private static final int VIEW_TYPE_DETAIL = 1;
	/**
	 * Static and shared by all instances; _Grid.getItemView reads it to pick the holder layout,
	 * and it is reloaded from settings in changeViewType and onPrepareOptionsMenu.
	 */
	private static int mViewType = VIEW_TYPE_SIMPLE;
    private MenuItem mViewTypeMenu;

	/**
	 * Saved in onPreExecute before a load and restored in onProgressComplete, so a reload does not
	 * scroll the grid back to the top.
	 */
	private int mGridFirstPosition = 0;
	private View root;
	private ImageView mEmptyBackground;
	private Vibrator vibe;
	
	public ActionMode mActionMode;
	private LockAnActionModeOfEpicProportions lockAnActionMode;

	private ThumbnailCache mThumbCache;
	/**
	 * Copy of the stored sort order, refreshed whenever the menu is prepared;
	 * onOptionsItemSelected compares against it to skip a reload when the chosen order is already
	 * active.
	 */
	private int mSortType;
	/**
	 * Progress dialog shared by the delete and unlock flows: created in the confirm handler just
	 * before a task starts, passed to LockFolderSet, and dismissed by the task or the scanner
	 * callback.
	 */
	private ProgressDialog mDialog = null;
	private View mProgressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this flag the options-menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The application must be set before the thumbnail cache and vibrator are made, and
		// mThumbCache must exist before _Grid is built, since its constructor passes the cache on.
		mApplication = (GalleryApp) getSherlockActivity().getApplication();
		mThumbCache = new ThumbnailCache(mApplication);
		vibe = (Vibrator) mApplication.getAndroidContext().getSystemService(Context.VIBRATOR_SERVICE);

		root = inflater.inflate(R.layout.simplegrid, container, false);
		mEmptyBackground = (ImageView) root.findViewById(R.id.emptyImage);		
		mProgressBar = root.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);
		
		grid = new _Grid(mApplication, root.findViewById(R.id.simpleGrid));
		grid.setOverlayStyle(true);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		grid.setListener(this);
		// Runs after the grid exists because it calls grid.setLayout, and it applies the saved
		// view type before the view is first shown.
		changeViewType();
		return root;
	}

	@Override
    public void onResume() {
        super.onResume();
        // grid is null after onDestroyView, so both lifecycle calls are guarded.
        if (grid != null) grid.resume();
    }

	@Override
	public void onPause() {
		super.onPause();
		if (grid != null) grid.cancelTask();
	}

	/**
	 * Walks the view tree recursively and clears each background drawable's callback, so the
	 * drawables keep no reference back to the destroyed views.
	 */
	private void unbindDrawable(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawable(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Done while root still holds the inflated hierarchy and before the grid is destroyed and
		// released.
		unbindDrawable(root);

		if (grid != null) {
			grid.destroy();
			grid = null;
		}

		Field[] fields = this.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
		}
	}

	@Override
	public void onPreExecute() {
		// Called before each load starts, to remember where the user was scrolled.
		mGridFirstPosition = grid.getFirstVisiblePosition();
	}

	@Override
	public void onProgressComplete(Message msg) {
		// Only a successful load updates the grid; a failed one falls through and just turns off
		// the action bar progress indicator.
		if (grid != null && msg.arg1 == ImageGridView.EXECUTION_RESULT_SUCCESS) {
			if (grid.mItems == null || grid.mItems.length == 0) {
				setNoDataBackground();
			} else {
				clearNoDataBackground();
			}
			
			grid.setAdapter();
			// When the host activity reports changed data, the thumbnail cache is cleared before
			// the notify so no stale thumbnails are drawn, and the flag is reset so the next load
			// keeps the cache.
			if (((ImageGridActivity)getActivity()).isChanged()) {
				grid.clearCache();
				((ImageGridActivity)getActivity()).setChanged(false);
			}
			grid.notifyDataSetChanged();
			// Restored after notifyDataSetChanged so the saved position applies to the new data.
			grid.setSelection(mGridFirstPosition);

			// The selection title is refreshed because the total item count may have changed.
			if (isActionMode) setSelectionCounts();
		}
		// The fragment may already be detached when a load finishes, so the activity is checked
		// for null.
		if (getSherlockActivity() != null) getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (!isActionMode) {
			Intent detailIntent = new Intent(mApplication.getAndroidContext(), ImageDetailActivity.class);
			// Passes the value grid.getPosition gives for the tapped position, the subclass's
			// fragment index and params, the title from the host activity's own intent, and a
			// lock-mode flag set to true.
			detailIntent.putExtra("extra_image", grid.getPosition(position));
			detailIntent.putExtra("extra_fragment_index", getFragmentIndex());
			detailIntent.putExtra("extra_params", getParams());			
			detailIntent.putExtra("extra_group_title", getActivity().getIntent().getStringExtra("key_title"));
			detailIntent.putExtra("extra_lock_mode", true);
			startActivity(detailIntent);
		} else {
			// The holder is looked up with the tag key for the current view type's layout. Its
			// check state is flipped and its image invalidated so the overlay redraws at once.
			// grid.check then updates the selection map, the title and the menu.
			GridViewHolder holder = (GridViewHolder) v.getTag(GridViewHolder.GRID_ITEM_LAYOUT[mViewType]);
			holder.setChecked(!holder.isChecked());
			holder.imageViewReference.get().invalidate();
			grid.check(grid.getPosition(position));
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {	
		// A long press only starts action mode; it does not select the pressed item, and returning
		// false leaves the event unconsumed.
		if (!isActionMode) {
			lockAnActionMode = new LockAnActionModeOfEpicProportions();
			mActionMode = getSherlockActivity().startActionMode(lockAnActionMode);
			vibe.vibrate(100);
		}
		return false;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.lock_gridactionbar_menu, menu);
        mViewTypeMenu = menu.findItem(R.id.action_viewtype);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// The sort order is read fresh each time so the checked menu entry matches the stored
    	// setting; an unmatched value leaves no entry checked.
    	mSortType = GalleryUtils.getSortType();
    	switch (mSortType) {
    	case MediaComparator.SORT_BY_DATE_ASC:
    		menu.findItem(R.id.action_sort_by_date_asc).setChecked(true);
    		break;
    		
    	case MediaComparator.SORT_BY_DATE_DESC:
    		menu.findItem(R.id.action_sort_by_date_desc).setChecked(true);
    		break;
    		
    	case MediaComparator.SORT_BY_NAME_ASC:
    		menu.findItem(R.id.action_sort_by_name_asc).setChecked(true);
    		break;
    		
    	case MediaComparator.SORT_BY_NAME_DESC:
    		menu.findItem(R.id.action_sort_by_name_desc).setChecked(true);
    		break;
    		
    	case MediaComparator.SORT_BY_DATE_UPLOADED_ASC:
    		menu.findItem(R.id.action_sort_by_date_uploaded_asc).setChecked(true);
    		break;
    		
    	case MediaComparator.SORT_BY_DATE_UPLOADED_DESC:
    		menu.findItem(R.id.action_sort_by_date_uploaded_desc).setChecked(true);
    		break;
    	}

		// Any stored value other than VIEW_TYPE_DETAIL shows the simple-view icon.
		mViewType = SettingValue.getIntValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, VIEW_TYPE_SIMPLE);
		switch (mViewType) {
		case VIEW_TYPE_DETAIL:
			mViewTypeMenu.setIcon(R.drawable.btn_viewtype_detail);
			break;
			
		default:
			mViewTypeMenu.setIcon(R.drawable.btn_viewtype_simple);
			break;
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	getActivity().finish();
        	break;
        	
        case R.id.action_viewtype_simple:
			// The setting is saved before changeViewType runs, because changeViewType reads the
			// view type back from settings instead of using this field.
			if (mViewType != VIEW_TYPE_SIMPLE) {
				mViewType = VIEW_TYPE_SIMPLE;
				SettingValue.setValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, mViewType);
				changeViewType();
				mViewTypeMenu.setIcon(R.drawable.btn_viewtype_simple);
			}
        	break;
        	
        case R.id.action_viewtype_detail:
			if (mViewType != VIEW_TYPE_DETAIL) {
				mViewType = VIEW_TYPE_DETAIL;
				SettingValue.setValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, mViewType);
				changeViewType();
				mViewTypeMenu.setIcon(R.drawable.btn_viewtype_detail);
			}
        	break;
        	
        // Selection mode starts only after the grid has loaded an item array.
        case R.id.action_check:
        	if (grid != null && grid.mItems != null) {
        		lockAnActionMode = new LockAnActionModeOfEpicProportions();
				mActionMode = getSherlockActivity().startActionMode(lockAnActionMode);
        	}
        	break;
        	
        case R.id.action_cancel:
        	// Cancel closes the activity and reports RESULT_CANCELED to the caller.
        	getActivity().setResult(Activity.RESULT_CANCELED);
        	getActivity().finish();
        	break;

        case R.id.action_sort_by_date_asc:
			if (mSortType != MediaComparator.SORT_BY_DATE_ASC) {
				// Example: choosing date ascending while the order is name descending stores the
				// new order, reloads and checks the entry; choosing it again does nothing.
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_ASC);
				reload();
				item.setChecked(true);
			}
		    break;
		
		case R.id.action_sort_by_date_desc:
			if (mSortType != MediaComparator.SORT_BY_DATE_DESC) {
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_DESC);
				reload();
				item.setChecked(true);
			}
			
			break;
			
		case R.id.action_sort_by_name_asc:
			if (mSortType != MediaComparator.SORT_BY_NAME_ASC) {
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
				reload();
				item.setChecked(true);
			}
		    break;
		
		case R.id.action_sort_by_name_desc:
			if (mSortType != MediaComparator.SORT_BY_NAME_DESC) {
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_DESC);
				reload();
				item.setChecked(true);
			}
		    break;

		case R.id.action_sort_by_date_uploaded_asc:
			if (mSortType != MediaComparator.SORT_BY_DATE_UPLOADED_ASC) {
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_UPLOADED_ASC);
				reload();
				item.setChecked(true);
			}
			break;
		
		case R.id.action_sort_by_date_uploaded_desc:
			if (mSortType != MediaComparator.SORT_BY_DATE_UPLOADED_DESC) {
				mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_UPLOADED_DESC);
				reload();
				item.setChecked(true);
			}
			break;

		default:
			// Unhandled ids go to the superclass, whose return value is passed back.
			retValue = super.onOptionsItemSelected(item);
			break;
        }
        return retValue;
    }
	    
	public void reload() {
		// Does nothing once the view is destroyed and grid is null.
		if (grid != null) grid.reload();	
	}
    
	public void changeViewType() {
		// The detail type uses the list column count and the thumblist item layout; any other
		// value uses the grid column count and the thumbgrid item layout. The resource ids, not
		// their values, are passed to setLayout.
		mViewType = SettingValue.getIntValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, VIEW_TYPE_SIMPLE);
		switch (mViewType) {
		case VIEW_TYPE_DETAIL:
			grid.setLayout(R.integer.itemlist_column_count, R.layout.thumblist_item);
			break;

		default:
			grid.setLayout(R.integer.itemgrid_column_count, R.layout.thumbgrid_item);
			break;
		}
	}
	
	/**
	 * The maximum is the item count. The horizontal style is used only for more than one item, so
	 * deleting 3 items shows a bar out of 3, while a single item keeps the default style. The
	 * dialog is not cancelable while the task runs.
	 */
	private ProgressDialog showProgressDialog(Context context, String title, int progress) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMax(progress);
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		if (progress > 1) dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);     
		dialog.show();
		return dialog;
	}
	
	private void setSelectionCounts() {
	    // Action mode title in the form checked / total; for example, 2 selected out of 10 gives
	    // "2 / 10". mActionMode must already exist.
	    mActionMode.setTitle(new StringBuilder().append(grid.getCheckedItemCounts()).append(" / ").append(grid.getImageCount()).toString());
	}

	public void clearCache() {
		grid.clearCache();
	}

	public MediaObject[] getItems() {
		return grid.mItems;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		grid.onConfigurationChanged();
	}
    
    /**
     * Grid adapter whose items come from the subclass through reloadTask; while check mode is on
     * it keeps the selection as a map from item index to MediaObject.
     */
    class _Grid extends ImageGridView {
    	/**
    	 * Null outside check mode; its keys are item indexes into mItems.
    	 */
    	private HashMap<Integer, MediaObject> mCheckedMap = null;
    	private boolean mIsChecked = false;
    	
		public _Grid(GalleryApp galleryApp, View gridView) {
			super(galleryApp, gridView, 1.0f, LockImageGridFragment.this.mThumbCache);
		}
		
		@Override
		public MediaObject[] reloadTask() {
			return getItemList();
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
	        // Positions past the end of the loaded items return no view.
	        if (mItems != null && position >= mItems.length) {
	            return null;
	        }
	        
			GridViewHolder holder = GridViewHolder.get(convertView, parent, LockImageGridFragment.mViewType, mItemLayoutParams);
			MediaObject mediaObject = mItems[position];
			// The name, path, date and EXIF text are filled only in the detail layout; the simple
			// layout shows just the thumbnail.
			if (LockImageGridFragment.mViewType != VIEW_TYPE_SIMPLE) {
				holder.textName.setText(mediaObject.mDisplay_Name);
				holder.textPath.setText(mediaObject.mData);
				holder.textDate.setText(GalleryUtils.formatDate(mediaObject.mDate_Taken));
				holder.textExif.setText(mediaObject.getShortExifInfo(LockImageGridFragment.mApplication.getAndroidContext()));		
			}
			
			loadImage(mediaObject, holder.imageViewReference.get());
			// The check overlay and media type are set on every bind because views are recycled
			// between positions.
			holder.setChecked(isChecked(position));
			holder.setMediaType(mediaObject.mType);
			return holder.root;			
		}
		
		public boolean isCheckMode() {
			return mIsChecked;
		}
		
		public void startCheckMode() {
			// A new map each time, so a selection from an earlier action mode does not carry over.
			mCheckedMap = new HashMap<Integer, MediaObject>();
			mIsChecked = true;
		}
		
		public void endCheckMode() {
			// Drops the map and refreshes the grid so every check overlay disappears.
			mCheckedMap.clear();
			mCheckedMap = null;
			mIsChecked = false;
			notifyDataSetChanged();
		}
		
		/**
		 * Toggles one index: a present key is removed and false is returned, an absent one is
		 * added with its item and true is returned. For example, check(3) twice returns true and
		 * then false, with the count back where it started. The action mode title and menu are
		 * updated after each toggle.
		 */
		public boolean check(int position) {
			boolean isMapped = false;
			
			if (mCheckedMap.get(position) != null) {
				mCheckedMap.remove(position);
			} else {
				mCheckedMap.put(position, mItems[position]);
				isMapped = true;
			}
			setSelectionCounts();
			lockAnActionMode.updateMenuOptions(getCheckedItems(), mItems.length);
			return isMapped;
		}
		
		/**
		 * Selecting all puts every index from 0 to getImageCount() - 1; putting an existing key
		 * again leaves the size unchanged. Deselecting clears the map, and both paths redraw the
		 * grid.
		 */
		public void checkAll(boolean checked) {
			if (checked) {
				for (int i = 0; i < getImageCount(); i++) {
					mCheckedMap.put(i, mItems[i]);
				}
			} else {
				mCheckedMap.clear();
			}
			notifyDataSetChanged();
			setSelectionCounts();
			lockAnActionMode.updateMenuOptions(getCheckedItems(), mItems.length);
		}
		
		public boolean isChecked(int position) {
			// Short-circuits to false outside check mode, before the map is touched.
			return mIsChecked && mCheckedMap.get(position) != null;
		}
		
		public int getCheckedItemCounts() {
			return mCheckedMap.size();
		}
		
		/**
		 * Returns null outside check mode; the order follows HashMap iteration, not grid order.
		 */
		public MediaObject[] getCheckedItems() {			
			MediaObject[] selItems;
			if (mCheckedMap == null) return null;
			
			selItems = new MediaObject[mCheckedMap.size()];
			mCheckedMap.values().toArray(selItems);

			return selItems;
		}
		
		/**
		 * Returns an empty array outside check mode, otherwise the boxed keys copied into an int
		 * array.
		 */
		public int[] getCheckedItemKeys() {
			int keys[];
			
			if (mCheckedMap == null) return new int[0];
			
			Integer[] tKeys = new Integer[mCheckedMap.size()];
			mCheckedMap.keySet().toArray(tKeys);
			
			keys = new int[tKeys.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = tKeys[i];
			}
			
			return keys;
		}
	}
		    
	/**
	 * Creating this action mode turns on check mode and isActionMode; destroying it turns both
	 * off. mMenu is kept so updateMenuOptions can show or hide entries.
	 */
	private final class LockAnActionModeOfEpicProportions implements ActionMode.Callback {
		private Menu mMenu = null; 
		
		public void updateMenuOptions(MediaObject[] items, int total_count) {
            // Delete, unlock and deselect-all are visible only while at least one item is
            // selected.
            int sel_count = items != null ? items.length : 0;
            mMenu.findItem(R.id.action_delete).setVisible(sel_count > 0);
            mMenu.findItem(R.id.action_unlock).setVisible(sel_count > 0);
            mMenu.findItem(R.id.action_deselectall).setVisible(sel_count > 0);
		}
    
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	mMenu = menu;
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.lock_itemactionmode_menu, menu);
            isActionMode = true;
    		grid.startCheckMode();
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed here; visibility changes go through updateMenuOptions.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
            case R.id.action_delete:
            	MonteDialog dialog = new MonteDialog(getActivity());
            	dialog.setTitle(R.string.delete);
            	// Inserts the count and a space only when more than one item is selected: 3 items
            	// give "3 ", and a single item gives an empty string.
            	dialog.setMessage(getActivity().getApplicationContext().getString(R.string.delete_file_confirm, grid.getCheckedItems().length > 1 ? grid.getCheckedItems().length + " " : ""));
            	dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The selection is read before checkAll(false) clears the map;
						// getCheckedItems builds a new array, so clearing the map does not empty
						// the array given to the task.
						MediaObject[] objets = grid.getCheckedItems();
						mDialog = showProgressDialog(getSherlockActivity(), getResources().getString(R.string.delete), objets.length);
						new deleteTask().execute(new Object[] { objets });
						grid.checkAll(false);		
					}
            	});
            	dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
            	});
            	dialog.show();
                break;
            
            case R.id.action_selectall:
        		grid.checkAll(true);
            	break;
            	
            case R.id.action_deselectall:
        		grid.checkAll(false);
            	break;
            	
            case R.id.action_unlock:
            	MonteDialog unlockDialog = new MonteDialog(getActivity());
            	unlockDialog.setTitle(R.string.action_unlock);
            	unlockDialog.setMessage(getActivity().getApplicationContext().getString(R.string.unlock_file_confirm, grid.getCheckedItems().length > 1 ? grid.getCheckedItems().length + " " : ""));
            	unlockDialog.setPositiveButton(R.string.action_unlock, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						MediaObject[] objets = grid.getCheckedItems();					
						// The title marks step 1 of 2; unLockTask.onPostExecute switches it to
						// step 2 for the media scan.
						mDialog = showProgressDialog(getSherlockActivity(), getResources().getString(R.string.action_unlock) + " 1 / 2", objets.length);
						new unLockTask().execute(new Object[] { objets });
						grid.checkAll(false);		
					}
            	});
            	unlockDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
            	});
            	unlockDialog.show();
				break;
            }

			// Returns true for every id, including ones not handled above.
			return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reverses onCreateActionMode, so taps open the detail screen again and the check
            // overlays are cleared.
            isActionMode = false;
            grid.endCheckMode();
        }
    }

    public void setNoDataBackground() {
		// The empty-state image follows the current media type: video gets no_video, and any other
		// type gets no_photo.
		switch (GalleryUtils.getMediaType()) {
		case MediaObject.MEDIA_TYPE_VIDEO:
			mEmptyBackground.setImageResource(R.drawable.no_video);
			break;

		default:
			mEmptyBackground.setImageResource(R.drawable.no_photo);
			break;
		}	
    }

    public void clearNoDataBackground() {
    	mEmptyBackground.setImageDrawable(null);
	}

	/**
	 * Deletes the items on a background thread, updating the shared dialog. Back on the main
	 * thread it dismisses the dialog and reloads only when the delete reports success.
	 */
	private class deleteTask extends AsyncTask<Object, Void, Boolean> {
		MediaObject[] items = null;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			items = (MediaObject[]) params[0];
			return LockFolderSet.delete(mApplication, items, mDialog);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if (result) {
				reload();
			}
		}
	}

	/**
	 * Unlocks the items in the background; the result counts as success only when the returned map
	 * is non-null and non-empty.
	 */
	private class unLockTask extends AsyncTask<Object, Void, Boolean> {
		HashMap<String, Long> list = null;
		MediaObject[] items = null;
	
		@Override
		protected Boolean doInBackground(Object... params) {
			items = (MediaObject[]) params[0];
			list = LockFolderSet.unLock(mApplication, items, mDialog);
			return list != null && list.size() > 0 ? true : false;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// second step: rescan the unlocked files, then refresh the location table
				mDialog.setTitle(getResources().getString(R.string.action_unlock) + " 2 / 2");
				// Scan progress is written to the same dialog. When the scanner disconnects, the
				// dialog is closed and the location table rebuilt; a failure there is logged, and
				// the grid is still reloaded.
				LockMediaScanner scan = new LockMediaScanner(mApplication.getAndroidContext());
				scan.setListener(new LockMediaScanner.ScanListener() {
					@Override
					public void onScanCompleted(int totalCount) {
						mDialog.setProgress(totalCount);
					}
					
					@Override
					public void onDisconnected() {
						mDialog.dismiss();
						
						try {
							DBAdapter dbAdapter = new DBAdapter(mApplication.getAndroidContext());
							dbAdapter.reloadLocationTable();
						} catch (Exception e) {
							Log.w(TAG, e);
						}
						reload();					
					}
				});
				// Starts the scan over the map that LockFolderSet.unLock returned.
				scan.connect(list, true);
			} else {
				// With no unlocked entries the scan is skipped, and the dialog is closed and the
				// grid reloaded at once.
				mDialog.dismiss();
				reload();
			}
		}
	}
}
