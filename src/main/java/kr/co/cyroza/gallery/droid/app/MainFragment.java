/*
 * Base class for the gallery's tab fragments: it decides when a tab reloads its content, opens
 * grid or detail screens for tapped items, and shows a long-press popup menu of actions. Three
 * ExternalMediaObserver instances watch the image, video and DB content URIs, but only between
 * onStop and onStart, so changes made while the tab is away set a flag. onResume then reloads if
 * the view is new or any flag is set, and clears the flags. When the host MainActivity is in
 * GET_CONTENT (pick) mode, picks are handed back to the caller and the activity finishes. Most
 * methods cast the host activity to MainActivity, so the fragment must be hosted there.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ActionItem;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.data.VideoObject;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public abstract class MainFragment extends SherlockFragment {
    /**
     * Static, so every instance shares it; it is reassigned in each onCreateView and is null until
     * the first view is created.
     */
    protected static GalleryApp mApplication;
    protected Context mContext;
    /**
     * A new cache is built each time the view is recreated.
     */
    protected ThumbnailCache mThumbCache;
    @SuppressWarnings("unused")
    private static final String TAG = "MainFragment";
    /**
     * Request code used by startGridActivity and matched in onActivityResult.
     */
    private static final int STATE_PHOTO_PICKED = 1;
    public String mTitle;

    protected PopupMenuBar mPopupMenu = null;

    /**
     * The item frame highlighted by the last long press; the popup's dismiss listener clears its
     * selection, so it must be set before the popup is shown.
     */
    private View mItemView = null;

    /**
     * True for a fresh view: set in onCreateView and onDestroyView, so the next onResume reloads
     * even when no observer flagged a change.
     */
    private boolean onCreate = true;

    /**
     * Drawable id chosen by setIcon; stays 0 when getFragmentIndex matches none of the tab title
     * ids.
     */
    protected int mGroupIconId = 0;

    public MainFragment() {
    }

    public MainFragment(String title) {
        this.mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not retained, so an activity recreation builds a new fragment and a new set of
        // observers.
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view must reload in onResume.
        onCreate = true;

        mContext = getActivity();
        mApplication = (GalleryApp) getActivity().getApplication();
        mThumbCache = new ThumbnailCache(mApplication);

        // Calls the subclass's getFragmentIndex, so subclasses must be able to answer it this
        // early.
        setIcon();

        // Subclasses that override this still need the context, application and cache fields set
        // above, so they must call through.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on the first resume after view creation, or when any observer saw a change while
        // the fragment was stopped.
        if (onCreate || isChanged()) {
            // Only the tab the user is looking at rebuilds the DB table; hidden pager tabs just
            // reload their own content.
            if (getUserVisibleHint()) {
                DBAdapter mDbAdapter = new DBAdapter(mApplication.getAndroidContext());
                mDbAdapter.reloadDBTable();
            }
            reload();
            // The bottom panel is hidden after a reload because its data may point at items that
            // changed.
            setBottomVisibility(View.GONE);

            onCreate = false;
            // Clearing the flags means a later resume with no intervening media change skips the
            // reload.
            setChanged(false);
        }

        // Runs on every resume, reloaded or not.
        reloadBottomView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mApplication.getContentResolver().unregisterContentObserver(imageObserver);
        mApplication.getContentResolver().unregisterContentObserver(videoObserver);
        mApplication.getContentResolver().unregisterContentObserver(dbObserver);

        // The next onCreateView/onResume pair will reload from scratch.
        onCreate = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // While the fragment is started, the observers are detached, so changes made on this
        // screen are not flagged as outside changes.
        getActivity().getApplication().getContentResolver().unregisterContentObserver(imageObserver);
        getActivity().getApplication().getContentResolver().unregisterContentObserver(videoObserver);
        getActivity().getApplication().getContentResolver().unregisterContentObserver(dbObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // While stopped, changes under these URIs (and, with notifyForDescendants true, under
        // their child URIs) set the observers' flags, which onResume reads through isChanged.
        getActivity().getApplication().getContentResolver().registerContentObserver(
                ImageObject.URI, true, imageObserver);
        getActivity().getApplication().getContentResolver().registerContentObserver(
                VideoObject.URI, true, videoObserver);
        getActivity().getApplication().getContentResolver().registerContentObserver(
                DBAdapter.CONTENT_URI, true, dbObserver);
    }

    /**
     * Must run before addActionItem, which dereferences mPopupMenu; the long-press listener shows
     * nothing while this is null.
     */
    protected void initPopupMenu() {
        mPopupMenu = new PopupMenuBar(mContext, R.layout.popup_menubar);

        mPopupMenu.setOnActionItemClickListener(new PopupMenuBar.OnActionItemClickListener() {
            @Override
            public void onItemClick(PopupMenuBar source, int position, int actionId) {
                onPopupItemClick(source, position, actionId);
            }
        });

        mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removes the highlight set in the long-press listener.
                mItemView.setSelected(false);
            }
        });
    }

    /**
     * No-op hook; subclasses override it to act on the chosen action for the media at pos.
     */
    protected void onPopupItemClick(PopupMenuBar source, int pos, int actionId) {
    };

    /**
     * Does not call the superclass and writes nothing to outState; content is rebuilt through
     * reload in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void addActionItem(ActionItem item) {
        mPopupMenu.addActionItem(item);
    }

    /**
     * True if any of the three observers recorded a change.
     */
    public boolean isChanged() {
        return imageObserver.isChanged() || videoObserver.isChanged() || dbObserver.isChanged();
    }

    public void setChanged(boolean bool) {
        imageObserver.setChanged(bool);
        videoObserver.setChanged(bool);
        dbObserver.setChanged(bool);
    }

    /**
     * One observer per content URI, each with its own changed flag, created once per fragment
     * instance.
     */
    protected final ExternalMediaObserver imageObserver = ExternalMediaObserver.newInstance();
    protected final ExternalMediaObserver videoObserver = ExternalMediaObserver.newInstance();
    protected final ExternalMediaObserver dbObserver = ExternalMediaObserver.newInstance();

    /**
     * Shows the popup only when it exists and has at least one action, and only if the row has a
     * frame child; it returns true in every case, so the long press is consumed.
     */
    AdapterView.OnItemLongClickListener ItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            if (mPopupMenu != null && mPopupMenu.getActionCount() > 0) {
                mItemView = view.findViewById(R.id.frame);
                if (mItemView != null) {
                    mItemView.setSelected(true);
                    // The popup keeps the adapter position so onPopupItemClick can tell which item
                    // the action applies to.
                    mPopupMenu.setMediaPos(position);
                    mPopupMenu.show(view);
                }
            }
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean retr = false;

        switch (item.getItemId()) {
            case R.id.action_firstpage:
                // Saves the pager's current page as the setting that picks the first page shown.
                SettingValue.setValue(mContext, R.string.setting_set_first_page_key,
                        ((MainActivity) getActivity()).getCurrentPage());

                Toast.makeText(mContext, mContext.getString(R.string.complete),
                        Toast.LENGTH_SHORT).show();
                retr = true;
                break;
            default:
                retr = super.onOptionsItemSelected(item);
                break;
        }
        return retr;
    }

    /**
     * 로딩표시 여부를 결정한다.
     */
    public void setProgressBarVisibility(boolean show) {
        // The activity is null when the fragment is detached, in which case nothing is changed.
        if (getSherlockActivity() != null) {
            getSherlockActivity().setProgressBarIndeterminateVisibility(show);
        }
    }

    /**
     * In pick mode the grid is started for a result, so a pick made there comes back through
     * onActivityResult; otherwise it is launched normally with FLAG_ACTIVITY_NEW_TASK.
     */
    public void startGridActivity(Intent intent) {
        intent.setClass(mApplication.getAndroidContext(), ImageGridActivity.class);

        if (((MainActivity) getActivity()).isGetContent()) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, STATE_PHOTO_PICKED);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * An overload with an extra menu resource id, not an override; in pick mode no items are
     * inflated, so the tab shows no options menu.
     */
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
            com.actionbarsherlock.view.MenuInflater menuInflater, int id) {
        super.onCreateOptionsMenu(menu, menuInflater);

        if (!((MainActivity) getActivity()).isGetContent()) {
            menuInflater.inflate(id, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful pick from the grid is forwarded: its intent becomes this activity's
        // result and the activity closes.
        if (resultCode == Activity.RESULT_OK && requestCode == STATE_PHOTO_PICKED) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * configuration change event 실행시 호출 된다.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // The bottom panel is hidden on every configuration change.
        setBottomVisibility(View.GONE);

        // Posting defers the measurement to a later main-thread message instead of reading sizes
        // inside the callback; for example an indicator of 48 px plus an action bar of 56 px
        // stores a top height of 104.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                int height = getActivity().findViewById(R.id.indicator).getHeight()
                        + getSherlockActivity().getSupportActionBar()
                                .getHeight();
                
                GalleryUtils.setGalleryTopHeight(height);
            }
        });
    }

    /**
     * A null array does nothing; position must be a valid index. In pick mode the item's content
     * URI is returned to the caller; otherwise videos go to an external ACTION_VIEW player with a
     * file URI and a type-based MIME type, and other media open ImageDetailActivity.
     */
    public void startDetailActivity(MediaObject[] mediaData, int position, String title) {
        if (mediaData != null) {
            if (((MainActivity) getActivity()).isGetContent()) {
                getActivity().setResult(
                        Activity.RESULT_OK,
                        new Intent(null, mediaData[position]
                                .getContentUri()));
                getActivity().finish();

            } else {
                if (mediaData[position].mType == MediaObject.MEDIA_TYPE_VIDEO) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(
                            new File(mediaData[position].mData)),
                            GalleryUtils.getMimeType(mediaData[position].mType));
                    intent.putExtra(Intent.EXTRA_TITLE,
                            mediaData[position].mDisplay_Name);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mApplication.getAndroidContext(),
                            ImageDetailActivity.class);

                    intent.putExtra("extra_image", position);
                    intent.putExtra("extra_fragment_index", getFragmentIndex());
                    // The subclass supplies the bundle ImageDetailActivity uses to locate the
                    // item's group.
                    intent.putExtra("extra_params", getParams(mediaData[position]));
                    intent.putExtra("extra_group_title", title);
                    startActivity(intent);
                }
            }
        }
    }

    public void setBottomVisibility(boolean flag) {
        // Any exception, such as a detached fragment or a host that is not MainActivity, is
        // swallowed, so the call silently does nothing.
        try {
            ((MainActivity) getActivity()).setBottomVisibility(flag);
        } catch (Exception e) {
        }
    }

    public void setBottomVisibility(int visible) {
        try {
            ((MainActivity) getActivity()).setBottomVisibility(visible);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike setBottomVisibility this is not guarded, so it throws if the host is missing or not
     * MainActivity.
     */
    public void setBottomData(int param, String caption, long key, MediaObject[] list) {
        ((MainActivity) getActivity()).setBottomData(param, caption, key, list);
    }

    /**
     * Maps the tab title string id returned by getFragmentIndex to the matching flag icon.
     */
    private void setIcon() {
        switch (getFragmentIndex()) {
            case R.string.tab_title_folder:
                mGroupIconId = R.drawable.icon_flag_folder;
                break;
            case R.string.tab_title_album:
                mGroupIconId = R.drawable.icon_flag_album;
                break;
            case R.string.tab_title_tag:
                mGroupIconId = R.drawable.icon_flag_tag;
                break;
            case R.string.tab_title_calendar:
                mGroupIconId = R.drawable.icon_flag_calendar;
                break;
            case R.string.tab_title_location:
                mGroupIconId = R.drawable.icon_flag_location;
                break;
            case R.string.tab_title_lock_folder:
                mGroupIconId = R.drawable.icon_flag_lock;
                break;

            default:
                break;
        }
    }

    private void reloadBottomView() {
        ((MainActivity) getActivity()).reloadBottomView();
    }

    /**
     * Called from onResume whenever a reload is due.
     */
    public abstract void reload();

    /**
     * Returns the tab's title string resource id, used by setIcon and sent to ImageDetailActivity
     * as extra_fragment_index.
     */
    public abstract int getFragmentIndex();

    /**
     * Builds the extra_params bundle for ImageDetailActivity from the tapped item.
     */
    public abstract Bundle getParams(MediaObject object);

    public abstract void showBottomGallery(int position);
}
