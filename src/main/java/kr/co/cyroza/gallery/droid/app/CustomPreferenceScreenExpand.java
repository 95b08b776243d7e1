/*
 * A settings-list row that inflates a fixed layout and, when tapped, opens one of two sub-screens
 * chosen by the preference key. onCreateView supplies the row view; onClick compares the key with
 * the hidden-view-tab and hidden-folders key strings and starts the matching activity with the
 * stored context. Any other key does nothing beyond the base click handling.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kr.co.cyroza.gallery.droid.R;

class CustomPreferenceScreenExpand extends Preference {
	private static final String TAG = "CustomPreferenceScreenExpand";

	String title = "";
	RelativeLayout layout = null;

	Context mContext;

	public CustomPreferenceScreenExpand(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Inflates a new layout on each call; if inflation throws, the warning is logged and the last
	 * assigned layout is returned.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			layout = (RelativeLayout) ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.preference_expand, parent, false);
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		return layout;
	}

	/**
	 * The key is matched against string resources, so the XML key must equal those resource values
	 * exactly for a tap to open a screen.
	 */
	@Override
	protected void onClick() {
		super.onClick();

		if (getKey().equals(
				getContext().getResources().getString(
						R.string.setting_hidden_view_tab_key))) {
			Intent intent = new Intent(mContext, SettingActivityHiddenViewTab.class);
			mContext.startActivity(intent);
		} else if (getKey().equals(getContext().getResources().getString(R.string.setting_hidden_folders_key))) {
			Intent intent = new Intent(mContext, SettingActivityHiddenFolders.class);
			mContext.startActivity(intent);
		}
	}
}
