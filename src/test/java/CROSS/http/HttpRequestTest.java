/*
 * Checks HttpRequest: request names mapped to paths, header lookup, content headers set at most
 * once, and multipart payloads that are Base64-encoded and zipped when that makes them smaller.
 * The crc and payload helpers recover what a field holds, so it can be compared with the original
 * bytes.
 */
package CROSS.http;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.io.Zip;
import CROSS.os.filesystem.File;

import java.util.Base64;
import java.util.zip.CRC32;

import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.junit.jupiter.api.Test;

class HttpRequestTest {

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    /**
     * Base64-decodes the named field's entity, which gives the bytes as sent, still zipped if the
     * request chose zip.
     */
    private static byte[] payload(HttpRequest r, String part) throws Exception {
        FormDataBodyPart p = r.getMultiPartRequest().getField(part);
        return Base64.getDecoder().decode((byte[]) p.getEntity());
    }

    @Test
    void requestsAndTheirHeaders() {
        // The lookup ignores case: igetbackups maps to the same /1 as IRebuild.
        assertEquals("/1", HttpRequest.newRequest("IRebuild").getRequestPath());
        assertEquals("/1", HttpRequest.newRequest("igetbackups").getRequestPath());
        HttpRequest r = HttpRequest.newRequest("IStatus");
        assertEquals("/2", r.getRequestPath());
        assertEquals("IStatus", r.getHeader("REQ"));
        // Header names are trimmed and compared without regard to case, so " X-Count " is found
        // both as x-count and as X-COUNT.
        r.setHeader(" X-Count ", "42");
        assertTrue(r.requestContainsHeader("x-count"));
        assertEquals(42, r.getHeaderAsInt("X-COUNT"));
        // A missing header reads as 0.
        assertEquals(0L, r.getHeaderAsLong("missing"));
    }

    @Test
    void contentHeaderSetOnceOnly() {
        HttpRequest r = new HttpRequest();
        r.setContentHeader("XA", "1");
        // A is added even though XA exists, so the once-only check matches whole names. Later
        // values for A or XA are ignored, and each line ends in CRLF in the order added.
        r.setContentHeaderOnce("A", "2");
        r.setContentHeaderOnce("A", "3");
        r.setContentHeaderOnce("XA", "4");
        assertEquals("XA: 1\r\nA: 2\r\n", new String(r.getContentHeaders()));
    }

    @Test
    void payloadsEncodedAndZippedWhenWorthIt() throws Exception {
        byte[] data = "payload ".repeat(5000).getBytes();
        HttpRequest r = HttpRequest.newRequest("IStatus");
        // With system.zipPayloads false the payload goes out clear, and the response status is
        // 200.
        System.setProperty("system.zipPayloads", "false");
        assertEquals(200, r.setBASE64MimeMultiPartResponseIntoBody("clear", "text/plain", data, true).getStatus());
        assertEquals("clear", r.getHeader("Requested-Encoding"));
        assertArrayEquals(data, payload(r, "clear"));
        MultivaluedMap<String, String> h = r.getMultiPartRequest().getField("clear").getHeaders();
        // The field carries the CRC32 of the original data, the length of the Base64 text, and the
        // given type under Content-Encoding.
        assertEquals(Long.toString(crc(data)), h.getFirst("Content-crc32"));
        assertEquals(Integer.toString(Base64.getEncoder().encode(data).length), h.getFirst("Content-Length"));
        assertEquals("text/plain", h.getFirst("Content-Encoding"));

        // With zipping on, the 40000-byte payload (8 characters repeated 5000 times) is zipped and
        // marked zip and application/zip.
        System.setProperty("system.zipPayloads", "true");
        r.setBASE64MimeMultiPartResponseIntoBody("zipped", "text/plain", data, true);
        assertEquals("zip", r.getHeader("Requested-Encoding"));
        assertEquals("application/zip", r.getMultiPartRequest().getField("zipped").getHeaders().getFirst("Content-Encoding"));
        assertArrayEquals(data, Zip.unzipByteArrayAsByteArray(payload(r, "zipped")));

        byte[] random = new byte[4000];
        new java.util.Random(1).nextBytes(random);
        // Seeded random bytes do not shrink when zipped, so they go out clear even with zipping
        // on.
        r.setBASE64MimeMultiPartResponseIntoBody("incompressible", "application/octet-stream", random, true);
        assertEquals("clear", r.getHeader("Requested-Encoding"));
        assertArrayEquals(random, payload(r, "incompressible"));

        File f = new File("C:\\http\\data.txt");
        File.safeMakeDirs(f.getParentFile());
        File.writeToFile(data, f, null);
        // A File payload is handled the same way, and its CRC is still that of the unzipped data.
        r.setBASE64MimeMultiPartResponseIntoBody("file", "text/plain", f, true);
        assertEquals("zip", r.getHeader("Requested-Encoding"));
        assertEquals(Long.toString(crc(data)), r.getMultiPartRequest().getField("file").getHeaders().getFirst("Content-crc32"));
        assertArrayEquals(data, Zip.unzipByteArrayAsByteArray(payload(r, "file")));

        // A null payload, either as a byte array or as a File, yields status 501.
        assertEquals(501, r.setBASE64MimeMultiPartResponseIntoBody("none", "text/plain", (byte[]) null, true).getStatus());
        assertEquals(501, r.setBASE64MimeMultiPartResponseIntoBody("none", "text/plain", (File) null, true).getStatus());
    }
}
