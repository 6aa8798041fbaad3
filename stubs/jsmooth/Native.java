/*
 * Stand-in for the JSmooth Windows launcher's jsmooth.Native, which the launcher supplies at run
 * time and no registry serves. Only the member the library calls is here.
 */
package jsmooth;

public class Native {

    /**
     * False: this process was not started by the JSmooth wrapper.
     */
    public static boolean isAvailable() {
        return false;
    }
}
