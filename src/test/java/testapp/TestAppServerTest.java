/*
 * Checks that the server harness is a TestApp instance in both server and test mode, that exit
 * only returns its code, and that SQL Server connections are refused.
 */
package testapp;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.local.interf.IApp;

import org.junit.jupiter.api.Test;

class TestAppServerTest {

    @Test
    void serverHarnessComesFromTheSpringConfiguration() throws Exception {
        IApp app = TestApp.app(TestApp.HARNESS_TYPE.HT_SERVER);
        assertTrue(TestApp.isTestAppInstance(app));
        assertTrue(app.isInServerMode());
        assertTrue(app.inTestMode());
        // exit hands back its argument and control returns here, so the test keeps running.
        assertEquals(5, app.exit(5));
        assertThrows(UnsupportedOperationException.class, app::getSQLServerConnection);
    }
}
