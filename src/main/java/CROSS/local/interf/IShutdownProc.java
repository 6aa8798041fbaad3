/*
 * Single-method contract: shutdown_LOCAL, taking a flag named for showing a progress dialog.
 */
package CROSS.local.interf;

public interface IShutdownProc {
    void shutdown_LOCAL(boolean displayProgressDialog);
}
