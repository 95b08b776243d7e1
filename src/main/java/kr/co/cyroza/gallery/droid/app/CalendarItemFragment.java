/*
 * Shows the image grid for one calendar day. The day arrives as the long intent extra "media_path"
 * and is kept in cur_day. It is then handed to CalendarCell.loadItemList under the bundle key
 * "key" whenever the grid asks for its items.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.CalendarCell;
import kr.co.cyroza.gallery.droid.data.MediaObject;

/**
 * 캘린더 이미지그리드 
 */
public class CalendarItemFragment extends ImageGridFragment {
    private static final String TAG = "CalendarItemFragment";
    
    private long cur_day = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Read before reload() so that items loaded through getParams use the intent's day; a
        // missing extra leaves it 0.
        cur_day = getSherlockActivity().getIntent().getLongExtra("media_path", 0);
        reload();
        return v;
    }

    @Override
    public MediaObject[]  getItemList() {
        return CalendarCell.loadItemList(mApplication, getParams());
    }
    
    @Override
    public int getFragmentIndex() {
        return R.string.tab_title_calendar;
    }
    
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putLong("key", cur_day);
        return bundle;
    }
      
}
