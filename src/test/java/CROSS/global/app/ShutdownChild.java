package CROSS.global.app;

import CROSS.global.SignalHandledCaller;
import CROSS.global.Threading;

/**
 * Child JVM for ShutdownTest: an app with shutdown detection; exits 3 once its shutting-down flag
 * is raised (2 s later), 4 when nothing happens within 30 s. It spins rather than sleeps: shutdown
 * interrupts every live thread.
 */
public class ShutdownChild {
    public static void main( String[] args ) {
        AppClient app = new AppClient();
        app.initShutdownDetection(true, new SignalHandledCaller(), false);
        // The parent reads the instance ID from this line. The flush makes sure it arrives before
        // the spin starts.
        System.out.println("READY " + App0.getMyInstanceID());
        System.out.flush();
        long end = System.currentTimeMillis() + 30000;
        while( System.currentTimeMillis() < end ) {
            if( Threading.isShuttingDown() ) {
                // an exit already under way (a signal) ends the JVM first
                end = Math.min(end, System.currentTimeMillis() + 2000);
                while( System.currentTimeMillis() < end ) {
                    Thread.onSpinWait();
                }
                // halt skips shutdown hooks, so exit code 3 reaches the parent even while an exit
                // is under way.
                Runtime.getRuntime().halt(3);
            }
            Thread.onSpinWait();
        }
        Runtime.getRuntime().halt(4);
    }
}
