/*
 * Checks, on a display with a system tray, the tray icon from SingletonHelper and the messages it
 * shows. The icon must be in the tray with the caller's menu, a message shown while messages are
 * hidden must add no click listener, and a click must run only the newest message's action. It
 * also checks that Os.displayTIMsg reaches L17HelperTrayIcon and that
 * Transparency.makeColorTransparent clears white pixels.
 */
package java2.awt2;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Os;
import CROSS.graphics.Transparency;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Needs an X display with a system tray (.ci/run starts Xvfb and trayer).
 */
class TrayIcon2Test {

    @Test
    void trayIconIsInTheTrayWithTheCallersMenu() throws Exception {
        TrayIcon2 icon = SingletonHelper.getTrayIcon();
        assertNotNull(icon);
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
        assertEquals("Open", icon.getPopupMenu().getItem(0).getLabel());
        assertTrue(icon.isDisplaying());
        // the message shown last has one click listener, added on the Swing thread
        int listeners = icon.getActionListeners().length;
        icon.hideAllMessages();
        assertFalse(icon.isDisplaying());
        icon.displayTrayIconMsg("skipped", "not shown", TrayIcon.MessageType.INFO);
        // An empty invokeAndWait returns only after the tasks queued before it on the Swing thread
        // have run, so the count is read after they finish.
        EventQueue.invokeAndWait(() -> {
        });
        // A message displayed while messages are hidden adds no listener.
        assertEquals(listeners, icon.getActionListeners().length);
        icon.showAllMessages();
        icon.displayTrayIconMsg("shown", "text", TrayIcon.MessageType.INFO);
        int[] clicks = new int[2];
        icon.displayTrayIconMsg("first", "text", TrayIcon.MessageType.INFO, () -> clicks[0]++);
        icon.displayTrayIconMsg("second", "text", TrayIcon.MessageType.INFO, () -> clicks[1]++);
        EventQueue.invokeAndWait(() -> {
        });
        // Three more messages add only one listener in all.
        assertEquals(listeners + 1, icon.getActionListeners().length);
        // one click runs the current message's action alone
        for( ActionListener l : icon.getActionListeners() ) {
            l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, ""));
        }
        // Only the second message's action ran.
        assertArrayEquals(new int[] {0, 1}, clicks);
    }

    @Test
    void messagesReachTheCallersHelper() {
        Os.displayTIMsg("Caption", "body", TrayIcon.MessageType.WARNING);
        // SHOWN records each message as type, caption and body, with the newest last.
        assertEquals("WARNING Caption: body", L17HelperTrayIcon.SHOWN.get(L17HelperTrayIcon.SHOWN.size() - 1));
    }

    @Test
    void whitePixelsBecomeTransparent() {
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, Color.WHITE.getRGB());
        src.setRGB(1, 0, Color.RED.getRGB());
        Image out = Transparency.makeColorTransparent(src, Color.WHITE);
        BufferedImage drawn = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // Drawing onto a fresh ARGB image makes the filtered pixels readable, and drawImage
        // returns true once the image is fully drawn.
        assertTrue(drawn.createGraphics().drawImage(out, 0, 0, null));
        // The white pixel's alpha is 0, while the red pixel stays opaque red.
        assertEquals(0, drawn.getRGB(0, 0) >>> 24);
        assertEquals(Color.RED.getRGB(), drawn.getRGB(1, 0));
    }
}
