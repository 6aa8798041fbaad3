/*
 * Runnable plus a boolean due() query that callers can test before run().
 */
package CROSS.local.interf;

public interface IRunnableNetworkTask extends Runnable {
    boolean due();
}
