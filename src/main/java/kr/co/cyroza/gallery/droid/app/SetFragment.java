/*
 * An abstract fragment that shows media sets in a grid, with an inner _Grid whose reloadTask asks
 * the subclass's getItemList for items while external storage is mounted. Loading reports back
 * through the ProgressListener callbacks. onPreExecute saves the scroll position and picks a
 * loading or blank background. onProgressComplete resets the adapter, restores the position, and
 * shows a tab-specific empty image when nothing came back. The lifecycle methods resume, cancel
 * and destroy the grid. executeAction handles popup-menu actions: it starts a slideshow or opens
 * name dialogs that create or rename a set.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public abstract class SetFragment extends MainFragment implements ImageGridView.ProgressListener {
    private static final String TAG = "SetFragment";

    /**
     * Created in onCreateView and set to null in onDestroy, which is why most callbacks check it
     * first.
     */
    protected _Grid grid;

    /**
     * Saved in onPreExecute and restored in onProgressComplete after the adapter is reset, so a
     * reload does not jump back to the first row.
     */
    private int mGridFirstPosition = 0;
    private ImageView mEmptyBackground;
    /**
     * Placeholder drawable for grid cells whose set has no thumbnail data. 0 means no placeholder;
     * only setEmptyImage changes it, for the album, tag and lock-folder tabs.
     */
    private int mEmptyThumbId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.simplegrid, container, false);

        mEmptyBackground = (ImageView) root.findViewById(R.id.emptyImage);

        // Must run before the grid builds any cell, because getItemView reads mEmptyThumbId.
        setEmptyImage();

        initPopupMenu();

        grid = new _Grid(mApplication, root.findViewById(R.id.simpleGrid));
        grid.setLayout(R.integer.mediaset_column_count, R.layout.setgrid_item);
        grid.setOnItemLongClickListener(ItemLongClickListener);
        grid.setListener(this);
        // Applies the current system orientation once, right after the grid exists, so preview
        // style and preview height are set before the first load completes.
        onConfigurationChanged(Resources.getSystem().getConfiguration());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(grid != null) {
            grid.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(grid != null) {
            // Stops the running load while the fragment is paused; onResume calls grid.resume to
            // continue.
            grid.cancelTask();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(grid != null) {
            grid.destroy();
            grid = null;
        }
    }

    @Override
    public void onPreExecute() {
        setProgressBarVisibility(true);
        mGridFirstPosition = grid.getFirstVisiblePosition();

        // On the location tab with nothing shown yet, the loading image replaces the blank
        // background so the area is not empty while data arrives.
        if(getFragmentIndex() == R.string.tab_title_location && (grid.mItems == null || grid.mItems.length == 0)) {
            mEmptyBackground.setImageResource(R.drawable.location_loading);
        } else {
            clearNoDataBackground();
        }
    }

    @Override
    public void onProgressComplete(Message msg) {
        if(grid != null) {
            // arg1 carries the load result and arg2 is treated as the item count. A count of 0
            // shows the empty image, and a failed result leaves the adapter and background as they
            // were.
            if(msg.arg1 == ImageGridView.EXECUTION_RESULT_SUCCESS) {
                if(msg.arg2 == 0) {
                    setNoDataBackground();
                } else {
                    clearNoDataBackground();
                }

                // The order matters: the adapter is set and refreshed before setSelection, so the
                // saved position is applied to the new data.
                grid.setAdapter();
                grid.notifyDataSetChanged();
                grid.setSelection(mGridFirstPosition);
            }
        }

        setProgressBarVisibility(false);

        // Runs whether or not the load succeeded. On the location tab, once LocationFragment
        // reports it was created and geocoding is no longer loading, a new DBAdapter reloads the
        // location table.
        if(getFragmentIndex() == R.string.tab_title_location && LocationFragment.getOnCreate() && GeoCodeService.Loading_GeoCodeService == false) {
            DBAdapter dbAdapter = new DBAdapter(mApplication.getAndroidContext());
            dbAdapter.reloadLocationTable();
        }
    }

    @Override
    public void onProgressUpdate(int index) {

    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if(grid != null) {
            setGridLayout(config.orientation);
            grid.onConfigurationChanged();
        }
    }

    @Override
    public void showBottomGallery(int position) {
        // Positions past the end are ignored. With a null or empty list the bottom gallery is
        // hidden. Otherwise the chosen set's name, id and the subclass's preview list fill it.
        if(grid.mItems == null || position < grid.mItems.length) {
            if(grid.mItems == null || grid.mItems.length <= 0) {
                setBottomVisibility(false);
            } else {
                MediaSetObject obj = (MediaSetObject) grid.mItems[position];
                setBottomData(getFragmentIndex(), obj.mSetName, obj.mId, getPreviewItemList(obj));
            }
        }
    }

    private void setGridLayout(final int orientation) {
        // Preview style is used only when the preview type is 1 and the activity is not picking
        // content. The height is set inside a posted Runnable, so it runs on the grid's queue
        // after this call returns.
        if (GalleryUtils.getPreviewType() == 1 && !((MainActivity)getActivity()).isGetContent()) {
            grid.setPreviewStyle(true);
            grid.post(new Runnable() {
                @Override
                public void run() {
                    grid.setPreviewGalleryHeight(GalleryUtils.getBottomGalleryHeightWithTitle(getActivity(), orientation));
                }
            });
        } else {
            grid.setPreviewStyle(false);
            grid.setPreviewGalleryHeight(0);
        }
    }


    /**
     * Returns true for every action, including ones no case handles. The slideshow reads the item
     * at the popup menu's stored position, not setObj.
     */
    protected boolean executeAction(int action, final MediaSetObject setObj) {
        switch (action) {
            case R.id.action_slideshow:
            {
                Intent intent = new Intent(mContext.getApplicationContext(), SlideshowActivity.class);
                intent.putExtra("extra_fragment_index", getFragmentIndex());
                intent.putExtra("extra_params", getParams(grid.mItems[mPopupMenu.getMediaPos()]));
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.getApplicationContext().startActivity(intent);
            }
            break;

            case R.id.action_new_tag:
            case R.id.action_new_album:
            case R.id.action_new_lock_folder:
            {
                // Hides the bottom gallery before the name dialog opens.
                setBottomVisibility(false);

                final PopupEnterName enterNamePopup = new PopupEnterName(mContext, action);

                enterNamePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //성공시에만 메시지 띄우기
                        if(enterNamePopup.success) {
                            // A full reload makes the newly created set appear in the grid.
                            reload();
                            Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                enterNamePopup.show();
            }
            break;

            case R.id.action_rename_tag:
            case R.id.action_rename_album:
            case R.id.action_rename_lock_folder:
            {
                setBottomVisibility(false);

                final PopupEnterName renamePopup = new PopupEnterName(mContext, action, setObj);
                renamePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //성공시에만 메시지 띄우기
                        if(renamePopup.success) {
                            // The new name is written only into the in-memory set object and the
                            // grid is redrawn, with no reload from storage.
                            setObj.mSetName = renamePopup.mEnterName;
                            grid.notifyDataSetChanged();
                            Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getString(R.string.complete), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                renamePopup.show();
            }
            break;
        }

        return true;
    }

    /**
     * Chooses the empty-state image by tab. The location tab still shows the loading image while
     * the geocode service is running. Other tabs leave the current image unchanged.
     */
    public void setNoDataBackground() {
        switch(getFragmentIndex()) {
            case R.string.tab_title_folder:
                mEmptyBackground.setImageResource(GalleryUtils.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO ? R.drawable.no_video : R.drawable.no_photo);
                break;
            case R.string.tab_title_album:
                mEmptyBackground.setImageResource(R.drawable.no_album);
                break;
            case R.string.tab_title_tag:
                mEmptyBackground.setImageResource(R.drawable.no_tag);
                break;
            case R.string.tab_title_location:
                if(GeoCodeService.Loading_GeoCodeService) {
                    mEmptyBackground.setImageResource(R.drawable.location_loading);
                } else {
                    mEmptyBackground.setImageResource(R.drawable.no_location);
                }
                break;
            case R.string.tab_title_lock_folder:
                mEmptyBackground.setImageResource(R.drawable.no_lockfolder);
                break;
        }
    }

    public void clearNoDataBackground() {
        mEmptyBackground.setImageDrawable(null);
    }

    public abstract MediaObject[] getItemList();
    public abstract MediaObject[] getPreviewItemList(MediaObject obj);


    /**
     * Grid adapter logic that passes 0.75f and the fragment's thumbnail cache to ImageGridView and
     * inflates set cells.
     */
    class _Grid extends ImageGridView {
        private LayoutInflater inflater;

        public _Grid(GalleryApp app, View galleryView) {
            super(app, galleryView, 0.75f, SetFragment.this.mThumbCache);
            inflater = (LayoutInflater) SetFragment.mApplication.getAndroidContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public MediaObject[] reloadTask() {
            // Returns null instead of a list when external storage is not mounted.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getItemList() : null;
        }

        /**
         * Holds a cell's child views and is stored as the view's tag, so recycled cells skip the
         * findViewById lookups.
         */
        class ViewHolder {
            ThumbImageView imageView;
            TextView textName;
            TextView textCount;
            ImageView imageEmpty;
            ImageView imageIcon;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            // A new cell is inflated when there is no recycled view, or when the recycled view
            // carries no holder.
            if(holder == null) {
                convertView = inflater.inflate(mItemLayoutID, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ThumbImageView) convertView.findViewById(R.id.image);
                holder.imageView.setLayoutParams(mItemLayoutParams);
                holder.textName = (TextView) convertView.findViewById(R.id.group_name);
                holder.textCount = (TextView) convertView.findViewById(R.id.group_count);
                holder.imageEmpty = (ImageView) convertView.findViewById(R.id.emptyImage);
                holder.imageIcon = (ImageView) convertView.findViewById(R.id.group_icon);
                // The group icon is the same for every cell of this fragment, so it is set once at
                // inflation.
                holder.imageIcon.setImageResource(SetFragment.this.mGroupIconId);
                convertView.findViewById(R.id.infolayout).setLayoutParams(mItemLayoutParams);
                convertView.setTag(holder);
            }
            try {
                // No thumbnail path means the image is cleared and the placeholder shown.
                // Otherwise the thumbnail loads and the placeholder is cleared, because a recycled
                // cell may still hold it.
                if(mItems[position].mData == null || mItems[position].mData.length() == 0) {
                    holder.imageView.setImageBitmap(null);

                    if(mEmptyThumbId != 0) {
                        holder.imageEmpty.setImageResource(mEmptyThumbId);
                    }
                } else {
                    loadImage(mItems[position], holder.imageView);

                    if (mEmptyThumbId != 0) {
                        holder.imageEmpty.setImageBitmap(null);
                    }
                }

                holder.textName.setText(((MediaSetObject) mItems[position]).mSetName);
                holder.textCount.setText(((MediaSetObject) mItems[position]).mItemCount + "");
                holder.imageView.setMediaType(mItems[position].mType);
            } catch(Exception e) {
                Log.w(TAG, e);
                return convertView;
            }

            return convertView;
        }
    }

    /**
     * Tabs other than album, tag and lock folder keep 0, so their empty cells show no placeholder.
     */
    public void setEmptyImage() {
        switch (getFragmentIndex()) {
            case R.string.tab_title_album:
                mEmptyThumbId = R.drawable.new_album_thumb;
                break;
            case R.string.tab_title_tag:
                mEmptyThumbId = R.drawable.new_tag_thumb;
                break;
            case R.string.tab_title_lock_folder:
                mEmptyThumbId = R.drawable.new_privite_thumb;
                break;
        }
    }
}
