/*
 * Attaches a fresh appender to the library's log4j-core logger and returns the list it fills with
 * each formatted message. The level set on the logger decides which events reach it. Each call
 * adds one more appender.
 */
package CROSS;

import CROSS.log.LogInit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Records the messages the library's logger writes at WARN and above, or at the level given.
 */
public class LogCapture {
    public static List<String> start() {
        return start(Level.WARN);
    }

    public static List<String> start(Level level) {
        List<String> logged = new CopyOnWriteArrayList<>();
        // Named capture, with no filter or layout; true tells log4j to ignore exceptions thrown
        // while appending.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        // log4j appends only to started appenders, so this must run before events are expected.
        capture.start();
        // The cast holds only when the library's logger is a log4j-core Logger.
        Logger logger = (Logger) LogInit.getLogger();
        logger.addAppender(capture);
        // The level is set on the logger itself, so it also changes what that logger's other
        // appenders receive.
        logger.setLevel(level);
        return logged;
    }
}
