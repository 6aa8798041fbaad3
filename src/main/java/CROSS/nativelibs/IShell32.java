/*
 * JNA binding to Shell32 with only IsUserAnAdmin, loaded once into INSTANCE.
 */
package CROSS.nativelibs;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IShell32 extends Library {
    IShell32 INSTANCE = (IShell32)Native.loadLibrary("Shell32", IShell32.class);

    boolean IsUserAnAdmin();
}
