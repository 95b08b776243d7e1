/*
 * Drives MusicMainActivity, opened for one album, through its four pager pages (tracks, albums,
 * artists, folders) and the strip of selected songs. After each pick it checks the album_music
 * rows through AlbumSettingActivityTest.row. song() indexes a track whose artist is registered in
 * Robolectric's metadata retriever shadow. list(), click() and find() reach a page's views and act
 * on rows through the list adapters. A second activity, started with storage unmounted, checks
 * that the folder page's up row can be clicked.
 */
package kr.co.cyroza.gallery.droid.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.app.AlbumSettingActivityTest;
import kr.co.cyroza.gallery.droid.util.AlbumManager;

@RunWith(RobolectricTestRunner.class)
public class MusicMainActivityTest {

    private MusicMainActivity mActivity;

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    /**
     * The artist is registered for the path before the file exists, so the retriever returns it
     * when the file is read. The content is 64 zero bytes.
     */
    static File song(String path, String artist) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TestMedia.file(path).getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        return TestMedia.media(path, new byte[64]);
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<page>". Pages 0 to 3
     * are used below as tracks, albums, artists and folders. A page whose fragment is not yet made
     * gives a NullPointerException.
     */
    View list(int page, int id) {
        return mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
                .getView().findViewById(id);
    }

    static void click(ListView list, int position) {
        // Builds a fresh row view and hands it, with position and id, to the list's item click
        // listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Runs posted work so the click's effects are visible before the next check.
        TestMedia.idle();
    }

    /**
     * Inflates each row in turn and compares the text of the given TextView. A missing name fails
     * with an AssertionError carrying that name.
     */
    static int find(ListView list, int id, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** J15 music picker: tracks, an album's tracks, artists with their albums, folders; checks and removals kept in album_music. */
    @Test
    public void pickMusicByTracksAlbumsArtistsAndFolders() throws Exception {
        File one = song("Music/Rock/one.mp3", "Band");
        song("Music/Rock/two.mp3", "Band");
        File three = song("Music/Jazz/three.mp3", "Miles");
        // four.wav is only created, never indexed, so the tracks page counts 3 songs.
        File wav = TestMedia.file("Music/Jazz/four.wav");
        wav.createNewFile();
        // The new album's id goes in as EXTRA_ALBUM_ID, and the activity's picks are kept under it
        // in album_music.
        long album = AlbumManager.add(TestMedia.app(), "Trip");
        mActivity = TestMedia.start(MusicMainActivity.class, new Intent(TestMedia.app(), MusicMainActivity.class)
                .putExtra("EXTRA_ALBUM_ID", album));
        // row() yields each music_id followed by ";", or "" when there are no rows.
        String music = "select music_id from album_music where album_id=" + album;
        ListView all = (ListView) list(0, R.id.list_main);
        assertEquals(3, all.getCount());
        // Clicking the row itself checks the track and adds it to the strip. The strip's first
        // delete button then removes it again.
        all.getAdapter().getView(find(all, R.id.track_name, "one"), null, all).performClick();
        TestMedia.idle();
        ((LinearLayout) mActivity.findViewById(R.id.musicList)).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        TestMedia.idle();
        // removed in the strip: the tracks page shows it unchecked
        assertEquals(0, all.getAdapter().getView(find(all, R.id.track_name, "one"), null, all).findViewById(R.id.btn_check).getTag(R.id.image));

        mActivity.findViewById(R.id.tabAlbums).performClick();
        ListView albums = (ListView) list(1, R.id.list_main);
        // The songs carry no album metadata, so each album is named after its folder: Rock and
        // Jazz.
        assertEquals(2, albums.getCount());
        click(albums, find(albums, R.id.album_name, "Rock"));
        // Choosing an album opens a TracksFragment on top, found by its TAG.
        Fragment tracks = mActivity.getSupportFragmentManager().findFragmentByTag(TracksFragment.TAG);
        ListView rock = (ListView) tracks.getView().findViewById(R.id.list_main);
        assertEquals(2, rock.getCount());
        rock.getAdapter().getView(find(rock, R.id.track_name, "one"), null, rock).performClick();
        TestMedia.idle();
        // Only one's id is stored, because the earlier removal from the strip emptied the table.
        assertEquals(TestMedia.id(one) + ";", AlbumSettingActivityTest.row(music));
        // Back closes the album's track list.
        mActivity.onBackPressed();
        TestMedia.idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(TracksFragment.TAG));

        mActivity.findViewById(R.id.tabArtists).performClick();
        TestMedia.idle();
        ExpandableListAdapter artists = ((ExpandableListView) list(2, R.id.list_expandable)).getExpandableListAdapter();
        // Two artists, each with one album. Group order is not assumed, so the expected album is
        // picked from the group's name. Index 1 of the child array is the album name.
        assertEquals(2, artists.getGroupCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(1, artists.getChildrenCount(i));
            assertEquals("Band".equals(artists.getGroup(i)) ? "Rock" : "Jazz", ((String[]) artists.getChild(i, 0))[1]);
        }

        mActivity.findViewById(R.id.tabFolder).performClick();
        TestMedia.idle();
        // The folder page uses R.id.list, and its up row is a separate view.
        ListView folders = (ListView) list(3, R.id.list);
        click(folders, find(folders, R.id.track_name, "Music"));
        click(folders, find(folders, R.id.track_name, "Jazz"));
        // Inside Jazz the list holds three.mp3 and four.wav.
        assertEquals(2, folders.getAdapter().getCount());
        click(folders, find(folders, R.id.track_name, "three.mp3"));
        assertEquals(TestMedia.id(one) + ";" + TestMedia.id(three) + ";", AlbumSettingActivityTest.row(music));
        // A second click on the same file unchecks it and deletes its row.
        click(folders, find(folders, R.id.track_name, "three.mp3"));
        assertEquals(TestMedia.id(one) + ";", AlbumSettingActivityTest.row(music));
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors from any thread are collected rather than lost, and the old handler is restored
        // right after.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // four.wav has no media store row. Clicking it twice must neither crash nor change
        // album_music.
        click(folders, find(folders, R.id.track_name, "four.wav"));
        click(folders, find(folders, R.id.track_name, "four.wav"));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
        assertEquals(TestMedia.id(one) + ";", AlbumSettingActivityTest.row(music));

        LinearLayout strip = (LinearLayout) mActivity.findViewById(R.id.musicList);
        // The strip holds one entry, for one.mp3.
        assertEquals(1, strip.getChildCount());
        strip.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        TestMedia.idle();
        assertEquals(0, strip.getChildCount());
        assertEquals("", AlbumSettingActivityTest.row(music));
        // Removing the last song also empties the table and resets the count text.
        assertEquals("0 songs selected", ((TextView) mActivity.findViewById(R.id.textInfo)).getText().toString());

        // storage not mounted when the folder page was made: its up row does nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // This activity gets no album id.
        mActivity = TestMedia.start(MusicMainActivity.class, new Intent(TestMedia.app(), MusicMainActivity.class));
        mActivity.findViewById(R.id.tabFolder).performClick();
        TestMedia.idle();
        // There is no assertion: the test passes if the click returns without throwing.
        list(3, R.id.uplayout).performClick();
    }
}
