/*
 * Checks Streams reads: whole streams, fixed lengths and single lines. It also checks that pumping
 * a process's output goes on after the pump thread is interrupted, and that CRC32 matches
 * java.util.zip.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.LogCapture;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.logging.log4j.Level;

import org.junit.jupiter.api.Test;

class StreamsTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void readsWholeStreamsAndSingleLines() {
        // CRLF becomes LF, and a final newline is added to "b".
        assertEquals("a\nb\n", Streams.readEntireInputStream("t", in("a\r\nb"), false));
        assertEquals("", Streams.readEntireInputStreamNoNull("t", in("")));
        assertEquals("abc", Streams.readEntireInputStream("t", in("abcdef"), 3, false));
        // With true, empty and whitespace-only lines are skipped; with false the first line is
        // returned even when empty.
        assertEquals("first", Streams.readSingleLineInputStream("t", in("\n  \nfirst\nsecond"), true));
        assertEquals("", Streams.readSingleLineInputStream("t", in("\nfirst"), false));
        // An empty stream gives null here and "" from the NoNull variant.
        assertNull(Streams.readSingleLineInputStream("t", in(""), true));
        assertEquals("", Streams.readSingleLineInputStreamNoNull("t", in(""), true));
    }

    @Test
    void shortOrEmptyFixedLengthReads() {
        // Asking for 5 bytes from 2 gives null.
        assertNull(Streams.readEntireInputStream("t", in("ab"), 5, false));
        assertEquals("", Streams.readEntireInputStreamNoNull(in(""), 1, false));
        // A length of 0 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Streams.readEntireInputStream("t", in("ab"), 0, false));
    }

    @Test
    void pumpReadsOnAfterAnInterrupt() throws Exception {
        // DEBUG lets the pump's logged lines reach the capture list.
        List<String> logged = LogCapture.start(Level.DEBUG);
        Process p = new ProcessBuilder("sh", "-c", "sleep 1; echo first; sleep 1; echo second").start();
        Thread pump = new Thread(() -> {
            try {
                Streams.stream_raw_streams(1, p, new BufferedInputStream(p.getInputStream()), true, 512);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        pump.start();
        // The interrupt comes at about 300 ms, before the script prints its first line.
        Thread.sleep(300);
        pump.interrupt();
        // Waits up to 10 seconds; the pump must end on its own once the process closes its output.
        pump.join(10000);
        assertFalse(pump.isAlive());
        // "second" is printed about two seconds in, so finding it proves reading went on after the
        // interrupt.
        assertTrue(logged.stream().anyMatch(m -> m.contains("second")));
    }

    @Test
    void crc32OfAStream() {
        byte[] data = "checksum me".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        // Must equal java.util.zip.CRC32 over the same bytes.
        assertEquals(crc.getValue(), Streams.GetCRC32ofStream(new ByteArrayInputStream(data), data.length));
        // A null stream, or one shorter than the length asked (2 bytes for 5), gives 0.
        assertEquals(0, Streams.GetCRC32ofStream(null, 3));
        assertEquals(0, Streams.GetCRC32ofStream(in("ab"), 5));
    }
}
