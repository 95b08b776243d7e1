/*
 * A settings screen built from a preference XML, with an action bar whose Up button closes it. A
 * DBAdapter is opened in onCreate and closed in onDestroy, so it stays open for the activity's
 * lifetime. A listener on the lock-mode preference enables the "how to open a lock folder"
 * preference only for lock mode value "2".
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;

public class SettingActivity extends SherlockPreferenceActivity {

    private static final String TAG = "SettingActivity";
    private ActionBar mActionBar;
    public DBAdapter mDBAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.Theme_Basic_Detail);
        super.onCreate(savedInstanceState);

        mDBAdapter = new DBAdapter(this);
        mDBAdapter.open();


        addPreferencesFromResource(R.xml.preference_fragment);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setTitle(R.string.action_settings);
        mActionBar.setIcon(R.drawable.icon_title_setting);


        final CustomPreferenceScreen prefLockMode = (CustomPreferenceScreen) findPreference(getString(R.string.setting_apps_lock_key));
        final CustomPreferenceScreen prefHowToOpenLockFolders = (CustomPreferenceScreen) findPreference(getString(R.string.setting_how_to_open_a_lock_folder_key));
        // Values "0" and "1" disable the dependent preference, "2" enables it, and any other value
        // leaves it unchanged. Returning false tells the framework not to store the new value.
        prefLockMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue.toString().equals("0")) {
                    prefHowToOpenLockFolders.setEnabled(false);
                } else if (newValue.toString().equals("1")) {
                    prefHowToOpenLockFolders.setEnabled(false);
                } else if (newValue.toString().equals("2")) {
                    prefHowToOpenLockFolders.setEnabled(true);

                }

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Up finishes this activity rather than navigating to a declared parent.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mDBAdapter.close();
    }
}
