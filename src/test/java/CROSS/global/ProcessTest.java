/*
 * Checks Os process calls: output and exit codes, timeouts that end long commands, and -1 for a
 * missing program or a process that has not finished.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.app.AppClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessTest {

    @BeforeAll
    static void app() {
        // Builds one app before any test, so an app instance exists for the Os calls.
        new AppClient();
    }

    @Test
    void outputAndExitCodeOfACommand() throws Exception {
        Process p = Os.rawProcessCall(new String[] {"echo", "one two"}, 5000, null);
        // Output is read to end before waitFor, so a full pipe cannot block the process.
        assertEquals("one two\n", Streams.readEntireInputStream("echo", p.getInputStream(), false));
        p.waitFor();
        assertEquals(0, Os.resultOf(p));

        p = Os.runtimeExecAndWait(new String[] {"sh", "-c", "exit 3"}, 5000);
        assertNotNull(p, "a command with arguments did not start");
        assertEquals(3, Os.resultOf(p));
    }

    @Test
    void longCommandIsEndedByItsTimeout() throws Exception {
        long start = System.currentTimeMillis();
        // A 60-second sleep with a 1000 ms timeout; the 20-second bound only proves the sleep was
        // ended early.
        Process p = Os.runtimeExecAndWait(new String[] {"sleep", "60"}, 1000);
        assertTrue(System.currentTimeMillis() - start < 20000);
        assertFalse(p.isAlive());
        assertNotEquals(0, Os.resultOf(p));

        start = System.currentTimeMillis();
        Process q = new ProcessBuilder("sleep", "60").start();
        // The pump gets the same 1000 ms limit and must report a non-zero result for the ended
        // process.
        assertNotEquals(0, Streams.pumpLogsAndResult(0, new String[] {"sleep"}, q, true, false, 1000));
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    void missingProgramAndUnfinishedProcessGiveMinusOne() throws Exception {
        assertNull(Os.runtimeExecAndWait(new String[] {"no-such-program-here"}, 1000));
        assertEquals(-1, Os.resultOf(null));
        // Timeout -1, then resultOf(p, false) on a process still running must give -1.
        Process p = Os.rawProcessCall(new String[] {"sleep", "10"}, -1, null);
        assertEquals(-1, Os.resultOf(p, false));
        // Ends the sleep so it does not outlive the test.
        p.destroy();
    }
}
