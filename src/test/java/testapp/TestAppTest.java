/*
 * Checks that the client harness becomes the global App and is reused for later harness requests,
 * and that windowsEscapeQuoting escapes only bare quotes.
 */
package testapp;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.app.App;
import CROSS.local.interf.IApp;

import org.junit.jupiter.api.Test;

class TestAppTest {

    @Test
    void clientHarnessIsTheAppInTestMode() throws Exception {
        IApp app = TestApp.app(TestApp.HARNESS_TYPE.HT_CLIENT);
        assertTrue(TestApp.isTestAppInstance(app));
        assertSame(app, App.getApp());
        assertTrue(app.inTestMode());
        // A later request, even for the server type, returns the existing instance.
        assertSame(app, TestApp.app(TestApp.HARNESS_TYPE.HT_SERVER));
        TestApp.manualExperimental(new String[0]);
        assertEquals(0, app.getReturnCode());
        assertFalse(TestApp.isTestAppInstance(null));
    }

    @Test
    void windowsEscapeQuotingEscapesEachQuoteOnce() {
        assertEquals("\\\"T\\\"E", TestApp.windowsEscapeQuoting("\"T\"E"));
        // Here the quote already follows a backslash, so the string comes back unchanged.
        assertEquals("\\\"T", TestApp.windowsEscapeQuoting("\\\"T"));
    }
}
