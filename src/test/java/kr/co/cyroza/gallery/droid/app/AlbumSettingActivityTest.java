/*
 * Walks through the album-settings journey. An album of two of three pictures is opened in the
 * viewer, and its menu opens AlbumSettingActivity. The interval, effect and two options are
 * changed there, and the album row is checked after each change. A track is then picked in
 * MusicMainActivity and saved to album_music. A slideshow of the album is started; the test checks
 * its memo text and its music player, the volume under ducking and focus gain, and the finish on a
 * tap with result 1.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.music.MusicMainActivity;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.SlideShowView;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class AlbumSettingActivityTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
        // Name order keeps a before b in the viewer and the slideshow.
        GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
    }

    static long album(String name, File... pictures) {
        long album = AlbumManager.add(TestMedia.app(), name);
        // The insert list names only this album and the delete list is cleared, so each update
        // below adds a picture to it.
        DataManager.setInsertIds(new ArrayList<Long>(Arrays.asList(album)));
        DataManager.setDeleteIds(null);
        for (File f : pictures) {
            AlbumManager.update(TestMedia.app(), TestMedia.id(f), 2);
        }
        // Reset so that later updates elsewhere do not add to this album.
        DataManager.setInsertIds(null);
        return album;
    }

    /**
     * Joins each row's columns with commas and ends each row with a semicolon; one row of 1, 3 and
     * 25 becomes "1,3,25;", and no rows give an empty string.
     */
    public static String row(String sql) {
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        Cursor c = db.query(sql);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            s.append(';');
        }
        c.close();
        db.close();
        return s.toString();
    }

    /**
     * The bundle carries the album id under key and a limit of -1, and the fragment index is the
     * album tab's title resource.
     */
    static Intent albumIntent(Class<?> activity, long album) {
        Bundle params = new Bundle();
        params.putLong("key", album);
        params.putInt("limit", -1);
        return new Intent(TestMedia.app(), activity)
                .putExtra("extra_fragment_index", R.string.tab_title_album)
                .putExtra("extra_params", params);
    }

    /** J15 Album settings from the viewer menu: interval, effect, options and a track saved for the album; its slideshow uses them. */
    @Test
    public void albumSettingsAndMusicUsedBySlideshow() throws Exception {
        File a = TestMedia.picture("DCIM/Camera/a.jpg");
        File b = TestMedia.picture("DCIM/Camera/b.jpg");
        TestMedia.picture("DCIM/Camera/c.jpg");
        File song = TestMedia.media("Music/song.mp3", new byte[64]);
        // Only a and b join the album, so the viewer pager below holds 2 pages and c is left out.
        long album = album("Trip", a, b);
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        // The memo is written straight into the app database's image row for a, for the slideshow
        // to show.
        db.excute("insert into image(_id, text_memo) values(" + TestMedia.id(a) + ", 'sunny day')");
        db.close();

        ImageDetailActivity d = TestMedia.start(ImageDetailActivity.class, albumIntent(ImageDetailActivity.class, album));
        assertEquals(2, d.mPager.getAdapter().getCount());
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_album_setting));
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(album, intent.getLongExtra("EXTRA_ALBUM_ID", -1));
        ActivityController<AlbumSettingActivity> controller = Robolectric.buildActivity(AlbumSettingActivity.class, intent).setup();
        AlbumSettingActivity s = controller.get();
        // The interval shown before any change is 2 seconds.
        assertEquals("2 seconds", ((TextView) s.findViewById(R.id.interval_value)).getText().toString());

        ((SeekBar) s.findViewById(R.id.interval_seekbar)).setProgress(1);
        // The seek bar at progress 1 shows the singular "1 second".
        assertEquals("1 second", ((TextView) s.findViewById(R.id.interval_value)).getText().toString());
        // Opens the effect chooser; item 3 is picked and confirmed, and the label must match entry
        // 3 of the effects array.
        s.findViewById(R.id.effect_row).performClick();
        MonteDialog effects = (MonteDialog) ShadowDialog.getLatestDialog();
        ((ListView) effects.getView()).performItemClick(null, 3, 3);
        effects.findViewById(R.id.monte_dialog_positive).performClick();
        assertEquals(s.getResources().getStringArray(R.array.slideshow_effects)[3],
                ((TextView) s.findViewById(R.id.effect_value)).getText().toString());
        s.findViewById(R.id.option_memo).performClick();
        s.findViewById(R.id.option_stop_by_tapping).performClick();
        // Each change is saved at once: interval 1, effect 3 and the options value are already in
        // the album row.
        assertEquals("1,3,25;", row("select interval, effect, options from album where _id=" + album));

        // The music row starts MusicMainActivity as a track picker instead of picking in place.
        s.findViewById(R.id.music_row).performClick();
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(MusicMainActivity.class.getName(), pick.getComponent().getClassName());
        MusicMainActivity music = TestMedia.start(MusicMainActivity.class, pick);
        // The first pager page is found by the tag FragmentPagerAdapter gives it:
        // "android:switcher:", the pager id, ":" and the position 0.
        ListView tracks = (ListView) music.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.list_main);
        assertEquals(1, tracks.getCount());
        // Lays out the list's rows, so that getChildAt(0) returns a view that can be clicked.
        shadowOf(tracks).populateItems();
        tracks.getChildAt(0).performClick();
        // Lets the save of the picked track run before album_music is read.
        TestMedia.idle();
        assertEquals(album + "," + TestMedia.id(song) + ",song;", row("select album_id, music_id, music_title from album_music"));
        assertEquals("1 songs selected", ((TextView) music.findViewById(R.id.textInfo)).getText().toString());
        music.finish();
        // The pause and resume make the settings screen show the saved track's count and title.
        controller.pause().resume();
        assertEquals("1 songs selected", ((TextView) s.findViewById(R.id.music_count)).getText().toString());
        assertEquals("song", ((TextView) s.findViewById(R.id.music_list)).getText().toString());

        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records each MediaPlayer created, so the test can check that the slideshow makes exactly
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives the shadow player a 60 s duration for the song's path, so it can prepare and play
        // that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class,
                albumIntent(SlideshowActivity.class, album)).setup().get();
        final SlideshowFragment f = (SlideshowFragment) show.getSupportFragmentManager().findFragmentByTag("index_slideshow3");
        assertTrue(f instanceof SlideshowFragment4);
        // Waits until a's memo is shown, since the memo option was turned on above.
        SlideshowActivityTest.until(() -> "sunny day".equals(((TextView) f.getView().findViewById(R.id.textViewMemo)).getText().toString()));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(players.get(0)).getDataSource());
        // ducked for another app's sound, then the focus back: the music fades up to full volume again
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) show.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss that allows ducking lowers the volume to 0.2; the gain after it brings
        // it back to 1.0 once the fade has had time to run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        TestMedia.idle();
        assertEquals(0.2f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        TestMedia.idle();
        assertEquals(1.0f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        SlideshowActivityTest.until(() -> f.getResult() == 1);
        // Stop-by-tapping was turned on, so a tap ends the slideshow with result code 1.
        SlideshowActivityTest.tap(f.getView());
        assertTrue(show.isFinishing());
        assertEquals(1, shadowOf(show).getResultCode());

        // a slide given b before the lookup for a is back shows nothing of a
        SlideShowView slide = new SlideShowView(show);
        // Giving b right after a makes a's memo lookup finish after b is set; the memo must stay
        // hidden because b has none.
        slide.setMediaObject(f.mediaObject(0), 1);
        slide.setMediaObject(f.mediaObject(1), 1);
        TestMedia.idle();
        assertEquals(View.GONE, slide.memo.getVisibility());
    }
}
