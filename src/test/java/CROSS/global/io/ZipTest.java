/*
 * Round-trips data through Zip: a folder tree goes into a zip stream and is unpacked to another
 * folder, compared file by file, and a byte array is zipped and unzipped in memory. It also covers
 * null data, an empty archive and a missing folder.
 */
package CROSS.global.io;

import static CROSS.TestFiles.write;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.os.filesystem.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ZipTest {

    @Test
    void folderZippedAndRestoredByteForByte() throws Exception {
        File a = write("C:\\ziptest\\in\\a.txt", "alpha");
        // b.txt lies two folders deep, so the round trip has to rebuild nested folders.
        File b = write("C:\\ziptest\\in\\d1\\d2\\b.txt", "beta ".repeat(500));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zos = new ZipOutputStream(out) ) {
            assertTrue(Zip.zipAllFilesFromFolder(zos, new File("C:\\ziptest\\in")));
        }
        byte[] zipped = out.toByteArray();
        // b.txt is found by its name even though it lies in a subfolder.
        assertTrue(Zip.zipContainsFile("b.txt", zipped, false));
        assertFalse(Zip.zipContainsFile("c.txt", zipped, false));

        assertTrue(Zip.unzipAll(new ZipInputStream(new ByteArrayInputStream(zipped)), new File("C:\\ziptest\\out")));
        assertTrue(new File("C:\\ziptest\\out\\a.txt").identicalTo(a));
        assertTrue(new File("C:\\ziptest\\out\\d1\\d2\\b.txt").identicalTo(b));
    }

    @Test
    void byteArrayRoundTripAndBadInput() throws Exception {
        byte[] data = "some bytes to squeeze ".repeat(100).getBytes();
        byte[] zipped = Zip.zipByteArrayIntoByteArray(data);
        // The input is 22 characters repeated 100 times, 2200 bytes, and it must shrink when
        // zipped.
        assertTrue(zipped.length < data.length);
        assertArrayEquals(data, Zip.unzipByteArrayAsByteArray(zipped));

        assertFalse(Zip.zipContainsFile("x", null, true));
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        new ZipOutputStream(empty).close();
        // With the last argument true, an empty archive counts as containing x, while null data
        // does not.
        assertTrue(Zip.zipContainsFile("x", empty.toByteArray(), true));
        // Unzipping an archive with no entries into a file reports failure.
        assertFalse(Zip.unzipByteArrayAs(empty.toByteArray(), new File("C:\\ziptest\\as.txt")));
        // Zipping a folder that does not exist reports failure.
        assertFalse(Zip.zipAllFilesFromFolder(new ZipOutputStream(new ByteArrayOutputStream()), new File("C:\\ziptest\\none")));
    }
}
