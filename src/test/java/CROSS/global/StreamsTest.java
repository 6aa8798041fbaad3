package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class StreamsTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void readsWholeStreamsAndSingleLines() {
        assertEquals("a\nb\n", Streams.readEntireInputStream("t", in("a\r\nb"), false));
        assertEquals("", Streams.readEntireInputStreamNoNull("t", in("")));
        assertEquals("abc", Streams.readEntireInputStream("t", in("abcdef"), 3, false));
        assertEquals("first", Streams.readSingleLineInputStream("t", in("\n  \nfirst\nsecond"), true));
        assertEquals("", Streams.readSingleLineInputStream("t", in("\nfirst"), false));
        assertNull(Streams.readSingleLineInputStream("t", in(""), true));
        assertEquals("", Streams.readSingleLineInputStreamNoNull("t", in(""), true));
    }

    @Test
    void shortOrEmptyFixedLengthReads() {
        assertNull(Streams.readEntireInputStream("t", in("ab"), 5, false));
        assertEquals("", Streams.readEntireInputStreamNoNull(in(""), 1, false));
        assertThrows(IllegalArgumentException.class, () -> Streams.readEntireInputStream("t", in("ab"), 0, false));
    }

    @Test
    void crc32OfAStream() {
        byte[] data = "checksum me".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(crc.getValue(), Streams.GetCRC32ofStream(new ByteArrayInputStream(data), data.length));
        assertEquals(0, Streams.GetCRC32ofStream(null, 3));
        assertEquals(0, Streams.GetCRC32ofStream(in("ab"), 5));
    }
}
