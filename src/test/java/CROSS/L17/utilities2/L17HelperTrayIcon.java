package CROSS.L17.utilities2;

import CROSS.local.interf.IL17TrayIcon;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A caller's tray helper, handed to the library by name in the tests: it sets a popup menu and
 * records the messages it is asked to show.
 */
public class L17HelperTrayIcon implements IL17TrayIcon {
    /**
     * The list is static and copy-on-write, because displayTrayIconMsg is static and may be called
     * from any thread.
     */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();

    public static void displayTrayIconMsg(String caption, String msg, TrayIcon.MessageType type) {
        // Each message is recorded as "type caption: msg", e.g. "INFO Saved: done".
        SHOWN.add(type + " " + caption + ": " + msg);
    }

    @Override
    public void setupPopupMenu(TrayIcon ti, boolean showHistory) {
        // showHistory is ignored, and the single Open item has no listener attached.
        PopupMenu menu = new PopupMenu();
        menu.add(new MenuItem("Open"));
        ti.setPopupMenu(menu);
    }

    @Override
    public void launchL17WithDefaultDB() {
    }

    @Override
    public void launchL17WithDBPath(String dbPath, boolean bReopen) {
    }

    @Override
    public void launchL17WithNoDB() {
    }

    @Override
    public void cancelL17() {
    }

    @Override
    public void shutdown(boolean force) {
    }

    @Override
    public void getCLUpdate() {
    }
}
