/*
 * Checks Os on a non-Windows host. Paths under system.c_root and system.o_root map to and from C:
 * and O:, and UNC paths map to smb. Windows environment defaults hold here too.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OsTest {

    /**
     * Read from JVM properties; if unset the value is null, and the expected paths would start
     * with "null".
     */
    private static final String C = System.getProperty("system.c_root");
    private static final String O = System.getProperty("system.o_root");

    @Test
    void detectsTheOperatingSystem() {
        assertFalse(Os.isWindows());
        assertFalse(Os.isWine());
        // The expected text joins name and version with " (tm)" and two spaces.
        assertEquals(System.getProperty("os.name") + " (tm)  " + System.getProperty("os.version"), Os.osver());
        assertFalse(Os.is64BitWindows());
        assertEquals("", Os.getOSEdition2());
    }

    @Test
    void mapsPathsBothWays() {
        assertEquals(C + "/dir/f.txt", Os.compatFilePath("C:\\dir\\f.txt"));
        // The drive letter matches without regard to case: o: maps to the O root.
        assertEquals(O + "/x/y.txt", Os.compatFilePath("o:\\x\\y.txt"));
        assertEquals("smb://server/share/f", Os.compatFilePath("\\\\server\\share\\f"));
        assertEquals("C:\\dir\\f.txt", Os.windowsCompatFilePath(C + "/dir/f.txt"));
        assertEquals("O:\\x\\y.txt", Os.windowsCompatFilePath(O + "/x/y.txt"));
    }

    @Test
    void launchesGoThroughWineOutsideItsMode() {
        // A path under the C root goes back to Windows form, with wine put in front; an array
        // already starting with wine is returned as is.
        assertArrayEquals(new String[] {"wine", "C:\\app.exe", "arg"}, Os.optWINEenv(new String[] {C + "/app.exe", "arg"}));
        String[] already = {"wine", "x.exe"};
        assertArrayEquals(already, Os.optWINEenv(already));
    }

    @Test
    void environmentVariablesWithDefaults() {
        assertEquals("dflt", Os.getSystemEnvVar("CROSS_TEST_UNSET_VARIABLE", "dflt"));
        // The real value is expected trimmed.
        assertEquals(System.getenv("PATH").trim(), Os.getSystemEnvVar("PATH", "dflt"));
        // Windows defaults are returned even though this host is not Windows.
        assertEquals("C:", Os.getSystemDrive());
        assertEquals("cmd.exe", Os.getComSpec());
    }
}
