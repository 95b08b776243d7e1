/*
 * Robolectric test used as a launcher for the app. It registers MediaProvider under the
 * media-store authority and, when the pictures property is set, walks that folder tree into it
 * through MediaStore.scanFile. It then resolves the manifest's launcher activity and drives it
 * through its whole start. Real sleeps alternate with main-looper idling, so pool threads get wall
 * time and their posted results get delivered. The printing walks the view tree twice: once for
 * visible texts and once for adapter views that actually reach the screen.
 */
package kr.co.cyroza.gallery.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: mvn -q test -Dtest=Start -Dpictures=DIR
 * Does the host's part only: mounts the storage, registers the media-store stand-in, scans the files under DIR
 * into it as the device's media scanner would, starts the launcher activity of the manifest, lets its work run
 * and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before scanning, because scan reaches the provider through the content
        // resolver.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String dir = System.getProperty("pictures");
        if (dir != null) {
            System.out.println("Indexed " + scan(app.getContentResolver(), new File(dir).getAbsoluteFile())
                    + " media files of " + dir);
        }

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher match for this package; with none, get(0) throws.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(info.packageName, info.name);
        // setup drives create, start, postCreate, resume and visible, as the system does when it
        // shows an activity.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main)
                .setup().get();
        // Thirty rounds of a 100 ms sleep and one second of looper time: about 3 s of real time
        // for background threads, and 30 s of simulated time for delayed posts.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        print(activity);
    }

    /** Scans each file under f, as the device does for a mounted volume; returns how many were indexed. */
    private static int scan(ContentResolver cr, File f) {
        int n = 0;
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                // Names starting with a dot are skipped, hidden folders included, so nothing under
                // them is scanned.
                n += child.getName().startsWith(".") ? 0 : scan(cr, child);
            }
        } else if (MediaStore.scanFile(cr, f) != null) {
            n++;
        }
        return n;
    }

    /** Title, tab names and the items of the lists on screen (the visible page's sets) with their texts. */
    private static void print(Activity a) {
        ActionBar bar = a.getActionBar();
        // The action bar's title while it is showing, otherwise the activity's own title.
        System.out.println("Title: " + (bar != null && bar.isShowing() ? bar.getTitle() : a.getTitle()));
        List<String> tabs = new ArrayList<String>();
        // getIdentifier gives 0 when the package has no id named indicator; findViewById covers a
        // layout without that view.
        int strip = a.getResources().getIdentifier("indicator", "id", a.getPackageName());
        if (strip != 0 && a.findViewById(strip) != null) {
            texts(a.findViewById(strip), tabs);
        }
        // Tab names from the action bar are added only in tabs navigation mode, after any texts
        // taken from the indicator strip.
        for (int i = 0; bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS
                && i < bar.getTabCount(); i++) {
            tabs.add(String.valueOf(bar.getTabAt(i).getText()));
        }
        System.out.println("Tabs: " + TextUtils.join(" | ", tabs));
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        lists(a.getWindow().getDecorView(), lists);
        for (AdapterView<?> list : lists) {
            Adapter adapter = list.getAdapter();
            System.out.println("Page (" + list.getClass().getSimpleName() + "), " + list.getCount() + " items:");
            for (int i = 0; i < list.getCount(); i++) {
                List<String> cell = new ArrayList<String>();
                // A null convertView makes the adapter build a fresh cell for every position, so
                // off-screen rows print too.
                texts(adapter.getView(i, null, list), cell);
                System.out.println("  " + TextUtils.join(" | ", cell));
            }
        }
        // Drains every activity the screen started, in the order they were started.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null;) {
            System.out.println("Started over it: " + next.getComponent().getShortClassName());
        }
    }

    private static void texts(View v, List<String> out) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The adapter views that are on screen: not hidden, not on a pager page scrolled away. */
    private static void lists(View v, List<AdapterView<?>> out) {
        // getGlobalVisibleRect is false for a view clipped entirely off screen, which drops pager
        // pages scrolled out of view.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof AdapterView) {
            out.add((AdapterView<?>) v);
        }
        // The walk does not descend into an adapter view; print reads its rows from the adapter
        // instead.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof AdapterView)
                && i < ((ViewGroup) v).getChildCount(); i++) {
            lists(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
