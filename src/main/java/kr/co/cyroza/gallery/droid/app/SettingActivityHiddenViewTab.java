/*
 * Preference screen for the hidden view tab, built from preference_hidden_view_tab_sub, with an up
 * arrow in the action bar that finishes the activity. A DBAdapter is opened in onCreate and closed
 * in onDestroy.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;

public class SettingActivityHiddenViewTab extends SherlockPreferenceActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "SettingActivityHiddenViewTab";

	/**
	 * Public, but only open between onCreate and onDestroy.
	 */
	public DBAdapter mDBAdapter;

	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Basic_Detail);
		super.onCreate(savedInstanceState);

		mDBAdapter = new DBAdapter(this);
		mDBAdapter.open();

		addPreferencesFromResource(R.xml.preference_hidden_view_tab_sub);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setTitle(R.string.setting_hidden_view_tab);
		mActionBar.setIcon(R.drawable.icon_title_setting);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes the activity; every other item goes to the superclass, whose
		// result is returned.
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDBAdapter.close();
	}
}
