/*
 * Drives SwingUtils dialogs on a real display with no user. Before each modal dialog opens,
 * pressWhenShown starts a daemon thread that finds a showing JDialog with a button of the given
 * label and clicks it on the event thread. The dialog call blocks until that click closes it, and
 * then its return value is checked.
 */
package CROSS.global.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Needs an X display (.ci/run starts Xvfb).
 */
class SwingUtilsTest {

    /** Presses the button labelled text on the first dialog shown, once one appears. */
    private static void pressWhenShown(String text) {
        // Polls up to 100 times, 100 ms apart, about 10 s in all, and then gives up without any
        // report.
        Thread t = new Thread(() -> {
            for( int i = 0; i < 100; i++ ) {
                for( Window w : Window.getWindows() ) {
                    if( w instanceof JDialog && w.isShowing() ) {
                        AbstractButton b = find((JDialog) w, text);
                        if( b != null ) {
                            // The click is queued on the event thread rather than run from this
                            // helper thread.
                            EventQueue.invokeLater(b::doClick);
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch( InterruptedException e ) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search through nested containers for the first button whose text equals the
     * label exactly. Returns null if none matches.
     */
    private static AbstractButton find(java.awt.Container c, String text) {
        for( java.awt.Component k : c.getComponents() ) {
            if( k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ) {
                return (AbstractButton) k;
            }
            if( k instanceof java.awt.Container ) {
                AbstractButton b = find((java.awt.Container) k, text);
                if( b != null ) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void optionDialogReturnsThePressedOption() {
        pressWhenShown("Second");
        int chosen = SwingUtils.showOptionDialog(null, null, "Pick one", "Test", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, new Object[] {"First", "Second"}, "First");
        // Second is the option at index 1, so pressing it makes the dialog return 1.
        assertEquals(1, chosen);
    }

    @Test
    void inputDialogReturnsTheTypedText() {
        pressWhenShown("OK");
        // OK accepts the preset text unchanged.
        assertEquals("preset", SwingUtils.showInputDialog(null, null, "Name?", "Test", JOptionPane.QUESTION_MESSAGE, null, null, "preset"));
    }

    @Test
    void messageDialogWithoutWaitReturnsAtOnce() throws Exception {
        long start = System.currentTimeMillis();
        // With the last argument false the call does not wait, so it returns in under 2 s, and the
        // helper thread closes the dialog later.
        SwingUtils.showMessageDialog(null, null, "Not waited for", "Test", JOptionPane.INFORMATION_MESSAGE, false);
        assertTrue(System.currentTimeMillis() - start < 2000);
        pressWhenShown("OK");

        CompletableFuture<Boolean> onSwing = new CompletableFuture<>();
        // The future records that runNowIfDispatch ran the task on the event thread.
        SwingUtils.runNowIfDispatch(() -> onSwing.complete(EventQueue.isDispatchThread()));
        assertTrue(onSwing.get(30, TimeUnit.SECONDS));
    }
}
