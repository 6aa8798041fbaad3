/*
 * Checks line search in FindableStream. Each find returns a new FindableStream holding the
 * matching lines, which can be searched again and keeps links to its parent and to the shared
 * root. An AppClient is created once before the tests run.
 */
package CROSS.global.io;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.app.AppClient;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FindableStreamTest {

    @BeforeAll
    static void app() {
        new AppClient();
    }

    private static FindableStream of(String text) {
        // init() runs before any search. A stream without it returns null from find, as the last
        // assertion shows.
        return new FindableStream(new ByteArrayInputStream(text.getBytes())).init();
    }

    @Test
    void searchesCaseSensitiveInsensitiveAndWithinAResult() {
        FindableStream fs = of("Alpha one\nbeta two\nALPHA three\n");
        FindableStream hit = fs.find("Alpha");
        assertTrue(hit.isFound());
        assertEquals("Alpha one\n", hit.toString());
        // The true argument ignores case, so both ALPHA lines match.
        FindableStream all = fs.find("alpha", true);
        assertEquals("Alpha one\nALPHA three\n", all.toString());
        FindableStream inner = all.find("three");
        assertEquals("ALPHA three\n", inner.toString());
        assertSame(all, inner.parent());
        assertSame(all.getRoot(), inner.getRoot());
    }

    @Test
    void noMatchAndEmptyInput() {
        FindableStream none = of("a\nb\n").find("zz");
        assertFalse(none.isFound());
        // A search with no match reports not found and renders as empty text.
        assertEquals("", none.toString());
        assertFalse(of("").find("a").isFound());
        assertNull(new FindableStream(new ByteArrayInputStream(new byte[0])).find("a"));
    }
}
