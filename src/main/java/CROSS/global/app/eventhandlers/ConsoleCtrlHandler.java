/*
 * Hooks Windows console control events through JNA so that Ctrl-C, Ctrl-Break, window close,
 * logoff and shutdown drive the application's shutdown path. The static initializer binds kernel32
 * once, and only on Windows. registerConsoleEventHandler builds one callback, keeps it in a static
 * field and hands it to SetConsoleCtrlHandler; unregisterConsoleEventHandler removes it. When
 * kernel32 is null, both paths skip the native call.
 */
package CROSS.global.app.eventhandlers;

import CROSS.global.CROSSuncaughtExceptionHandler;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.log.LogInit;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.io.PrintStream;

import org.apache.logging.log4j.Logger;

public class ConsoleCtrlHandler {  
    
    static final Logger LOGGER = LogInit.getLogger();
    /**
     * Null off Windows, after a failed load, or after unregistering; each native call below checks
     * it first.
     */
    private static Kernel32Usage kernel32;
    /**
     * Held statically so the JNA callback object stays reachable while Windows holds a pointer to
     * it, and so only one callback is ever built at a time.
     */
    private static Kernel32Usage.HandlerRoutine consoleEventHandler = null;

    private static final PrintStream out = System.out;
    
    static {
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        if (Os.isWindows()) {
            try {
                // Reading INSTANCE loads kernel32 through JNA; an UnsatisfiedLinkError is only
                // logged and leaves kernel32 null.
                kernel32 = Kernel32Usage.INSTANCE;
            } catch (UnsatisfiedLinkError e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }
    
    @SuppressWarnings({"unused", "SleepWhileInLoop", "CallsThreadYield"})
    public static void registerConsoleEventHandler() {
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        registerWindowsConsoleEventHandler();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public interface Kernel32Usage extends StdCallLibrary {

        Kernel32Usage INSTANCE = (Kernel32Usage) Native.loadLibrary("kernel32", Kernel32Usage.class);

        interface HandlerRoutine extends StdCallLibrary.StdCallCallback {

            boolean callback(WinDef.DWORD dwCtrlType);
        }

        // Passing true for add installs the routine and false removes it; a nonzero return means
        // success, and the callers here do not read it.
        int SetConsoleCtrlHandler(HandlerRoutine handler, boolean add);
    }
    
    @SuppressWarnings({"ConstantConditions", "SpellCheckingInspection", "SleepWhileInLoop", "CallToThreadYield"})
    private static void registerWindowsConsoleEventHandler() {
        out.println("BEFORE SetConsoleCtrlHandler()");
        // Built once; a later call registers the same object again.
        if (consoleEventHandler == null) {
            consoleEventHandler = new Kernel32Usage.HandlerRoutine() {
                public static final int CTRL_C_EVENT = 0;
                public static final int CTRL_BREAK_EVENT = 1;
                public static final int CTRL_CLOSE_EVENT = 2;
                public static final int CTRL_LOGOFF_EVENT = 5;
                public static final int CTRL_SHUTDOWN_EVENT = 6;
                
                int count;

                @Override
                public boolean callback(WinDef.DWORD event_id) {
                    out.println("Console Handler: " + event_id.intValue() + ", total: " + ++count);
                    if (App0.app_initialized()) {
                        LOGGER.debug("Console Shutdown Event: {}--{}", event_id,Strings.shortStackTrace(8));
                    }
                    // Each listed code raises the shutdown flag and interrupts threads; any other
                    // code only logs a warning, and only once the app is initialized.
                    switch (event_id.intValue()) {

                        case CTRL_C_EVENT:
                        case CTRL_BREAK_EVENT:
                        case CTRL_CLOSE_EVENT:
                        case CTRL_LOGOFF_EVENT:
                        case CTRL_SHUTDOWN_EVENT:
                            Threading.setShuttingDownFlag(true);
                            Threading.interruptAllThreads(false);
                            break;
                        default:
                            if (App0.app_initialized()) {
                                LOGGER.warn("WARNING!!  Untrapped Console Shutdown Event Detected: {}--{}", event_id, Strings.shortStackTrace(8));
                            }
                            break;
                    }
                    

                    // Close, logoff and shutdown (codes 2, 5, 6) also unregister and run
                    // Threading.shutdown; Ctrl-C (0) and Ctrl-Break (1) stop after the flag and
                    // interrupts.
                    switch (event_id.intValue()) {

                        case CTRL_CLOSE_EVENT:
                        case CTRL_LOGOFF_EVENT:
                        case CTRL_SHUTDOWN_EVENT:
                            ConsoleCtrlHandler.unregisterConsoleEventHandler();
                            Threading.shutdown();
                            break;
                        default:
                            break;
                    }                    
                    // Returning true tells Windows the event is handled, so the default handler,
                    // which would end the process on Ctrl-C, is not called.
                    return true;
                }

                @Override
                protected void finalize() throws Throwable {
                    if (kernel32 != null) {
                        kernel32.SetConsoleCtrlHandler(this, false);
                    }
                    consoleEventHandler = null;
                    super.finalize();
                }
            };
        }
        if (consoleEventHandler != null) {
            if (kernel32 != null) {
                kernel32.SetConsoleCtrlHandler(consoleEventHandler, true);
            }
            out.println("SetConsoleCtrlHandler() HAS BEEN SET");
        }
    }

    public static void unregisterConsoleEventHandler() {
        if (consoleEventHandler != null && kernel32 != null) {
            kernel32.SetConsoleCtrlHandler(consoleEventHandler, false);
            // Once kernel32 is cleared, later registrations in this process skip the native call.
            kernel32 = null;
        }
        consoleEventHandler = null;
    }


}
