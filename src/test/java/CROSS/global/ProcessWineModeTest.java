/*
 * Checks launches in Wine mode: exit codes, PIDs, failure as -1, an elevated command file, and
 * matching lines in a process's output.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.app.AppClient;
import CROSS.global.io.FindableStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs with WINEPREFIX set (the library's Wine/Mint mode), where launches go without wine.
 */
class ProcessWineModeTest {

    @BeforeAll
    static void app() {
        new AppClient();
    }

    @Test
    void launchReturnsTheExitCode() {
        assertTrue(Os.isWine());
        String[] cmd = {"sh", "-c", "exit 5"};
        assertArrayEquals(cmd, Os.optWINEenv(cmd));
        // The script prints a line and exits 5, and that code comes back.
        assertEquals(5, Os.launchWOElevation(new String[] {"sh", "-c", "echo hi; exit 5"}, true, false, 10000, null));
        LocalProcess lp = Os.launchWOElevationProcess(new String[] {"true"}, 10000, null);
        // A started launch has a positive process ID.
        assertTrue(lp.getPID() > 0);
        assertEquals(-1, Os.launchWOElevation(new String[] {"no-such-program-here"}, true, false, 10000, null));
    }

    @Test
    void elevatedCommandFileRunsAndSucceeds() throws Exception {
        // the command file is made executable first; writing it keeps that mode
        java.io.File cmd = new java.io.File(System.getProperty("system.c_root"), "elevate/cmd.sh");
        // The folders and file exist and are executable before the launch writes the script into
        // it.
        cmd.getParentFile().mkdirs();
        cmd.createNewFile();
        assertTrue(cmd.setExecutable(true));
        assertEquals(0, Os.launchElevatedCmdWithResponses(cmd.getAbsolutePath(), "#!/bin/sh\nexit 0\n", null, null, false, null, 10000));
        // Exit 2 comes back as -1, so only 0 counts as success here.
        assertEquals(-1, Os.launchElevatedCmdWithResponses(cmd.getAbsolutePath(), "#!/bin/sh\nexit 2\n", null, null, false, null, 10000));
    }

    @Test
    void findsEveryMatchingLineOfAProcessOutput() {
        // Counts lines of seq 1..20000 that contain "1"; 20000 itself has none, so it adds nothing
        // to the count.
        FindableStream fs = FindableStream.findThisInOutputOfProcess(new String[] {"seq", "1", "20000"}, "1", false, 30000);
        assertTrue(fs.isFound());
        // 3439 of 1..9999 hold a 1, and all of 10000..19999
        assertEquals(13439, fs.toString().lines().count());
        // A program that cannot start gives null.
        assertNull(FindableStream.findThisInOutputOfProcess(new String[] {"no-such-program-here"}, "x", false, 1000));
    }
}
