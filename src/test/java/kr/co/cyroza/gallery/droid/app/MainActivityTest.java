package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    /** J1 Start: the main screen with its six tabs, and the splash over it, which runs to 100% and finishes. */
    @Test
    public void startShowsTabsAndSplash() throws Exception {
        TestMedia.picture("DCIM/Camera/a.jpg");
        MainActivity main = TestMedia.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));

        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.indicator);
        String[] titles = main.getResources().getStringArray(R.array.tab_titles);
        assertEquals(6, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(0, main.getCurrentPage());

        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        TextView progress = (TextView) activity.findViewById(R.id.progress);
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("100%", progress.getText().toString());
        assertTrue(activity.isFinishing());
    }
}
