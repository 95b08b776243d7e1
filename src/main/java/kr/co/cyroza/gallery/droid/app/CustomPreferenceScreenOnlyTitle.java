/*
 * A title-only settings row whose tap action depends on its key. The user-manual key opens the
 * homepage URL in a viewer. The email-support key sends a support email, passing whether system
 * logs should be included. The about key opens AboutActivity. That flag is read from the same key
 * that CustomSubCheckBoxPreference stores as "1" or "0".
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

class CustomPreferenceScreenOnlyTitle extends Preference {
	private static final String TAG = "CustomPreferenceScreenOnlyTitle";

	private RelativeLayout layout = null;
	
	private DBAdapter mDBAdapter;

	public CustomPreferenceScreenOnlyTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPreference(context);
	}

	/**
	 * Requires a SettingActivity context to borrow its DBAdapter for later setting reads.
	 */
	public void initPreference(Context context) {
		mDBAdapter = ((SettingActivity)context).mDBAdapter;
	}
	
	/**
	 * The layout is inflated once and reused on later calls.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			if (layout == null) {
				layout = (RelativeLayout) ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.preference_only_title, parent, false);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		return layout;
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		if (getKey().equals(getContext().getResources().getString(R.string.setting_user_manual_key))) {
			Uri uri = Uri.parse(getContext().getResources().getString(R.string.homepage));
			Intent userManual = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(userManual);
		} else if (getKey().equals(getContext().getResources().getString(R.string.setting_email_support_key))) {
			GalleryUtils.sendEmail(getContext(), getSystemLogIncludingIsChecked());
		} else if (getKey().equals(getContext().getResources().getString(R.string.setting_about_monte_gallery_key))) {
			getContext().startActivity(new Intent(getContext(), AboutActivity.class));
		} 
	}

	/**
	 * Defaults to 1, so an unset value counts as included; only a stored 1 yields true.
	 */
	private boolean getSystemLogIncludingIsChecked() {
		return (SettingValue.getIntValue(getContext(), R.string.setting_system_log_including_key, 1, mDBAdapter) == 1) ? true : false;
	}
}
