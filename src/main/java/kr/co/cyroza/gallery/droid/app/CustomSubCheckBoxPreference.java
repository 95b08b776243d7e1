/*
 * A checkbox settings row that stores its state as the integer 1 or 0 under its key. onCreateView
 * reads the stored value, caches it in isChecked and ticks the box. Each tap flips that cached
 * flag, saves "1" or "0" and updates the box. The system-log-including key defaults to checked,
 * and other keys default to unchecked.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.SettingValue;

class CustomSubCheckBoxPreference extends Preference {
	private static final String TAG = "CustomSubCheckBoxPreference";

	private DBAdapter mDBAdapter;

	private RelativeLayout layout = null;
	private CheckBox mCheckBox;

	private int defaultValue = 0;
	private boolean isChecked;

	public CustomSubCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPreference(context);
	}

	/**
	 * Needs a non-null key from XML and a SettingActivity context.
	 */
	private void initPreference(Context context) {
		mDBAdapter = ((SettingActivity)context).mDBAdapter;
		
		if (getKey().equals(getContext().getResources().getString(R.string.setting_system_log_including_key))) {
			defaultValue = 1;
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			if (layout == null) {
				layout = (RelativeLayout) ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.preference_sub_checkbox, parent,
								false);

				mCheckBox = (CheckBox) layout
						.findViewById(R.id.setting_checkbox);
				setChecked(getChecked());
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		return layout;
	}

	private void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	/**
	 * Any stored value other than 1 reads as unchecked. With the log key and nothing stored, the
	 * default 1 gives true.
	 */
	private boolean getChecked() {
		isChecked = (SettingValue.getIntValue(getContext(), getKey(), defaultValue, mDBAdapter) == 1) ? true : false;
		return isChecked;
	}

	/**
	 * Toggles the cached isChecked rather than re-reading storage, so it relies on getChecked
	 * having run in onCreateView. Example: unchecked (0) becomes true, "1" is stored and the box
	 * is ticked.
	 */
	@Override
	protected void onClick() {
		super.onClick();

		if (!isChecked) {
			isChecked = true;
		} else {
			isChecked = false;
		}

		updateChecked(isChecked);
		setChecked(isChecked);
	}

	private void updateChecked(Boolean checked) {
		SettingValue.setValue(getContext(), getKey(), checked ? "1" : "0", mDBAdapter);
	}
}
