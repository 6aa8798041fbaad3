/*
 * Acts as the abstract base for the application object and holds the static state the rest of the
 * program reads. Class loading installs a NullSecurityManager when none is set, registers a
 * console handler on Windows and turns off URLConnection caching by default. The constructor
 * registers the first instance as the global app, copies an optional "<exe>.properties" file into
 * the system properties, starts the executors, records the executable's timestamp and calls init.
 * The executable path and name, instance ID, Spring context, debug flag and timeout task are
 * static fields, filled lazily on first use and shared by every instance. exit() winds down the
 * Threading executors and can end the JVM.
 */
package CROSS.global.app;

import CROSS.global.CROSSuncaughtExceptionHandler;
import CROSS.global.NullSecurityManager;
import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.eventhandlers.ConsoleCtrlHandler;
import CROSS.global.classloaders.ClassLoading;
import CROSS.global.swing.DeadlockFinder;
import CROSS.local.interf.IApp;
import CROSS.log.LogInit;
import CROSS.nativelibs.Kernel32;
import CROSS.nativelibs.NativeLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jsmooth.Native;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public abstract class App0 implements IApp {

    /**
     * One logger shared by every static and instance method here.
     */
    final static Logger LOGGER = LogInit.getLogger();
    /**
     * Guards both the one-time creation of the Spring context and the first assignment of app.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so the unsynchronized first check in getContext sees a context another thread
     * published.
     */
    public static volatile ApplicationContext ctx = null;
    public static final String DEFAULT_C_PATH = "/drive_c";
    public static final String DEFAULT_O_PATH = "/drive_c/shared";
    /**
     * Filled lazily by initMyExeNameAndPath; myPath ends with a backslash before conversion so
     * getMyExePathAndFileName can simply append the name.
     */
    private static volatile String myPath = null, myExeName = null;
    private static volatile String instanceID = null;
    /**
     * Null until setMode is called, in which case isInstalling reports false.
     */
    private static volatile runmode runMode;
    static {
        if( System.getSecurityManager() == null )
        {
            // Any failure to install the security manager is ignored and startup continues.
            try { System.setSecurityManager(new NullSecurityManager()); } catch( Throwable t ) {}
        }
        if( Os.isWindows() ) {
            ConsoleCtrlHandler.registerConsoleEventHandler();
        }
        try {
            // setDefaultUseCaches is a default shared by all URLConnections, so clearing it
            // through this one file URL disables caching for every later connection; URL or I/O
            // errors are ignored.
            new URL(Os.compatFilePath("file://C:/")).openConnection().setDefaultUseCaches(false);
        } catch (MalformedURLException ex) {} catch (IOException ex) {}
        // The DEBUG field's own initializer further down also sets true, so debugging starts
        // enabled either way.
        DEBUG = true;
    }
    /**
     * Created at most once, by init, and only when the management classes load.
     */
    private static DeadlockFinder df;
    /**
     * Keeps only entries whose key matches the regex in full; for example, "db\\..*" keeps
     * "db.url" but not "x.db.url". Keys must be Strings, since each is cast to CharSequence.
     */
    public static Properties filterProperties( Properties p, String matcher ) {
        Properties fp = new Properties();
        Pattern pt = Pattern.compile(matcher);
        for( Map.Entry e : p.entrySet() ) {
            if( pt.matcher((CharSequence) e.getKey()).matches() ) {
                fp.put(e.getKey(), e.getValue());
            }
        }
        return fp;
    }
    /**
     * Parses a classpath resource line by line with its own rules rather than Properties.load: '#'
     * starts a comment, blank lines and lines without '=' are dropped, and "system." keys go to
     * the JVM properties. Throws IllegalArgumentException if the resource is not found.
     */
    public static Properties getPropsFrom( String runtimeproperties ) {
        Properties p = new Properties();
        // Looked up relative to App0's package unless the name starts with '/'; the fallback
        // through Class.class searches the system class loader's resources.
        InputStream is = App0.class.getResourceAsStream(runtimeproperties);
        if( is == null ) {
            is = Class.class.getResourceAsStream(runtimeproperties);
        }
        if( is == null ) {
            throw new IllegalArgumentException("Error loading properties from: " + runtimeproperties);
        }
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        try {
            String s;
            String[] kv;
            while( (s = br.readLine()) != null ) {
                // The line is split on '#' and only the first piece is kept, so anything after a
                // '#' is ignored.
                kv = Strings.pad4split(s).split("#");
                kv[0] = kv[0].trim();
                if( kv[0].length() == 0 ) continue;
                String s2 = kv[0];
                // The key is the trimmed text before the first '='; for "a = b=c" the key is "a".
                kv = Strings.pad4split(kv[0]).split("=");
                Strings.trimAry(kv);
                if( kv.length > 1 ) {
                    // The value is the comment-stripped text s2 after the first '=', trimmed, so
                    // it keeps any '=' inside it.
                    s = s2.substring(s2.indexOf('=') + 1).trim(); // one for the =
                    // A key starting with "system." (any case) is written to the JVM system
                    // properties under its full name, so "system.foo=bar" sets system.foo=bar
                    // and never reaches the returned Properties.
                    if( s2.toLowerCase().startsWith("system.") ) {
                        System.getProperties().put(kv[0], s);
                    } else {
                        p.put(kv[0], s);
                    }
                }
            }
        } catch( IOException e ) {
            // Read errors are rethrown unchecked; the finally block still closes the reader chain
            // from the outermost wrapper inward.
            throw new RuntimeException(e);
        } finally {
            br = Streams.close(br);
            isr = Streams.close(isr);
            is = Streams.close(is);
        }
        return p;
    }
    /**
     * Reports whether this process's executable is C:\CROSSUPD\CROSSLIBRARY.EXE by comparing
     * canonical files. The path is upper-cased first so it can match the upper-case target. An
     * IOException from canonicalization reaches the caller.
     */
    public static boolean isClientSideInLocation() throws IOException {
        LOGGER.debug("debug");
        String s = getMyExePathAndFileNameEXPANDED().toUpperCase();
        LOGGER.debug("debug: {}", s);
        java.io.File f = new java.io.File(s).getCanonicalFile();
        java.io.File fCompCL = new CROSS.os.filesystem.File("C:\\CROSSUPD\\CROSSLIBRARY.EXE").getCanonicalFile();
        boolean isSame = f.equals(fCompCL);
        if( !isSame ) {
            LOGGER.debug("IN: {} != ET: {}", f.getCanonicalPath(),  fCompCL.getCanonicalPath());
        }
        return isSame;
    }
    public static ApplicationContext getContext() {
        // Uses the default Spring XML configuration on the classpath.
        return getContext("/newSpringXMLConfig.xml");
    }
    /**
     * Builds the context once under double-checked locking. The path is only used by the first
     * successful call; later calls return the existing context whatever path they pass.
     */
    public static ApplicationContext getContext( String path ) {
        LOGGER.debug("getContext({}) --{}", path, Strings.shortStackTrace(10));
        if( ctx == null ) {
            synchronized( lock ) {
                if( ctx == null ) {
                    ctx= new ClassPathXmlApplicationContext(path);
                }
            }
        }
        return ctx;
    }
    /**
     * Returns true when the class cannot be found, fails its static initializer or fails to link.
     * Class.forName also initializes the class, so a successful check has already run its static
     * code. The warnings mention DeadlockFinder because init uses this check for it.
     */
    public static boolean classMissing( String sDepClass ) {
        try {
            Class cls = Class.forName(sDepClass);
            if( cls == null ) return true;
            return false;
        } catch( ClassNotFoundException cnfe ) {
            LOGGER.warn("Class missing: {} ... DeadlockFinder not initialized...", sDepClass);
            return true;
        } catch( ExceptionInInitializerError eiie ) {
            LOGGER.warn("ExceptionInInitializerError: {} ... DeadlockFinder not initialized...", sDepClass);
            LOGGER.warn("ExceptionInInitializerError detail: {} ... DeadlockFinder not initialized...", eiie);
            return true;
        } catch( LinkageError le ) {
            LOGGER.warn("LinkageError: {} ... DeadlockFinder not initialized...", sDepClass);
            LOGGER.warn("LinkageError detail: {} ... DeadlockFinder not initialized...", le);
            return true;
        }
    }

    /**
     * Default for the base class; subclasses may override this and the two checks below.
     */
    public boolean isWebApp( String webAppName ) {
        return false;
    }

    public boolean inJavaAppServer() {
        return false;
    }
    public boolean inJavaHttpServer() {
        return false;
    }

    /**
     * Guards only the increment, so concurrent callers each get a distinct number.
     */
    static final Object internalProcessID_sync = new Object();
    private static int internalProcessID = 0;
    /**
     * Each call returns the next counter value, negated in an elevated process; for example, the
     * third call returns 3, or -3 when elevated. inElevatedProcess also logs at info on every
     * call.
     */
    public static int getNextPID() {
        int i;
        synchronized( internalProcessID_sync ) {
            i = ++internalProcessID;
        }
        if( inElevatedProcess() ) {
            return -1 * i;
        }
        return i;
    }
    public enum runmode {

        RUNNING, INSTALLING
    }
    /**
     * Set once in the constructor from the executable's last-modified time.
     */
    private final Date lastModified;
    public final Date lastModified() {
        return lastModified;
    }
    /**
     * The mode must not be null: runMode is assigned before the log call dereferences it.
     */
    public static void setMode( App0.runmode mode ) {
        runMode = mode;
        LOGGER.debug("RunMode set to: {}", mode.toString());
    }

    /**
     * Besides the answer, logs a stack trace at trace level so callers of the check can be traced.
     */
    public static boolean isInstalling() {
        boolean b = (runMode == runmode.INSTALLING);
        LOGGER.debug("Installing?: ({})", (b ? "IN INSTALL MODE" : "NOT IN INSTALL MODE"));
        LOGGER.trace("trace", new Throwable("trace"));
        return b;
    }

    /**
     * A missing property becomes "", so the answer is true only for exactly "64".
     */
    public static boolean is64bitJVM() {
        if( 0 == getProperty("sun.arch.data.model", "").compareTo("64") ) {
            return true;
        }
        return false;
    }

    /**
     * Any Throwable, such as a missing native library, is treated as not available.
     */
    public static boolean isJsmoothNativeAvailable() {
        try {
            boolean avail = Native.isAvailable();
            if( !avail ) {
                LOGGER.warn("jsmooth.Native.isAvailable: " + avail);
            }
            return avail;

        } catch( Throwable t ) {
            LOGGER.warn("jsmooth.Native.isAvailable: false");
            return false;
        }
    }

    /**
     * Loads the named resource through the jar class loader, reads it with
     * Streams.readEntireInputStream, then points java.security.policy at that name. A missing
     * resource is only warned about; every other error is logged and swallowed.
     */
    public static void setJavaSecurityPolicyIfFound( String policyfilename ) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Whatever the context loader is, cl ends up as the jar class loader: it is replaced
            // whenever it is null or different.
            if( (cl == null) || (cl != ClassLoading.getJarClassLoader()) ) {
                cl = ClassLoading.getJarClassLoader();
            }
            if( cl == null ) {
                LOGGER.warn("Error -- Skipping Java Security Policy Config--{}", Strings.shortStackTrace(15));
                return;
            }
            InputStream is = cl.getResourceAsStream(policyfilename);
            if( is == null ) {
                LOGGER.warn("CLASS NOT FOUND:  {}", policyfilename);
            } else {
                Streams.readEntireInputStream(policyfilename, is);
                System.setProperty("java.security.policy", policyfilename);
            }
        } catch( Throwable t ) {
            LOGGER.error("", t);
        }
    }

    /**
     * Same steps as setJavaSecurityPolicyIfFound, but for java.security.properties; a missing
     * resource is skipped without a warning.
     */
    public static void setJavaSecurityPropertiesIfFound( String policyfilename ) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if( (cl == null) || (cl != ClassLoading.getJarClassLoader()) ) {
                cl = ClassLoading.getJarClassLoader();
            }
            if( cl == null ) {
                LOGGER.warn("Error -- Skipping Java Security Properties--{}", Strings.shortStackTrace(15));
                return;
            }
            InputStream is = cl.getResourceAsStream(policyfilename);
            if( is != null ) {
                Streams.readEntireInputStream(policyfilename, is);
                System.setProperty("java.security.properties", policyfilename);
            }
        } catch( Throwable t ) {
            LOGGER.error("", t);
        }
    }

    /**
     * Returns "" rather than null for an unset property.
     */
    public static String getProperty( String name ) {
        return getProperty(name, "");
    }

    public static String getProperty( String name, String replaceNullWith ) {
        String s = getPropertyAllowNull(name);
        if( s == null ) {
            return replaceNullWith;
        }
        return s;
    }

    /**
     * Returns null when the property is unset, but "" when the lookup throws, e.g. for a null name
     * (NullPointerException) or an empty name (IllegalArgumentException).
     */
    public static String getPropertyAllowNull( String name ) {
        try {
            return System.getProperty(name);
        } catch( Throwable t ) {
            LOGGER.error("Error in Globals.getProperty(" + name + ")", t);
            LOGGER.warn("Globals.getProperty({}) returning empty string", name);
            return "";
        }
    }

    /**
     * Rejects a null value, a null key or an empty key by returning false instead of throwing.
     * Returns true only after the property is set.
     */
    public static boolean setProperty( String key, String value ) {
        if( value == null ) {
            return false;
        }
        if( key == null ) {
            return false;
        }
        if( key.length() == 0 ) {
            return false;
        }
        try {
            System.setProperty(key, value);
            return true;
        } catch( Throwable t ) {
            LOGGER.error("", t);
            return false;
        }
    }

    /**
     * Logs the trust store setting and returns it, or "" when it is unset or cannot be read.
     */
    public static String showTrustStore() {
        String trustStore;
        try {
            trustStore = System.getProperty("javax.net.ssl.trustStore");
        } catch( Throwable e ) {
            LOGGER.error("", e);
            trustStore = null;
        }
        if( trustStore == null ) {
            LOGGER.debug("javax.net.ssl.trustStore is not defined");
            return "";
        } else {
            LOGGER.debug("javax.net.ssl.trustStore = {}", trustStore);
        }
        return trustStore;
    }

    /**
     * Same as showTrustStore, for javax.net.ssl.keyStore.
     */
    public static String showKeyStore() {
        String keyStore;
        try {
            keyStore = System.getProperty("javax.net.ssl.keyStore");
        } catch( Throwable e ) {
            LOGGER.error("", e);
            keyStore = null;
        }
        if( keyStore == null ) {
            LOGGER.debug("javax.net.ssl.keyStore is not defined");
            return "";
        } else {
            LOGGER.debug("javax.net.ssl.keyStore = {}", keyStore);
        }
        return keyStore;
    }
    /**
     * The process-wide application object, first set by the constructor and returned by getApp.
     */
    @Autowired(required = true)
    public static volatile IApp app;

    /**
     * Must run before code that relies on app, the executors or the override properties. Exe path
     * lookups here trigger initMyExeNameAndPath if it has not run yet.
     */
    public App0() {
        // The first application object constructed is the one getApp() returns.
        synchronized( lock ) {
            if( app == null ) {
                app = this;
            }
        }
        // Installed before the properties file is read, so failures on other threads from here on
        // reach the shared handler.
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        // NOW READ CUSTOM PROPERTIES FILE IF ONE EXISTS
        CROSS.os.filesystem.File propsFile
                = new CROSS.os.filesystem.File(getMyExePathAndFileNameEXPANDED() + ".properties");
        Properties p = new Properties();
        // A missing file is only a warning; p stays empty and nothing is overridden.
        if( !propsFile.exists() ) {
            LOGGER.warn("NO OVERRIDES MADE--No properties file exists for: {}", propsFile.getPath());
        } else {
            java.io.FileInputStream fis = null;
            try {
                fis = new java.io.FileInputStream(propsFile);
                // The loaded overrides are printed to stdout, and the whole system property set
                // after merging.
                p.load(fis);
                p.list(System.out);
            } catch( FileNotFoundException ex ) {
                LOGGER.warn("SXS properties file not found!", ex);
            } catch( IOException ex ) {
                LOGGER.warn("SXS properties file not found!", ex);
            } finally {
                fis = Streams.close(fis);
            }
        }
        // ADD THE LOADED PROPERTIES TO THE System's properties
        System.getProperties().putAll(p);
        System.getProperties().list(System.out);

        // SETUP THE THREADING HERE
        Threading.setupExecutors();
        // -1 means no debug timeout is configured; isDebuggingForced then leaves DEBUG unchanged.
        debugTimeoutPeriod = -1;
        showTrustStore();
        showKeyStore();
        // Uses the expanded path so short Windows names resolve to the real file.
        lastModified = new Date(CROSS.os.filesystem.File.lastModified(App0.getMyExePathAndFileNameEXPANDED()));
        // The constructor always asks init for the DeadlockFinder.
        App0.init(true);
    }

    /**
     * Can be called more than once: security manager and DeadlockFinder are only set up when
     * absent, and the other steps are repeated. The uncaught-exception handler is installed again
     * at several points.
     */
    public static void init( boolean setupDeadlockFinder ) {
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        if( System.getSecurityManager() == null ) {
            try {
                System.setSecurityManager(new NullSecurityManager());
            } catch( Throwable t ) {
            }
        }
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();

        // Caches successful host lookups for 60 seconds and failed ones for 10. Only the second
        // setting is inside the try, so an exception from the first leaves init.
        System.setProperty("networkaddress.cache.ttl", "60");
        try {
            System.setProperty("networkaddress.cache.negative.ttl", "10");
        } catch( Throwable t ) {
            LOGGER.error("Cannot set the property for networkaddress.cache.ttl", t);
        }

        // The constructor has already called this; init calls it again for callers that use init
        // directly.
        Threading.setupExecutors();
        if( setupDeadlockFinder ) {
            if( df == null ) {
                final String sDepClass1 = "java.lang.management.ManagementFactory";
                final String sDepClass2 = "sun.management.ManagementFactoryHelper";

                // Both management classes must load; the && stops at the first missing one, so
                // only that one is logged.
                if( (!classMissing(sDepClass1)) && (!classMissing(sDepClass2)) ) {
                    if( df == null ) {
                        try {
                            df = new DeadlockFinder();
                        } catch( NoClassDefFoundError ncde ) {
                            LOGGER.warn("Failed to create instance of DeadlockFinder--class lacking...continuing without it.", ncde);
                            df = null;
                        } catch( Error e ) {
                            LOGGER.warn("Failed to create instance of DeadlockFinder--not an error condition.", e);
                            df = null;
                        } catch( Throwable t ) {
                            LOGGER.warn("Failed to create instance of DeadlockFinder--not an error condition.", t);
                            df = null;
                        }
                    }
                }
            }
        }
        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        // Logs the OS version on Wine and on non-Windows systems; plain Windows only runs the
        // version check.
        if( Os.isWine() ) {
            LOGGER.info("WINE ENVIRONMENT, OS version info: {}", Os.osver());
        } else if( Os.isWindows() ) {
            Os.isVista_orBetter();
        } else {
            LOGGER.info("NOT WINDOWS ENVIRONMENT! {}", Os.osver());
        }
    }

    /**
     * Returns the previous DEBUG value so a caller can pass it back to restoreDebugStatus later.
     */
    @Override
    public boolean disableDebugging() {
        LOGGER.info("DISABLED DEBUGGING...", 6);
        boolean was = DEBUG;
        App0.DEBUG = false;
        return was;
    }

    @Override
    public boolean forceDebugging() {
        LOGGER.info("FORCED DEBUGGING ON...", 6);
        boolean was = DEBUG;
        App0.DEBUG = true;
        return was;
    }

    @Override
    public void restoreDebugStatus( boolean was ) {
        LOGGER.info("RESTORED DEBUGGING STATUS TO: " + was, 6);
        App0.DEBUG = was;
    }

    @Override
    abstract public int exit( final int retcode );

    /**
     * Deletes and rewrites C:\CROSSUPD\terminate.txt. If the ID contains TERMINATE_ALL the file
     * holds that upper-cased text and the executors are shut down; otherwise it holds this
     * instance's ID, a newline and the given ID. Errors are logged, and the call always ends with
     * a 3-second sleep.
     */
    public static void terminateCROSSLibraryInstances( String associatedInstanceID ) {
        LOGGER.warn(
                "Call to terminateCROSSLibraryInstances--{}", Strings.shortStackTrace(20));
        try {
            final CROSS.os.filesystem.File fTerminate = new CROSS.os.filesystem.File("C:\\CROSSUPD\\terminate.txt");
            CROSS.os.filesystem.File.safeDelete(fTerminate);
            // A null ID fails on the next line and the error is logged by the catch below.
            String checkParms = associatedInstanceID.toUpperCase();
            // The check is on the upper-cased text, so "terminate_all" also counts.
            final boolean terminatingAll = checkParms.contains("TERMINATE_ALL");
            if( terminatingAll ) {
                CROSS.os.filesystem.File.writeToFile("", fTerminate, checkParms);
            } else {
                // The targeted case writes the ID as given, not upper-cased.
                CROSS.os.filesystem.File.writeToFile("", fTerminate, getMyInstanceID() + "\n" + associatedInstanceID);
            }
            if( terminatingAll ) {
                Threading.shutdown();
            }
        } catch( Throwable t ) {
            LOGGER.error("", t);
        }
        Threading.mesleep(3000, false, false);
    }

    /**
     * Refuses a null or blank ID list and returns after a warning. Otherwise it passes the list
     * unchanged to terminateCROSSLibraryInstances.
     */
    public static void terminateCROSSLibraryInstancesExcludingMyElevator( final String associatedIDs ) {
        if( (associatedIDs == null) || (associatedIDs.trim().length() < 1) ) {
            LOGGER.warn(
                    "IGNORED: call to terminateCROSSLibraryInstancesExcludingMyElevator -- no filtering in-place...would terminate this process unintentionally!  (TODO: Use TERMINATE_ALL if this call is intentional.)--{}", Strings.shortStackTrace(20));
            return;
        }
        LOGGER.warn(
                "Call to terminateCROSSLibraryInstancesExcludingMyElevator!--{}", Strings.shortStackTrace(20));
        try {
            terminateCROSSLibraryInstances(associatedIDs);
        } catch( Throwable t ) {
            LOGGER.error("", t);
        }
    }

    @Override
    public int exit( final int retcode, final boolean forceDown ) {
        this.retcode = retcode;
        LOGGER.info("App0.exit()... retcode: {} forceDown: {}", retcode, forceDown, Strings.shortStackTrace(15));
        Threading.setShuttingDownFlag(true);
        if( forceDown ) {
            LOGGER.info("Forcing down child processes...", Strings.shortStackTrace(15));
            Os.terminateChildProcesses();
        }
        if( !Threading.getExecutor().isShutdown() ) {
            LOGGER.warn("ExecutorThreadPool Shutdown...--{}", Strings.shortStackTrace(8));
            Threading.getExecutor().shutdown();
        }
        if( !Threading.getTimedExecutor().isShutdown() ) {
            Threading.getTimedExecutor().shutdown();
        }
        final long start = System.currentTimeMillis();
        // The wait ends once more than 5 ms have passed since start. Since each pass sleeps 500
        // ms, the first check sleeps and the second breaks, so the wait is at most one sleep.
        while( (!Threading.getExecutor().isTerminated()) || (!Threading.getTimedExecutor().isTerminated()) ) {
            if( (System.currentTimeMillis() - start) > 5L ) {
                break;
            }
            Threading.mesleep(500, false, false);
        }
        // Tasks still running after the wait are interrupted through shutdownNow.
        if( !Threading.getTimedExecutor().isTerminated() ) {
            Threading.getTimedExecutor().shutdownNow();
        }
        if( !Threading.getExecutor().isTerminated() ) {
            LOGGER.warn("ExecutorThreadPool ShutdownNow...--{}", Strings.shortStackTrace(8));
            Threading.getExecutor().shutdownNow();
        }
        if( forceDown ) {
            forceDownJvm(retcode);
        }
        LOGGER.debug("App0.exit()...NOT forced down...threads need to exit normally for JVM to terminate...", Strings.shortStackTrace(15));
        return retcode;
    }

    /**
     * If System.exit throws, for example when a security manager refuses it, halt ends the JVM
     * without running shutdown hooks.
     */
    private static void forceDownJvm( final int retcode ) {

        try {
            LOGGER.warn("Forcing JVM down...--{}", Strings.shortStackTrace(8));
            System.exit(retcode);
        } catch( Throwable t ) {
            LOGGER.warn("Halting execution", t);
            Runtime.getRuntime().halt(retcode);
        }
    }
    public static boolean app_initialized() {
        return app != null;
    }
    /**
     * Static cache of the test-mode answer, shared by all instances; it stays null until app is
     * set.
     */
    private static Boolean inTestMode = null;

    @Override
    public final boolean inTestMode() {
        // Before app is set the answer is false and is not cached, so a later call can still find
        // the test app. A class named "MyTestApp" becomes "MYTESTAPP" and counts as test mode.
        if( inTestMode != null ) {
            return inTestMode;
        } else if( app_initialized() ) {
            inTestMode = app.getClass().getName().toUpperCase().contains("TESTAPP");
            return inTestMode;
        }
        return false;
    }
    /**
     * Null until isDebuggingForced first runs; after that the marker file is never checked again.
     */
    private Boolean debugUserEnabled = null;

    /**
     * Checks once whether the user forced debugging on through the enableDebug.txt marker file;
     * if not, applies the configured debug timeout.
     */
    @Override
    public boolean isDebuggingForced() {
        if( debugUserEnabled != null ) {
            return debugUserEnabled;
        }
        debugUserEnabled = CROSS.os.filesystem.File.safeExists("C:\\cross_jv\\enableDebug.txt", true);
        if( debugUserEnabled ) {
            App0.DEBUG = true;
            LOGGER.info("USER SETTING ENABLED DEBUGGING!", 6);
        } else if( debugTimeoutPeriod != -1 ) {
            if( debugTimeoutPeriod == 0 ) {
                App0.DEBUG = false;
                LOGGER.info("Debugging DISABLED (TIMEOUT == ZERO)!", 6);
            } else {
                setDebugTimeout(debugTimeoutPeriod);
            }
        }
        return debugUserEnabled;
    }

    /**
     * Returns the DEBUG flag, running the forced-debugging check on first use.
     */
    @Override
    public boolean isDebuggingEnabled() {
        if( debugUserEnabled == null ) {
            isDebuggingForced();
        }
        return App0.DEBUG;
    }

    /**
     * Sets the shared static flag, so it affects every instance.
     */
    public final void setDebugStatus( boolean s ) {
        App0.DEBUG = s;
    }

    /**
     * Returns the object set by the constructor; failing that, it gets the "app" bean from the
     * default Spring context, creating the context if needed.
     */
    public static IApp getApp() {
        if( app != null ) {
            return app;
        }
        return (IApp) App0.getContext().getBean("app");
    }

    @Override
    public int getReturnCode() {
        return retcode;
    }

    public boolean isInstallUtility() {
        return false;
    }

    public boolean isServerSideClient() {
        return false;
    }
    /**
     * -1 until exit stores a return code.
     */
    protected int retcode = -1;
    /**
     * Shared by all instances and changed by the debug methods and the timeout task.
     */
    public static boolean DEBUG = true;
    /**
     * Per instance: -1 means unset, 0 means off at once, and a positive value is a delay in
     * milliseconds.
     */
    private int debugTimeoutPeriod = -1;

    @Override
    public void setDebugTimeout( final int iTimeout ) {
        setDebugTimeout(iTimeout, false);
    }

    @Override
    public void setDebugTimeout( final int iTimeout, final boolean forceTimeout ) {
        debugTimeoutPeriod = iTimeout;
        DEBUG = true;
        if( (debugUserEnabled != null) && (debugUserEnabled == false) ) {
            if( forceTimeout || (!App0.getApp().inTestMode()) ) {
                LOGGER.info("Scheduling debugging to be DISABLED ON TIMEOUT OF {} ms!--{}", iTimeout, Strings.shortStackTrace(8));
                final Runnable task = new Runnable() {
                    public void run() {
                        // only the most recently scheduled task may switch debugging off
                        if( !equals(timeoutTask) ) {
                            return;
                        }
                        LOGGER.info("Debugging DISABLED ON DEBUG TIMEOUT OF {} ms!", iTimeout);
                        App0.DEBUG = false;
                    }
                };
                // The new task replaces timeoutTask even when it is not scheduled, so a zero or
                // negative timeout also stops earlier pending tasks from acting.
                timeoutTask = task;
                if( (iTimeout > 0) && (!Threading.getTimedExecutor().isShutdown()) ) {
                    Threading.getTimedExecutor().schedule(task, iTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
    /**
     * Static, so a newer timeout on any instance stops older tasks from every instance.
     */
    private static Runnable timeoutTask = null;

    /**
     * Initializes on first use. If the path is still empty, returns an error message instead of
     * null, which callers then treat as a path.
     */
    public static String getMyExePath() {
        if( myPath == null || myPath.length() == 0 ) {
            initMyExeNameAndPath();
            if( myPath == null || myPath.length() == 0 ) {
                return "ERROR--myExePath has not been properly initialized!";
            }
        }
        return myPath;
    }

    /**
     * On Windows, Kernel32.getLongPathName expands the path; if the file is not found, the
     * unexpanded path is returned. Other systems get the path unchanged.
     */
    public static String getMyExePathEXPANDED() {
        String s = getMyExePath();
        if( Os.isWindows() ) {
            try {
                return Kernel32.getLongPathName(s);
            } catch( FileNotFoundException ex ) {
                LOGGER.error("File not found: " + s, ex);
                return s;
            }
        }
        return s;
    }

    /**
     * Same expansion as getMyExePathEXPANDED, applied to the full executable path.
     */
    public static String getMyExePathAndFileNameEXPANDED() {
        String s = getMyExePathAndFileName();
        if( Os.isWindows() ) {
            try {
                return Kernel32.getLongPathName(s);
            } catch( FileNotFoundException ex ) {
                LOGGER.error("File not found: " + s, ex);
                return s;
            }
        }
        return s;
    }

    /**
     * Like getMyExePath, returns an error message rather than null when initialization leaves the
     * name empty.
     */
    public static String getMyExeName() {
        if( myExeName == null || myExeName.length() == 0 ) {
            initMyExeNameAndPath();
            if( myExeName == null || myExeName.length() == 0 ) {
                return "ERROR--myExeName has not been properly initialized!";
            }
        }
        return myExeName;
    }

    /**
     * Plain concatenation, which relies on myPath ending with a separator.
     */
    public static String getMyExePathAndFileName() {
        return getMyExePath() + getMyExeName();
    }

    /**
     * Runs its body only while either value is null. Windows takes both values from the native
     * process; elsewhere, or when that gives empty values, the exePath and exeName properties are
     * used. It also marks leftover native and temporary jar files in %temp% for deletion on exit.
     */
    public static void initMyExeNameAndPath() {
        if( (myExeName == null) || (myPath == null) ) {
            if( Os.isWindows() ) {
                NativeLib.getProcessHandle();
                LOGGER.debug("ProcessID: " + NativeLib.getProcessID());
            }
            String s;
            if( Os.isWindows() ) {
                myExeName = NativeLib.getExeName();
                s = NativeLib.getExePath();
                // Adds a trailing separator so the name can be appended directly.
                if( !s.endsWith("\\") ) {
                    s += "\\";
                }
            } else {
                myExeName = "";
                s = "";
            }
            myPath = Os.compatFilePath(s);
            if( myExeName.isEmpty() || myPath.isEmpty() ) {
                LOGGER.debug("Path and Exe Path not initialized via win32! -- using env parms", 5);
                myPath = getProperty("exePath");
                // With exePath unset the path becomes "\\" (length 1); if exeName is also unset,
                // the check below falls back to C:\CROSSUPD\CROSSLibrary.exe.
                myPath = myPath + (myPath.endsWith("\\") ? "" : "\\");
                myExeName = getProperty("exeName");
                if( (myPath.length() == 1) && (myExeName.length() == 0) ) {
                    myPath = Os.compatFilePath("C:\\CROSSUPD\\");
                    myExeName = "CROSSLibrary.exe";
                }
                myPath = Os.compatFilePath(myPath);
            }
            String temp = System.getenv("temp");
            if( temp != null ) {
                FilenameFilter fnf;
                fnf = new FilenameFilter() {
                    // "NativeCall\\.dll" needs a literal NativeCall.dll, while "jna.*\\.dll"
                    // matches any name starting with jna and ending with .dll.
                    String[] fs = new String[]{
                        "NativeCall\\.dll",
                        "jna.*\\.dll",
                        "temp.*\\.jar"};

                    public boolean accept( File dir, String name ) {
                        for( String fn : fs ) {
                            // The patterns are regular expressions matched against the whole name.
                            if( name.matches(fn) ) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
                java.io.File[] filesToMarkForDeletion = new CROSS.os.filesystem.File(temp).listFiles(fnf);
                // listFiles returns null when temp is not a readable directory, so that case is
                // skipped.
                if( filesToMarkForDeletion != null ) {
                    for( java.io.File f : filesToMarkForDeletion ) {
                        LOGGER.debug("Checking if file exists: " + f.getPath());
                        if( f.exists() ) {
                            LOGGER.debug("Scheduling cleanup of file: " + f.getPath());
                            // Files are deleted only when the JVM shuts down normally, not on
                            // halt.
                            f.deleteOnExit();
                        }
                    }
                }
            }
            LOGGER.debug("Initialized Path and Exe Path to: " + myPath + myExeName, 5);
        }
    }

    /**
     * Builds the ID once from the executable path, the current epoch milliseconds and a random
     * number in [0, 1000), e.g. path, millis, "_", then 412.7…. Later calls keep the first ID but
     * still log it.
     */
    public static void initInstanceID() {
        if( instanceID == null ) {
            instanceID = App0.getMyExePathAndFileName() + new Date().getTime() + "_" + (Math.random() * 1000d);
        }
        LOGGER.debug("Initialized InstanceID to: " + instanceID, 5);
    }

    /**
     * Creates the ID on first call, so every later call returns the same string.
     */
    public static String getMyInstanceID() {
        if( instanceID == null ) {
            App0.initInstanceID();
        }
        return instanceID;
    }

    /**
     * True when the executable name contains CROSSELEVATEDTASK in any case, or when the OS reports
     * the process as elevated. Logs the result on every call.
     */
    public static boolean inElevatedProcess() {
        boolean inElevatedTask = (App0.getMyExeName().toUpperCase().contains("CROSSELEVATEDTASK")) ||
                Os.isElevated();
        LOGGER.info((inElevatedTask ? "THIS IS THE ELEVATED TASK." : "THIS IS *NOT* THE ELEVATED TASK!"));
        return inElevatedTask;
    }

    /**
     * Server mode always counts as in place; otherwise the executable must be
     * C:\CROSSUPD\CROSSLIBRARY.EXE. If the check throws IOException, the JVM is ended with code
     * 525.
     */
    public static boolean inRunningLocation() {
        if (App0.getApp().isInServerMode()) {
            return true;
        }
        String s = getMyExePathAndFileNameEXPANDED().toUpperCase();
        if( Os.isWindows2000() || Os.isUbuntu() ) {
            LOGGER.info("inRunningLocation Debugging stmt--getMyExePathAndfileNameEXPANDED() returned: {}", s);
        }
        try {
            return isClientSideInLocation();
        } catch( IOException ioe ) {
            LOGGER.error("Error checking if in running location!", ioe);
            forceDownJvm(525);
        }
        return false;
    }

    /**
     * True for an install utility, or when the executable path contains L17TOOLS.EXE in any case.
     */
    public static boolean inL17ToolsExe() {
        if( App0.getApp().isInstallUtility() ) {
            return true;
        }
        String s = getMyExePathAndFileNameEXPANDED().toUpperCase();
        return s.contains("L17TOOLS.EXE");
    }

    public boolean inInstallMode() {
        return false;
    }

    /**
     * Logs the loader chains of both objects' classes; the objects must not be null.
     */
    public static void compareClassLoaders( Object o1, Object o2 ) {
        Class c1 = o1.getClass();
        Class c2 = o2.getClass();
        compareClassLoaders(c1, c2);
    }

    /**
     * Logs the first class's loader chain with a short stack and the second with a longer one.
     */
    public static void compareClassLoaders( Class c1, Class c2 ) {
        logClassLoader(c1, false);
        logClassLoader(c2, true);
    }

    public static void logClassLoader( Object o1, boolean stacktrace ) {
        logClassLoader(o1.getClass(), stacktrace);
    }

    public static void logClassLoader( Class c, boolean stacktrace ) {
        ClassLoader cl = c.getClassLoader();
        logClassLoader(cl, c, stacktrace);
    }

    /**
     * Logs only when debug logging is on and the loader is not null (the bootstrap loader is
     * null). It prints the loader, marks the context loader, then walks up and logs each parent
     * until none is left.
     */
    public static void logClassLoader( ClassLoader cl, Class c, boolean stacktrace ) {
        if( !LOGGER.isDebugEnabled() ) {
            return;
        }
        if( cl == null ) {
            return;
        }
        String prefix;
        if( c != null ) {
            prefix = "Classloader of class:" + c.getName();
        } else {
            prefix = "Referenced";
        }
        if( cl == Thread.currentThread().getContextClassLoader() ) {
            prefix = prefix + " (ContextClassloader):";
        }
        ClassLoader clw = cl.getParent();
        ClassLoader clwNext = null;
        if( stacktrace ) {
            LOGGER.debug(
                    prefix + " classloader: {} {} {}--{}", cl.getClass().getName(), cl.toString(), clw == null ? "no parent" : " has parent.", Strings.shortStackTrace(12));
        } else {

            LOGGER.debug(
                    prefix + " classloader: {} {} {}--{}", cl.getClass().getName(), cl.toString(), clw == null ? "no parent" : " has parent.", Strings.shortStackTrace(4));
        }
        while( clw != null ) {
            clwNext = clw.getParent();
            LOGGER.debug(
                    "   parent:" + clw.getClass().getName() + "" + clw.toString() + (clwNext == null ? " -- no parent" : " has parent."));
            clw = clwNext;
        }
    }

    /**
     * Logs the current context loader and then the jar class loader, with a stack trace for the
     * latter.
     */
    public static void debugClassLoaders() {
        // SIMPLE DEBUG
        App0.logClassLoader(Thread.currentThread().getContextClassLoader(), null, false);
        App0.logClassLoader(ClassLoading.getJarClassLoader(), null, true);
    }
}
