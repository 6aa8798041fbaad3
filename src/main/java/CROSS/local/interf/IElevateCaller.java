/*
 * Callback contract of two no-argument hooks, startingElevatedTaskRunner and afterElevatedStarter.
 */
package CROSS.local.interf;

public interface IElevateCaller {
    void startingElevatedTaskRunner();
    void afterElevatedStarter();
}
