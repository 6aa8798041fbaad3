/*
 * Declares IsUserAnAdmin as a Java native method that implements IShell32.
 */
package CROSS.nativelibs;

public class Shell32 implements IShell32 {
    @Override
    public native boolean IsUserAnAdmin();
}
