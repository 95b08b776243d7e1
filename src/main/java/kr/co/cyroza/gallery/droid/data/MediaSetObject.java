/*
 * Represents a group of media, such as a folder, album, tag, calendar cell, location or lock
 * folder, as a MediaObject with a name and a stored count. It can hold separate image and video
 * arrays whose combined length is counted apart from the stored count. The static loader sends a
 * category, identified by a tab-title string resource id, to the matching set class and returns
 * its items.
 */
package kr.co.cyroza.gallery.droid.data;

import android.os.Bundle;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.app.LockFolderItemFragment;
import kr.co.cyroza.gallery.droid.common.Utils;

public class MediaSetObject extends MediaObject {

    public String mSetName;
    public int mItemCount ;

    public MediaObject[] mImageList = null ;
    public MediaObject[] mVideoList = null ;

    public MediaSetObject() {}

    public MediaSetObject( long id, String name, int itemCount) {
        this.mId = id ;
        // The name is passed through Utils.ensureNotNull and copied to the display name, so
        // display code sees the set name.
        this.mSetName = Utils.ensureNotNull(name);
        this.mDisplay_Name = mSetName ;
        this.mItemCount = itemCount;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MediaSetObject) {
            MediaSetObject entry = (MediaSetObject) object;
            // Sets are equal when their ids match, whatever their names or counts.
            return mId == entry.mId ;
        }
        return false;
    }

    public int getItemCounts() {
        // Counts the loaded arrays, treating a null array as empty; this can differ from
        // mItemCount given at construction.
        return (mImageList == null ? 0 : mImageList.length) + (mVideoList == null ? 0 : mVideoList.length);
    }

    public static MediaObject[] loadItemList( GalleryApp app, Bundle data, int category) {

        MediaObject[] list = null ;

        switch( category ) {
            case INDEX_FOLDER :
                list = BucketSet.loadItemList(app, data );
                break;
            case INDEX_ALBUM :
                list = AlbumSet.loadItemList(app, data );
                break;
            case INDEX_TAG :
                list = TagSet.loadItemList(app, data );
                break;
            case INDEX_CALENDAR :
                list = CalendarCell.loadItemList(app, data );
                break;
            case INDEX_LOCATION :
                list = LocationSet.loadLocationItemList(app, data);
                break;
            case INDEX_LOCK_FOLDER :
                // The lock folder uses the fragment's static lock_id rather than values from the
                // bundle.
                list = LockFolderSet.loadItemList(app, LockFolderItemFragment.lock_id);
                break;

        }

        // An unknown category leaves the list null.
        return list ;
    }

    /**
     * Bundle keys used by the loaders to read their query values and limit.
     */
    public static final String BUNDLE_INDEX_KEY       = "key";
    public static final String BUNDLE_INDEX_KEY2      = "key2";
    public static final String BUNDLE_INDEX_LIMIT     = "limit";

    /**
     * Categories reuse tab-title string resource ids, so a tab's title id also selects its loader.
     */
    public static final int INDEX_ALBUM     = R.string.tab_title_album ;
    public static final int INDEX_TAG       = R.string.tab_title_tag  ;
    public static final int INDEX_FOLDER    = R.string.tab_title_folder  ;
    public static final int INDEX_CALENDAR  = R.string.tab_title_calendar ;
    public static final int INDEX_LOCATION  = R.string.tab_title_location;
    public static final int INDEX_LOCK_FOLDER = R.string.tab_title_lock_folder;

}
