package CROSS.global;

import CROSS.global.app.App0;
import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

/**
 * Chain of callers notified on a shutdown signal; the end of the chain exits the application unless asked to return.
 */
public class SignalHandledCaller {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Next caller in the chain; only the last link acts.
	 */
	private SignalHandledCaller shc;

	public SignalHandledCaller appendToChain(final SignalHandledCaller shc) {
		// A null argument leaves the existing link in place; this caller, the new head of the
		// chain, is returned.
		if (shc != null)
			this.shc = shc;
		return this;
	}

	public void signalledShutdownOnRegisteredCallers(final boolean returnWhenDone) {
		// A failure further down is only logged, so the end-of-chain exit is then skipped.
		if (shc != null)
			try {
				shc.signalledShutdownOnRegisteredCallers(returnWhenDone);
			} catch (final Throwable e) {
				LOGGER.debug("", e);
			}
		else {
			LOGGER.debug("End of SignalHandledCaller chain--terminating--{}", Strings.shortStackTrace(8));
			// Exits with status 0 unless returnWhenDone is set.
			if (!returnWhenDone)
				App0.getApp().exit(0);
		}
	}
}
