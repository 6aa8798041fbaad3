/*
 * Deprecated base contract with one method, logEntry0, taking a line-feed flag, message and level.
 */
package CROSS.local.interf.deprecated;

@Deprecated
public interface IEventLogger0 {
    void logEntry0(boolean bLineFeed, String s, int level);
}
