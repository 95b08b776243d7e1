/*
 * Robolectric tests of the settings screens and of how the rest of the app reads their values. row
 * finds a preference in the settings list by the string of a key resource and clicks it, failing
 * if no row matches. choose clicks an item in the latest MonteDialog and confirms it. next checks
 * the class of the activity just started and starts it from that intent. The tests set rows
 * through these helpers and then check the stored values and their effect on a fresh main screen,
 * the slideshow intent, hidden tabs and folders, and the About screen.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.expect;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.menu;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.popup;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.startMain;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.tab;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    /** Taps the settings row of a key. */
    static void row(PreferenceActivity a, int key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // key is a string resource id, and each row's Preference key is compared with its
            // string; every adapter item is assumed to be a Preference.
            if (a.getString(key).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The position is also passed as the row id; a fresh row view is built for the
                // click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling lets the click's dialog or started activity settle before the caller goes
                // on.
                TestMedia.idle();
                return;
            }
        }
        // Reached only when no row carries the key, so a missing setting fails the test.
        fail();
    }

    /** Picks an item of the latest single-choice dialog and taps OK. */
    static void choose(int item) {
        MonteDialog d = (MonteDialog) ShadowDialog.getLatestDialog();
        ((ListView) d.getView()).performItemClick(null, item, item);
        d.findViewById(R.id.monte_dialog_positive).performClick();
        TestMedia.idle();
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The intent is taken from the shadow's queue of started activities; its target class is
        // checked before the activity is started from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return TestMedia.start(expected, intent);
    }

    /** J28 Settings: the main menu opens them; rows store their values and the main screen and slideshow follow. */
    @Test
    public void settingsRowsStoreValuesAndAppFollows() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        MainActivity main = startMain();
        shadowOf(main).clearNextStartedActivities();
        menu(main, R.id.action_settings);
        SettingActivity settings = next(main, SettingActivity.class);

        // The first-page row gets choice 3 and the effect row choice 2; the next three rows are
        // single taps, and the assertions show their results: repeat reads 0 and
        // DISPLAY_VIDEO_DURATION becomes true.
        row(settings, R.string.setting_set_first_page_key);
        choose(3);
        row(settings, R.string.setting_effect_key);
        choose(2);
        row(settings, R.string.setting_stop_by_tapping_key);
        row(settings, R.string.setting_repeat_key);
        row(settings, R.string.setting_display_duration_time_on_thumbnail_key);
        assertEquals(3, SettingValue.getIntValue(settings, R.string.setting_set_first_page_key));
        assertEquals(2, SettingValue.getIntValue(settings, R.string.setting_effect_key));
        assertEquals(0, SettingValue.getIntValue(settings, R.string.setting_repeat_key));
        assertTrue(SettingValue.DISPLAY_VIDEO_DURATION);
        row(settings, R.string.setting_user_manual_key);
        // The user manual row starts an activity whose data is the homepage string.
        assertEquals(settings.getString(R.string.homepage), shadowOf(settings).getNextStartedActivity().getDataString());

        main = startMain();
        // A fresh main screen opens on page 3, the first-page value chosen above.
        assertEquals(3, main.getCurrentPage());
        // The first popup choice on the first folder of the folder tab starts the slideshow; the
        // intent is read from the application, not from main.
        popup(tab(main, 0), 0, 0);
        Intent show = shadowOf(TestMedia.app()).getNextStartedActivity();
        SlideshowActivity slideshow = TestMedia.start(SlideshowActivity.class, show);
        assertEquals(2, slideshow.getIntent().getIntExtra(SlideshowActivity.INDEX_SLIDESHOW, -1));
        // The options extra is compared with the exact value 0x10, which follows from the toggles
        // made above.
        assertEquals(0x10, slideshow.getIntent().getIntExtra(SlideshowActivity.EXTRA_OPTIONS, -1));
    }

    /** J29 Hidden tabs and folders: chosen in the settings, left out of the tabs, the folder tab and the albums. */
    @Test
    public void hiddenTabsAndFoldersLeftOut() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        File s = TestMedia.picture("Secret/s.jpg");
        AlbumFragmentTest.album("Holiday", s);
        // The controller is kept so that this same main activity can be stopped now and restarted
        // after the settings change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        TestMedia.idle();
        MainActivity main = controller.get();
        // Before anything is hidden, both folders are listed.
        expect("[Camera 1, Secret 1]", tab(main, 0));
        controller.pause().stop();

        SettingActivity settings = TestMedia.start(SettingActivity.class, new Intent());
        row(settings, R.string.setting_hidden_view_tab_key);
        // In the hidden-tab screen, tapping the tag tab row stores 0 for it; the tab list checked
        // later no longer has that tab.
        row(next(settings, SettingActivityHiddenViewTab.class), R.string.setting_hidden_view_tab_tag_key);
        assertEquals(0, SettingValue.getIntValue(settings, R.string.setting_hidden_view_tab_tag_key));
        row(settings, R.string.setting_hidden_folders_key);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<SettingActivityHiddenFolders> folders = Robolectric.buildActivity(
                SettingActivityHiddenFolders.class, intent).setup();
        TestMedia.idle();
        ListView list = (ListView) folders.get().findViewById(R.id.list);
        // The hidden-folder list loads asynchronously; it must show both folders before row 1 is
        // clicked.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        // The click is saved in the background, so the test polls until hidden_folders holds one
        // row.
        until(() -> AlbumFragmentTest.count("select count(*) from hidden_folders") == 1);
        TestMedia.idle();
        // The folder screen is destroyed before main resumes.
        folders.pause().stop().destroy();

        controller.restart().resume();
        TestMedia.idle();
        // Only the tab titles remain that the hidden-tab setting left visible.
        assertEquals("Folders*|Albums|Calendar|Locations|Lock folders|", MainActivityTest.tabs(main));
        expect("[Camera 1]", tab(main, 0));
        // The album still appears, but its count is 0, since its only picture lies in the now
        // hidden folder.
        expect("[Holiday 0]", tab(main, 1));
    }

    /** J33 About: reached from the settings, shows the version, the contact link and the licence texts. */
    @Test
    public void aboutShowsVersionAndLicences() {
        // Settings are started directly with an empty intent, without going through the main
        // screen.
        SettingActivity settings = TestMedia.start(SettingActivity.class, new Intent());
        row(settings, R.string.setting_about_monte_gallery_key);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.textInfo01)).getText().toString().contains("Monte Gallery"));
        Spanned contact = (Spanned) ((TextView) about.findViewById(R.id.textInfo03)).getText();
        // The contact text carries a URL span whose target is mailto: followed by the email string
        // resource.
        assertEquals("mailto:" + about.getString(R.string.email),
                contact.getSpans(0, contact.length(), URLSpan.class)[0].getURL());
        assertTrue(((TextView) about.findViewById(R.id.textLicence02)).getText().toString().contains("ActionBarSherlock"));
        assertTrue(((TextView) about.findViewById(R.id.textLicence03)).getText().toString().contains("Apache"));
    }
}
