package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.log.LogInit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class UncaughtExceptionHandlerTest {

    @Test
    void uncaughtExceptionReachesTheInstalledHandler() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        ((Logger) LogInit.getLogger()).addAppender(capture);

        CROSSuncaughtExceptionHandler.setDefaultUncaughtExceptionHandler();
        assertTrue(System.getSecurityManager() instanceof NullSecurityManager);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CROSSuncaughtExceptionHandler);
        System.getProperty("user.home");

        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "thrower");
        t.start();
        t.join();
        assertTrue(logged.contains("UNHANDLED ERROR: boom on thread: thrower"), logged.toString());
    }
}
