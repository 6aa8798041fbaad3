/*
 * Deprecated logging contract built on IEventLogger0's logEntry0. Its error, debug and logEntry
 * overloads vary by an optional line-feed flag, an attached object and a level; further methods
 * switch debugging, method and instruction tracing, RMI debugging, duplicate entries and logging
 * as a whole, expose a PrintStream, and close.
 */
package CROSS.local.interf.deprecated;

import java.io.PrintStream;

@Deprecated
public interface IEventLogger extends IEventLogger0 {
    
    void error(String errMsg, Object e);
    void debug(String s, Object obj);
    void debug(boolean lineFeed, String s, Object obj);
    void debug(String s, Object obj, int level);
    void debug(boolean lineFeed, String s, Object obj, int level);
    void debug(String s);
    void debug(boolean lineFeed, String s);
    void debug(String s, int level);
    void debug(boolean lineFeed, String s, int level);
    void logEntry(String x, Object s);
    void logEntry(String x, Object s, int level);
    void logEntry(String s);
    void logEntry(String s, int level);
    void trace();
    PrintStream getPrintStream();
    void enableDuplicateEntries(boolean enabled);
    void setDebugRMI(boolean fRMI);
    void disableDebugging();
    void enableDebugging();
    /**
     * The four flags line up by name with setTraceMethods, setTraceInstructions, setDebugRMI and
     * enableDuplicateEntries.
     */
    void enableDebugging(boolean alsoTraceMethods,
        boolean alsoTraceInstructions, boolean debugRMI,
        boolean duplicateEntriesToOutputStream);
    
    void setTraceMethods(boolean newStatus);
    void setTraceInstructions(boolean newStatus);
    void close();
    void setLoggingEnabled(boolean enabled);
}
