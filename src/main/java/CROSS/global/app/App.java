/*
 * Serves as the shared base for application objects: the first construction in a class loader
 * fixes the app name, registers one JVM shutdown hook that logs the exit, and creates the shared
 * terminate-file detector. initShutdownDetection then runs the detector's one-time startup, which
 * may terminate other instances and clear the file. It adds the given caller to a static chain and
 * installs one handler for several OS signals. Optionally it schedules a watchdog that polls the
 * file every 1.5 s. When the file's text names this instance or TERMINATE_ALL, the watchdog raises
 * the shutting-down flag, stops new executor tasks and interrupts threads. All of this state is
 * held in static fields and shared by every App instance.
 */
package CROSS.global.app;

import CROSS.global.Os;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.local.interf.IApp;
import CROSS.os.filesystem.File;

import java.util.concurrent.TimeUnit;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public abstract class App extends App0 implements IApp {
        
    /**
     * Allocated in init with one slot per parm constant and read by getParm through a constant's
     * ordinal; each slot stays null until something assigns it.
     */
    protected String[] parms;
    
    /**
     * The declaration order fixes each constant's index into parms, so reordering or inserting
     * constants changes which slot every constant reads.
     */
    public static enum parm {
        serverIPaddr, startPort, stopPort, SMTPPassword, DebugTimeout, CRCForJavaInstaller, KeepAliveTimeout, enableJetty_AS
    }    
    
    /**
     * Static, so only the first App created registers a hook, however many instances follow.
     */
    private static Thread tShutDownHook = null;    
    
    /**
     * Set by the first constructor that runs; later constructors, even with a different name,
     * leave it unchanged.
     */
    private static String appName=null;    
    
    /**
     * Without a name, the app name falls back to the executable's path and file name.
     */
    public App() {
        if (appName==null) {
            appName=App0.getMyExePathAndFileName();
        }
        init();
    }

    public App(String appName) {
        if (App.appName==null) {
            App.appName=appName;
        }
        init();
    }
    
    public static boolean app_initialized() {
        return App0.app_initialized();
    }


    /**
     * One detector per class loader, created lazily by enableShutdownDetector; every App
     * constructor creates it through init.
     */
    private static volatile ShutdownSignallingDetector ssd = null;
    /**
     * Expects ssd to exist already; with checking off, isBeingSignalled and signallingForMe return
     * false and clear the sticky signal flag.
     */
    public static void disableShutdownDetector() {
        ssd.enableFileChecking(false);
    }

    public static void enableShutdownDetector() {
        if (ssd==null) {
            ssd = new ShutdownSignallingDetector();
        }
    }

    /**
     * Runs from both constructors, so parms is reallocated per instance while the hook and the
     * detector are created only once.
     */
    private void init() {
        parms = new String[parm.values().length];

        // The hook only logs the app name and a 15-frame stack trace; it does not delay or change
        // the shutdown.
        if (tShutDownHook==null) {
            tShutDownHook = new Thread() {
                @Override
                public void run() {
                    LOGGER.warn("{} is terminating...--{}", appName, Strings.shortStackTrace(15));
                }
            };
            Runtime.getRuntime().addShutdownHook(tShutDownHook);
        }

        enableShutdownDetector();
        // The lowercased executable name is used only in the debug log below.
        String exename = getMyExeName().toLowerCase();
        LOGGER.debug("jsmooth.Native.isAvailable=="+isJsmoothNativeAvailable());
        LOGGER.debug("inServerMode: "+(isInServerMode()?"YES":"NO")+" ( "+exename+" ) ");
    }

    @Override
    public boolean isServerSideClient() {
        return false;
    }
    
    /**
     * Accepts any Enum and uses only its ordinal: parm.KeepAliveTimeout (ordinal 6) reads
     * parms[6], while an ordinal of 8 or more throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public final String getParm(Enum parm) {
        return parms[parm.ordinal()];
    }
    
    @Override
    public boolean isInstallUtility() { 
        return false;
    }


    /**
     * Head of the caller chain that the signal handler notifies for TERM, INT, QUIT and ABRT.
     */
    private static SignalHandledCaller shc = null;

    /**
     * A null argument is ignored, so the existing chain is kept.
     */
    private static void setSignalHandledCaller(SignalHandledCaller shc) {
        if (shc != null) {
            App.shc = shc;
        }
    }
    
    /**
     * Requires ssd to have been created first, which the constructor guarantees for any App
     * instance.
     */
    private static void initTerminateTracking(final boolean installing) {
        ssd.init(installing);
    }

    // Watches C:\CROSSUPD\terminate.txt for changes that request a shutdown
    private static class ShutdownSignallingDetector {
        /**
         * Deleted in the static block when the class is first loaded, so a terminate file left
         * from an earlier run does not count as a signal.
         */
        static final File f = new File("C:\\CROSSUPD\\terminate.txt");
        /**
         * Counts calls to init, so the cleanup of other instances runs only on the first call.
         */
        static int initShutdownCounter = 0;
        
        static {
            File.safeDelete(f);
        }        
        /**
         * Snapshot of the file from the previous poll. It starts as absent, zero time, zero length
         * and empty text, which matches the file just deleted.
         */
        static boolean existed = false;
        static long lastModified = 0;
        static long length = 0;
        static String contents = "";
        /**
         * Sticky flag that stays true after a change is seen, until signallingForMe finds no match
         * or checking is turned off.
         */
        static volatile boolean haveBeenSignaled = false;
        static volatile boolean checkingTerminationFile = true;

        public ShutdownSignallingDetector() {
        }

        /**
         * On the first call only, under Wine or when not elevated and in the running location, the
         * ignore file is deleted. Outside Wine, other library instances are terminated, except
         * this one's elevator, and the code waits 3 s. The terminate file is then deleted. When
         * not installing, the instance ID is appended twice, 200 ms apart.
         */
        public final void init(final boolean installing) {
            if (initShutdownCounter++==0) {
                if ((Os.isWine()) || (!inElevatedProcess() && inRunningLocation())) {
                    File.safeDelete("C:\\crossupd\\ignoreInitTerminate.txt");
                    if (!Os.isWine()) {
                        try {
                            String matchServerInstance = "";
                            if (!installing) {
                                matchServerInstance += "\n"+getMyInstanceID();
                                Threading.mesleep(200,true,true);
                            }
                            matchServerInstance += "\n"+getMyInstanceID();
                            terminateCROSSLibraryInstancesExcludingMyElevator(matchServerInstance);
                        } catch (Throwable e) {
                            LOGGER.error("",e);
                        }
                        Threading.mesleep(3000,false,false);
                    }
                    File.safeDelete("C:\\CROSSUPD\\terminate.txt");
                }
            }
            // Takes a fresh snapshot after the cleanup, so later polls compare against the file as
            // it now stands; a change found here still sets the sticky flag.
            isBeingSignalled();
        }

        /**
         * Returns true if a change was seen earlier and not yet cleared, and polls again only when
         * none was.
         */
        public final boolean hasBeenSignalled() {
            return haveBeenSignaled||isBeingSignalled();
        }
        
        /**
         * Compares existence, modification time, length and text with the last snapshot and
         * reports the first difference. The finally block always stores the new snapshot, so each
         * change is reported by one poll only. For example, creating the file returns true once,
         * and the next unchanged poll returns false.
         */
        public final boolean isBeingSignalled() {
            if (!checkingTerminationFile) {
                haveBeenSignaled=false;
                return false;
            }
            boolean exists = f.safeExists(false);
            long newLastModified = File.lastModified(f);
            long newLength = File.length(f);
            // When the file is absent the old text is kept, so a deletion shows up through
            // existence, time or length but not through the text.
            String newContents = contents;
            if (exists) {
                newContents = File.readEntireFileNoNull(f);
            }
            
            try {
                if (existed != exists) {
                    haveBeenSignaled=true;
                    LOGGER.debug("Signalled");
                    return haveBeenSignaled;
                }
                if (lastModified != newLastModified) {
                    haveBeenSignaled=true;
                    LOGGER.debug("Signalled");
                    return haveBeenSignaled;
                }
                if (length != newLength) {
                    haveBeenSignaled=true;
                    LOGGER.debug("Signalled");
                    return haveBeenSignaled;
                }
                if (contents.compareTo(newContents) != 0) {
                    haveBeenSignaled=true;
                    LOGGER.debug("Signalled");
                    return haveBeenSignaled;
                }
            } finally {
                existed = exists;
                lastModified = newLastModified;
                length = newLength;
                contents = newContents;
            }
            return false;
        }

        /**
         * Waits for the text to stop changing and matches it by substring, so any text containing
         * this ID or TERMINATE_ALL triggers. On no match the flag is cleared, and the watchdog
         * then waits for the next change.
         */
        public final boolean signallingForMe(final String instanceID) {
            if (!checkingTerminationFile) {
                haveBeenSignaled=false;
                return false;
            }
            String txt = getText();
            if ((txt.contains(instanceID))||(txt.contains("TERMINATE_ALL"))) {
                LOGGER.warn("Signalled--{}", Strings.shortStackTrace(15));
                return true;
            }            
            haveBeenSignaled=false;
            return false;
        }

        /**
         * Polls every 100 ms while the file keeps changing, stopping when a poll sees no change or
         * mesleep returns true, then returns the text from the last poll.
         */
        public final String getText() {
            while (isBeingSignalled()&&(!Threading.mesleep(100,false,true)));
            return contents;
        }

        private void enableFileChecking(final boolean b) {
            checkingTerminationFile = b;
            if (!checkingTerminationFile) {
                haveBeenSignaled=false;
            }
        }
        
    }

    /**
     * Stores the return code before handing off to the superclass exit with true.
     */
    @Override
    public int exit(final int retcode) {
        LOGGER.warn("App.exit()... retcode: {}--{}", retcode, Strings.shortStackTrace(8));
        this.retcode=retcode;
        return super.exit(retcode, true); 
    }

    /**
     * Serializes initShutdownDetection so concurrent callers cannot interleave chain updates and
     * handler installation.
     */
    private static final Object shutdownDetect_sync = new Object();
    @Override
    public final void initShutdownDetection(final boolean startTerminateTxtMonitor, final SignalHandledCaller shc, final boolean installing) {
        synchronized (shutdownDetect_sync) {
            if (shc == null) {
                throw new NullPointerException();
            }
            initTerminateTracking(installing);

            // The new caller has the existing chain appended to it, and the result becomes the
            // stored chain.
            setSignalHandledCaller(
                    shc.appendToChain(App.shc)
             );
            // TERM, INT, QUIT and ABRT notify the caller chain; the other registered signals
            // (TSTP, XCPU, HUP, ILL) call exit(0) on the current app.
            SignalHandler handler = new SignalHandler() {
                public void handle(Signal sig) {
                    LOGGER.debug("Signal: {}", sig.getName());
                    final String s = sig.getName().toUpperCase();
                    if ((s.equals("TERM")) || (s.equals("INT")) || (s.equals("QUIT")) || (s.equals("ABRT"))) {
                        if (App.shc != null) {
                            App.shc.signalledShutdownOnRegisteredCallers(false);
                        }
                    } else {
                        App0.getApp().exit(0);
                    }
                }
            };
            // Each signal is registered in its own try block, because Signal.handle throws for
            // signals that the platform lacks or the JVM reserves; one failure must not skip the
            // rest.
            try {
                Signal.handle(new Signal("TSTP"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("XCPU"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("HUP"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("INT"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("TERM"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("QUIT"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("ABRT"), handler);
            } catch (Throwable t) {
            }
            try {
                Signal.handle(new Signal("ILL"), handler);
            } catch (Throwable t) {
            }
            if (startTerminateTxtMonitor) {
                final Runnable runWatchForTerminate = new Runnable() {
                    @Override
                    public void run() {
                        // ssd is normally already set by the constructor.
                        if(ssd==null){
                            return;
                        }
                        try {
                            // Most runs return here, because nothing has changed since the last
                            // poll.
                            if (!ssd.hasBeenSignalled()) {
                                return;
                            }
                            if (ssd.signallingForMe(getMyInstanceID())) {
                                LOGGER.info("Shutting Down >> My instanceID: {}", getMyInstanceID());
                                // Raises the flag before stopping executors and interrupting
                                // threads, so interrupted code can see that the interrupt means
                                // shutdown.
                                Threading.setShuttingDownFlag(true);                                   
                                Threading.getExecutor().shutdown(); //stops new tasks only
                                Threading.getTimedExecutor().shutdown(); //stops new tasks only
                                try {
                                    Thread.currentThread().getThreadGroup().interrupt();
                                } catch (Throwable t) {
                                }
                                try {
                                    Thread.currentThread().getThreadGroup().interrupt();
                                } catch (Throwable t) {
                                }
                                try {
                                    Thread.currentThread().getThreadGroup().interrupt();
                                } catch (Throwable t) {
                                }
                                Threading.interruptAllThreads(false);
                                LOGGER.info("terminate.txt found or other shutdown happening--exiting thread");
                                return;
                            } else {
                                LOGGER.debug("Continuing >> My instanceID: {}", getMyInstanceID());
                            }
                        } catch (Throwable t) {
                            LOGGER.error("",t);
                        }
                    }
                };
                try {
                    // Runs first at once, then 1500 ms after each run ends. The run body catches
                    // all Throwables itself, so an exception cannot cancel the schedule.
                    Threading.getTimedExecutor().scheduleWithFixedDelay(runWatchForTerminate, 0, 1500, TimeUnit.MILLISECONDS); //watchdog
                } catch (Throwable t) {
                        LOGGER.error("",t);
                }
            }
        }
    }
    
    /**
     * Reads nothing and reports failure; AppClient and AppUtility_CLI override it to throw
     * instead.
     */
    @Override
    public boolean readProperties(String s) { return false; }

    @Override
    public ClassLoader getClassLoader() {
        return this.getClass().getClassLoader();
    }
}
