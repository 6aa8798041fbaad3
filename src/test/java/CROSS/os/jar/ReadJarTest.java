/*
 * Checks ReadJar against a resource on the test class path: whether it exists, extracting it to a
 * disk path, opening it as a stream, and when an extraction that names a reference file leaves an
 * existing destination alone.
 */
package CROSS.os.jar;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.os.filesystem.File;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ReadJarTest {

    private static final String RESOURCE = "parse-test.properties";

    @Test
    void resourceExtractedToDisk() throws Exception {
        assertTrue(ReadJar.isInJars(RESOURCE));
        assertFalse(ReadJar.isInJars("no/such/resource.txt"));
        assertTrue(ReadJar.unJarToPath("any.jar", RESOURCE, "C:\\readjar\\out.properties"));
        byte[] expected;
        try( InputStream in = ReadJarTest.class.getClassLoader().getResourceAsStream(RESOURCE) ) {
            expected = in.readAllBytes();
        }
        // The extracted copy must hold exactly the bytes that the class loader returns for the
        // same resource.
        assertArrayEquals(expected, File.readFileToByteArray2(new File("C:\\readjar\\out.properties")));
        try( InputStream in = ReadJar.getResourceAsStream(RESOURCE) ) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        // An unknown resource gives a null stream and a false extraction.
        assertNull(ReadJar.getResourceAsStream("no/such/resource.txt"));
        assertFalse(ReadJar.unJarToPath("any.jar", "no/such/resource.txt", "C:\\readjar\\none.txt"));
    }

    @Test
    void identicalNewerFileIsLeftAlone() throws Exception {
        File ref = new File("C:\\readjar\\ref.txt");
        File.safeMakeDirs(ref.getParentFile());
        File.writeToFile("", ref, "reference");
        // The reference file is older than the timestamp given to the destination below.
        ref.setLastModified(1_500_000_000_000L);
        String dest = "C:\\readjar\\kept.properties";
        assertTrue(ReadJar.unJarToPath("any.jar", RESOURCE, dest));
        new File(dest).setLastModified(1_600_000_000_000L);
        // The destination matches the resource and is newer than the reference, so the call
        // succeeds and leaves the file and its timestamp as they are.
        assertTrue(ReadJar.unJarToPath("any.jar", RESOURCE, dest, ref.getPath(), ReadJar.Parms.DEFAULT));
        assertEquals(1_600_000_000_000L, new File(dest).lastModified());

        File.writeToFile("", new File(dest), "changed");
        new File(dest).setLastModified(1_600_000_000_000L);
        // Different content with the same newer time is overwritten from the resource, so the text
        // is no longer changed.
        assertTrue(ReadJar.unJarToPath("any.jar", RESOURCE, dest, ref.getPath(), ReadJar.Parms.DEFAULT));
        assertNotEquals("changed", File.readEntireFileNoNull(new File(dest), false).trim());
    }
}
