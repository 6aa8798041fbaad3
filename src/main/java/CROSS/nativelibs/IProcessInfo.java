/*
 * JNA binding exposing IsUserAnAdmin, loaded with a null library name rather than a named DLL.
 */
package CROSS.nativelibs;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IProcessInfo extends Library {
    IProcessInfo INSTANCE = (IProcessInfo)Native.loadLibrary(null, IProcessInfo.class);

    public boolean IsUserAnAdmin();
}
