/*
 * Keeps a process-wide cached thread pool and a two-thread scheduled pool, both built lazily by
 * setupExecutors from one shared thread factory, which the static initializer calls when the class
 * loads. The DoNowOnSwingThread family wraps a doOperation override and routes it to the AWT event
 * thread, a pool thread or the calling thread, optionally waiting for its result. A shutdown
 * signal lives in two places, a per-thread flag and a service-wide flag, and isShuttingDown
 * reports true if either is set. mesleep, waitForThread and the task wrapper consult that signal
 * to stop early or exit the app, and shutdown drains the scheduled pool before the cached one.
 */
package CROSS.global;

import CROSS.global.app.App0;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 *
 * <b>Summary:</b>  Class for obtaining a
 * Thread Pool Executor, as well as other, Threading-related services.
 *
 * @see App0
 *
 */
public class Threading {

    static final Logger LOGGER = LogInit.getLogger();

    /**
     * Separate monitors, so the double-checked creation of each executor and of the factory, and
     * access to the shutdown flag, do not contend with each other.
     */
    private final static Object lockExecutor = new Object();
    private final static Object lockTimedExecutor = new Object();
    private final static Object lockDtp = new Object();
    private final static Object shuttingDownState_sync = new Object();

    /**
     * Volatile so a thread that sees a non-null reference outside the lock in setupExecutors also
     * sees a fully built object.
     */
    private static volatile ExecutorService executor = null;
    private static volatile ScheduledExecutorService timedexecutor = null;
    private static volatile ThreadFactory dtp = null;

    /**
     * Written only inside setShuttingDownFlag when its argument is true, so once set it stays true
     * for the life of the class.
     */
    private static volatile boolean serviceShuttingDown = false;

    /**
     * Independent of the shutdown flags; mesleep with allowEarlyReturn returns before sleeping
     * while it is set.
     */
    private static volatile boolean exitRequestHandlerSignal = false;

    /**
     * Per-thread shutdown flag, false for each new thread; setShuttingDownFlag can set it either
     * way, the This_Thread_Only variant only to true.
     */
    private static final ThreadLocal<Boolean> tlAuthority
	= new ThreadLocal<Boolean>() {
	    @Override protected Boolean initialValue() {
		return false;
	    }
	};

    static {
	// Only the class-loading thread's local flag is affected, because the service-wide flag is
	// written only for true.
	Threading.setShuttingDownFlag(false);
	setupExecutors();
    }

    /**
     * Subclasses override doOperation; process presets result to a typed default, then process0
     * chooses the route. result is shared between the caller and the event or pool thread, hence
     * volatile.
     */
    protected abstract static class DoNowOnSwingThreadCore {
	protected volatile IShutdownProc callback = null;
	protected volatile boolean requireSwingThread;
	protected volatile Object result;
	protected volatile boolean wait = false;
	/**
	 * Stores doOperation's value in result; a Throwable is logged and leaves result at its preset
	 * default.
	 */
	private final Runnable runOp = () -> {
	    try {
		result = doOperation();
	    } catch (Throwable e) {
		LOGGER.error("", e);
	    }
	};

	public DoNowOnSwingThreadCore(IShutdownProc cb, 
		boolean runOnSwingThread, boolean bwait) {
	    this.wait           = bwait;
	    this.callback       = cb;
	    this.requireSwingThread = runOnSwingThread;
	}

	public Object process() {
	    result = null;
	    return process0();
	}
	/**
	 * Three routes: no wait on the Swing thread queues runOp and returns the preset immediately;
	 * no wait otherwise submits to the pool and returns the preset; wait runs on the event thread
	 * or the caller's thread. Example: a DoNowOnSwingThread with wait false and Swing required
	 * returns false at once, even if doOperation later yields true.
	 */
	public final Object process0() {
	    if (!this.wait) {
		if (requireSwingThread) {
		    EventQueue.invokeLater(runOp);
		    return result;
		}
		LOGGER.trace("Processing on NEW THREAD:--{}"
			, Strings.shortStackTrace(4));
		// wait is false on this path, so runOnNewThread submits and returns without blocking, and
		// its wait loop is not reached.
		runOnNewThread(this.wait);
		return result;
	    }
	    LOGGER.trace("Processing and waiting on this thread:--{}"
		, Strings.shortStackTrace(4));
	    if (requireSwingThread) {
		// invokeAndWait throws an Error when called from the dispatch thread, so the operation
		// runs directly here.
		if (EventQueue.isDispatchThread()) {
		    LOGGER.trace("on Dispatch Thread--{}"
			, Strings.shortStackTrace(15));
		    try {
			return doOperation();
		    } catch (Throwable e) {
			LOGGER.error("", e);
		    }
		    // Reached only when doOperation threw, returning the preset default.
		    return result;
		} // end if (EventQueue.isDispatchThread())
		LOGGER.warn("invokeAndWait() to be used "
		    + "(WAIT FOR RESULT REQUESTED!)--{}"
		    , Strings.shortStackTrace(5));
		try {
		    // Blocks until runOp finishes on the event thread; runOp catches its own failures, so
		    // result holds either the return value or the preset.
		    EventQueue.invokeAndWait(runOp);
		} catch (InterruptedException e) {
		    LOGGER.warn("", e);
		} catch (InvocationTargetException e) {
		    LOGGER.error("", e);
		}
		return result;
	    }
	    // Wait requested without the Swing requirement: runs synchronously on the caller's thread.
	    LOGGER.trace("Dispatch thread NOT REQUIRED--{}"
		, Strings.shortStackTrace(5));
	    try {
		return doOperation();
	    } catch (Throwable e) {
		LOGGER.error("", e);
	    }
	    return result;
	}
	/**
	 * A subclass that does not override this ends up logging the exception and returning its
	 * preset default.
	 */
	public Object doOperation() throws Throwable {
	    throw new Exception("FAILURE--"
		+ "TODO: Override the doOperation() method!");
	}

	/**
	 * With wait, an interrupt outside shutdown is swallowed and f.get() is retried; during
	 * shutdown the callback gets shutdown_LOCAL(true) and waiting stops with result unchanged. Any
	 * other Throwable from get also ends the wait.
	 */
	private void runOnNewThread(final boolean wait) {
	    LOGGER.info("runOnNewThread()--{}"
		, Strings.shortStackTrace(8));
	    Callable<Object> aCallable = () -> {
		try {
		    return doOperation();
		} catch (Throwable ex) {
		    LOGGER.error("", ex);
		}
		return null;
	    };
	    // After shutdown() the pool rejects new tasks until setupExecutors replaces it, and that
	    // rejection is not caught in this method.
	    Future<Object> f = Threading.getExecutor().submit(aCallable);
	    if (wait) {
		while (true) {
		    try {
			result = f.get();
			break;
		    } catch (InterruptedException e) {
			if (Threading.isShuttingDown()) {
			    if (this.callback != null) {
				this.callback.shutdown_LOCAL(true);
			    }
			    break;
			}
		    } catch (Throwable e) {
			LOGGER.error("", e);
			break;
		    }
		}
	    }
	}
    }
    /**
     * Boolean variant whose preset, and so its result when not waiting or on failure, is false.
     */
    public abstract static class DoNowOnSwingThread
	    extends DoNowOnSwingThreadCore {
	public DoNowOnSwingThread(IShutdownProc cb
		, boolean runOnSwingThread, boolean wait) {
	    super(cb, runOnSwingThread, wait);
	}
	@Override public Boolean process() {
	    this.result = false;
	    return (Boolean)process0();
	}
	@Override public Boolean doOperation() throws Throwable {
	    throw new Exception("FAILURE--"
		+ "TODO: Override the doOperation() method!");
	}

    }
    /**
     * Integer variant with -1 as the preset, letting callers tell a non-waiting or failed call
     * from a real result.
     */
    public abstract static class DoNowOnSwingThreadRETURNint
	    extends DoNowOnSwingThreadCore {
	public DoNowOnSwingThreadRETURNint(IShutdownProc cb
		, boolean runOnSwingThread, boolean wait) {
	    super(cb, runOnSwingThread, wait);
	}
	@Override public Integer process() {
	    this.result = -1;
	    return (Integer)process0();
	}
	@Override public Integer doOperation() throws Throwable {
	    throw new Exception("FAILURE--"
		+ "TODO: Override the doOperation() method!");
	}

    }
    /**
     * Object variant with null as the preset.
     */
    public abstract static class DoNowOnSwingThreadRETURNobject
	    extends DoNowOnSwingThreadCore {
	public DoNowOnSwingThreadRETURNobject(IShutdownProc cb
		, boolean runOnSwingThread, boolean wait) {
	    super(cb, runOnSwingThread, wait);
	}
	@Override public Object process() {
	    this.result = null;
	    return process0();
	}
	@Override public Object doOperation() throws Throwable {
	    throw new Exception("FAILURE--"
		+ "TODO: Override the doOperation() method!");
	}

    }
    /**
     * String variant with null as the preset.
     */
    public abstract static class DoNowOnSwingThreadRETURNstring
	    extends DoNowOnSwingThreadCore {
	public DoNowOnSwingThreadRETURNstring(IShutdownProc cb
		, boolean runOnSwingThread, boolean wait) {
	    super(cb, runOnSwingThread, wait);
	}
	@Override public String process() {
	    this.result = null;
	    return (String)process0();
	}
	@Override public String doOperation() throws Throwable {
	    throw new Exception("FAILURE--"
		+ "TODO: Override the doOperation() method!");
	}

    }

    /**
     * A {@code ExecutorService}  can initiate an orderly shutdown
     * in which previously submitted tasks are executed, but
     * no new tasks will be accepted. Invocation has no additional
     * effect if already shut down.
     */
    protected static void shutdownAndAwaitTermination(ExecutorService pool) {
	LOGGER.warn("Shutting Down Pool...{} trace: {}"
	    , pool.toString()
	    , Strings.shortStackTrace(10));

	// Two phases: up to 60 s for graceful completion, then shutdownNow and up to another 60 s, so
	// this call can block about 120 s in the worst case.
	pool.shutdown(); // Disable new tasks from being submitted
	try {
	    // Wait a while for existing tasks to terminate
	    long timeout = 60; // sec
	    TimeUnit unit = TimeUnit.SECONDS;
	    if (!pool.awaitTermination(timeout, unit)) {
		pool.shutdownNow(); // Cancel currently executing tasks
		// Wait a while for tasks to respond to being cancelled
		timeout = 60; // sec
		unit = TimeUnit.SECONDS;
		if (!pool.awaitTermination(timeout, unit)) {
		    LOGGER.error("Pool did not terminate!--{}"
			, Strings.shortStackTrace(15));
		}
	    }
	} catch (InterruptedException ie) {
	    // The interrupt flag is restored after cancelling, so callers further up still see the
	    // interrupt.
	    pool.shutdownNow(); // (Re-)Cancel if current thread also interrupted
	    Thread.currentThread().interrupt(); // Preserve interrupt status
	}
    }

    /**
     *
     * Submit a <code>Runnable</code> task for execution by the
     * default thread pool executor.
     * <br>
     *
     * @param r The <code>Runnable</code> to be submitted.
     * @return Returns <code>
     * java.util.concurrent.Future</code> reference.
     *
     * @see java.util.concurrent.Executor
     * @see java.util.concurrent.ExecutorService
     * @see java.util.concurrent.Executors
     *
     */
    @SuppressWarnings("rawtypes")
    public static Future submitTask(Runnable r) {
	try {
	    LOGGER.warn("submitting task--{}"
		, Strings.shortStackTrace(15));
	    // Any failure, such as rejection by a shut-down pool or a null executor, is logged and
	    // null returned, so callers must check for null.
	    return getExecutor().submit(r);
	} catch (Throwable e) {
	    LOGGER.error("", e);
	}
	return null;
    }

    /**
     * Submit a Callable task for execution by the
     * default thread pool executor.
     *
     * @param r The callable to be submitted.
     * @return Returns <code>java.util.concurrent.Future</code>
     * 	reference.
     *
     * @see java.util.concurrent.Executor
     * @see java.util.concurrent.ExecutorService
     * @see java.util.concurrent.Executors
     *
     */
    public static Future<?> submitTask(Callable<?> r) {
	try {
	    LOGGER.warn("submitting task--{}"
		, Strings.shortStackTrace(15));
	    // Same contract as the Runnable overload: failures are logged and null is returned.
	    return getExecutor().submit(r);
	} catch (Throwable e) {
	    LOGGER.error("", e);
	}
	return null;
    }

    /**
     * @param  bool new state to shut down, anything may call to update
     *  atomic value.
     *
     */
    public static void setShuttingDownFlag(boolean bool) {
	// The caller's thread-local flag takes bool either way, but the service-wide flag is only ever
	// set to true; passing false clears just this thread's flag and cannot undo a service-wide
	// shutdown.
	tlAuthority.set(bool);
	if (bool) {
	    synchronized (shuttingDownState_sync) {
		LOGGER.debug("Signalling for shutdown: {}--{}"
		    , bool, Strings.shortStackTrace(15));
		serviceShuttingDown = bool;
	    }
	}
    }
    /**
     * @param  bool new state to shut down for the current thread only.
     * @return Returns the previous shutting down state of the class.
     *
     */
    public static boolean setShuttingDownFlag_This_Thread_Only(boolean bool) {
	// The returned state includes the service-wide flag and is read before the change; a false
	// argument changes nothing.
	boolean ret = isShuttingDown();
	if (bool) {
	    LOGGER.debug("Signalling for shutdown: {}--{}"
		, bool, Strings.shortStackTrace(15));
	    tlAuthority.set(true);
	}
	return ret;
    }
    /**
     * @return  boolean true if shutdown has been signalled,
     * 	either for the current thread or for the whole service.
     */
    public static boolean isShuttingDown() {
	// The thread-local flag is checked first without locking, and the service flag is read under
	// its monitor; the finally block logs only when the answer is true.
	boolean b = false;
	try {
	    b = tlAuthority.get();
	    if (b) {
		return b;
	    }
	    synchronized (shuttingDownState_sync) {
		b = serviceShuttingDown;
		return b;
	    }
	} finally {
	    if (b) {
		LOGGER.debug("Shutting down... "
		    + "Take note of threadLocalIsAuthority: {}"
		    , tlAuthority.get());
	    }
	}
    }

    /**
     * @param ms - int milliseconds.
     * @param canTerminateOnSignal - boolean
     * @param allowEarlyReturn - boolean
     * @return boolean
     */
    public static boolean mesleep(
	    int ms
	    , final boolean canTerminateOnSignal
	    , final boolean allowEarlyReturn) {
	//keep a timer, so check System.millis at beginning loop, end loop.
	long ts = System.currentTimeMillis();
	// ms2 is the remaining time for the next sleep, so the loop resumes after an interrupt until
	// ms has elapsed. Example: ms 1000, interrupted at 300 with no shutdown and no early return:
	// ms2 becomes 700 and it sleeps again.
	int ms2 = ms;
	boolean bShuttingDown = false;
	while (true) {
	    // Checked at the top of every pass, so a signal already raised returns true without
	    // sleeping.
	    if (allowEarlyReturn) {
		if (isShuttingDown()
		    || Threading.signallingRequestHandlerExit()) {
		    LOGGER.warn("**> RETURNING BEFORE SLEEPING "
			+ "from Threading.mesleep() call!--{}"
			, Strings.shortStackTrace(15));
		    return true;
		}
	    }
	    try {
		Thread.sleep(ms2);
		// Accumulated with |=, so shutdown once observed stays observed for the rest of the call.
		bShuttingDown |= isShuttingDown();
	    } catch (InterruptedException e) {
		bShuttingDown |= isShuttingDown();
		if (bShuttingDown) {
		    if (canTerminateOnSignal) {
			LOGGER.warn("**>  WILL BE TERMINATING ON SIGNAL!", e);
		    }
		    if (allowEarlyReturn) {
			LOGGER.warn("**> WILL BE RETURNING EARLY "
			    + "from Threading.mesleep() call!", e);
		    }
		} else {
		    // Interrupt without shutdown: returns false when early return is allowed, otherwise
		    // falls through and sleeps the remainder.
		    if (allowEarlyReturn) {
			LOGGER.warn("Interrupting "
			    + "Threading.mesleep() call!--{}"
			    , Strings.shortStackTrace(15));
			return false;
		    }
		}
	    } // end try
	    // Termination takes precedence over early return: the app exits with status 0, and the
	    // return after it is reached only if exit returns.
	    if (bShuttingDown) {
		if (canTerminateOnSignal) {
		    LOGGER.warn("**> TERMINATING ON SIGNAL "
			+ "in Threading.mesleep() call!--{}"
			, Strings.shortStackTrace(15));
		    App0.getApp().exit(0);
		    return true;
		}
		if (allowEarlyReturn) {
		    LOGGER.warn("**> RETURNING "
			+ "EARLY "
			+ "from Threading.mesleep() call!--{}"
			, Strings.shortStackTrace(15));
		    return true;
		}
	    }
	    // Normal completion; false means the full interval passed without a shutdown signal.
	    if (ts + ms < System.currentTimeMillis()) {
		return false;
	    }
	    if (System.currentTimeMillis() < ms) {
		// check for overflow of timer
		return false;
	    }
	    // Remaining time is clamped to at least 100 ms, so the total can run up to about 100 ms
	    // past ms.
	    ms2 = ms - (int)(System.currentTimeMillis() - ts);
	    if (ms2 < 100) {
		ms2 = 100;
	    }
	}
    }

    /**
     * Shuts down the timed executor and the thread pool,
     * waiting for their termination.
     */
    public static void shutdown(){
	LOGGER.warn("Shutting down--{}"
	    , Strings.shortStackTrace(15));
	// Neither executor is reset to null here; a later setupExecutors call sees isShutdown and
	// replaces both.
	shutdownAndAwaitTermination(getTimedExecutor());
	shutdownAndAwaitTermination(getExecutor());
    }

    /**
     * Sets the context class loader of the given thread to the parent
     * of the application's class loader.
     */
    @Deprecated
    public static void setContextClassLoader(Thread t) {
        // Nothing changes when the app's loader is null; a null thread is ignored.
        ClassLoader jccl = App0.getApp().getClassLoader();
        if (jccl != null) {
            jccl = jccl.getParent();
            if (t != null) {
                t.setContextClassLoader(jccl);
            }
        }
    }

    /**
     * <b>Summary:</b>
     * Implements functionality for thread pool executors.
     */
    public static void setupExecutors() {
	// Shut-down executors are nulled so the double-checked blocks below build fresh ones; the
	// thread factory is kept across restarts.
	if (executor != null && executor.isShutdown()) {
	    executor = null;
	}
	if (timedexecutor != null && timedexecutor.isShutdown()) {
	    timedexecutor = null;
	}
	if (dtp == null) {
	    synchronized (lockDtp) {
		if (dtp == null) {
		    // Each pool thread, before running its task, installs a NullSecurityManager if none is
		    // set (failure ignored) and then the default uncaught exception handler.
		    // System.setSecurityManager is JVM-wide, so the first pool thread to find none
		    // installs it for the whole process.
		    dtp = new ThreadFactory() {
			public Thread newThread(Runnable r) {
			    LOGGER.info("Starting Thread! for task {}--{}"
				, r.toString(), Strings.shortStackTrace(15));
			    return Executors.defaultThreadFactory()
				.newThread(() -> {
				    if (System.getSecurityManager()==null){
					try {
					    System.setSecurityManager(
						new NullSecurityManager());
					} catch (Throwable e) {
					    // the security manager may not
					    // be replaceable here; ignored
					}
				    }
				    CROSSuncaughtExceptionHandler
					    .setDefaultUncaughtExceptionHandler();
				    r.run();
				});
			}
		    };
		}
	    }
	}
	if (executor == null) {
	    synchronized (lockExecutor) {
		if (executor == null) {
		    // Must come after the factory block, because newThreadPool passes dtp.
		    executor = newThreadPool();
		}
	    }
	}
	if (timedexecutor == null) {
	    synchronized (lockTimedExecutor) {
		if (timedexecutor == null) {
		    // Two core threads, wrapped as unconfigurable so holders cannot cast it back and
		    // resize it.
		    timedexecutor = Executors
			    .unconfigurableScheduledExecutorService(
			     Executors.newScheduledThreadPool(2,  dtp));
		}
	    }
	}
    }

    private static ExecutorService newThreadPool() {
	// newCachedThreadPool returns a ThreadPoolExecutor; getExecutor relies on that.
	return Executors.newCachedThreadPool(dtp);
    }

    public static final ThreadPoolExecutor getExecutor() {
	LOGGER.trace("getExecutor()...--{}", Strings.shortStackTrace(8));
	// The cast holds because newThreadPool uses newCachedThreadPool; no lazy creation happens
	// here, and a null executor yields null.
	return (ThreadPoolExecutor)executor;
    }

    public static final ScheduledExecutorService getTimedExecutor() {
	// May return a shut-down executor after shutdown() until setupExecutors runs again.
	return timedexecutor;
    }

    /**
     * Interrupts every thread in a snapshot, the caller included unless daemon-only is requested;
     * a failure on one thread is logged and the loop continues.
     */
    public static final void interruptAllThreads(boolean daemonThreadsOnly) {
	try {
	    Map<Thread, StackTraceElement[]> tMapStackDumps
		= Thread.getAllStackTraces();

	    Iterator<Thread> it = tMapStackDumps.keySet().iterator();
	    while (it.hasNext()) {
		try {
		    Thread t = it.next();
		    if (!daemonThreadsOnly || t.isDaemon()) {
			t.interrupt();
		    }
		} catch (Throwable e) {
		    LOGGER.error("Error", e);
		}
	    }
	} catch (Throwable e) {
	    LOGGER.error("", e);
	}
    }

    public static final void dumpAllStackTraces() {
	// Logs one entry per thread with its id, name and one frame per line; threads whose stack is
	// null are skipped.
	try {
	    Map<Thread, StackTraceElement[]> tMapStackDumps
		= Thread.getAllStackTraces();

	    Iterator<Thread> it = tMapStackDumps.keySet().iterator();
	    while (it.hasNext()) {
		Thread t = it.next();
		StackTraceElement[] stack = tMapStackDumps.get(t);
		if (stack != null) {
		    StringBuffer sb = new StringBuffer();
		    sb.append("T" + t.getId() + "-" + t.getName() + "\n");
		    for (int i = 0; i < stack.length; i++) {
			String ts = stack[i].toString();
			sb.append((ts.startsWith("at ") ? "\t" : "")
			    + ts + "\n");
		    }
		    LOGGER.info("All stack traces:\n{}\n--{}"
			, sb.toString(), Strings.shortStackTrace(15));
		}
	    }
	} catch (Throwable e) {
	    LOGGER.error("Error", e);
	} finally {
	    LOGGER.info("End of dumpAllStackTraces() --{}"
		, Strings.shortStackTrace(15));
	}
    }

    /**
     * Polls with 100 ms joins at minimum priority; an interrupt is logged and waiting continues,
     * unless shutdown is signalled, in which case the app exits with status 0.
     */
    public static final void waitForThread(Thread t) {
	try {
	    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	} catch (Throwable e) {
	    LOGGER.error("", e);
	}
	while (t.isAlive()) {
	    try {
		t.join(100);
	    } catch (InterruptedException e) {
		LOGGER.warn("Thread Interrupted", e);
		if (Threading.isShuttingDown()) {
		    LOGGER.debug("here--{}", Strings.shortStackTrace(15));
		    App0.getApp().exit(0);
		}
	    } catch (Throwable e) {
		LOGGER.error("Error waiting for thread", e);
	    }
	}
	try {
	    // Restores normal priority, not whatever priority the thread had before the call.
	    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	} catch (Throwable e) {
	    LOGGER.warn("Error setting thread priority", e);
	}
    }

    public static final void yield() {
	try {
	    Thread.yield();
	    // The 50 ms sleep follows the yield; an interrupt ends it early and is only logged.
	    Thread.sleep(50); // give other threads a chance
	} catch (InterruptedException e) {
	    LOGGER.warn("Error during thread yield", e);
	}
    }

    public static boolean signallingRequestHandlerExit() {
	// Plain volatile read; mesleep polls this alongside isShuttingDown.
	return exitRequestHandlerSignal;
    }

    public static void setRequestHandlerExit(boolean b) {
	exitRequestHandlerSignal = b;
    }
}
