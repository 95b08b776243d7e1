/*
 * Shows a swipeable full-screen pager of images or videos, loaded either from a gallery tab's
 * query parameters or from an external view intent, with header and bottom overlays that describe
 * the current item. onCreate wires the views, then initializeByIntent starts refreshTask or
 * ExternalRefreshTask on the app thread pool. Their results replace mItems and install a fresh
 * ImagePagerAdapter, and each page selection calls setDetailInfo, which fills the header and
 * launches queryDBInfo for the bottom list. Menu and button actions go through MenuExecutor, whose
 * completion callback updates the database, the caches and the pager. mItems and the pager's
 * current index are the shared state that most methods index into together.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.AnimateRelativeLayout;
import kr.co.cyroza.gallery.droid.ui.CustomViewPager;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadAsyncTask;

/**
 * Hosts the detail pager and its overlays, and acts as the click listener for the four bottom
 * action buttons.
 */
public class ImageDetailActivity extends GalleryActivity implements View.OnClickListener {

    private static final String TAG = "ImageDetailActivity";
    /**
     * Intent extra keys shared with callers and with SlideshowActivity; EXTRA_IMAGE_ID and
     * EXTRA_IMAGE are also written back into this activity's own intent so the next reload can
     * reselect a page.
     */
    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_GROUP_TITLE = "extra_group_title";
    public static final String EXTRA_IMAGE_ID = "extra_image_id";
    public static final String EXTRA_IMAGE = "extra_image";
    public static final String EXTRA_FRAGMENT_INDEX = "extra_fragment_index";
    public static final String EXTRA_LOCK_MODE ="extra_lock_mode";
    /**
     * Request codes for onActivityResult; the slideshow reports the position to return to as its
     * result code rather than as a success flag.
     */
    public static final int REQUEST_SLIDESHOW = 0;
    public static final int REQUEST_CROP = 1;

    /**
     * Holds the most recent scanner connection opened by refresh(MediaObject) after a rotation, so
     * that connection stays referenced while the scan runs.
     */
    private MediaScannerConnection mScanConn;
    
    public static final String KEY_MEDIA_TYPES = "mediaTypes";
    /**
     * Items shown by the pager, indexed by pager position; null until a load task or the single
     * external item fills it, and replaced whole rather than edited in place.
     */
    private MediaObject[] mItems = null;
    private AnimateRelativeLayout mHeaderView = null;
    private AnimateRelativeLayout mBottomView = null;
    public CustomViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private PreviewCache mPreviewCache;
    private ActionBar mActionBar;
    private Bundle mParams = null;
    /**
     * Tab identifier reused from a string resource id such as R.string.tab_title_album; -1 until
     * initializeByIntent sets it, and together with mParams it decides what
     * MediaSetObject.loadItemList returns.
     */
    private int mFragmentIndex = -1;
    private MenuExecutor mMenuExecutor;
    /**
     * True when the activity was opened by a view or review intent, which changes what the home
     * button does.
     */
    private boolean fromExternal = false;
    private ProgressBar mProgress = null;

    private TextView mTextGroupName;
    private TextView mTextImageName;

    private ImageButton mButtonMemo;
    private ImageButton mButtonVoice;
    private ImageButton mButtonTag;
    private ImageButton mButtonAlbum;

    private TextView mTextHeaderInfo;
    private TextView mTextHeaderInfoMore;
    private ScrollView mScrollHeader;
    private ImageButton mBtnHeader;
    private ListView mBottomInfoList;
    /**
     * Pixel height of one bottom info row, taken from the album icon height plus padding, and used
     * to size the bottom list.
     */
    private int itemHeight;

    /**
     * Rows for the bottom list, each holding a drawable id as text, the display text and an action
     * id as text; rebuilt by every queryDBInfo result.
     */
    private ArrayList<String[]> detailInfo;

    /**
     * When true the options menu is not created, so mMenuExecutor stays null.
     */
    private boolean isMenuHidden = false;
    
    /**
     * Set once the activity is destroyed so a late refreshTask result stops before touching the
     * pager or views.
     */
    private boolean cancelTask = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme has to be set before super.onCreate and the window features before
    	// setContentView, or the framework rejects or ignores them.
    	setTheme(R.style.Theme_Basic_Detail);
        super.onCreate(savedInstanceState);
        cancelTask = false;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.image_detail_pager);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mProgress = (ProgressBar)findViewById(R.id.progressBar);

        // One preview cache per activity; fragments reach it through getPreviewCache and
        // loadImage.
        mPreviewCache = new PreviewCache((GalleryApp)getApplicationContext());

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        // The adapter starts with a null mItems and so shows zero pages until a load task installs
        // a new adapter.
        mAdapter = new ImagePagerAdapter(
                getSupportFragmentManager());

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(
                R.dimen.image_detail_pager_margin));
        mPager.setOnPageChangeListener(mAdapter);
    	
        // The buttons must be looked up before loadDetailInfoView, which hides them in lock mode.
        mButtonMemo = (ImageButton)findViewById(R.id.action_memo);
        mButtonVoice = (ImageButton)findViewById(R.id.action_voicememo);
        mButtonAlbum = (ImageButton)findViewById(R.id.action_album);
        mButtonTag = (ImageButton)findViewById(R.id.action_tag);
        mButtonMemo.setOnClickListener(this);
        mButtonVoice.setOnClickListener(this);
        mButtonAlbum.setOnClickListener(this);
        mButtonTag.setOnClickListener(this);
        // Must run after mActionBar is assigned, because it installs the custom action bar view,
        // and before onConfigurationChanged, which needs mScrollHeader.
        loadDetailInfoView();
        
        Configuration config = Resources.getSystem().getConfiguration();
        // Applies the scroll header height once at startup, since onConfigurationChanged is
        // otherwise called only on later changes.
        onConfigurationChanged(config);
        
        initializeByIntent(getIntent());
        
        itemHeight = getResources().getDrawable(R.drawable.ic_bottom_album).getIntrinsicHeight() + getResources().getDimensionPixelSize(R.dimen.image_detail_padding);
        
        // The hide branch of setSystemUiVisible does not read mItems, so it can run before the
        // asynchronous load has filled the array.
        setSystemUiVisible(false);
        
        setSupportProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloads the database table and the item list only when another screen has marked the
    	// data changed; otherwise the pager keeps its current items.
    	if(isChanged()) {
    		DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
        	dbAdapter.reloadDBTable();
        	refresh();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Only sets the flag; a refreshTask already running still finishes, and its onPostExecute
    	// checks cancelTask between steps.
    	cancelTask = true;
    }

    /**
     * Saves the current item's id, and its index as a fallback, in the intent so refreshTask can
     * reselect the same page after reloading. An id already present, such as one left by a crop
     * result, is kept instead of the current item's.
     */
    private void refresh() {
    	if(!getIntent().hasExtra(EXTRA_IMAGE_ID)) {
    		getIntent().putExtra(EXTRA_IMAGE_ID, mItems[mPager.getCurrentItem()].mId);
    	}
    	getIntent().putExtra(EXTRA_IMAGE, mPager.getCurrentItem());
    	new refreshTask().execute();
    }

    /**
     * Removes the item's database row inside a transaction and logs any failure instead of
     * throwing it.
     */
    private void deleteDBItem(MediaObject obj) {
        DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
    	try {
    		dbAdapter.open();
    		dbAdapter.excute(" PRAGMA foreign_keys = ON ");
    		dbAdapter.beginTransaction();            
    		if(obj.mType == MediaObject.MEDIA_TYPE_IMAGE) {
    			dbAdapter.deleteImage(String.valueOf(obj.mId));
    		} else {
    			dbAdapter.deleteVideo(String.valueOf(obj.mId));
    		}
    		dbAdapter.setTransactionSuccessful();
    	} catch (Exception ex) {
    		Log.w(TAG, ex);
    	} finally {
    		dbAdapter.endTransaction();
    		dbAdapter.excute(" PRAGMA foreign_keys = OFF ");
    		dbAdapter.close();
    	}
    }

    /**
     * Drops the item at position from mItems and shows a neighbour, or closes the activity when
     * the last item is gone.
     */
    private void deleteItem(int position) {
        List<MediaObject> tList = new ArrayList<MediaObject>(Arrays.asList(mItems));
        tList.remove(position);

        if(tList.size() == 0) {
        	finish();
        } else {
            mItems = new MediaObject[tList.size()];
            tList.toArray(mItems);
            
            // Re-setting the adapter forces the pager to rebuild its pages, because a
            // FragmentStatePagerAdapter that keeps the default getItemPosition does not replace
            // existing fragments on notifyDataSetChanged alone.
            mAdapter.notifyDataSetChanged();
            mPager.setAdapter(mAdapter);
            // With five items, deleting position 2 leaves four and keeps index 2, which now shows
            // the former fourth item; deleting position 4 leaves four, and 4 is not below 3, so
            // the pager moves to index 3.
            if(position < mItems.length - 1) {
            	mPager.setCurrentItem(position, false);
            } else {
            	mPager.setCurrentItem(mItems.length-1, false);
            }
            setDetailInfo(mItems[mPager.getCurrentItem()]);
        }
    }

    public PreviewCache getPreviewCache() {
        return mPreviewCache;
    }

    /**
     * Builds the action bar title view and looks up the header and bottom overlays; must run after
     * the buttons and mActionBar are assigned in onCreate.
     */
    private void loadDetailInfoView() {
        View customView = getLayoutInflater().inflate(R.layout.actionbar_detailview, null);
        mActionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        mTextGroupName = (TextView)customView.findViewById(R.id.group_name);
        mTextGroupName.setText(getIntent().getStringExtra(EXTRA_GROUP_TITLE));

        mTextImageName = (TextView)customView.findViewById(R.id.imageview_title);

        mHeaderView = (AnimateRelativeLayout)findViewById(R.id.image_detail_header);
        // A null listener still makes the overlays clickable, so taps on them are consumed there.
        mHeaderView.setOnClickListener(null);
        mBottomView = (AnimateRelativeLayout)findViewById(R.id.image_detail_bottom);
        mBottomView.setOnClickListener(null);
        mBottomView.setFromBottom(true);
        mTextHeaderInfo = (TextView)findViewById(R.id.image_detail_headerinfo);
        mTextHeaderInfoMore = (TextView)findViewById(R.id.image_detail_headerinfo_more);
        mScrollHeader = (ScrollView)findViewById(R.id.scrollViewHeader);
        mBtnHeader= (ImageButton)findViewById(R.id.image_detail_headerinfo_btn);
        mBtnHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag starts as null, which takes the else branch, so the first tap shows the
                // extra header text and sets the tag to false; the next tap hides it again and
                // sets the tag to true.
                Boolean checked = (Boolean)mBtnHeader.getTag();
                if(checked!=null&&!checked) {
                	mScrollHeader.setVisibility(View.GONE);
                    mBtnHeader.setTag(true);
                    mBtnHeader.setImageResource(R.drawable.btn_more);
                } else {
                	mScrollHeader.setVisibility(View.VISIBLE);
                    mBtnHeader.setTag(false);
                    mBtnHeader.setImageResource(R.drawable.btn_less);
                }
            }
        });
        mBottomInfoList = (ListView)findViewById(R.id.detailScroll);
        
        // Lock mode hides every memo, voice, album and tag control and suppresses the options
        // menu.
        if(getIntent().hasExtra(EXTRA_LOCK_MODE) && getIntent().hasExtra(EXTRA_LOCK_MODE)) {
        	isMenuHidden = true;
        	mButtonMemo.setVisibility(View.GONE);
        	mButtonVoice.setVisibility(View.GONE);
        	mButtonAlbum.setVisibility(View.GONE);
        	mButtonTag.setVisibility(View.GONE);
        	findViewById(R.id.image_detail_buttons).setVisibility(View.GONE); // with the buttons' words
        }        
    }
    
    /**
     * Changes the height on the list's existing layout params object rather than setting new
     * params.
     */
    private void setBottomInfoHeight(int height) {
    	ViewGroup.LayoutParams layoutParams = mBottomInfoList.getLayoutParams();
    	layoutParams.height = height;
    }

    /**
     * Refreshes the title, date and extra header text for obj, scrolls the header back to the top,
     * starts the bottom info query, and updates menu item states when the menu exists.
     */
    private void setDetailInfo(MediaObject obj) {
        if(mTextImageName!=null) {
            mTextImageName.setText(obj.mDisplay_Name);
        }
        if(mTextHeaderInfo!=null) {
            mTextHeaderInfo.setText(GalleryUtils.formatDate(obj.mDate_Taken).toString());
        }
        if(mTextHeaderInfoMore!=null) {
            mTextHeaderInfoMore.setText(obj.getDetailInfo(getApplicationContext()));
        }
        if(mScrollHeader!=null) {
            mScrollHeader.scrollTo(0, 0);
        }
        setBottomInfo(obj);

        // mMenuExecutor is created only in onCreateOptionsMenu, so it is null before the menu
        // exists and always null when the menu is hidden.
        if(mMenuExecutor != null)
        	mMenuExecutor.updateMenuOptions(new MediaObject[] {obj});
    }
    
    /**
     * The query runs on the thread pool; its result is applied only if obj is still the current
     * item when it returns.
     */
    private void setBottomInfo(MediaObject obj) {
    	new queryDBInfo().execute(obj);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!isMenuHidden) {
            super.onCreateOptionsMenu(menu);
            getSupportMenuInflater().inflate(R.menu.imageview_menu, menu);

            // The album tab is the only case that shows album settings and retitles the slideshow
            // item.
            switch(mFragmentIndex) {
                case R.string.tab_title_album:
                    menu.findItem(R.id.action_album_setting).setVisible(true);
                    menu.findItem(R.id.action_slideshow).setTitle(R.string.action_play_album);
                    break;
                default:
                    menu.findItem(R.id.action_album_setting).setVisible(false);
                    break;
            }

            // A new executor is created each time the menu is built, and its listener reads the
            // current pager position when an action finishes.
            mMenuExecutor = new MenuExecutor(this, new MenuExecutor.ProgressListener() {

                @Override
                public void onPreExecute() {
                    setSupportProgressBarIndeterminateVisibility(true);
                }

                @Override
                public void onProgressUpdate(int index) {

                }

                // result is 1 for a completed action, 2 for a failure and 3 for a cancel, judging
                // by the toasts each branch shows; only completed actions change data or views.
                @Override
                public void onProgressComplete(int result, int action) {
                    int position = mPager.getCurrentItem();
                    // instantiateItem returns the fragment already attached at this position, so
                    // no new page is created here.
                    ImageDetailFragment fragment = (ImageDetailFragment) mAdapter.instantiateItem(mPager, position);
                    if(fragment != null) {
                        MediaObject mObject = mItems[position];
                        if(result == 1) {
                            switch(action) {
                                case R.id.action_delete:
                                case R.id.action_moveto:
                                    // Delete and move both remove the item from this view: the
                                    // database row, both cached bitmaps, and then the pager entry.
                                    deleteDBItem(mObject);
                                    mPreviewCache.clearCache(new MediaObject[]{mObject});
                                    ThumbnailCache.clearCache(new MediaObject[]{mObject});
                                    deleteItem(position);
                                    Toast.makeText(ImageDetailActivity.this, getString(R.string.complete), Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.action_rotate_cw:
                                case R.id.action_rotate_ccw:
                                case R.id.action_rotate_180:
                                    // After a rotation the cached bitmaps are stale, so they are
                                    // cleared, the fragment reloads, and the file is rescanned
                                    // before the item's details are refreshed.
                                    mPreviewCache.clearCache(new MediaObject[]{mObject});
                                    ThumbnailCache.clearCache(new MediaObject[]{mObject});
                                    fragment.loadImage(mObject);
                                    refresh(mObject);
                                    break;
                                case R.id.action_copyto:
                                    Toast.makeText(ImageDetailActivity.this, getString(R.string.complete), Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.action_memo:
                                case R.id.action_voicememo:
                                case R.id.action_play_voicememo:
                                case R.id.action_memo_view:
                                    setBottomInfo(mObject);
                                    break;
                                case R.id.action_tag:
                                    // The grid screen's static listeners, when set, are told that
                                    // tags or albums changed so the grid can update.
                                    if(ImageGridActivity.TagListener != null)
                                    	ImageGridActivity.TagListener.onChanged();
                                    setBottomInfo(mObject);
                                    break;
                                case R.id.action_album:
                                    if(ImageGridActivity.AlbumListener != null)
                                    	ImageGridActivity.AlbumListener.onChanged();
                                    setBottomInfo(mObject);
                                    break;
                            }
                        }else if(result == 2) {
                            Toast.makeText(ImageDetailActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        }else if(result == 3) {
                            Toast.makeText(ImageDetailActivity.this, R.string.canceled, Toast.LENGTH_SHORT).show();
                        }
                    }
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            }, menu, false);

            // Sets menu item states for the current item right away, since the item may already be
            // loaded when the menu is built.
            if(mItems != null && mItems[mPager.getCurrentItem()] != null)
            	mMenuExecutor.updateMenuOptions(new MediaObject[] {mItems[mPager.getCurrentItem()]});
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // An externally opened item has no gallery screen behind it, so home opens the
                // grid for the item's folder in a new task before finishing.
                if(fromExternal && mParams != null) {
                    Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
                    intent.putExtra("media_path", mParams.getLong("key"));
                    intent.putExtra("tab_path", R.string.tab_title_folder);
                    intent.putExtra("key_external", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.action_share:
                // Before API 14 sharing uses a chooser dialog built from the executor's share
                // intent; on later versions the executor handles the action itself.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    startActivity(Intent.createChooser(mMenuExecutor.getShareIntent(),
                            getResources().getString(R.string.action_share)));
                } else {
                    result = mMenuExecutor.onActionItemClicked(mPager, item.getItemId(), new MediaObject[]{mItems[mPager.getCurrentItem()]});
                }
                break;
            case R.id.action_delete:
                // Deletion waits for confirmation; only the positive button passes the action to
                // the executor, which reports back through onProgressComplete.
                final MonteDialog dialog = new MonteDialog(this);
                dialog.setTitle(R.string.delete);
                dialog.setMessage(getApplicationContext().getString(R.string.delete_file_confirm,""));
                dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mMenuExecutor.onActionItemClicked(mPager, R.id.action_delete, new MediaObject[]{mItems[mPager.getCurrentItem()]});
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
            case R.id.action_crop:
                Intent cropIntent = new Intent(getApplicationContext(), CropImageActivity.class);
                // The crop screen receives the whole item, and onActivityResult reads back the id
                // of the saved result.
                cropIntent.putExtra("obj", mItems[mPager.getCurrentItem()]);
                startActivityForResult(cropIntent, REQUEST_CROP);
                break;
            case R.id.action_slideshow:
            	Intent intent = new Intent(getApplicationContext(), SlideshowActivity.class);
                // The slideshow gets the same tab id and query parameters, so it loads the same
                // list and starts at the current page.
                intent.putExtra(EXTRA_FRAGMENT_INDEX, mFragmentIndex);
                intent.putExtra(EXTRA_PARAMS, mParams);
                intent.putExtra("extra_start_position", mPager.getCurrentItem());
                startActivityForResult(intent, REQUEST_SLIDESHOW);
                break;
            case R.id.action_album_setting:
                Intent albumIntent = new Intent(getApplicationContext(), AlbumSettingActivity.class);
                albumIntent.putExtra("EXTRA_ALBUM_ID", mParams.getLong("key"));
                albumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(albumIntent);
                break;
            default:
            	result = mMenuExecutor.onActionItemClicked(mPager, item.getItemId(), new MediaObject[]{mItems[mPager.getCurrentItem()]});
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SLIDESHOW:
                // The slideshow's result code is used directly as the page to return to.
                mPager.setCurrentItem(resultCode, false);
                break;
            case REQUEST_CROP:
                if(data != null) {
                    // Stores the cropped image's id for the next refresh; refresh keeps an
                    // existing id, so that reload selects the new image.
                    final long resultId = data.getLongExtra("obj", -1L);
                    if(resultId > -1) {
                        getIntent().putExtra(EXTRA_IMAGE_ID, resultId);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom buttons and info rows route to the menu executor for the current item; any other
        // view using this listener toggles the overlays.
        switch(v.getId()) {
        case R.id.action_show_on_map:
        case R.id.action_memo:
        case R.id.action_voicememo:
        case R.id.action_tag:
        case R.id.action_album:
        case R.id.action_play_voicememo:
            mMenuExecutor.onActionItemClicked(mPager, v.getId(), new MediaObject[]{mItems[mPager.getCurrentItem()]});
            break;
        default:
            setSystemUiVisible(!mActionBar.isShowing());
        }
    }

    /**
     * Shows or hides the action bar, the header and the bottom overlays, and sets the system UI
     * mode to match.
     */
    void setSystemUiVisible(boolean visible) {
        final WindowManager.LayoutParams winParams = getWindow().getAttributes();
        if (visible) {
            mActionBar.show();
        	// Items of unknown type, such as the single item built from an external URI, show only
        	// the action bar and never the info overlays.
        	if(mItems[mPager.getCurrentItem()] != null && mItems[mPager.getCurrentItem()].mType != MediaObject.MEDIA_TYPE_UNKNOWN) {
	            mHeaderView.show();
	            mBottomView.show();
        	}
        } else {
            if(mActionBar.isShowing())
                mActionBar.hide();
            mHeaderView.hide();
            mBottomView.hide();
        }

        showSystemUi(visible);
        getWindow().setAttributes(winParams);
    }

    private void showSystemUi(boolean visible) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and later, hiding switches the system bars to low-profile mode instead of
            // removing them.
            mPager.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header scroll area gets its height from a dimension resource each time the
        // configuration changes, so the value can differ between configurations.
        mScrollHeader.getLayoutParams().height = (int) getResources().getDimension(R.dimen.image_detail_more_max_lines);
    }

    /**
     * Decides where the items come from: a view or review action is resolved from its URI, any
     * other intent loads a gallery list from the tab id and parameters it carries.
     */
    private void initializeByIntent(Intent intent) {
        String action = intent.getAction();
        long id = 0;
        long bucketId = 0;
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)
                || "com.android.camera.action.REVIEW".equalsIgnoreCase(action)
                || "com.cooliris.media.action.REVIEW".equalsIgnoreCase(action)) {
            fromExternal = true;
            Uri uri = intent.getData();
            String contentType = getContentType(intent);
            Log.d(TAG, "uri=" + uri + "/contentType=" + contentType);
            // Without a content type the URI cannot be handled, so the activity shows a message
            // and closes.
            if (contentType == null) {
                Toast.makeText(this, R.string.no_such_item, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Cursor cursor = null;
                try {
                    // Directory URIs carry the requested media types as a query parameter; a value
                    // of 0 adds none.
                    if ((uri != null) && contentType.startsWith("vnd.android.cursor.dir")) {
                        int mediaTypes = intent.getIntExtra(KEY_MEDIA_TYPES, 0);
                        if (mediaTypes != 0) {
                            uri = uri.buildUpon()
                                    .appendQueryParameter(KEY_MEDIA_TYPES,
                                            String.valueOf(mediaTypes))
                                    .build();
                        }
                    }

                    // File URIs are matched against the media store by path, other URIs are
                    // queried directly, and only the first row's id and bucket id are read.
                    if(uri.getScheme().toLowerCase().startsWith("file")) {
                    	cursor = ImageObject.query(getContentResolver(), "_data = ?", new String[]{uri.getPath()}, null, 0);
                    }else {
                    	cursor = getContentResolver().query(uri, null, null, null, null);
                    }
                    if (cursor != null && cursor.moveToNext()) {
                    	if (cursor.getColumnIndex(MediaStore.Images.Media._ID) > -1) {
                    		id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    	}
                        if (cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID) > -1) {
                            bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                } finally {
                    Utils.closeSilently(cursor);
                }

                // When the media store knows the item's folder, the whole folder is loaded with
                // limit -1 and ExternalRefreshTask selects the item by id.
                if(bucketId != 0) {
                    mFragmentIndex = R.string.tab_title_folder;
                    mParams = new Bundle();
                    mParams.putLong("key", bucketId);
                    mParams.putInt("limit", -1);
                    new ExternalRefreshTask().execute(id);
                } else {
                    // Otherwise a single item of unknown type is built from the URI alone, and the
                    // menu is hidden because no database record exists for it.
                    mItems = new MediaObject[1];
                    mItems[0] = new ImageObject();
                    mItems[0].mData = uri.toString();
                    mItems[0].mBucket_Display_Name = uri.getAuthority();
                    mItems[0].mDisplay_Name = uri.getLastPathSegment();
                    mItems[0].mMime_Type = contentType;
                    mItems[0].mType = MediaObject.MEDIA_TYPE_UNKNOWN;
                    mPager.setCurrentItem(0, false);
                    isMenuHidden = true;
                    setDetailInfo(mItems[0]);
                    mProgress.setVisibility(View.GONE);
                }
                mActionBar.setIcon(R.drawable.icon_title_folder);
            }
        } else {
            // A missing tab index falls back to 0, which matches no case in setIcon or in
            // onCreateOptionsMenu.
            mFragmentIndex = intent.getIntExtra(EXTRA_FRAGMENT_INDEX, 0);
            mParams = intent.getBundleExtra(EXTRA_PARAMS);
            new refreshTask().execute();
            setIcon();
        }
    }

    /**
     * Picks the action bar icon for the tab id; an id that matches no case leaves the icon
     * unchanged.
     */
    private void setIcon() {
        switch(mFragmentIndex) {
            case R.string.tab_title_folder:
                mActionBar.setIcon(R.drawable.icon_title_folder);
                break;
            case R.string.tab_title_album:
                mActionBar.setIcon(R.drawable.icon_title_album);
                break;
            case R.string.tab_title_tag:
                mActionBar.setIcon(R.drawable.icon_title_tag);
                break;
            case R.string.tab_title_calendar:
                mActionBar.setIcon(R.drawable.icon_title_calendar);
                break;
            case R.string.tab_title_location:
                mActionBar.setIcon(R.drawable.icon_title_location);
                break;
            case R.string.tab_title_lock_folder:
                mActionBar.setIcon(R.drawable.icon_title_lock);
                break;
        }
    }

    /**
     * Prefers the type the intent declares and otherwise asks the content resolver; any failure
     * there returns null, which makes the caller close the activity.
     */
    private String getContentType(Intent intent) {
        String type = intent.getType();
        if(type == null) {
            Uri uri = intent.getData();
            try {
                type = getContentResolver().getType(uri);
            } catch (Throwable throwable) {
                Log.w(TAG, "get type fail", throwable);
                type = null;
            }
        }
        return type;
    }

    public void loadImage(MediaObject obj, RecycleImageView iv) {
        mPreviewCache.loadImage(obj, iv);
    }

    private void refresh(final MediaObject obj) {
        // The Handler is created on the UI thread, so the item refresh and the view update run
        // there even though the scan callback arrives on another thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                obj.refresh(ImageDetailActivity.this);
                setDetailInfo(obj);
            }
        };

        // A one-element array lets the anonymous client refer to the connection, which is assigned
        // only after the client object exists.
        final MediaScannerConnection[] scanConn = new MediaScannerConnection[1];
        mScanConn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanConn[0].disconnect();
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onMediaScannerConnected() {
                scanConn[0].scanFile(obj.mData, null);
            }

        });
        scanConn[0] = mScanConn;
        // connect is called last, after scanConn[0] is set, because onMediaScannerConnected reads
        // it to start the scan.
        mScanConn.connect();
    }

    /**
     * Supplies one ImageDetailFragment per item and also listens for page changes, so selecting a
     * page updates the overlays and steers image loading.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null mItems yields zero pages, which lets the adapter exist before any load
            // finishes.
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public Fragment getItem(int position) {
            ImageDetailFragment fragment = ImageDetailFragment.newInstance(mItems[position], position);
            fragment.setPager(mPager);
            return fragment;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	ImageDetailFragment fragment = (ImageDetailFragment) object;
        	// The fragment's pending work is cancelled before the base class saves and removes it;
        	// errors from the removal are logged and ignored.
        	fragment.cancelWork();
            try {
                super.destroyItem(container, position, object);
            } catch(Exception ex) {
                Log.w(TAG, ex);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Re-enables paging, shows the new item's details, and gives the selected fragment its
         * full load while cancelling the loads of its two neighbours.
         */
        @Override
        public void onPageSelected(int position) {
            mPager.setPagingEnabled(true);
            setDetailInfo(mItems[position]);

            // Neighbours are cancelled only at interior positions: with five pages, selecting 2
            // cancels pages 1 and 3, while selecting 0 or 4 cancels none.
            if(position > 0 && position < getCount() - 1) {
                ImageDetailFragment beforefragment = (ImageDetailFragment) instantiateItem(mPager, position-1);
                if(beforefragment != null)
                	beforefragment.cancleLoadTask();

                ImageDetailFragment afterfragment = (ImageDetailFragment) instantiateItem(mPager, position+1);
                if(afterfragment != null)
                	afterfragment.cancleLoadTask();
            }
            ImageDetailFragment fragment = (ImageDetailFragment) instantiateItem(mPager, position);
            if(fragment != null)
            	fragment.setImagePit();
        }
        
        /**
         * Needed for position 0, because setting the current item to 0 on a freshly attached
         * adapter does not fire onPageSelected.
         */
        public void firstRequest(int position) {
        	ImageDetailFragment fragment = (ImageDetailFragment) instantiateItem(mPager, position);
        	if(fragment != null)
            	fragment.setImagePit();
        }
    }

    /**
     * Reads up to five stored fields for one item in the background and rebuilds the bottom info
     * list and the button icons from them.
     */
    private class queryDBInfo extends ThreadAsyncTask<MediaObject, Void, String[]> {

        MediaObject obj = null;

        public queryDBInfo() {
            super(((GalleryApp)getApplicationContext()).getThreadPool().getExecutor());
        }

        @Override
        protected String[] doInBackground(MediaObject... params) {
            obj = params[0];
            return obj.getDBinfo(getApplicationContext(), 5);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Drops the result if the user has moved to another item while the query ran.
            if(obj != mItems[mPager.getCurrentItem()]) return;
            boolean haveInfo = false;
            detailInfo = new ArrayList<String[]>();
            if(result != null) {
                // result slots: 0 memo, 1 tag, 2 location, 3 album, 4 voice memo count
                if(result[0] != null && result[0].length() > 0) {
                	// Rows are added in the order memo, tag, album, location, and the third field
                	// is the action a tap on that row runs.
                	detailInfo.add(new String[] {String.valueOf(R.drawable.ic_bottom_memo), result[0], String.valueOf(R.id.action_memo_view)});
                	haveInfo = true;
                	mButtonMemo.setImageResource(R.drawable.btn_memo_contents);
            	} else
                	mButtonMemo.setImageResource(R.drawable.btn_memo);

                if(result[1] != null && result[1].length() > 0) {
                	detailInfo.add(new String[] {String.valueOf(R.drawable.ic_bottom_tag), result[1], String.valueOf(R.id.action_tag)});
                	haveInfo = true;
                	mButtonTag.setImageResource(R.drawable.btn_tag_contents);
            	} else
                	mButtonTag.setImageResource(R.drawable.btn_tag);

                if(result[3] != null && result[3].length() > 0) {
                	detailInfo.add(new String[] {String.valueOf(R.drawable.ic_bottom_album), result[3], String.valueOf(R.id.action_album)});
                	haveInfo = true;
                	mButtonAlbum.setImageResource(R.drawable.btn_album_contents);
            	} else
                	mButtonAlbum.setImageResource(R.drawable.btn_album);

                if(result[2] != null && result[2].length() > 0) {
                	detailInfo.add(new String[] {String.valueOf(R.drawable.ic_bottom_location), result[2], String.valueOf(R.id.action_show_on_map)});
                	haveInfo = true;
                }
                // A positive voice memo count changes the button's id, so onClick sends play
                // instead of record for the same button.
                if(result[4] != null && result[4].length() > 0 && Integer.parseInt(result[4]) > 0) {
                	haveInfo = true;
                	mButtonVoice.setImageResource(R.drawable.btn_voice_contents);
                	mButtonVoice.setId(R.id.action_play_voicememo);
            	} else {
            		mButtonVoice.setImageResource(R.drawable.btn_voice);
            		mButtonVoice.setId(R.id.action_voicememo);
            	}
            }
            if(haveInfo) {
            	detailAdapter adapter = new detailAdapter();
            	mBottomInfoList.setAdapter(adapter);
            	mBottomInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						if(mMenuExecutor != null) {
							mMenuExecutor.onActionItemClicked(mPager, Integer.parseInt(((String[])parent.getItemAtPosition(position))[2]), new MediaObject[]{mItems[mPager.getCurrentItem()]});				
						}
					}
            	});
            	int listHeight=0;
            	// The list height covers at most four rows: the loop adds one row per item and
            	// stops after the fourth, so three items give three rows and six give four, plus
            	// one padding.
            	for(int i=0; i<adapter.getCount(); i++) {
            		listHeight += itemHeight;
            		if(i >= 3) break;
            	}
            	if(listHeight > 0) {
            		listHeight += getResources().getDimensionPixelSize(R.dimen.image_detail_padding);
            	}
            	setBottomInfoHeight(listHeight);
            } else {
            	// With nothing to show, the list loses its adapter and its height returns to wrap
            	// content.
            	mBottomInfoList.setAdapter(null);
            	setBottomInfoHeight(ListView.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Reloads the full item list for the current tab id and parameters, then rebuilds the pager
     * and selects the page recorded in the intent.
     */
    private class refreshTask extends ThreadAsyncTask<Void, Void, MediaObject[]> {

        public refreshTask() {
            super(((GalleryApp) getApplicationContext()).getThreadPool().getExecutor());
        }

        @Override
        protected MediaObject[] doInBackground(Void... params) {
            return MediaSetObject.loadItemList((GalleryApp) getApplicationContext(), mParams, mFragmentIndex);
        }
        
        @Override
        protected void onPostExecute(MediaObject[] result) {
            super.onPostExecute(result);

            // An empty or missing list closes the activity, for example after its last item was
            // deleted elsewhere.
            if(result == null || result.length == 0) {
            	finish();
            } else {
                mItems = result;
                if(cancelTask) return;
                if(isChanged()) {
                	mPreviewCache.clearCache();
                }
                if(cancelTask) return;
                // A new adapter is installed instead of notifying the old one, so pages built from
                // the previous array are not reused.
                mAdapter = new ImagePagerAdapter(
                		getSupportFragmentManager());
                mPager.setOnPageChangeListener(mAdapter);
                mPager.setAdapter(mAdapter);
                if(cancelTask) return;
                long imageId = getIntent().getLongExtra(EXTRA_IMAGE_ID, -1);
                // Both extras are removed once read, so a later reload does not select this page
                // again unless refresh stores it anew.
                getIntent().removeExtra(EXTRA_IMAGE_ID);
                int position = getIntent().getIntExtra(EXTRA_IMAGE, 0);
                getIntent().removeExtra(EXTRA_IMAGE);
                // The saved id wins over the saved index; if the id is not in the new list, the
                // index is used.
                if(imageId > -1) {
                    for(int i=0; i<mItems.length; i++) {
                        if(mItems[i].mId == imageId) {
                            position = i;
                            break;
                        }
                    }
                }
                // Clamps a stale index: a saved index of 8 in a list that shrank to six items
                // becomes 5.
                if(position >= mItems.length)
                	position = mItems.length-1;
                if(cancelTask) return;
                mPager.setCurrentItem(position, false);
                setDetailInfo(mItems[position]);
                if(cancelTask) return;
                mAdapter.notifyDataSetChanged();
                
                if(position == 0) {
                	mAdapter.firstRequest(position);
                }
                
                mProgress.setVisibility(View.GONE);
                // The changed flag is cleared only after a successful reload, so onResume will not
                // reload again.
                if(isChanged())
                	setChanged(false);
            }
        }
    }
    
    /**
     * Loads the external item's whole folder, then selects the item whose id was passed as the
     * single Long parameter.
     */
    private class ExternalRefreshTask extends ThreadAsyncTask<Object, Void, MediaObject[]> {

    	long id = 0;
    	
        public ExternalRefreshTask() {
            super(((GalleryApp) getApplicationContext()).getThreadPool().getExecutor());
        }

        @Override
        protected MediaObject[] doInBackground(Object... params) {
        	id = (Long)params[0];
            return MediaSetObject.loadItemList((GalleryApp) getApplicationContext(), mParams, mFragmentIndex);
        }
        
        @Override
        protected void onPostExecute(MediaObject[] result) {
            super.onPostExecute(result);

            mItems = result;
            // Only a null result closes the activity; an empty array leaves the pager with no
            // pages.
            if(mItems == null) {
            	finish();
            	return;
            }
            mProgress.setVisibility(View.GONE);
            mAdapter = new ImagePagerAdapter(
                    getSupportFragmentManager());
            mPager.setOnPageChangeListener(mAdapter);
            mPager.setAdapter(mAdapter);
            if(mItems.length > 0) {
            	int position = -1;
                // If no item has the requested id, no page is selected and setDetailInfo is not
                // called from here.
                for(MediaObject item: mItems) {
                	position++;
                	if(item.mId == id) {
		                mPager.setCurrentItem(position, false);
                		setDetailInfo(mItems[position]);
                		if(position == 0) {
                			mAdapter.firstRequest(position);
                        }
                        break;
                	}
                }
            }                
            mAdapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Feeds detailInfo rows to the bottom list, reusing row views; the icon id stored as text is
     * parsed back to a resource id.
     */
    private class detailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when detailInfo has not been built yet.
            return detailInfo == null ? 0 : detailInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return detailInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detailinfo_item, parent, false);
            }
        	
        	String[] info = detailInfo.get(position);
            ImageView img = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            img.setImageResource(Integer.valueOf(info[0]));
            text.setText(info[1]);
            return convertView;
        }
    }
}
