/*
 * Checks the File wrapper, which maps Windows paths such as C:\filetest into a folder under the
 * system.c_root property. It covers reading, checksums and deletion, copies that keep content and
 * modification time, search by name, protocol stripping, renaming, and missing or empty files.
 * Test files are created with TestFiles.write.
 */
package CROSS.os.filesystem;

import static CROSS.TestFiles.write;
import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class FileTest {

    private static final String ROOT = "C:\\filetest";

    @Test
    void windowsPathsMapAndFilesRoundTrip() throws Exception {
        File f = write(ROOT + "\\a\\one.txt", "hello file");
        // C: becomes the system.c_root folder, and backslashes become forward slashes.
        assertEquals(System.getProperty("system.c_root") + "/filetest/a/one.txt", f.getPath());
        assertTrue(File.safeExists(ROOT + "\\a\\one.txt", false));
        assertEquals("hello file", File.readEntireFile(f, false).trim());
        assertArrayEquals("hello file".getBytes(), File.readFileToByteArray2(f));

        CRC32 crc = new CRC32();
        crc.update("hello file".getBytes());
        // Both CRC methods, one over the file data and one over a stream, must equal the CRC32
        // computed here.
        assertEquals(crc.getValue(), f.GetCRC32ofFileData());
        assertEquals(crc.getValue(), f.GetCRC32ofStream());
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("hello file".getBytes());
        // getSHA256 returns hex text that matches the JDK digest once lower-cased.
        assertEquals(HexFormat.of().formatHex(sha), f.getSHA256().toLowerCase());

        assertTrue(File.safeDelete(f));
        assertFalse(f.safeExists(true));
    }

    @Test
    void copiesKeepContentAndTime() {
        File f = write(ROOT + "\\src\\sub\\two.txt", "copy me");
        // A fixed past timestamp lets the copies' times be compared with it.
        f.setLastModified(1_600_000_000_000L);
        write(ROOT + "\\src\\top.txt", "top");
        // copyFile creates the missing copy folder and keeps the modification time.
        assertTrue(File.copyFile(f.getPath(), ROOT + "\\copy\\two.txt"));
        File copy = new File(ROOT + "\\copy\\two.txt");
        assertTrue(copy.identicalTo(f));
        assertEquals(f.lastModified(), copy.lastModified());

        // copyFolder copies nested folders and keeps the times in the deeper copy as well.
        assertTrue(File.copyFolder(new File(ROOT + "\\src"), ROOT + "\\dst"));
        File deep = new File(ROOT + "\\dst\\sub\\two.txt");
        assertTrue(deep.identicalTo(f));
        assertEquals(f.lastModified(), deep.lastModified());

        // Matching ignores case, and each result is the folder that holds the match. No match
        // gives null rather than an empty vector.
        Vector<java.io.File> found = File.findFilesByNameMatch(new File(ROOT + "\\dst"), "TWO.TXT");
        assertEquals(1, found.size());
        assertEquals(new File(ROOT + "\\dst\\sub").getPath(), found.get(0).getPath());
        assertNull(File.findFilesByNameMatch(new File(ROOT + "\\dst"), "none.txt"));
    }

    @Test
    void protocolStrippedRenameJudgedAndSlowSumsClosed() throws Exception {
        // The file: prefix and the slash after it are removed. A path without a protocol stays the
        // same.
        assertEquals("tmp/x", new File("file:/tmp/x").getPathWithoutProtocol());
        assertEquals("a", new File("a").getPathWithoutProtocol());

        File f = write(ROOT + "\\ren\\from.txt", "move me");
        write(ROOT + "\\ren\\busy\\keep.txt", "stays");
        // a folder that is not empty can be neither deleted nor replaced by the file
        assertFalse(f.safeRenameTo(new File(ROOT + "\\ren\\busy")));
        assertTrue(f.safeRenameTo(new File(ROOT + "\\ren\\to.txt")));

        File sum = new File(ROOT + "\\ren\\to.txt");
        // Counts this process's open file descriptors on Linux. Fifty rounds of the slow MD5 and
        // SHA-1 must not leave one descriptor open per round.
        java.io.File fds = new java.io.File("/proc/self/fd");
        int open = fds.list().length;
        for( int i = 0; i < 50; i++ ) {
            sum.getMD5Slow();
            sum.getSHA1Slow();
        }
        assertTrue(fds.list().length - open < 50);
    }

    @Test
    void missingAndEmptyFiles() {
        File missing = new File(ROOT + "\\missing.txt");
        assertFalse(missing.safeExists(false));
        // Copying a missing file fails and creates no target.
        assertFalse(File.copyFile(missing.getPath(), ROOT + "\\never.txt"));
        assertFalse(new File(ROOT + "\\never.txt").exists());
        // A missing file gives CRC 0 and empty text instead of an error.
        assertEquals(0, missing.GetCRC32ofStream());
        assertEquals("", File.readEntireFileNoNull(missing, false));
        File empty = write(ROOT + "\\empty.txt", "");
        assertEquals("", File.readEntireFileNoNull(empty, false));
        assertEquals(0, File.length(empty));
        assertNull(File.findFilesByNameMatch(new File(ROOT + "\\nowhere"), "x"));
    }
}
