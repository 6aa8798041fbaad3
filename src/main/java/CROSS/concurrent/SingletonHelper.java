package CROSS.concurrent;

import CROSS.local.interf.IL17TrayIcon;
import CROSS.log.LogInit;

import client.interf.IL17Helper;
import client.interf.IRequestHandlerServer;
import client.interf.ISystemCheck;

import java.util.Random;

import java2.awt2.TrayIcon2;

import org.apache.logging.log4j.Logger;

public class SingletonHelper {
	static final Logger LOGGER = LogInit.getLogger();															// $codepro.audit.disable
																													// debuggingCode

	/*
	 * TrayIcon singleton helper (instance inheritance):
	 */
	private static class TrayIconHolder {
		public static final TrayIcon2 instance = TrayIcon2.newInstance();		// $codepro.audit.disable
																													// multipleStaticConstants
	}

	public static final TrayIcon2 getTrayIcon() {																// $codepro.audit.disable
																													// methodCanBeStatic
		return TrayIconHolder.instance;
	}

	/*
	 * Random singleton helper (instance inheritance):
	 */
	private static class RandomHolder {																			// $codepro.audit.disable
																													// multipleStaticConstants
		public static Random instanceBasicRnd;
		static {
			// If construction fails the field stays null and getRandom will throw
			// NullPointerException.
			try {
				instanceBasicRnd = new Random();
			} catch (final Exception e) {
				LOGGER.error("EXCEPTION getting Random number generator", e);
			}
		}
	}

	/**
	 * Unsynchronized shared counter; concurrent calls may skip or repeat the extra draw, which
	 * only perturbs the sequence.
	 */
	public static int counter = 0;

	public final static Random getRandom() {
		// Every fifth call, starting with the first, discards one value before handing out the
		// generator.
		if (counter++ % 5 == 0)
			RandomHolder.instanceBasicRnd.nextInt(); // kind of out of band.

		return RandomHolder.instanceBasicRnd;

	}

	/*
	 * common getHelper singleton helper (instance inheritance):
	 */
	private static class L17HelperHolder {
		public static IL17Helper instance;

		static {
			// Any failure leaves instance null, and getL17Helper then returns null for the life of
			// the class.
			try {
				// pre-load class and initialize instance
				final Class clazz = ISystemCheck.getImplAsIL17Helper("CROSS.L17.utilities3.L17Helper");
				instance = (IL17Helper) clazz.newInstance();
			} catch (final ClassNotFoundException | SecurityException | IllegalAccessException
					| IllegalArgumentException e) {
				LOGGER.error("Specific error during call--{}", e);
			} catch (final Exception e) {
				LOGGER.error("Generic error during call--{}", e);
			} // end catch
		}
	}

	public final static IL17Helper getL17Helper() { // INTENTIONALLY NOT synchronized
		return L17HelperHolder.instance;
	} // end getL17Helper

	/*
	 * ServerHandler singleton helper (instance inheritance):
	 */
	private static class ServerHandlerHolder {
		/**
		 * Depends on getL17Helper being non-null; if it is null, initializing this holder throws
		 * and every later call fails with NoClassDefFoundError.
		 */
		public static final IRequestHandlerServer instance = getL17Helper().setupServerListener(); // $codepro.audit.disable
																																					// multipleStaticConstants
	}

	public final static IRequestHandlerServer getServerHandler() { // INTENTIONALLY NOT synchronized
		return ServerHandlerHolder.instance;
	} // end getServerHandler

	/*
	 * common getUIHelper singleton helper (instance inheritance):
	 */
	private final static Object oLockHelper = new Object();
	private static volatile IL17TrayIcon tiInstance;

	/**
	 * Double-checked locking: the volatile field makes the published instance visible, and the
	 * local copy avoids a second volatile read on the fast path.
	 */
	public final static IL17TrayIcon getUIInstance() {
		IL17TrayIcon localRef = tiInstance;
		if (localRef == null) synchronized (oLockHelper) {
			localRef = tiInstance;
			if (localRef == null) {
				try {
					// pre-load class and initialize instance
					final Class clazz = ISystemCheck.getImplAsIL17Helper("CROSS.L17.utilities2.L17HelperTrayIcon");
					// On a load or instantiate failure nothing is cached, so the next call retries
					// and meanwhile null is returned.
					tiInstance = localRef = (IL17TrayIcon) clazz.newInstance();
					LOGGER.debug("Debug #2");
				} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
					LOGGER.error("SERIOUS ERROR: ", e);
				}
			}
		}
		return localRef;
	}

} // end SingletonHelper
