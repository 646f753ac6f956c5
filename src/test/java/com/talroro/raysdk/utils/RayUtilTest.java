/*
 * Checks RayUtil's path and text helpers against fixed inputs under Robolectric. It covers file
 * type from the extension, file name from a path, free-name search for zip and other files, speed
 * formatting and decoding of backslash-u escapes. The naming tests first create files in the
 * temporary folder, so each expected name depends on which files already exist there.
 */
package com.talroro.raysdk.utils;

import com.talroro.raysdk.constant.FileType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RayUtilTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so files made in one
     * test never affect another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileTypeGoesByTheLastExtension() {
        // A null path is expected to give the unknown type instead of throwing.
        assertEquals(FileType.TYPE_DO_NOT_KNOWN, RayUtil.fileType(null));
        // The upper-case extension must still count as a photo, so the match ignores case.
        assertEquals(FileType.TYPE_PHOTO, RayUtil.fileType("/a/B.JPG"));
        assertEquals(FileType.TYPE_DOCUMENT, RayUtil.fileType("/a/b.txt"));
        assertEquals(FileType.TYPE_VIDEO, RayUtil.fileType("/a/b.asf"));
        assertEquals(FileType.TYPE_MUSIC, RayUtil.fileType("/a/b.flac"));
        // Only the text after the last dot counts: "gz" is not a known type, although "jpg" comes
        // before it.
        assertEquals(FileType.TYPE_OTHER, RayUtil.fileType("/a/b.jpg.gz"));
        // A name with no dot gives OTHER, not the unknown type that null gives.
        assertEquals(FileType.TYPE_OTHER, RayUtil.fileType("/a/readme"));
    }

    @Test
    public void fileNameNeedsAFolderAndAnExtension() {
        assertEquals("b.jpg", RayUtil.getFileNameFromPath("/a/b.jpg"));
        // Without a folder part the result is the empty string, not the input.
        assertEquals("", RayUtil.getFileNameFromPath("b.jpg"));
        assertEquals("", RayUtil.getFileNameFromPath("/a.d/"));
        // A dot in the folder name is not enough: the last part needs its own extension.
        assertEquals("", RayUtil.getFileNameFromPath("/a.d/readme"));
        assertEquals("", RayUtil.getFileNameFromPath(null));
    }

    @Test
    public void checkZipNameCountsUpAnExistingNumberedName() throws Exception {
        String folder = tmp.getRoot().getPath();
        // While the folder is empty, the name comes back unchanged.
        assertEquals("a(1).zip", RayUtil.checkZipName(folder + "/a(1).zip"));
        tmp.newFile("a(1).zip");
        tmp.newFile("a(x).zip");
        tmp.newFile("a().zip");
        tmp.newFile("a.zip");
        // a(1).zip now exists, so the bracketed number goes up by one.
        assertEquals("a(2).zip", RayUtil.checkZipName(folder + "/a(1).zip"));
        // Text in the brackets is not a number, and the expected result restarts it at 0.
        assertEquals("a(0).zip", RayUtil.checkZipName(folder + "/a(x).zip"));
        // Empty brackets and plain names are expected back unchanged, even though both files
        // exist.
        assertEquals("a().zip", RayUtil.checkZipName(folder + "/a().zip"));
        assertEquals("a.zip", RayUtil.checkZipName(folder + "/a.zip"));
    }

    @Test
    public void createOrRenameFileFindsTheFirstFreeName() throws Exception {
        File folder = new File(tmp.getRoot(), "new");
        // The folder "new" does not exist yet; the call must return the full path and create the
        // folder.
        assertEquals(new File(folder, "a.txt").getPath(), RayUtil.createOrRenameFile(folder + "/a.txt"));
        assertTrue(folder.isDirectory());
        new File(folder, "a.txt").createNewFile();
        new File(folder, "a(1).txt").createNewFile();
        // a.txt and a(1).txt are taken, so the search continues to the first free number, 2.
        assertEquals(new File(folder, "a(2).txt").getPath(), RayUtil.createOrRenameFile(folder + "/a.txt"));
    }

    @Test
    public void uploadSpeedScalesToKbAndMb() {
        assertEquals("512.00B/s", RayUtil.uploadSpeed(512, 1));
        // 4096 bytes over 2 gives 2048 per unit, which is at least 1024 and so shows as 2.00KB/s.
        assertEquals("2.00KB/s", RayUtil.uploadSpeed(4096, 2));
        assertEquals("3.00MB/s", RayUtil.uploadSpeed(3 * 1024 * 1024, 1));
    }

    @Test
    public void unicodeEscapesAreDecoded() {
        assertEquals("中文 中", RayUtil.unicodeToString("\\u4E2D\\u6587 \\u4e2d"));
        // An escape with only two hex digits is left as literal text.
        assertEquals("\\u12 x", RayUtil.unicodeToString("\\u12 x"));
    }
}
