/*
 * Creates one Log4j logger, named after LogInit through MethodHandles.lookup().lookupClass(), and
 * returns that same instance to every caller, Kernel32 among them.
 */
package CROSS.log;

import java.lang.invoke.MethodHandles;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogInit {
    final static Logger LOGGER = LogManager.getLogger(MethodHandles.lookup().lookupClass());

    public static Logger getLogger() {
        return LOGGER;
    }
}
