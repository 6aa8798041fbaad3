/*
 * Checks the Windows command-line helpers of Strings against exact expected strings: quoting
 * single arguments, joining argument arrays, wrapping a command in a cmd.exe call, and escaping
 * double quotes.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringsTest {

    @Test
    void quotesForWindowsCommandLines() {
        assertEquals("plain", Strings.quoteIfNeeded("plain", false));
        assertEquals("\"a b\"", Strings.quoteIfNeeded("a b", false));
        // With the second argument true, a value already in quotes comes back unchanged instead of
        // being quoted twice.
        assertEquals("\"a b\"", Strings.quoteIfNeeded("\"a b\"", true));
        // Inner quotes are backslash-escaped before the whole value is enclosed in quotes.
        assertEquals("\"say \\\"hi\\\"\"", Strings.quoteIfNeeded("say \"hi\"", true));
        assertEquals("", Strings.quoteIfNeeded(null, true));
        assertEquals("prog \"a b\" c", Strings.aryToStringWithProperQuoting(new String[] {"prog", "a b", "c"}, false));
        assertEquals("", Strings.aryToStringWithProperQuoting(null, false));
        assertEquals("/p=\"a b\" k=v", Strings.aryToStringWithProperQuoting_CLI(new String[] {"/p=\"a b\"", "k=v"}, false));
    }

    @Test
    void wrapsACommandInAComspecCall() {
        assertArrayEquals(new String[] {"cmd.exe", "/D", "/E:ON", "/V:ON", "/S", "/C", "\"C:&dir \"C:\\a b\"\""},
                Strings.wrapWithComspecCall(new String[] {"dir", "C:\\a b"}, false, false));
        String[] already = {"C:\\Windows\\cmd.exe", "/C", "ver"};
        // An array already starting with cmd.exe and /C comes back as the same array object.
        assertSame(already, Strings.wrapWithComspecCall(already, false, false));
    }

    @Test
    void escapesQuotesOnlyOnce() {
        // An already escaped quote is left alone, so each quote ends up escaped exactly once.
        assertEquals("a\\\"b\\\"c", Strings.windowsEscapeQuoting("a\"b\\\"c"));
        assertEquals("\\\"", Strings.windowsEscapeQuoting("\""));
    }
}
