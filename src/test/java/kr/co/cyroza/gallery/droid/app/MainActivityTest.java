/*
 * Robolectric tests of how the main screen starts: the tab strip and the splash, the first page
 * and hidden tabs read from settings, the start-up app lock, and the media-type filter and "first
 * page" menu actions. Each test first seeds media files or SettingValue entries, then launches
 * MainActivity through TestMedia.start or FolderFragmentTest.startMain and reads state back from
 * views and settings. Robolectric records the activities that the main screen launches but does
 * not run them. So the tests take the recorded intent from the shadow, start that activity
 * themselves, and pass its result back to the main screen with receiveResult.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.expect;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.menu;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.startMain;
import static kr.co.cyroza.gallery.droid.app.FolderFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any media or settings the test seeds.
        TestMedia.setUp();
    }

    /** J1 Start: the main screen with its six tabs, and the splash over it, which runs to 100% and finishes. */
    @Test
    public void startShowsTabsAndSplash() throws Exception {
        // A single camera picture exists before the main screen starts.
        TestMedia.picture("DCIM/Camera/a.jpg");
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));

        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.indicator);
        String[] titles = main.getResources().getStringArray(R.array.tab_titles);
        assertEquals(6, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(0, main.getCurrentPage());

        // The splash is a separate activity launched by the main screen, not a view inside it, so
        // it is built here from the recorded intent.
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        TextView progress = (TextView) activity.findViewById(R.id.progress);
        // Polls with a 20-second wall-clock cap. Each round sleeps 100 ms of real time, which lets
        // background work move on, then advances the main looper by 500 ms of simulated time so
        // delayed UI posts run. The loop stops as soon as the splash finishes, so the cap only
        // matters when it never does.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("100%", progress.getText().toString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Renders the tab strip as each title followed by "|", with "*" added for the selected tab.
     * For example, "Folders|Tags*|" means the second of two tabs is selected.
     */
    static String tabs(MainActivity main) {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.indicator);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            s.append(((TextView) tabs.getChildAt(i)).getText()).append(tabs.getChildAt(i).isSelected() ? "*|" : "|");
        }
        return s.toString();
    }

    /** J1 Start: the first page comes from the settings and hidden tabs are left out; a hidden first page falls back. */
    @Test
    public void firstPageAndHiddenTabsFromSettings() {
        // Setting the album tab's hidden key to 0 drops it from the strip, which leaves five tabs
        // in the expected string.
        SettingValue.setValue(TestMedia.app(), R.string.setting_hidden_view_tab_album_key, 0);
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 2);
        MainActivity main = startMain();
        assertEquals("Folders|Tags*|Calendar|Locations|Lock folders|", tabs(main));
        // getCurrentPage keeps the full six-tab numbering, while the ViewPager counts only the
        // shown tabs. With one hidden tab ahead of it, page 2 is therefore pager item 1.
        assertEquals(2, main.getCurrentPage());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        // Page 1 is the hidden album tab itself, so the start falls back to page 0.
        SettingValue.setValue(TestMedia.app(), R.string.setting_set_first_page_key, 1);
        main = startMain();
        assertEquals("Folders*|Tags|Calendar|Locations|Lock folders|", tabs(main));
        assertEquals(0, main.getCurrentPage());
    }

    /**
     * Takes the next for-result intent, checks that it targets SecurityActivity, starts it, and
     * taps key-pad buttons looked up by the resource name "key_num" plus each character. For
     * example, "1235" clicks key_num1, key_num2, key_num3 and key_num5. Every character must name
     * an existing button. The final idle lets the pad's posted work run before the caller checks
     * it.
     */
    static SecurityActivity security(MainActivity main, String keys) {
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SecurityActivity.class.getName(), asked.getComponent().getClassName());
        SecurityActivity lock = TestMedia.start(SecurityActivity.class, asked);
        for (char k : keys.toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("key_num" + k, "id", lock.getPackageName()))
                    .performClick();
        }
        TestMedia.idle();
        return lock;
    }

    /** J1 Start with the app lock "at start-up": the password is asked first; the app closes without the right one. */
    @Test
    public void appLockAtStartUpAsksPassword() {
        // With the start-up lock on but no password stored, no password screen comes first: the
        // next started activity is the splash.
        SettingValue.setValue(TestMedia.app(), R.string.setting_apps_lock_key, 1);
        MainActivity main = startMain();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SettingValue.setValue(TestMedia.app(), R.string.setting_password_key, "1234");
        main = startMain();
        // A wrong code leaves the pad open and shows the mismatch toast.
        SecurityActivity lock = security(main, "1235");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.password_different_message), ShadowToast.getTextOfLatestToast());
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        // The pad's result code after backing out is handed to the main screen, which must then
        // finish.
        shadowOf(main).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), null);
        assertTrue(main.isFinishing());

        main = startMain();
        lock = security(main, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The right code ends the pad with RESULT_OK, and the main screen stays open once it
        // receives that result.
        shadowOf(main).receiveResult(lock.getIntent(), Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        assertFalse(main.isFinishing());
    }

    /** J8 Media type and first page: the images/videos/all filter of the tab menus, and "first page" stored. */
    @Test
    public void mediaTypeFilterAndFirstPage() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        // A second file under Movies gives the folder grid two folders, so each filter can be seen
        // to drop one of them.
        TestMedia.media("Movies/v.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        MainActivity main = startMain();
        GridView folders = tab(main, 0);
        expect("[Camera 1, Movies 1]", folders);
        menu(main, R.id.action_mediatype_video);
        expect("[Movies 1]", folders);
        // The chosen filter is held in GalleryUtils as a plain number, and the video filter stores
        // 4.
        assertEquals(4, GalleryUtils.getMediaType());
        menu(main, R.id.action_mediatype_image);
        expect("[Camera 1]", folders);
        menu(main, R.id.action_mediatype_all);
        expect("[Camera 1, Movies 1]", folders);

        // Sets the first page from pages 0, 1, 5 and 2 in turn, and each press must show exactly
        // one toast. The last press wins, so 2 is stored and a fresh start opens page 2.
        for (int page : new int[] { 0, 1, 5, 2 }) {
            int toasts = ShadowToast.shownToastCount();
            tab(main, page);
            menu(main, R.id.action_firstpage);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        assertEquals(2, SettingValue.getIntValue(TestMedia.app(), R.string.setting_set_first_page_key));
        assertEquals(main.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, startMain().getCurrentPage());
    }
}
