/*
 * Settings row that shows a fixed check-image layout and stores nothing; the row is inflated on
 * first use and the same view is returned afterwards.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kr.co.cyroza.gallery.droid.R;

class CustomPreferenceScreenCheckImage extends Preference {
    private static final String TAG = "CustomPreferenceScreenCheckImage";

    private RelativeLayout layout = null;

    public CustomPreferenceScreenCheckImage(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
	try {
	    // If inflation throws, the error is logged and null is returned; layout stays null, so the
	    // next call tries again.
	    if(layout == null){
		layout = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_checkimage, parent, false);
	    }
	} catch (Exception e) {
	    android.util.Log.w(TAG, e);
	}
	
	return layout;
   }

}
