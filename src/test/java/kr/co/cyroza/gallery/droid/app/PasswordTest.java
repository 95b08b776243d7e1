/*
 * Robolectric tests of the password and app-lock settings. setUp opens SettingActivity. click
 * performs a preference by its key string, and the LockFolderTest helpers type into, tap and
 * choose list rows in the latest dialog. The stored password and options are read back through
 * SettingValue. The start-up lock is checked by starting MainActivity, taking the SecurityActivity
 * request it records, running that key pad, and passing its result back to the main screen.
 */
package kr.co.cyroza.gallery.droid.app;

import static kr.co.cyroza.gallery.droid.app.LockFolderTest.button;
import static kr.co.cyroza.gallery.droid.app.LockFolderTest.dialog;
import static kr.co.cyroza.gallery.droid.app.LockFolderTest.listItem;
import static kr.co.cyroza.gallery.droid.app.LockFolderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private SettingActivity mSettings;

    @Before
    public void setUp() {
        TestMedia.setUp();
        mSettings = TestMedia.start(SettingActivity.class, new Intent());
    }

    private void click(int key) {
        // Performs the preference as if tapped on the preference screen, then idles so the dialog
        // it opens is showing.
        mSettings.findPreference(mSettings.getString(key)).performClick(mSettings.getPreferenceScreen());
        TestMedia.idle();
    }

    private static String password() {
        // Returns an empty string while no password has been set.
        return SettingValue.getStringValue(TestMedia.app(), R.string.setting_password_key, "");
    }

    /**
     * Fills the new and confirm fields and presses OK. A rejected entry leaves the dialog open for
     * the next attempt.
     */
    private static void setPassword(String password, String confirm) {
        type(R.id.new_password, password);
        type(R.id.confirm_password, confirm);
        button(R.id.monte_dialog_positive);
    }

    /** J27 Password: set in the settings (4 digits, confirmed), backed up to a file, again by itself when it changes, and shared. */
    @Test
    public void setBackUpAndShare() throws Exception {
        click(R.string.setting_password_key);
        // A three-digit code and a mismatched confirmation are both refused, so nothing is stored
        // until the matching four-digit pair is given.
        setPassword("123", "123");
        setPassword("1234", "1243");
        assertEquals("", password());
        setPassword("1234", "1234");
        assertEquals("1234", password());
        assertFalse(dialog().isShowing());

        // A backup asks for the current password first. Row 1 of the list with the name "pw"
        // writes the password into pw.txt under DEFAULT_PATH.
        click(R.string.setting_password_backup_key);
        type(R.id.password, "1234");
        button(R.id.monte_dialog_positive);
        ((CheckBox) dialog().findViewById(R.id.btn_check)).setChecked(true);
        listItem((ListView) dialog().findViewById(R.id.list), 1);
        type(R.id.editText, "pw");
        button(R.id.monte_dialog_positive);
        File backup = new File(GalleryUtils.DEFAULT_PATH, "pw.txt");
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("1234"));

        // Changing the password asks for the old one. The new one replaces the content of the
        // existing backup file without going through the backup dialog again.
        click(R.string.setting_password_key);
        type(R.id.password, "1234");
        button(R.id.monte_dialog_positive);
        setPassword("5678", "5678");
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("5678"));

        click(R.string.setting_password_backup_key);
        type(R.id.password, "5678");
        button(R.id.monte_dialog_positive);
        // Row 2 shares instead of writing a file. The started intent wraps an ACTION_SEND carrying
        // the password in EXTRA_INTENT, and the backup setting stores 2.
        listItem((ListView) dialog().findViewById(R.id.list), 2);
        Intent send = shadowOf(mSettings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("5678"));
        assertEquals(2, SettingValue.getIntValue(TestMedia.app(), R.string.setting_password_backup_key, 0));
    }

    /** J27 App lock: chosen in the settings behind the password; "at start-up" makes the app ask on its key pad first. */
    @Test
    public void appLockAtStartup() throws Exception {
        // The lock-folder opening option is enabled or disabled by the app-lock choice: row 2
        // enables it and row 1 disables it.
        CustomPreferenceScreen howToOpen = (CustomPreferenceScreen) mSettings.findPreference(
                mSettings.getString(R.string.setting_how_to_open_a_lock_folder_key));
        click(R.string.setting_apps_lock_key);
        setPassword("1234", "1234");
        // With no password yet, choosing the app lock asks for a new password first, and only then
        // shows the list of lock modes.
        listItem((ListView) dialog().getView(), 2);
        button(R.id.monte_dialog_positive);
        assertTrue(howToOpen.isEnabled());
        click(R.string.setting_apps_lock_key);
        type(R.id.password, "1234");
        button(R.id.monte_dialog_positive);
        listItem((ListView) dialog().getView(), 1);
        button(R.id.monte_dialog_positive);
        assertFalse(howToOpen.isEnabled());
        assertEquals(1, SettingValue.getIntValue(TestMedia.app(), R.string.setting_apps_lock_key, 0));

        // App-lock value 1 ("at start-up") makes the main screen request the key pad for a result
        // before anything else.
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SecurityActivity.class.getName(), ask.getComponent().getClassName());
        SecurityActivity pad = TestMedia.start(SecurityActivity.class, ask);
        keys(pad, R.id.key_num1, R.id.key_num2, R.id.key_num3, R.id.key_num4);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        shadowOf(main).receiveResult(ask, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertFalse(main.isFinishing());
    }

    /** A wrong password: the popup stays and lets nothing through; the key pad clears and stays; backing out of it closes the app. */
    @Test
    public void wrongPassword() throws Exception {
        SettingValue.setValue(TestMedia.app(), R.string.setting_password_key, "1234");
        click(R.string.setting_password_key);
        type(R.id.password, "4321");
        button(R.id.monte_dialog_positive);
        assertTrue(dialog().isShowing());
        // After a wrong old password the dialog stays on the password step; the new-password field
        // never appears.
        assertNull(dialog().findViewById(R.id.new_password));
        assertEquals(mSettings.getString(R.string.password_different_message), ShadowToast.getTextOfLatestToast());

        SettingValue.setValue(TestMedia.app(), R.string.setting_apps_lock_key, 1);
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        SecurityActivity pad = TestMedia.start(SecurityActivity.class, ask);
        // Clears earlier toasts so that the check below sees only the pad's toast.
        ShadowToast.reset();
        keys(pad, R.id.key_num4, R.id.key_num3, R.id.key_num2, R.id.key_num1);
        assertFalse(pad.isFinishing());
        assertEquals(mSettings.getString(R.string.password_different_message), ShadowToast.getTextOfLatestToast());
        // A wrong code clears the digit fields and puts the focus back on the first one, ready for
        // another try.
        assertEquals("", ((EditText) pad.findViewById(R.id.pass_4)).getText().toString());
        assertTrue(pad.findViewById(R.id.pass_1).isFocused());
        // A canceled result, as backing out of the pad gives, makes the main screen finish.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /**
     * Clicks each key in order and idles once at the end, so the pad's response is checked after
     * all digits are in.
     */
    private static void keys(SecurityActivity pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
        TestMedia.idle();
    }
}
