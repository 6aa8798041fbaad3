/*
 * Windows-specific extension of the global Os helper that answers whether UAC is enabled and
 * whether the user is an administrator, using registry reads and OS version checks. os() fetches
 * the shared instance from the application context bean "gos".
 */
package CROSS.client;

import CROSS.global.Strings;
import CROSS.global.app.App0;
import CROSS.log.LogInit;
import CROSS.os.registry.WinRegistry;

import com.sun.jna.platform.win32.WinReg;

import org.apache.logging.log4j.Logger;

public class Os extends CROSS.global.Os {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Returns null, after logging a warning with a short stack trace, when the context holds no
	 * "gos" bean.
	 */
	protected static Os os() {
		Object gos = App0.getContext().getBean("gos");
		if (gos != null)
			return (Os) gos;
		else
			LOGGER.warn("Warning:  no GOS initialized upon use!", Strings.shortStackTrace(15));
		return null;
	}

	@Override
	public final boolean isUACEnabled() {
		final boolean enabled = isUACEnabled0();
		LOGGER.debug((enabled ? "Windows UAC is enabled." : "Windows UAC is NOT enabled!"), 10);
		return enabled;
	}

	/**
	 * The ProductName lookup only logs the distribution; its failure is logged and does not change
	 * the result.
	 */
	private static boolean isUACEnabled0() {
		if (!Os.isWindows())
			return false;
		try {
			// -2147483646 is the raw HKEY_LOCAL_MACHINE handle (0x80000002)
			String value = WinRegistry.readString(-2147483646,
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName");
			LOGGER.debug("Windows Distribution = {}\ntrace: {}", value, Strings.shortStackTrace(5));
		} catch (Throwable e) {
			LOGGER.error("ERROR!", e);
		}
		try {
			Integer enableLua = WinRegistry.readDWORD(WinReg.HKEY_LOCAL_MACHINE,
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "EnableLUA");
			// A missing EnableLUA value or any read error counts as UAC disabled; only a nonzero
			// DWORD means enabled.
			if (enableLua == null)
				return false;
			return enableLua.intValue() != 0;
		} catch (Throwable e) {
			LOGGER.warn("ERROR!", e);
			return false;
		}
	}

	@Override
	public final boolean isUserAnAdmin() {
		// Ubuntu counts as admin without a check, and other non-Windows systems never do; Vista,
		// Server 2008 or later use the inherited win32 check.
		if (Os.isUbuntu())
			return true;
		else if (!Os.isWindows())
			return false;
		else
			try {
				if (isVista_orBetter() || is2008Server_orBetter())
					return super.isUserAdmin_win32();
				else
					return isUserAnAdmin_B4Vista();
			} catch (final Throwable e) {
				LOGGER.error("ERROR finding if user is admin...", e);
				return true; // just in case, let it go through...
			}
	}
}
