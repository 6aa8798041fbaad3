/*
 * Shows JOptionPane dialogs on the AWT event dispatch thread from any calling thread, and can make
 * the caller block until the dialog closes. Each dialog call creates a fresh SwingUtils whose
 * volatile fields carry the "dialog shown" flag and the user's answer between the dispatch thread
 * and the caller. runNowIfDispatch either runs the work at once on the dispatch thread or queues
 * it with invokeLater, and when waiting it polls the flag every 500 ms. A null result from
 * runNowIfDispatch means the wait was given up, and the dialog methods turn that into
 * CLOSED_OPTION or null. ensureValidRootFrame supplies a parent frame when the caller passes none.
 */
package CROSS.global.swing;

import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

public class SwingUtils {
	static final Logger LOGGER = LogInit.getLogger();

	public static final boolean noDialogs = true;

	/**
	 * Set before waited work runs and cleared in a finally block. It is volatile so the polling
	 * caller sees the dispatch thread's write.
	 */
	private volatile boolean dialogShown = false;

	public boolean isDialogShown() {
		return dialogShown;
	}

	/**
	 * We require a parent JFrame for a dialog to be a part of.
	 * If none is given, the option pane's root frame is used, or a new one is created.
	 *
	 * @param in parent root frame if valid
	 * @return valid root frame
	 */
	public static final JFrame ensureValidRootFrame(Object in) {
		// The trace shows the caller's 10 innermost frames, so you can see who needed a root
		// frame.
		LOGGER.trace("trace for ensureValidRootFrame:--{}", Strings.shortStackTrace(10));

		JFrame parent = null;
		if (in != null && in instanceof JFrame) {
			try {
				parent = (JFrame) in;
			} catch (ClassCastException cce) {
				LOGGER.error("Error casting input to JFrame in ensureValidRootFrame()", cce);
			} catch (Throwable t) {
				LOGGER.error("Error in ensureValidRootFrame()", t);
			}
		}

		// Falls back to the option pane's shared root frame. If that is not a JFrame the cast
		// fails and parent stays null, so a new frame is made below.
		if (parent == null) {
	        try {
	        	parent = (JFrame) JOptionPane.getRootFrame();
	        } catch (ClassCastException e) {
	        	parent = null;
			} catch (Throwable t) {
				LOGGER.error("Error in ensureValidRootFrame()", t);
	        	parent = null;
	        }
		}

        if (parent == null) {
	        try {
	        	// A new frame is installed as the shared root frame so later calls reuse it. If
	        	// installing it fails, parent is null and the method returns null.
	        	parent = new JFrame();
			} catch (Throwable t) {
				LOGGER.error("Error in ensureValidRootFrame()", t);
	        	parent = null;
			}
        	try {
				JOptionPane.setRootFrame(parent);
			} catch (Throwable t) {
				LOGGER.error("Error in ensureValidRootFrame()", t);
	        	parent = null;
			}
        	if (parent != null) {
        		// pack makes the frame displayable without showing it.
        		parent.pack();
        	}
        }
        if (parent != null && parent.isVisible()) {
        	parent.toFront();
        }

        if (parent != null) {
			Font f = Os.getUsableFont(null);
			parent.setFont(f);
		}

        return parent;
	}

	public static final void showMessageDialog(IShutdownProc cb
    		, JFrame fparent
    		, String msg
    		) {
		// Defaults to waiting, so the caller blocks until the dialog closes.
		showMessageDialog(cb, fparent, msg, true);
	}

	public static final void showMessageDialog(IShutdownProc cb
    		, JFrame fparent
    		, String msg
    		, boolean wait
    		) {
		SwingUtils instance = new SwingUtils();

		runNowIfDispatch(() -> {
				JFrame parent = fparent;
				if (parent == null) {
					parent = ensureValidRootFrame(parent);
				}

				parent.toFront();

				if (parent != null) {
					Font f = Os.getUsableFont(null);
					parent.setFont(f);
				}

				JOptionPane.showMessageDialog(parent
						, msg
						, "CROSS Library Message..."
						, JOptionPane.INFORMATION_MESSAGE
					);
		}, instance, wait);
	}

	public static final void showMessageDialog(IShutdownProc cb
    		, JFrame fparent
    		, Object msg
    		, String title
    		, int msg_type
			) {
		// Defaults to waiting until the dialog is dismissed.
		showMessageDialog(cb, fparent, msg, title, msg_type, true);
	}

	public static final void showMessageDialog(IShutdownProc cb
    		, JFrame fparent
    		, Object msg
    		, String title
    		, int msg_type
    		, boolean wait
			) {
		SwingUtils instance = new SwingUtils();

		runNowIfDispatch(() -> {
				JFrame parent = fparent;
				if (parent == null) {
					parent = ensureValidRootFrame(parent);
				} else {
					parent.toFront();
				}

				if (parent != null) {
					Font f = Os.getUsableFont(null);
					parent.setFont(f);
				}

				JOptionPane.showMessageDialog(parent
						, msg
						, title
						, msg_type
					);
		}, instance, wait);
	}

	/**
	 * Answer from the option dialog, written on the dispatch thread and read by the caller once
	 * the flag clears. With an options array, JOptionPane returns the chosen index, so a click on
	 * the second option gives 1.
	 */
	private volatile int retVal;

	public static final int showOptionDialog(IShutdownProc cb
    		, JFrame fparent
    		, Object msg
    		, String title
    		, final int optionType
    		, final int msgType
    		, Icon icon
    		, Object[] options
    		, Object initValue
			) {
		SwingUtils instance = new SwingUtils();

		Object t = runNowIfDispatch(() -> {
					JFrame parent = fparent;
					if (parent == null) {
						parent = ensureValidRootFrame(parent);
					} else {
						parent.toFront();
					}

					if (parent != null) {
						Font f = Os.getUsableFont(null);
						parent.setFont(f);
					}

					instance.retVal = JOptionPane.showOptionDialog(parent
							, msg
							, title
							, optionType
							, msgType
							, icon
							, options
							, initValue
						);
					LOGGER.info("response: {}", instance.retVal);

		}, instance, true);

		// An abandoned wait reports CLOSED_OPTION, even though the dialog may still be open.
		if (t == null)
			return JOptionPane.CLOSED_OPTION;

		return instance.retVal;
	}

	/**
	 * Fire-and-forget form: queues or runs the work and returns at once.
	 */
	public static void runNowIfDispatch(Runnable run) {
		SwingUtils instance = new SwingUtils();
		runNowIfDispatch(run, instance, false);
	}

	public volatile Object retObject;

	/**
	 * Returns the instance when not waiting, "" once waited work has finished, and null when the
	 * poll was abandoned.
	 */
	public static Object runNowIfDispatch(Runnable run, SwingUtils instance, boolean wait) {
		if (!wait) {
			if (EventQueue.isDispatchThread()) {
				run.run();
			} else {
				EventQueue.invokeLater(run);
			}
			return instance;
		}

		// The flag is set before queuing, so the poll below cannot see false before the queued
		// task starts. The task sets it again itself.
		instance.dialogShown = true;
		// On the dispatch thread the work must run directly. Queuing it and then polling would
		// block the very thread that has to run it.
		if (EventQueue.isDispatchThread()) {
			try {
				run.run();
			} finally {
				instance.clearDialogShownFlag();
			}
		} else {
			EventQueue.invokeLater(() -> {
					try {
						instance.dialogShown = true;
						run.run();
					} finally {
						instance.clearDialogShownFlag();
					}
			});

			while (instance.isDialogShown()) {
				// A true result from Threading.mesleep ends the wait early and yields null.
				if (Threading.mesleep(500, false, true)) {
					return null;
				}
			}
		}
		return "";
	}

	public void clearDialogShownFlag() {
		dialogShown = false;
		// Re-reads the volatile flag and logs only if no other thread set it again in the
		// meantime.
		boolean b = dialogShown;
		if (!b) {
			LOGGER.trace("Past Dialog--{}", Strings.shortStackTrace(8));
		}

		try {
			// Resetting the cursor goes through ensureValidRootFrame, which may create and install
			// a root frame.
			ensureValidRootFrame(null).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (Throwable t) {
			LOGGER.warn("Error resetting cursor", t);
		}
	}

	private volatile String retString;

	public static String showInputDialog(IShutdownProc cb
    		, JFrame fparent
    		, Object msg
    		, String title
    		, int msgType
    		, Icon icon
    		, Object[] selectionValues
    		, Object initValue
			) {
		SwingUtils instance = new SwingUtils();
		Object t = runNowIfDispatch(() -> {
			JFrame parent = fparent;
			if (parent == null) {
				parent = ensureValidRootFrame(parent);
			} else {
				parent.toFront();
			}

			if (parent != null) {
				Font f = Os.getUsableFont(null);
				parent.setFont(f);
			}

			// The result is cast to String, so any selectionValues are expected to be strings.
			// null means the user cancelled.
			instance.retString = (String) JOptionPane.showInputDialog(parent
					, msg
					, title
					, msgType
					, icon
					, selectionValues
					, initValue
				);
			LOGGER.info("response: {}", instance.retString);

		}, instance, true);

		// An abandoned wait returns null, which callers cannot tell apart from a cancel.
		if (t == null)
			return null;

		return instance.retString;
	}

	// Waits on the lock while the frame is visible; an interrupt ends the wait only during shutdown
	public static void waitWhileVisible(JFrame f, final Object lock) {
		boolean retry = true;
		synchronized(lock) {
			while (retry && f.isVisible()) {
				try {
					// Wakes only when another thread calls notify or notifyAll on the same lock
					// after changing visibility. The loop rechecks visibility after every wakeup.
					lock.wait();

				} catch (InterruptedException ex) {
					retry = !Threading.isShuttingDown();
				}
			}
		}
	}

	// Waits on the lock until the frame is visible; an interrupt ends the wait only during shutdown
	public static void waitUntilVisible(JFrame f, final Object lock) {
		boolean retry = true;
		synchronized(lock) {
			while (retry && !f.isVisible()) {
				try {
					// Needs a notify on the same lock once the frame is shown; the loop condition
					// is rechecked after each wakeup.
					lock.wait();

				} catch (InterruptedException ex) {
					retry = !Threading.isShuttingDown();
				}
			}
		}
	}
}
