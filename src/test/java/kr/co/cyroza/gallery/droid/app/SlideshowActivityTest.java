/*
 * Robolectric tests of the slideshow activity and its effect fragments. Setup creates three camera
 * pictures sorted by name ascending, so a.jpg (mFirst) comes first. until polls a condition for up
 * to 60 seconds, sleeping briefly and advancing the main looper by 100 ms each round so that timed
 * slide changes fire. tap sends a down and up event at one point, and fragment looks up the shown
 * fragment by a tag built from the effect number. The tests follow progress through getResult and
 * the activity's result code.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {

    private File mFirst;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
        mFirst = TestMedia.picture("DCIM/Camera/a.jpg");
        TestMedia.picture("DCIM/Camera/b.jpg");
        TestMedia.picture("DCIM/Camera/c.jpg");
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, separate from the Robolectric clock advanced inside the
        // loop.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives background loads real time, and idleFor moves the main looper 100 ms
            // forward so delayed slide steps run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is asserted once more, so a timeout fails the test rather than letting it
        // go on.
        assertTrue(condition.getAsBoolean());
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The up event uses the same down time t and comes 50 ms later at the same point (100,
        // 100).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    static SlideshowFragment fragment(SlideshowActivity s, int effect) {
        // The tag is INDEX_SLIDESHOW followed by the effect number; for example, effect 2 gives
        // INDEX_SLIDESHOW + "2".
        return (SlideshowFragment) s.getSupportFragmentManager().findFragmentByTag(SlideshowActivity.INDEX_SLIDESHOW + effect);
    }

    /** J14 Slideshow from the viewer menu: settings' effect and interval, repeats, stops by a tap, viewer goes to the last item. */
    @Test
    public void slideshowFromViewerStopsByTapAndReturnsPosition() throws Exception {
        // Interval, effect and stop-by-tapping are stored before the viewer opens, so the started
        // slideshow reads them.
        SettingValue.setValue(TestMedia.app(), R.string.setting_interval_key, 1);
        SettingValue.setValue(TestMedia.app(), R.string.setting_effect_key, 2);
        SettingValue.setValue(TestMedia.app(), R.string.setting_stop_by_tapping_key, 1);
        ImageDetailActivity d = ImageDetailActivityTest.open(mFirst, 1);
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_slideshow));
        Intent intent = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(SlideshowActivity.class.getName(), intent.getComponent().getClassName());

        final SlideshowActivity s = TestMedia.start(SlideshowActivity.class, intent);
        // The keep-screen-on flag must be set on the slideshow window.
        assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        final SlideshowFragment f = fragment(s, 2);
        // Effect setting 2 maps to SlideshowFragment3, matching index 2 of the effects array in
        // the next test.
        assertTrue(f instanceof SlideshowFragment3);
        // Waiting for result 2 and then 0 shows the show moving on and starting over.
        until(() -> f.getResult() == 2);
        until(() -> f.getResult() == 0);
        assertFalse(s.isFinishing());
        // With stop-by-tapping set, one tap on the fragment's view finishes the activity, with
        // result code 0.
        tap(f.getView());
        assertTrue(s.isFinishing());
        assertEquals(0, shadowOf(s).getResultCode());

        // Result 0 is passed back to the viewer, which then moves its pager to item 0.
        shadowOf(d).receiveResult(intent, 0, null);
        assertEquals(0, d.mPager.getCurrentItem());
    }

    /** J14 the four effects; tap-to-advance interval; without repeat it ends after the last item; Back returns the position. */
    @Test
    public void effectsIntervalAndRepeatRules() throws Exception {
        Bundle params = new Bundle();
        // Params name the camera folder by bucket id with limit -1; the show starts at position 1
        // of the folder tab.
        params.putLong("key", GalleryUtils.getBucketId(mFirst.getParent()));
        params.putInt("limit", -1);
        Intent intent = new Intent(TestMedia.app(), SlideshowActivity.class)
                .putExtra(SlideshowActivity.EXTRA_FRAGMENT_INDEX, R.string.tab_title_folder)
                .putExtra(SlideshowActivity.EXTRA_PARAMS, params)
                .putExtra(SlideshowActivity.EXTRA_START_POSITION, 1);
        Class<?>[] effects = { SlideshowFragment1.class, SlideshowFragment2.class, SlideshowFragment3.class, SlideshowFragment4.class };
        SettingValue.setValue(TestMedia.app(), R.string.setting_interval_key, 1);
        for (int effect = 0; effect < 4; effect++) {
            SettingValue.setValue(TestMedia.app(), R.string.setting_effect_key, effect);
            // Each run gets a copy of the intent, so runs do not share extras.
            ActivityController<SlideshowActivity> c = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup();
            final SlideshowFragment f = fragment(c.get(), effect);
            // Effect settings 0 to 3 map in order to SlideshowFragment1 to SlideshowFragment4.
            assertEquals(effects[effect], f.getClass());
            until(() -> f.getResult() == 2);
            // Each activity is destroyed before the next effect is set.
            c.pause().stop().destroy();
        }

        // With repeat 0, the show finishes on its own; getResult reads 3 and the result code is 2.
        SettingValue.setValue(TestMedia.app(), R.string.setting_repeat_key, 0);
        ActivityController<SlideshowActivity> c = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup();
        until(c.get()::isFinishing);
        assertEquals(3, fragment(c.get(), 3).getResult());
        assertEquals(2, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();

        // Interval 0 means the show waits for taps: getResult stays 1 after idling, and one tap
        // moves it to 2.
        SettingValue.setValue(TestMedia.app(), R.string.setting_interval_key, 0);
        c = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup();
        final SlideshowFragment f = fragment(c.get(), 3);
        until(() -> f.getResult() == 1);
        TestMedia.idle();
        assertEquals(1, f.getResult());
        tap(f.getView());
        until(() -> f.getResult() == 2);
        // Back finishes the activity and returns result code 2.
        c.get().onBackPressed();
        assertEquals(2, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());

        // left before the tap hint shows, or while the items still load (the thread pool held): nothing runs after
        final ActivityController<SlideshowActivity> left = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup();
        // The activity is left after its first item shows and then destroyed; idling then runs any
        // pending work, which must do nothing.
        until(() -> fragment(left.get(), 3).getResult() == 1);
        left.pause().stop().destroy();
        TestMedia.idle();
        // The pool is held while the activity starts and released only afterwards, so the loaded
        // items arrive later.
        CountDownLatch loading = TestMedia.holdThreadPool();
        c = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup();
        loading.countDown();
        // Spins until the main looper has queued work, such as what the released load posts, and
        // then destroys the activity.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        c.pause().stop().destroy();
        TestMedia.idle();

        // a rotation keeps the interval: 5 s stays 5 s
        SettingValue.setValue(TestMedia.app(), R.string.setting_interval_key, 4);
        c = Robolectric.buildActivity(SlideshowActivity.class, new Intent(intent)).setup().recreate();
        assertEquals(5, fragment(c.get(), 3).mInterval);
    }
}
