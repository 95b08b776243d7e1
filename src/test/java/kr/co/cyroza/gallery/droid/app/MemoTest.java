/*
 * Robolectric tests of text and voice memos attached to pictures in the image viewer. setUp seeds
 * pictures a, b and c with name sorting and opens the viewer on a. Each step acts on the most
 * recent MonteDialog and idles the looper. Results are checked three ways: the viewer's detail
 * list (info), the image table rows in the app database (text_memo and voice_memo columns), and
 * the memo corner marks on the folder grid (marks). Dialogs are fetched again after each step
 * because a step can replace the one on screen.
 */
package kr.co.cyroza.gallery.droid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaComparator;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    private File mA, mB;
    private ImageDetailActivity mViewer;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        // Name order keeps the grid as a, b, c, so each character of a marks string maps to one
        // picture. For example, "-M-" means only b carries a memo.
        GalleryUtils.setSortType(MediaComparator.SORT_BY_NAME_ASC);
        mA = TestMedia.picture("DCIM/Camera/a.jpg");
        mB = TestMedia.picture("DCIM/Camera/b.jpg");
        TestMedia.picture("DCIM/Camera/c.jpg");
        mViewer = ImageDetailActivityTest.open(mA, 0);
    }

    /**
     * Returns the latest dialog from ShadowDialog. The cast fails if that dialog is not a
     * MonteDialog.
     */
    static MonteDialog dialog() {
        return (MonteDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that work the dialog posts has run before the test asserts on it.
     */
    static void click(MonteDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestMedia.idle();
    }

    /**
     * Builds each row view of the detail list from its adapter and collects the text of each one.
     * The result is empty when the list has no adapter yet.
     */
    List<String> info() {
        ListView list = (ListView) mViewer.findViewById(R.id.detailScroll);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    /**
     * Opens the folder's grid activity by bucket id and adds one character per cell that has a
     * corner view: 'M' when that view is visible, '-' when it is not. Cells without a corner view
     * add nothing.
     */
    static String marks(File folder) {
        Intent intent = new Intent(TestMedia.app(), ImageGridActivity.class)
                .putExtra(ImageGridActivity.KEY_MEDIA_PATH, (long) GalleryUtils.getBucketId(folder.getPath()))
                .putExtra(ImageGridActivity.KEY_FRAGMENT_INDEX, R.string.tab_title_folder)
                .putExtra(ImageGridActivity.KEY_TITLE, folder.getName());
        GridView grid = (GridView) TestMedia.start(ImageGridActivity.class, intent).findViewById(R.id.simpleGrid);
        ListAdapter adapter = grid.getAdapter();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View corner = adapter.getView(i, null, grid).findViewById(R.id.corner);
            if (corner != null) {
                marks.append(corner.getVisibility() == View.VISIBLE ? 'M' : '-');
            }
        }
        return marks.toString();
    }

    /**
     * Reads the voice memo blob for the picture's row straight from the database, giving null when
     * the query returns no row. The cursor and database are closed before returning.
     */
    static byte[] voiceMemo(File f) {
        DBAdapter db = new DBAdapter(TestMedia.app());
        db.open();
        Cursor c = db.query("select voice_memo from image where _id=" + TestMedia.id(f));
        byte[] memo = c.moveToNext() ? c.getBlob(0) : null;
        c.close();
        db.close();
        return memo;
    }

    /** J23 Text memo in the viewer: add, view then edit, delete; an empty memo is refused; memo mark on the grid. */
    @Test
    public void textMemoAddViewEditDelete() throws Exception {
        // A gesture that starts and ends at the same point (160, 200) acts as a single tap, and it
        // must bring up the bottom bar that holds the memo action.
        ImageDetailActivityTest.gesture(ImageDetailActivityTest.page(mViewer).findViewById(R.id.image), 160, 200, 160, 200);
        TestMedia.idle();
        assertEquals(View.VISIBLE, mViewer.findViewById(R.id.image_detail_bottom).getVisibility());
        mViewer.findViewById(R.id.action_memo).performClick();
        MonteDialog memo = dialog();
        EditText edit = (EditText) memo.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("", edit.getText().toString());
        // Confirming an empty memo is refused: the dialog stays open.
        click(memo, R.id.monte_dialog_positive);
        assertTrue(memo.isShowing());
        edit.setText("Birthday");
        click(memo, R.id.monte_dialog_positive);
        assertFalse(memo.isShowing());
        assertEquals("[Birthday]", info().toString());
        assertEquals("Birthday;", AlbumSettingActivityTest.row("select text_memo from image where _id=" + TestMedia.id(mA)));

        ListView list = (ListView) mViewer.findViewById(R.id.detailScroll);
        // Tapping the memo row opens it read-only, with the text shown and the edit box gone.
        // Pressing OK there switches the same dialog into editing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        memo = dialog();
        assertEquals(View.GONE, memo.findViewById(R.id.editText).getVisibility());
        assertEquals("Birthday", ((TextView) memo.findViewById(R.id.textView)).getText().toString());
        click(memo, R.id.monte_dialog_positive);
        edit = (EditText) memo.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Birthday party");
        click(memo, R.id.monte_dialog_positive);
        assertEquals("[Birthday party]", info().toString());
        // Only a carries a memo, so the grid reads "M--".
        assertEquals("M--", marks(mA.getParentFile()));

        mViewer.findViewById(R.id.action_memo).performClick();
        memo = dialog();
        assertEquals("Birthday party", ((EditText) memo.findViewById(R.id.editText)).getText().toString());
        // The neutral button deletes the memo, which empties the detail list and clears a's mark.
        click(memo, R.id.monte_dialog_neutral);
        assertFalse(memo.isShowing());
        assertEquals("[]", info().toString());
        assertEquals(0, list.getChildCount());
        assertEquals("---", marks(mA.getParentFile()));
    }

    /** J24 Voice memo in the viewer: record (saved in the DB), play, export to a folder, delete; memo mark on the grid. */
    @Test
    public void voiceMemoRecordPlayExportDelete() throws Exception {
        // The swipe moves the viewer to b (item 1), so the voice memo belongs to b.
        ImageDetailActivityTest.swipeLeft(mViewer);
        assertEquals(1, mViewer.mPager.getCurrentItem());
        // no storage mounted: record does not start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mViewer.findViewById(R.id.action_voicememo).performClick();
        click(dialog(), R.id.record);
        // With storage unmounted, pressing record leaves the cancel button visible and no
        // recording starts.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.cancel).getVisibility());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(dialog(), R.id.cancel);
        mViewer.findViewById(R.id.action_voicememo).performClick();
        MonteDialog recorder = dialog();
        click(recorder, R.id.record);
        assertTrue(recorder.isShowing());
        // The test writes the recording file itself in the external cache. Its name is
        // ("b.jpg".hashCode() + mB.length()) + ".amr", and the parentheses make that a numeric sum
        // of the name's hash and the file length before it is joined into the path.
        byte[] sound = "#!AMR\n voice".getBytes();
        File out = new File(TestMedia.app().getExternalCacheDir(), "voicememo/" + ("b.jpg".hashCode() + mB.length()) + ".amr");
        FileOutputStream stream = new FileOutputStream(out);
        stream.write(sound);
        stream.close();
        // The second record press stops recording. The file's bytes must then be stored as b's
        // voice_memo blob, the cache file removed, and b's grid cell marked.
        click(recorder, R.id.record);
        assertFalse(recorder.isShowing());
        assertArrayEquals(sound, voiceMemo(mB));
        assertFalse(out.exists());
        assertEquals("-M-", marks(mB.getParentFile()));

        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The create listener collects each MediaPlayer the app builds. Registering media info for
        // the cache path (3000 ms long, no preparation delay) lets the shadow player accept that
        // data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = mViewer.findViewById(R.id.action_play_voicememo);
        voice.performClick();
        TestMedia.idle();
        MonteDialog player = dialog();
        // Opening the player writes the stored blob back out to the same cache path it was
        // recorded to.
        assertArrayEquals(sound, Files.readAllBytes(out.toPath()));
        player.findViewById(R.id.play).performClick();
        assertTrue(players.get(0).isPlaying());

        // Export stops playback first. Confirming it writes the sound to DEFAULT_PATH as b.amr,
        // named after the picture, and the message dialog that follows contains that path.
        click(player, R.id.export);
        assertFalse(players.get(0).isPlaying());
        click(dialog(), R.id.monte_dialog_positive);
        File exported = new File(GalleryUtils.DEFAULT_PATH, "b.amr");
        assertArrayEquals(sound, Files.readAllBytes(exported.toPath()));
        assertTrue(((TextView) dialog().findViewById(R.id.monte_dialog_message)).getText().toString().contains(exported.getPath()));

        // Deleting closes the player, clears b's blob, and removes the cache file. The button view
        // that was the play action now carries the record action's id.
        click(player, R.id.delete);
        click(dialog(), R.id.monte_dialog_positive);
        assertFalse(player.isShowing());
        assertEquals(null, voiceMemo(mB));
        assertEquals(R.id.action_voicememo, voice.getId());
        assertFalse(out.exists());
    }
}
