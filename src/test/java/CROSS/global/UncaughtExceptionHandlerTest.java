/*
 * Installs the library's default uncaught-exception handler and checks, in the captured log, that
 * an exception escaping a plain thread is reported with its message and thread name.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.LogCapture;

import java.util.List;

import org.junit.jupiter.api.Test;

class UncaughtExceptionHandlerTest {

    @Test
    void uncaughtExceptionReachesTheInstalledHandler() throws Exception {
        List<String> logged = LogCapture.start();

        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        // Installing the handler also sets a NullSecurityManager.
        assertTrue(System.getSecurityManager() instanceof NullSecurityManager);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CROSSuncaughtExceptionHandler);
        // Reading a property must not throw while that manager is in place.
        System.getProperty("user.home");

        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "thrower");
        t.start();
        t.join();
        assertTrue(logged.contains("UNHANDLED ERROR: boom on thread: thrower"), logged.toString());
    }
}
