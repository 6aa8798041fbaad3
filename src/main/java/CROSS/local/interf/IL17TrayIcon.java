/*
 * Tray-icon contract: setupPopupMenu on an AWT TrayIcon, L17 launch with the default DB, a DB path
 * or no DB, cancel, shutdown and getCLUpdate.
 */
package CROSS.local.interf;

import java.awt.TrayIcon;

public interface IL17TrayIcon {
    enum operations {
        OP_NONE, OP_REBUILD, OP_IMPORT, OP_EXPORT, OP_IRESTORE, OP_IBACKUP, OP_MERGE, OP_SYNC
    }

    void setupPopupMenu(TrayIcon TI, boolean showHistory);
    void launchL17WithDefaultDB();
    void launchL17WithDBPath(String dbPath, boolean bReopen);
    void launchL17WithNoDB();
    void cancelL17();
    void shutdown(boolean force);
    void getCLUpdate();
}
