/*
 * Declares psapi functions as native methods, used to list process IDs, the module handles of a
 * process and the base name of a module.
 */
package CROSS.nativelibs;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

public class psapi implements Ipsapi {
    @Override
    public native boolean EnumProcesses(int[] pProcessIds, int cb, IntByReference pBytesReturned);

    @Override
    public native boolean EnumProcessModules(WinNT.HANDLE hProcess, WinDef.HMODULE[] pModuleHandles, int cb, IntByReference pBytesNeeded);

    @Override
    public native WinDef.DWORD GetModuleBaseNameW(WinNT.HANDLE hProcess, WinDef.HMODULE hModule, char[] lpBaseName, WinDef.DWORD nSize);
}
