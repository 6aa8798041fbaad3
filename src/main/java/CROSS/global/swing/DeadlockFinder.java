/*
 * Runs a periodic check for threads deadlocked on object monitors and logs each one's name,
 * awaited lock, lock owner and full stack trace. The constructor schedules the check on the shared
 * timed executor: first after 60 seconds, then with 300 seconds between runs. The run counter
 * limits how often the customTracing hook runs and how often the "no deadlock" message is logged.
 * reActivateLog zeroes that counter and can submit one extra check right away. The static block
 * installs NullSecurityManager when no security manager is set and ignores any failure.
 */
package CROSS.global.swing;

import CROSS.global.NullSecurityManager;
import CROSS.global.Threading;
import CROSS.log.LogInit;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class DeadlockFinder implements Runnable
{
	static final Logger LOGGER = LogInit.getLogger();

	static {
		if (System.getSecurityManager() == null) {
			try {
				System.setSecurityManager(new NullSecurityManager());
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Run counter, raised once per run and zeroed by reActivateLog.
	 */
	private long count;

	ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	public DeadlockFinder()
	{
		// Only zeroes the counter here, because passing false submits no extra run.
		reActivateLog(false);

	    try {
			// run every 5 minutes
			Threading.getTimedExecutor().scheduleWithFixedDelay(this, 60, 300, TimeUnit.SECONDS);

		} catch (Throwable t) {
			LOGGER.error("", t);
		}
	}

	public void run()
	 {
		 try {
	        // The first four runs always trace, then one run in a hundred.
	        if (count++ < 4 || count % 100L == 0) {
	        	customTracing();
	        }

	        if (this.threadMXBean == null) {
	        	return;
	        }

	        long[] threads = this.threadMXBean.findMonitorDeadlockedThreads();

	        if ((threads != null) && (threads.length != 0))
	        {
	            LOGGER.warn("{} threads deadlocked", threads.length);

	            // Integer.MAX_VALUE as the depth asks for every stack frame of each deadlocked
	            // thread.
	            ThreadInfo[] threadInfoArray = this.threadMXBean.getThreadInfo(threads, Integer.MAX_VALUE);

	            for (ThreadInfo threadInfo : threadInfoArray) {
		            LOGGER.debug("\n----------------------------");
		            LOGGER.debug("ThreadName    = {}", threadInfo.getThreadName());
		            LOGGER.debug("LockName      = {}", threadInfo.getLockName());
		            LOGGER.debug("LockOwnerName = {}", threadInfo.getLockOwnerName());

	            	StackTraceElement[] stackTrace = threadInfo.getStackTrace();
	            	if (stackTrace == null || stackTrace.length == 0) {
	            		LOGGER.info("no stack trace");
	            		continue;
	            	}

	        		StringBuffer sb = new StringBuffer();
					sb.append("stack trace--" + threadInfo.getThreadName() + " (T" + threadInfo.getThreadId() + ")  :\n");
					for (StackTraceElement stackTraceElement : stackTrace) {
						sb.append("\t\t");
						sb.append(stackTraceElement.toString());
						sb.append("\n");
					}
					LOGGER.debug(sb.toString());
					sb = null;
	            }
	        }
	        else {
	        	// count has already been raised here, so only the first run (count 1) and every
	        	// hundredth run log this. The second run, with count 2, stays silent.
	        	if (count < 2 || count % 100L == 0) {
	        		LOGGER.debug("no threads are deadlocked");
	        	}
	        }
		 } catch (Exception exp) {
			 LOGGER.error("Error checking for deadlocks: ", exp);
		 } catch (Throwable t) {
	        	LOGGER.warn("Issue while checking for deadlocks: ", t);
		 }
	}

	@SuppressWarnings("static-method")
	public boolean customTracing() {
		// Hook that runs on the first four runs and every hundredth run. run ignores its result.
		return false;
	}

	/**
	 * Zeroes the check counter and optionally submits a one time deadlock check.
	 * @param immediateRequestOnce submit one deadlock check right away, besides zeroing the counter
	 */
	public void reActivateLog(boolean immediateRequestOnce) {
		count = 0;

		if (immediateRequestOnce) {
			try {
				// Submits one extra check beside the fixed schedule; the periodic runs continue as
				// before.
				Threading.getTimedExecutor().submit(this);
			} catch (Throwable t) {
				LOGGER.error("", t);
			}
		}
	}

	public void shutdown() {
		Threading.dumpAllStackTraces();
	}
}
