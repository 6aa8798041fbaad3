/*
 * Builds a real deadlock between two daemon threads and checks that DeadlockFinder.run logs it. A
 * first run, before any deadlock exists, must log nothing about one.
 */
package CROSS.global.swing;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.LogCapture;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class DeadlockFinderTest {

    /**
     * The thread takes its first monitor, waits until both threads hold one, then blocks on its
     * second. With the order reversed in the other thread, neither can go on. Daemon threads keep
     * the stuck pair from holding the JVM open.
     */
    private static Thread lockInOrder(Object first, Object second, CountDownLatch bothHoldOne) {
        Thread t = new Thread(() -> {
            synchronized( first ) {
                bothHoldOne.countDown();
                try {
                    bothHoldOne.await();
                } catch( InterruptedException e ) {
                    return;
                }
                synchronized( second ) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void reportsTwoThreadsDeadlockedOnEachOthersMonitors() throws Exception {
        List<String> logged = LogCapture.start();
        DeadlockFinder df = new DeadlockFinder();
        df.run();
        assertFalse(logged.stream().anyMatch(m -> m.contains("deadlocked")));

        Object a = new Object(), b = new Object();
        CountDownLatch latch = new CountDownLatch(2);
        Thread t1 = lockInOrder(a, b, latch);
        Thread t2 = lockInOrder(b, a, latch);
        // Polls until both threads are BLOCKED, so that run sees the finished deadlock.
        while( t1.getState() != Thread.State.BLOCKED || t2.getState() != Thread.State.BLOCKED ) {
            Thread.sleep(20);
        }
        df.run();
        assertTrue(logged.contains("2 threads deadlocked"), logged.toString());
    }
}
