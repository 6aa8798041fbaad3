/*
 * Checks the App0 singleton as seen through AppClient: which instance stays registered, its paths
 * and ids, the debug switch with its timeout and marker file, and property loading and filtering.
 * FIRST is built when the class loads, before any test runs, so it is the instance that every
 * later construction must leave registered.
 */
package CROSS.global.app;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.Os;
import CROSS.os.filesystem.File;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AppTest {

    private static final AppClient FIRST = new AppClient();

    @Test
    void constructedAppIsTheAppFoundAgain() {
        new AppClient();
        // Constructing a second AppClient does not replace the first one as the registered app.
        assertSame(FIRST, App0.getApp());
        assertTrue(App0.app_initialized());
        assertFalse(FIRST.inTestMode());
        assertEquals(Os.compatFilePath("C:\\CROSSUPD\\"), App0.getMyExePath());
        assertTrue(App0.getMyExePathAndFileName().endsWith("CROSSLibrary.exe"));
        assertSame(App0.getMyInstanceID(), App0.getMyInstanceID());
        // Each call returns one more than the previous call. The left operand is evaluated first,
        // so it is the smaller value.
        assertEquals(App0.getNextPID() + 1, App0.getNextPID());
    }

    @Test
    void debugSwitchAndTimeout() throws Exception {
        AppClient app = new AppClient();
        assertFalse(app.isDebuggingForced());
        // disableDebugging returns true when debugging was on, and restoreDebugStatus(true) turns
        // it on again.
        assertTrue(app.disableDebugging());
        assertFalse(app.isDebuggingEnabled());
        app.restoreDebugStatus(true);
        assertTrue(app.isDebuggingEnabled());
        // A 50 ms timeout switches debugging off, and the 500 ms sleep leaves ample time for that.
        app.setDebugTimeout(50, true);
        Thread.sleep(500);
        assertFalse(app.isDebuggingEnabled());
    }

    @Test
    void markerFileForcesDebugging() {
        File.safeMakeDirs("C:\\cross_jv");
        // The enableDebug.txt marker forces debugging, so it stays enabled even after
        // disableDebugging. The finally block removes the marker so that other tests see debugging
        // unforced.
        File.writeToFile("", new File("C:\\cross_jv\\enableDebug.txt"), "on");
        try {
            AppClient app = new AppClient();
            app.disableDebugging();
            assertTrue(app.isDebuggingForced());
            assertTrue(app.isDebuggingEnabled());
        } finally {
            File.safeDelete("C:\\cross_jv\\enableDebug.txt");
        }
    }

    @Test
    void propertiesParsedFromClasspathFile() {
        Properties p = App0.getPropsFrom("/parse-test.properties");
        assertEquals("1", p.getProperty("a"));
        assertEquals("2", p.getProperty("b"));
        // Only the first = separates key from value, so c keeps x=y.
        assertEquals("x=y", p.getProperty("c"));
        assertEquals(3, p.size());
        assertEquals("on", App0.getProperty("system.cross.parsetest"));
        assertThrows(IllegalArgumentException.class, () -> App0.getPropsFrom("/no-such.properties"));

        // Keys matching the regex [ab] remain, so a and b are kept and c is dropped.
        Properties f = App0.filterProperties(p, "[ab]");
        assertEquals(2, f.size());
        assertEquals("dflt", App0.getProperty("cross.unset", "dflt"));
        // An empty key or a null value is refused with false.
        assertFalse(App0.setProperty("", "v"));
        assertFalse(App0.setProperty("k", null));
        assertTrue(App0.setProperty("cross.set", "v"));
        assertEquals("v", App0.getProperty("cross.set"));
    }
}
