/*
 * Creates and manages a system tray icon with a tooltip, a popup menu, a double-click action and
 * balloon messages that can be switched off. setupSystemTrayIcon builds the icon inside
 * SwingUtils.runNowIfDispatch. It loads the image through the jar class loader, falls back to a
 * remote image, and passes the icon back through a SwingUtils holder object. The message methods
 * read the displaying flag and listener from the icon SingletonHelper returns, not from this. They
 * queue their work on the AWT event thread, where each new message swaps in its own click
 * listener.
 */
package java2.awt2;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.app.AppClient;
import CROSS.global.classloaders.ClassLoading;
import CROSS.global.swing.SwingUtils;
import CROSS.graphics.Transparency;
import CROSS.log.LogInit;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.Logger;

public class TrayIcon2 extends TrayIcon {

	private static final Logger LOGGER = LogInit.getLogger();
	/**
	 * Computed once at class initialization from the Os checks: Wine is tested first, then 64-bit
	 * Windows, and anything else gets the 32-bit label. The embedded newline puts the double-click
	 * hint on a second line.
	 */
	public static final String TRAY_ICON_TOOLTIP = "CROSS Library " +
			(Os.isWine() ? "Mint" : (Os.is64BitWindows() ? "64-bit (call for support)" : "Legacy 32-bit Windows")) +
			" \n(Dbl-click to open default database)";
	
	
	/**
	 * True while SingletonHelper holds no tray icon.
	 */
	public static boolean iconInstanceNotExists () {
		return SingletonHelper.getTrayIcon() == null;
	}
	
	/**
	 * Tracking of current state of user-preference for display of tray icon system-wide message events as they happen
	 */
	private boolean displayingMsgs = true;
	
	/**
	 * The click listener of the message shown last; the next message replaces it, so a click runs
	 * only the current message's action.
	 */
	private ActionListener msgListener;
	
	public static final TrayIcon2 newInstance() {
		return setupSystemTrayIcon();
	}
	
	TrayIcon2(Image image) throws AWTException {
		super(image);
		showAllMessages();
	}

	public TrayIcon2(Image image, String tooltip) throws AWTException {
		super(image, tooltip);
		showAllMessages();
	}
	
	
	/**
	 * Clears the flag that both displayTrayIconMsg overloads check, so later messages are skipped
	 * and only logged at debug level.
	 */
	public void hideAllMessages () {
		displayingMsgs = false;
		hideCurrentMsg();
	}
	
	/**
	 * Declared final because both constructors call it, so a subclass cannot change what runs
	 * during construction.
	 */
	public final void showAllMessages () {
		displayingMsgs = true;
	}

	public void hideTrayIcon () {}

	public void hideCurrentMsg () {}
	

	/**
	 * User can turn off events from being published in message bubble form.
	 * 
	 * @return true iff the Tray Icon hasnt been set to displayMsgs==false
	 */
	public boolean isDisplaying () {
		return displayingMsgs;
	}

	/**
	 * Create the system tray icon and add it to the system tray
	 * 
	 */
	public static final TrayIcon2 setupSystemTrayIcon() {
		// Used only as a holder: the lambda stores the created icon in retObject and the method
		// returns it after runNowIfDispatch.
		final SwingUtils instance = new SwingUtils();
		SwingUtils.runNowIfDispatch(() -> {
		    if (!SystemTray.isSupported()) {
		        LOGGER.warn("CROSSLibrary -- System Tray is not supported!");
		        return;
		    }
	        LOGGER.info("CROSSLibrary -- System Tray IS supported!");
		    SystemTray tray = SystemTray.getSystemTray();

		    TrayIcon2 t = null;
			Image image = null;
			ClassLoader cl = TrayIcon2.class.getClassLoader();
			// Prefers the jar class loader. If this class was loaded by a different loader, the
			// jar loader replaces it for the resource lookup.
			if (ClassLoading.getJarClassLoader() == cl) {
				LOGGER.info("Default Class Loader IS == Globals.getJarClassLoader!");
			} else {
				cl = ClassLoading.getJarClassLoader();
			}
			if (cl == null) {
				LOGGER.error("Classloader not returned from .getClassLoader() when extracting  TrayIcon--{}",Strings.shortStackTrace(10));
				AppClient.getApp().exit(0);
			} else {
				try {
					// A missing resource leaves image null. Any Throwable from loading or from
					// making white pixels transparent is logged and also leaves image null, so the
					// remote fallback below is used.
					URL icon = cl.getResource("BOOKS05.GIF");
					if (icon != null) {
						image = Toolkit.getDefaultToolkit().getImage(icon);
						image = Transparency.makeColorTransparent(image, Color.WHITE);
					}
				} catch (Throwable e) {
					LOGGER.error("Icon for CROSSLibrary TrayIcon could not be set!--{}", e);
				}
			}
			try {
				if (image == null) {
					image = Toolkit.getDefaultToolkit().createImage(new URL("https://www.tray-vendor.example/favicon.ico"));
				}
				// retObject is set before the popup menu and tray.add. If add throws AWTException,
				// the caller still receives the icon, but it is not in the tray.
				t = new TrayIcon2(image,  TRAY_ICON_TOOLTIP);
				instance.retObject = t;
				t.setImageAutoSize(true);
				// Keeps an existing popup menu and builds one only when none is attached.
				if (t.getPopupMenu() == null) {
					SingletonHelper.getUIInstance().setupPopupMenu(t, false);
				}
				// This listener is never removed by the message methods, so a later message click
				// also runs it alongside that message's own listener.
				t.addActionListener(TrayIcon2.startL17withDBMenuItemListener);
				tray.add(t);
			} catch (AWTException | MalformedURLException e) {
				LOGGER.error("Icon for CROSSLibrary TrayIcon could not be set!--{}", e);
			}
		}, instance, true);
        return (TrayIcon2) instance.retObject;
	}

	public static final ActionListener startL17withDBMenuItemListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			SingletonHelper.getUIInstance().launchL17WithDefaultDB();
		}
	};
	
	
	public void displayTrayIconMsg(String caption, String text, MessageType messageType, Runnable onClick) {
		// The flag is read from the singleton icon, so hideAllMessages must be called on that same
		// instance to suppress messages.
		if (!SingletonHelper.getTrayIcon().isDisplaying()) {
			LOGGER.debug("Display of message skipped: '{}' '{}'--trace: {}", caption, text, Strings.shortStackTrace(5));
			return;
		}
		LOGGER.debug("'{}' '{}'--{}", caption, text, Strings.shortStackTrace(5));
		EventQueue.invokeLater(() -> {
			final TrayIcon2 ti = SingletonHelper.getTrayIcon();
			// Detaches the previous message's listener so only the newest message's onClick runs.
			// On the first message msgListener is null, and AWT ignores a null listener here.
			ti.removeActionListener(ti.msgListener);
			ti.msgListener = e -> {
				LOGGER.debug("message clicked -> onClick() fired");
				if (onClick != null) {
					onClick.run();
				}
			};
			// A null onClick still installs a listener, which only logs the click.
			ti.addActionListener(ti.msgListener);
			SingletonHelper.getTrayIcon().displayMessage(caption, text, messageType);
		});
	}
	
	public void displayTrayIconMsg(String caption, String text, MessageType messageType) {
		if (!SingletonHelper.getTrayIcon().isDisplaying()) {
			LOGGER.debug("Display of message skipped: '{}' '{}'--trace: {}", caption, text, Strings.shortStackTrace(5));
			return;
		}
		LOGGER.debug("'{}' '{}'--{}", caption, text, Strings.shortStackTrace(5));
		EventQueue.invokeLater(() -> {
			final TrayIcon2 ti = SingletonHelper.getTrayIcon();
			// Replaces any earlier onClick with a listener that only logs, so clicking this
			// message does not rerun an older message's action.
			ti.removeActionListener(ti.msgListener);
			ti.msgListener = e -> {
				LOGGER.debug("message clicked");
			};
			ti.addActionListener(ti.msgListener);
			SingletonHelper.getTrayIcon().displayMessage(caption, text, messageType);
		});
	}

	
}
