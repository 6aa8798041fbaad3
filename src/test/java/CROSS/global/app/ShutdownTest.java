/*
 * Runs ShutdownChild in a separate JVM and checks how it ends after SIGTERM or after a request in
 * terminate.txt. startChild reads the child's output until the READY line, which gives the
 * instance id, and then drains the rest on a daemon thread. The exit code shows which path ran: 3
 * means the child saw its shutting-down flag, and 0 is expected after destroy, unlike the child's
 * own codes 3 and 4.
 */
package CROSS.global.app;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.os.filesystem.File;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ShutdownTest {

    /**
     * Request file shared by the tests, which write instance ids or TERMINATE_ALL into it.
     */
    private static final String TERMINATE = "C:\\CROSSUPD\\terminate.txt";

    private static Process child;
    private static String childID;

    private static void startChild() throws Exception {
        // Passing the same class path and system.c_root makes the child map C:\ paths to the same
        // folder as the test.
        child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dsystem.c_root=" + System.getProperty("system.c_root"),
                "-cp", System.getProperty("java.class.path"), ShutdownChild.class.getName())
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line;
        // Skips output until READY and the id appear. A null line means the stream closed first.
        while( (line = r.readLine()) != null && !line.startsWith("READY ") ) {
        }
        assertNotNull(line, "child never got ready");
        childID = line.substring(6);
        // Draining the output keeps the child from blocking on a full output pipe.
        Thread t = new Thread(() -> {
            try {
                r.transferTo(java.io.Writer.nullWriter());
            } catch( Exception e ) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    void sigtermReachesTheAppsExit() throws Exception {
        File.safeMakeDirs("C:\\CROSSUPD");
        startChild();
        child.destroy();
        assertTrue(child.waitFor(20, TimeUnit.SECONDS), "SIGTERM was ignored");
        assertEquals(0, child.exitValue());
    }

    @Test
    void terminateFileStopsOnlyTheNamedInstance() throws Exception {
        File.safeMakeDirs("C:\\CROSSUPD");
        startChild();
        // Ids of other instances must not stop the child within 5 s.
        File.writeToFile("", new File(TERMINATE), "someone\nnobody");
        assertFalse(child.waitFor(5, TimeUnit.SECONDS), "stopped for another instance's id");
        // Once its own id is listed, the child raises its flag and halts with 3.
        File.writeToFile("", new File(TERMINATE), "someone\n" + childID);
        assertTrue(child.waitFor(15, TimeUnit.SECONDS));
        assertEquals(3, child.exitValue());
    }

    @Test
    void terminateAllStopsEveryInstance() throws Exception {
        File.safeMakeDirs("C:\\CROSSUPD");
        startChild();
        File.writeToFile("", new File(TERMINATE), "TERMINATE_ALL");
        assertTrue(child.waitFor(15, TimeUnit.SECONDS));
        assertEquals(3, child.exitValue());
    }

    @Test
    void terminateRequestNamesThisInstanceAndTheTarget() {
        File.safeMakeDirs("C:\\CROSSUPD");
        App0.terminateCROSSLibraryInstances("OTHER_ID");
        // The file holds the requester's instance id, a newline, and then the target id.
        assertEquals(App0.getMyInstanceID() + "\nOTHER_ID", File.readEntireFileNoNull(new File(TERMINATE)));
        File.safeDelete(TERMINATE);
    }
}
