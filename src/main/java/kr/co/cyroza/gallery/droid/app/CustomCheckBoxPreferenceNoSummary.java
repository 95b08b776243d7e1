/*
 * Settings checkbox row using a layout without a summary. The state is read from SettingValue as
 * an int when the row is first built, toggled on each click and written back as "1" or "0". The
 * hosting context must be a SettingActivityHiddenViewTab, whose DBAdapter is used for storage, and
 * an unset value counts as checked for every key.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.SettingValue;

class CustomCheckBoxPreferenceNoSummary extends Preference {
    private static final String TAG = "CustomCheckBoxPreferenceNoSummary";
 
    private CheckBox mCheckBox;
    private boolean isChecked;
    private DBAdapter mDBAdapter;
    
    private RelativeLayout layout = null;
    private int defaultValue = 0;
    
    public CustomCheckBoxPreferenceNoSummary(Context context, AttributeSet attrs) {
	super(context, attrs);
	initPreference(context);
    }
    
    private void initPreference (Context context) {
	mDBAdapter = ((SettingActivityHiddenViewTab)context).mDBAdapter;
	defaultValue = 1; 	  
    }
        
    @Override
    protected View onCreateView(ViewGroup parent) {
	try {
	    // Inflated once and cached; an exception is logged and the current layout, possibly null,
	    // is returned.
	    if(layout == null){
		layout = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_checkbox_no_summary, parent, false);
		mCheckBox = (CheckBox)layout.findViewById(R.id.setting_checkbox_no_summary); 
		setChecked(getChecked());
	    }
	} catch (Exception e) {
	    android.util.Log.w(TAG, e);
	}
	
	return layout;
   }

    private void setChecked(boolean isChecked){
 	mCheckBox.setChecked(isChecked);
    } 
    
    private boolean getChecked(){
	isChecked = SettingValue.getIntValue(getContext(), getKey(), defaultValue, mDBAdapter) == 1;
	return isChecked;
    }
    
    @Override
    protected void onClick() { 
	super.onClick();
	
	// Relies on isChecked having been loaded by onCreateView; here the checkbox is updated before
	// the value is stored.
	if(!isChecked) {		
	    isChecked = true;
	} else {
	    isChecked = false;
	}
	setChecked(isChecked);
	updateChecked(isChecked);
    }
    
    private void updateChecked(Boolean isChecked){
	String isCheckedNum = isChecked ? "1" : "0";
	SettingValue.setValue(getContext(), getKey(), isCheckedNum, mDBAdapter);
    }
  
}
