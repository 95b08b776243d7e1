/*
 * Checks how FileManager handles a file name that already exists at the destination. A copy gets a
 * new name and leaves both files intact; a move fails and changes nothing. FileManager keeps the
 * destination folder and the mode in static state, so setDestFolder, and setMoveMode before a
 * move, are called ahead of each operation. Two pictures share the name a.jpg but are filled with
 * different colours, so their bytes tell them apart.
 */
package kr.co.cyroza.gallery.droid.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import kr.co.cyroza.gallery.droid.TestMedia;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.MediaObject;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Before
    public void setUp() {
        TestMedia.setUp();
    }

    /** A copy onto a name that exists, or into its own folder, gets a new name and leaves every file as it was. */
    @Test
    public void copyWithNameClashKeepsBothFiles() throws Exception {
        File src = TestMedia.picture("DCIM/Camera/a.jpg", Color.RED);
        File other = TestMedia.picture("Pictures/a.jpg", Color.BLUE);
        // Read before the copy, to show the clashing file is not overwritten.
        byte[] otherBytes = Files.readAllBytes(other.toPath());
        FileManager.setDestFolder(other.getParent());
        String copy = FileManager.copyFile(src.getPath());
        // The copy takes the base name, an underscore and six digits, keeping .jpg, in the
        // destination folder.
        assertTrue(copy.matches(".*/Pictures/a_\\d{6}\\.jpg"));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(copy).toPath()));
        assertArrayEquals(otherBytes, Files.readAllBytes(other.toPath()));

        FileManager.setDestFolder(src.getParent());
        // With the source's own folder as destination, the copy still gets a fresh name beside the
        // source.
        String self = FileManager.copyFile(src.getPath());
        assertNotEquals(src.getPath(), self);
        assertEquals(src.getParent(), new File(self).getParent());
        assertTrue(src.exists() && new File(self).exists());
    }

    /** A move onto a name that exists, or onto itself, fails and leaves both files in place. */
    @Test
    public void moveWithNameClashFails() throws Exception {
        File src = TestMedia.picture("DCIM/Camera/a.jpg", Color.RED);
        File other = TestMedia.picture("Pictures/a.jpg", Color.BLUE);
        byte[] srcBytes = Files.readAllBytes(src.toPath());
        byte[] otherBytes = Files.readAllBytes(other.toPath());
        // A hand-built media object pointing at the source file and its media store id.
        MediaObject obj = ImageObject.newInstance();
        obj.mData = src.getPath();
        obj.mId = TestMedia.id(src);
        obj.mType = 2;
        FileManager.setDestFolder(other.getParent());
        // The mode is static, so every move after this call uses it.
        FileManager.setMoveMode();
        // The name clash makes the move fail, and the bytes below show neither file changed.
        assertFalse(FileManager.moveFile(TestMedia.app(), obj));
        assertArrayEquals(srcBytes, Files.readAllBytes(src.toPath()));
        assertArrayEquals(otherBytes, Files.readAllBytes(other.toPath()));

        FileManager.setDestFolder(src.getParent());
        // A move into its own folder also fails, and the source keeps its content.
        assertFalse(FileManager.moveFile(TestMedia.app(), obj));
        assertArrayEquals(srcBytes, Files.readAllBytes(src.toPath()));
    }
}
