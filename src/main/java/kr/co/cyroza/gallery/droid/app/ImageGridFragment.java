/*
 * Abstract fragment that shows subclass-supplied media in a thumbnail grid, with an options menu
 * for media type, sort order and layout, and a selection mode for batch operations. onCreateView
 * builds a _Grid over the inflated layout; the grid pulls items through reloadTask, which calls
 * the subclass's getItemList, and reports through onPreExecute and onProgressComplete, which
 * toggle the progress bar, pick the empty placeholder and restore the scroll position. A tap
 * returns a content URI in pick mode, opens the detail screen otherwise, or toggles a check while
 * the action mode runs. The action mode callback creates the grid's check map and a MenuExecutor
 * whose completion listener refreshes the grid and removes database rows. Pick mode is decided in
 * onCreateOptionsMenu, so it takes effect only once the menu has been created.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

/**
 * Subclasses supply getFragmentIndex, a string resource id compared with tab titles; getParams,
 * the bundle handed to the detail, slideshow and map screens; and getItemList, which the grid
 * calls whenever it reloads.
 */
public abstract class ImageGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageGridView.ProgressListener {
	
	private static final String TAG = "ImageGridFragment";
	
	/**
	 * Static, so it is shared by every instance and reassigned on each onCreateView; the inner
	 * classes read it for contexts.
	 */
	protected static GalleryApp mApplication;
	/**
	 * Created per view and handed to the _Grid constructor, so it has to exist before the grid is
	 * built.
	 */
	private ThumbnailCache mThumbCache;
    
	private int mMediaType;
	private int mSortType;
	/**
	 * Indexes GridViewHolder.GRID_ITEM_LAYOUT in onItemClick and is re-read from the saved setting
	 * by changeViewType and onPrepareOptionsMenu.
	 */
	private int mViewType = GridViewHolder.VIEW_TYPE_SIMPLE; 
	private MenuItem mMediaTypeMenu;
	private MenuItem mViewTypeMenu;
	
	protected ActionMode mActionMode;
	/**
	 * True from onCreateActionMode until onDestroyActionMode; it switches taps from opening items
	 * to toggling checks.
	 */
	protected boolean isActionMode = false;
	
	/**
	 * Saved when a load starts and restored after it finishes, so a reload keeps the scroll
	 * position.
	 */
	private int mGridFirstPosition = 0;
	/**
	 * Only startGetContent sets this, and nothing shown resets it, so once true it stays true for
	 * the fragment's life.
	 */
	private boolean mGetContent = false;
	private View mProgressBar = null;
	
	private _Grid grid;
	private View root;
	private MenuExecutor mMenuExecutor;
	private ImageView mEmptyBackground;
	
	/**
	 * Ids of media that have memos, refreshed on every resume; getItemView shows the corner marker
	 * for ids found here, and a null list shows none.
	 */
	private List<Long> imageMemoList = null;
	private List<Long> videoMemoList = null;

	private Vibrator vibe;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu never runs, and that is also where initializeByIntent
		// decides pick mode.
		setHasOptionsMenu(true); //필요함.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mApplication = (GalleryApp)getSherlockActivity().getApplication();
		mThumbCache  = new ThumbnailCache(mApplication);
		vibe 		 = (Vibrator) mApplication.getAndroidContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		root = inflater.inflate(R.layout.simplegrid, container, false);
		mEmptyBackground = (ImageView) root.findViewById(R.id.emptyImage); 
		mProgressBar = root.findViewById(R.id.progressBar);
		
		// The listeners route taps, long presses and load progress back to this fragment.
		grid = new _Grid(mApplication, root.findViewById(R.id.simpleGrid));
        grid.setOverlayStyle(true);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setListener(this);
    	
        // Applies the saved column count and item layout before the grid is first shown.
        changeViewType();
		return root;
	}
	
	@Override
	public void onResume(){
		// Loaded before the grid resumes, so items bound after resuming show the current memo
		// markers.
		imageMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext() , MediaObject.MEDIA_TYPE_IMAGE);
		videoMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext() , MediaObject.MEDIA_TYPE_VIDEO);
		
		super.onResume();
		if(grid != null){
			grid.resume();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(grid != null){
			// Stops pending loading while paused; onResume calls grid.resume to continue.
			grid.cancelTask();
		}
	}
	
	/**
	 * Clears background drawable callbacks depth-first over the view and all its descendants, so
	 * the drawables stop pointing back at the destroyed views.
	 */
	private void unbindDrawable(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup){
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawable(((ViewGroup) view).getChildAt(i));
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The field is nulled after destroy, so later calls to reload and onProgressComplete pass
		// over the grid through their null checks.
		unbindDrawable(root);
		if(grid != null){
			grid.destroy();
			grid = null;
		}
		
		// Walks the instance fields without releasing any of them.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field f : fields) { 
			if(!Modifier.isStatic(f.getModifiers())) {
			}	
		}
	}

	@Override
	public void onPreExecute() {
		// The position is captured before the items are replaced.
		mProgressBar.setVisibility(View.VISIBLE);
		mGridFirstPosition = grid.getFirstVisiblePosition();
	}
	
	@Override
	public void onProgressUpdate(int reason) {}  //not used
	
	@Override
	public void onProgressComplete(Message msg) {
		mProgressBar.setVisibility(View.GONE);
		// arg1 carries the load result; on anything but success the progress bar is hidden, but
		// the adapter is not rebound.
		if(grid != null && msg.arg1 == ImageGridView.EXECUTION_RESULT_SUCCESS) {
			// An empty result shows a placeholder chosen by the current media type.
			if(grid.mItems == null || grid.mItems.length == 0){
					setNoDataBackground();
			} else {
				clearNoDataBackground();
			}
			grid.setAdapter();
			
			// When the activity reports a change, the thumbnail cache is cleared once and the flag
			// is reset, so stale thumbnails are not reused.
			if(((ImageGridActivity)getActivity()).isChanged()){
				grid.clearCache();
				((ImageGridActivity)getActivity()).setChanged(false);
			}
			
			grid.notifyDataSetChanged();
			// Restores the scroll position saved in onPreExecute; in selection mode the title is
			// recounted because the total may have changed.
			grid.setSelection(mGridFirstPosition);
			if(isActionMode){ 
				setSelectionCounts();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(!isActionMode){
			if(mGetContent) {
				// Returns the tapped item's content URI as the result data with RESULT_OK and
				// closes the picker.
				getActivity().setResult(Activity.RESULT_OK, new Intent(null, grid.getItem(position).getContentUri()));
				getActivity().finish();
	        }else{
	        	Intent intent = new Intent(mApplication.getAndroidContext(), ImageDetailActivity.class);
	        	// Passes the index from grid.getPosition rather than the raw adapter position.
	        	intent.putExtra("extra_image", grid.getPosition(position));
	        	intent.putExtra("extra_fragment_index", getFragmentIndex());
	        	intent.putExtra("extra_params", getParams());
	        	intent.putExtra("extra_group_title", getActivity().getIntent().getStringExtra("key_title"));
	            startActivity(intent);
	        }
		}else{
			// The holder is stored as a tag keyed by the current view type's layout id; it is
			// flipped and redrawn at once, then grid.check updates the map, the title and the
			// menu.
			GridViewHolder holder = (GridViewHolder) v.getTag(GridViewHolder.GRID_ITEM_LAYOUT[mViewType]);
			holder.setChecked(!holder.isChecked());
			holder.imageViewReference.get().invalidate();
			grid.check(grid.getPosition(position));
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		if(!isActionMode){
			// A long press only starts the action mode and does not check the pressed item; the
			// false return leaves the event unconsumed.
			mActionMode = getSherlockActivity().startActionMode(new AnActionModeOfEpicProportions());
			vibe.vibrate(100);
		}
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Pick mode is set here, just before choosing which menu to inflate.
		initializeByIntent();
		if(mGetContent){
			inflater.inflate(R.menu.pickup, menu);
		}else{
			inflater.inflate(R.menu.gridactionbar_menu, menu);
		        
	        mMediaTypeMenu = menu.findItem(R.id.action_mediatype);
	        mViewTypeMenu  = menu.findItem(R.id.action_viewtype);
			
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)	{
		super.onPrepareOptionsMenu(menu);
		
		// Everything below touches only items from gridactionbar_menu, which is inflated only
		// outside pick mode.
		if(!mGetContent){
			
	        // Media type and sort order come from GalleryUtils each time the menu is prepared, so
	        // changes made elsewhere appear; a stored video type, for example, checks the video
	        // item and sets the video icon.
	        mMediaType = GalleryUtils.getMediaType();
			switch(mMediaType){
				case MediaObject.MEDIA_TYPE_IMAGE:
					menu.findItem(R.id.action_mediatype_image).setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_photo);
					break;
				case MediaObject.MEDIA_TYPE_VIDEO:
					menu.findItem(R.id.action_mediatype_video).setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_video);
					break;
				case MediaObject.MEDIA_TYPE_ALL:
					menu.findItem(R.id.action_mediatype_all).setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_all);
					break;
			}
			
			mSortType = GalleryUtils.getSortType();
			switch(mSortType){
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
			
			//from Setting
			mViewType = SettingValue.getIntValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, GridViewHolder.VIEW_TYPE_SIMPLE);
			switch(mViewType){
				case GridViewHolder.VIEW_TYPE_DETAIL:
					mViewTypeMenu.setIcon(R.drawable.btn_viewtype_detail);
					break;
				default:
					mViewTypeMenu.setIcon(R.drawable.btn_viewtype_simple);
					break;
			}
			
			// The album tab shows album settings and retitles the slideshow item; other tabs hide
			// album settings.
			switch(getFragmentIndex()){
			case R.string.tab_title_album:
				menu.findItem(R.id.action_album_setting).setVisible(true);
				menu.findItem(R.id.action_slideshow).setTitle(R.string.action_play_album);
				break;
			default:
				menu.findItem(R.id.action_album_setting).setVisible(false);
				break;
			}
			
			// Only the location tab shows the map item.
			switch(getFragmentIndex()){
			case R.string.tab_title_location:
				menu.findItem(R.id.action_show_on_map).setVisible(true);
				break;
			default:
				menu.findItem(R.id.action_show_on_map).setVisible(false);
				break;
			}
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
				
			// Mediatype
			case R.id.action_mediatype_image :
				
				// Acts only on a real change; setMediaType's return value becomes the stored
				// field, and reload fetches the items again.
				if(mMediaType != MediaObject.MEDIA_TYPE_IMAGE){
					mMediaType = GalleryUtils.setMediaType(MediaObject.MEDIA_TYPE_IMAGE);
					reload();
					
					item.setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_photo);
				}
				break;
			case R.id.action_mediatype_video :
				if(mMediaType != MediaObject.MEDIA_TYPE_VIDEO){
					mMediaType = GalleryUtils.setMediaType(MediaObject.MEDIA_TYPE_VIDEO);
					reload();
					
					item.setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_video);
				}
				break;
			case R.id.action_mediatype_all :
				if(mMediaType != MediaObject.MEDIA_TYPE_ALL){
					mMediaType = GalleryUtils.setMediaType(MediaObject.MEDIA_TYPE_ALL);

					reload();
					item.setChecked(true);
					mMediaTypeMenu.setIcon(R.drawable.btn_mediatype_all);
				}
				break;
			
			// View Type	
			case R.id.action_viewtype_simple :
				if(mViewType != GridViewHolder.VIEW_TYPE_SIMPLE){
					mViewType = GridViewHolder.VIEW_TYPE_SIMPLE;
					// The setting is saved before changeViewType because that method reads the
					// setting, not the field.
					SettingValue.setValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, mViewType);					
					changeViewType();
					mViewTypeMenu.setIcon(R.drawable.btn_viewtype_simple);
				}
				break;
			case R.id.action_viewtype_detail :
				if(mViewType != GridViewHolder.VIEW_TYPE_DETAIL){
					mViewType = GridViewHolder.VIEW_TYPE_DETAIL;
					SettingValue.setValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, mViewType);					
					changeViewType();
					mViewTypeMenu.setIcon(R.drawable.btn_viewtype_detail);
				}
				break;			
			case R.id.action_check :
				// The selection mode starts only after items are loaded, because
				// onCreateActionMode reads grid.mItems.length.
				if(grid != null && grid.mItems != null){
					mActionMode = getSherlockActivity().startActionMode(new AnActionModeOfEpicProportions());
				}
				break;

			case R.id.action_slideshow :
				Intent intent = new Intent(getActivity(), SlideshowActivity.class);
				intent.putExtra("extra_fragment_index", getFragmentIndex());
	        	intent.putExtra("extra_params", getParams());
				startActivity(intent);
				break;
			case R.id.action_show_on_map :
				Intent mapIntent = new Intent(getActivity(), MapViewActivity.class);
				Bundle b = getParams();
				// The subclass's params bundle is extended with a parent flag of 1 and the title
				// from the launching intent.
				b.putInt("extra_parms_parent" , 1);
				b.putString("extra_parms_title", getActivity().getIntent().getStringExtra("key_title"));
				mapIntent.putExtra("extra_params", b);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mapIntent);
				break;
			case R.id.action_cancel :
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				break;
				
			// Sort
			case R.id.action_sort_by_date_asc:
				if(mSortType != MediaComparator.SORT_BY_DATE_ASC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_ASC);
					
					// With an empty or unloaded grid the new sort order is only stored and takes
					// effect at the next load.
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
			case R.id.action_sort_by_date_desc:
				if(mSortType != MediaComparator.SORT_BY_DATE_DESC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_DESC);  //여기서 값을 리턴한다.
	
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
				
			case R.id.action_sort_by_name_asc:
				if(mSortType != MediaComparator.SORT_BY_NAME_ASC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
					
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
			case R.id.action_sort_by_name_desc:
				if(mSortType != MediaComparator.SORT_BY_NAME_DESC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_DESC);
					
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
			case R.id.action_sort_by_date_uploaded_asc:
				if(mSortType != MediaComparator.SORT_BY_DATE_UPLOADED_ASC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_UPLOADED_ASC);
					
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
			case R.id.action_sort_by_date_uploaded_desc:
				if(mSortType != MediaComparator.SORT_BY_DATE_UPLOADED_DESC){
					mSortType = GalleryUtils.setSortType(MediaComparator.SORT_BY_DATE_UPLOADED_DESC);
					
					if(grid.mItems != null && grid.mItems.length > 0){
						reload();
					}
					item.setChecked(true);
				}
				break;
							
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
		
	private void initializeByIntent() {
		final Intent intent = getActivity().getIntent();
		final String action = intent.getAction();
		
		// A null action matches neither comparison, so the fragment stays in browse mode.
		if (Intent.ACTION_GET_CONTENT.equalsIgnoreCase(action)) {
			startGetContent(intent);
		} else if (Intent.ACTION_PICK.equalsIgnoreCase(action)) {
			String type = Utils.ensureNotNull(intent.getType());
			if (type.startsWith("vnd.android.cursor.dir/")) {
				if (type.endsWith("/image")) {
					intent.setType("image/*");
				}
				if (type.endsWith("/video")) {
					intent.setType("video/*");
				}
			}
			startGetContent(intent);
		}
	}
	
	private void startGetContent(Intent intent) {
		mGetContent = true;
		// Stores the media types the caller accepts globally and retitles the action bar with the
		// select string.
		GalleryUtils.setGetContentMediaType(GalleryUtils.determineTypeBits(getActivity(), intent));
		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.select));
	}
	
	public void reload(){	
		if(grid != null){
			if(mActionMode != null && isActionMode){
				// The checks are keyed by position, which a reload can shift, so they are cleared
				// first.
				grid.checkAll(false);
			}
			grid.reload();
		}
	}
	
	public void changeViewType(){
		// Reads the stored preference instead of trusting the field; detail uses the list column
		// count and list item layout, and any other value uses the grid ones.
		mViewType = SettingValue.getIntValue(getActivity().getApplicationContext(), R.string.setting_default_view_type_key, GridViewHolder.VIEW_TYPE_SIMPLE);
		switch(mViewType){
			case GridViewHolder.VIEW_TYPE_DETAIL:
				grid.setLayout(R.integer.itemlist_column_count, R.layout.thumblist_item);
				break;
			default:
				grid.setLayout(R.integer.itemgrid_column_count, R.layout.thumbgrid_item);
				break;
		}
	}
	
	private void setSelectionCounts() {
		// For example, 3 checked of 20 items gives the title "3 / 20".
		String title = new StringBuilder().append(grid.getCheckedItemCounts()).append(" / ").append(grid.getImageCount()).toString();
		mActionMode.setTitle(title);
	}
	
	public void clearCache(){
		grid.clearCache();
	}
	
	abstract public int getFragmentIndex();
	abstract public Bundle getParams();
	
	abstract public MediaObject[] getItemList();
	/**
	 * Returns the grid's loaded array, which is null before the first load finishes.
	 */
	public MediaObject[] getItems(){
		return grid.mItems;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		grid.onConfigurationChanged();
	}

	public void setNoDataBackground(){
		// Only the video type gets the video placeholder; image and all both show the photo
		// placeholder.
		switch(GalleryUtils.getMediaType()){
		case MediaObject.MEDIA_TYPE_VIDEO:
			mEmptyBackground.setImageResource(R.drawable.no_video);
			break;
		default:
			mEmptyBackground.setImageResource(R.drawable.no_photo);
			break;
		}
	}
	
	public void clearNoDataBackground(){
		mEmptyBackground.setImageDrawable(null);
	}
	
	/**
	 * Starting the mode enables checking and builds the MenuExecutor; ending it clears the checks
	 * and redraws the grid.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
	    @Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.itemactionmode_menu, menu);
    		isActionMode = true;
    		grid.startCheckMode();
    		
    		mMenuExecutor = new MenuExecutor(getSherlockActivity(), new MenuExecutor.ProgressListener() {
    			
    			MediaObject[] checkedItems = null;
    			
    			@Override
    			public void onPreExecute() {
    				// The selection is captured when an operation starts, so completion works on
    				// those items even after the grid changes.
    				checkedItems = grid.getCheckedItems();
    			}
    			
    			@Override
    			public void onProgressUpdate(int reason) {}  //not use
    			
				@Override
				public void onProgressComplete(int result, int menuId) {
					// Result 1 refreshes the grid depending on the menu id; result 2 shows the
					// failed string and result 3 the canceled string.
					if (result == 1) {
						switch(menuId){
							case R.id.action_delete:
							case R.id.action_moveto:
								// Delete and move drop the database rows, evict the thumbnails,
								// clear the selection and reload.
								deleteDBItem(checkedItems);
								
								grid.clearCache(checkedItems);
								grid.checkAll(false);
								grid.reload();
								break;
							case R.id.action_copyto:
								// Copy leaves the shown items in place, so it only reloads and
								// keeps the selection.
								grid.reload();
								break;
							case R.id.action_tag:
								// Tag and album changes alter this list only on their own tab, so
								// other tabs skip the reload.
								if(getFragmentIndex() == R.string.tab_title_tag){
									grid.checkAll(false);
									grid.reload();
								}
								break;
							case R.id.action_album:
								if(getFragmentIndex() == R.string.tab_title_album){
									grid.checkAll(false);
									grid.reload();
								}
								break;
							case R.id.action_rotate_cw :
							case R.id.action_rotate_ccw :
							case R.id.action_rotate_180 :	
								// Rotation keeps the item list, so only the cached thumbnails are
								// evicted and redrawn.
								grid.clearCache(checkedItems);
								grid.notifyDataSetChanged();
								break;	
							}
						} else if(result == 2) {
							Toast.makeText(mApplication.getAndroidContext(), R.string.failed, Toast.LENGTH_SHORT).show();
						}else if(result == 3) {
							Toast.makeText(mApplication.getAndroidContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					
				}

				
				// Foreign key enforcement is switched on for these deletions and switched off
				// again in finally; an exception is logged and skips setTransactionSuccessful.
				private void deleteDBItem(MediaObject[] checkedItems) {
					DBAdapter dbAdapter = new DBAdapter(mApplication.getAndroidContext());
	    			dbAdapter.open();
	    			
					try{
						
		    			dbAdapter.excute(" PRAGMA foreign_keys = ON ");
		    			
						dbAdapter.beginTransaction();
						for(MediaObject obj : checkedItems){
							// Images go to deleteImage and every other type to deleteVideo, with
							// the id passed as a string.
							if(obj.mType == MediaObject.MEDIA_TYPE_IMAGE){
								dbAdapter.deleteImage(String.valueOf(obj.mId));
							}else{
								dbAdapter.deleteVideo(String.valueOf(obj.mId));
							}
						}
						dbAdapter.setTransactionSuccessful();
						
					}catch (Exception e) {
						android.util.Log.w(TAG, e);
					} finally {
						dbAdapter.endTransaction();
						dbAdapter.excute(" PRAGMA foreign_keys = OFF ");
						dbAdapter.close();
					}
					
				}
			}, menu, true);
    		// Sets the initial menu state with no checked items and the total item count.
    		mMenuExecutor.updateMenuOptions(null, grid.mItems.length);
    		return true;
    	}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing is changed while preparing, so false is returned.
			return false;
		}
			
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
				case R.id.action_share:
					// The chooser is built here only below Ice Cream Sandwich; on newer versions
					// this case just returns true.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						startActivity(Intent.createChooser(mMenuExecutor.getShareIntent(), getResources().getString(R.string.action_share)));
						return true;
					}else{ break; }
					
				case R.id.action_delete:
		    		MonteDialog dialog = new MonteDialog(getActivity());
		    		dialog.setTitle(R.string.delete);
		    		// The count is inserted only for more than one item, so 3 checked gives "3 "
		    		// and a single item gives an empty string.
		    		dialog.setMessage(getActivity().getApplicationContext().getString(R.string.delete_file_confirm, (grid.getCheckedItems().length > 1 ? grid.getCheckedItems().length + " " : "")));
		    		dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				// The checked items are fetched when the deletion is confirmed, not
		    				// when the dialog opens.
		    				mMenuExecutor.onActionItemClicked(root, R.id.action_delete, grid.getCheckedItems());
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
					
				case R.id.action_crop :
					Intent intent = new Intent(mApplication.getAndroidContext(), CropImageActivity.class);
					// Crop works on the first checked item only and is started with request code
					// 1.
					intent.putExtra("obj", grid.getCheckedItems()[0]);
					startActivityForResult(intent, 1);
					break;
				
				case R.id.action_selectall:
					grid.checkAll(true);
					break;
					
				case R.id.action_deselectall:
					grid.checkAll(false);
					break;
					
				default :
					// Other ids go to the MenuExecutor with the current selection; their
					// completion arrives in onProgressComplete above.
					return mMenuExecutor.onActionItemClicked(root, item.getItemId(), grid.getCheckedItems());
			}
			return true;
		}
			
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isActionMode = false;
			grid.endCheckMode();
		}
	}
	
	/**
	 * Adds a check map keyed by item position to ImageGridView, and binds each cell with text,
	 * check state, duration and memo marker.
	 */
	class _Grid extends ImageGridView {
		private HashMap<Integer, MediaObject> mCheckedMap = null;
		private boolean mIsChecked = false;

		public _Grid(GalleryApp app, View root) {
			super(app, root, 1f, mThumbCache); 
		}

		@Override
		public MediaObject[] reloadTask() {
            // Loading is delegated to the subclass's getItemList.
            return getItemList();
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup container) {
			View root = null;
			// Positions past the loaded array produce no view.
			if (mItems == null || (mItems != null && position >= mItems.length)) {
				return null;
			}
			
			// The holder is reused from convertView and matched to the current view type.
			GridViewHolder holder = GridViewHolder.get(convertView, container, mViewType, mItemLayoutParams);

			MediaObject item = mItems[position];
			// Only the detail layout has the name, path, date and Exif text fields.
			if(mViewType != GridViewHolder.VIEW_TYPE_SIMPLE){
				holder.textName.setText(item.mDisplay_Name);
				holder.textPath.setText(item.mData);
				holder.textDate.setText(GalleryUtils.formatDate(item.mDate_Taken));
				
				holder.textExif.setText(item.getShortExifInfo(mApplication.getAndroidContext()));
			}
			super.loadImage(item, holder.imageViewReference.get());
			
	        // Outside check mode isChecked is false, so every cell is drawn unchecked.
	        holder.setChecked(isChecked(position));
	        holder.setMediaType(item.mType);
	        if(item.mType == MediaObject.MEDIA_TYPE_VIDEO && SettingValue.DISPLAY_VIDEO_DURATION){
	        	holder.setDuration(mApplication.getAndroidContext(), item.mDuration);
	        }
	        
			// The corner marker appears when the item's id is in the memo list for its type, and
			// is hidden otherwise.
			if(item.mType == MediaObject.MEDIA_TYPE_IMAGE && imageMemoList != null && imageMemoList.contains(item.mId)){
				holder.corner.setVisibility(View.VISIBLE);
			}else if(item.mType == MediaObject.MEDIA_TYPE_VIDEO && videoMemoList != null && videoMemoList.contains(item.mId)){
				holder.corner.setVisibility(View.VISIBLE);
			}else{
				holder.corner.setVisibility(View.GONE);
			}

			root = holder.root;
			return root;
		}

		public boolean isCheckMode() { return mIsChecked; }

		public void startCheckMode() {
			// A fresh map on each start keeps earlier selections from carrying over.
			mCheckedMap = new HashMap<Integer, MediaObject>();
			mIsChecked = true;
		}

		public void endCheckMode() {
			mCheckedMap.clear();
			mCheckedMap = null;
			mIsChecked = false;
			
			notifyDataSetChanged();
		}

		/**
		 * Toggles the position: a present entry is removed and false returned, an absent one is
		 * stored with its item and true returned; then the title and menu are refreshed.
		 */
		public boolean check(int position) {
			boolean isChecked = false;
			if( mCheckedMap.get(position) != null ){
				mCheckedMap.remove(Integer.valueOf(position));
			}else{
				mCheckedMap.put(position, mItems[position]);
				isChecked = true;
			}
								
			setSelectionCounts();
			if(mItems != null){
				mMenuExecutor.updateMenuOptions(getCheckedItems(), mItems.length);
			}
			return isChecked;
		}

		public void checkAll(boolean isSelectAll){
			if(isSelectAll){
				for(int i = 0 ; i < getImageCount() ; i ++){
					// Select all stores every index from 0 up to getImageCount() minus one.
					mCheckedMap.put(i, mItems[i]);
				}
			}else{
				mCheckedMap.clear();
			}
			notifyDataSetChanged();
			setSelectionCounts();
			if(mItems != null){
				mMenuExecutor.updateMenuOptions(getCheckedItems(), mItems.length);
			}
		}
		
		public boolean isChecked(int position) {
			// Always false outside check mode, whatever the map holds.
			return mIsChecked && mCheckedMap.get(position) != null ? true : false;
		}
		
		public int getCheckedItemCounts(){
			return mCheckedMap.size();
		}
		
		public MediaObject[] getCheckedItems(){
			// Null outside check mode; the order follows HashMap iteration, not grid position.
			MediaObject[] selItems;
			if(mCheckedMap == null){
				selItems = null;
			}else{
				selItems = new MediaObject[mCheckedMap.size()];
				mCheckedMap.values().toArray(selItems);				
			}
			return selItems;
		}
		
		public int[] getCheckedItemKeys(){
			int[] keyList;
			if(mCheckedMap == null){
				// Outside check mode an empty array is returned instead of null; otherwise the
				// keys are unboxed into an int array.
				keyList = new int[0];
			}else{
				Integer[] tKeys = new Integer[mCheckedMap.size()];
				mCheckedMap.keySet().toArray(tKeys);
				int count = tKeys.length;
				keyList = new int[count];
				for (int i=0; i<count; i++) {
					keyList[i] = tKeys[i];
				}
			}
			return keyList;
		}

	}
	
}
