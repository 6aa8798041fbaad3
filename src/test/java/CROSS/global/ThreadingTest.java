/*
 * Exercises Threading in a fixed order: submitting tasks to the executors, sleeping with mesleep,
 * running code on the Swing event thread, and the shutting-down flag for one thread and for all.
 * The order matters because the second test raises the global flag, and, as it asserts, setting it
 * false again does not clear it. A test placed after it would therefore start with the flag
 * raised.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreadingTest {

    @Test
    @Order(1)
    void tasksSleepsAndTheSwingThread() throws Exception {
        // Both tests set up the executors, so either one can run on its own.
        Threading.setupExecutors();
        AtomicBoolean ran = new AtomicBoolean();
        Threading.submitTask((Runnable) () -> ran.set(true)).get(5, TimeUnit.SECONDS);
        assertTrue(ran.get());
        Future<?> f = Threading.submitTask(() -> "done");
        assertEquals("done", f.get(5, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        // mesleep returns false after a full 200 ms sleep with no shutdown, and the elapsed time
        // shows that it really waited.
        assertFalse(Threading.mesleep(200, false, true));
        assertTrue(System.currentTimeMillis() - start >= 200);

        Integer onSwing = new Threading.DoNowOnSwingThreadRETURNint(null, true, true) {
            @Override
            public Integer doOperation() {
                // Returns 7 only on the event dispatch thread, so the result proves that process()
                // ran the operation there.
                return EventQueue.isDispatchThread() ? 7 : 0;
            }
        }.process();
        assertEquals(7, onSwing);
        // If doOperation is not overridden, process() yields -1.
        Integer failed = new Threading.DoNowOnSwingThreadRETURNint(null, true, true) {
        }.process();
        assertEquals(-1, failed);
    }

    @Test
    @Order(2)
    void shuttingDownFlagForOneThreadThenForAll() throws Exception {
        Threading.setupExecutors();
        Future<?> other = Threading.submitTask(() -> {
            // Only this worker thread sees the raised flag, so its mesleep returns true instead of
            // sleeping the full 5 s. The test thread still sees false afterwards.
            Threading.setShuttingDownFlag_This_Thread_Only(true);
            return Threading.isShuttingDown() && Threading.mesleep(5000, false, true);
        });
        assertEquals(Boolean.TRUE, other.get(5, TimeUnit.SECONDS));
        assertFalse(Threading.isShuttingDown());

        Threading.setShuttingDownFlag(true);
        // Once the flag is raised for all threads, false does not lower it again.
        Threading.setShuttingDownFlag(false);
        assertTrue(Threading.isShuttingDown());
        long start = System.currentTimeMillis();
        // With the flag raised, a 5000 ms mesleep returns true in under a second.
        assertTrue(Threading.mesleep(5000, false, true));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
