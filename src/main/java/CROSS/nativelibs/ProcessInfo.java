/*
 * Binds the native IsUserAnAdmin through JNA direct mapping against the current process.
 */
package CROSS.nativelibs;

import com.sun.jna.Native;

public class ProcessInfo implements IProcessInfo {

    static {
        Native.register((String) null);
    }

    @Override
    public native boolean IsUserAnAdmin();
}
