/*
 * Default uncaught-exception handler that logs each uncaught throwable and, on a non-headless
 * Windows desktop, also shows an error dialog asking the user to report it.
 * setDefaultUncaughtExceptionHandler installs a security manager if none exists and registers a
 * single shared handler instance.
 */
package CROSS.global;

import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

public final class CROSSuncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final Logger LOGGER = LogInit.getLogger();

	private static CROSSuncaughtExceptionHandler ueh = null;

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		LOGGER.error("", e);
		// Ubuntu, non-Windows or headless hosts cannot show the Swing dialog, so the error is
		// logged a second time with the thread name instead.
		if (Os.isUbuntu() || !Os.isWindows() || GraphicsEnvironment.isHeadless())
			LOGGER.error("UNHANDLED ERROR: " + e.getMessage() + " on thread: " + t.getName(), e);
		else
			try {
				SwingUtils.showMessageDialog(null, null,
						"Please report the following message to Vendor Corp.\n"
								+ "(Note:  You may need to restart your computer if you cannot \n"
								+ "locate the Vendor Library Helper in the system tray.)\n\n" + e.getLocalizedMessage(),
						"ATTENTION!  Please call Vendor Corp. as soon as possible...",
						JOptionPane.ERROR_MESSAGE);
			} catch (final Throwable e1) {
			} // failures showing the dialog are ignored
	}

	public static void setDefaultUncaughtExceptionHandler() {
		LOGGER.trace("Verifying SecurityManager and DefaultUncaughtExceptionHandler");
		if (System.getSecurityManager() == null)
			try {
				LOGGER.info("Configuring and Setting SecurityManager...");
				System.setSecurityManager(new NullSecurityManager());
			} catch (final Throwable e) {
				LOGGER.warn("", e);
			}
		try {
			// The instance is created once and reused; an already installed default handler is
			// left in place rather than replaced.
			if (ueh == null) {
				LOGGER.info("Configuring DefaultUncaughtExceptionHandler...");
				ueh = new CROSSuncaughtExceptionHandler();
			}
			if (Thread.getDefaultUncaughtExceptionHandler() == null) {
				LOGGER.info("Setting DefaultUncaughtExceptionHandler...");
				Thread.setDefaultUncaughtExceptionHandler(ueh);
			}
		} catch (final Throwable e) {
			LOGGER.warn("Error setting UncaughtExceptionHandler--{}", Strings.shortStackTrace(15));
		}
	}
}
