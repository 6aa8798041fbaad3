/*
 * Package-private JNA binding to psapi, used by Kernel32.enumProcesses and
 * Kernel32.getProcessName. Sizes go in as byte counts in cb, and the bytes actually used come back
 * through the IntByReference argument.
 */
package CROSS.nativelibs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

interface Ipsapi extends Library {
    Ipsapi INSTANCE = (Ipsapi) Native.loadLibrary("psapi", Ipsapi.class);

    boolean EnumProcesses(int[] pProcessIds, int cb, IntByReference pTotalBytesAvailable);
    boolean EnumProcessModules(
        WinNT.HANDLE hProcess,
        WinDef.HMODULE[] lphModule,
        int cb,
        IntByReference lpcbNeeded
    );
    WinDef.DWORD GetModuleBaseNameW(
        WinNT.HANDLE hProcess,
        WinDef.HMODULE hModule,
        char[] lpBaseName,
        WinDef.DWORD nSize
    );
}
