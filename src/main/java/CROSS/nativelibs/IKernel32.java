/*
 * JNA binding to the Windows Kernel32 library; INSTANCE is loaded once when the interface
 * initializes. Kernel32's static helpers call OpenProcess, TerminateProcess and CloseHandle to end
 * processes and GetLongPathNameW to expand paths.
 */
package CROSS.nativelibs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

public interface IKernel32 extends Library {
    public IKernel32 INSTANCE = (IKernel32)Native.loadLibrary("Kernel32",IKernel32.class);
    public WinDef.DWORD getLogicalDriveStrings(WinDef.DWORD nBufferLength, char[] lpBuffer);
    public WinDef.DWORD getLogicalDrives();
    public int GetDriveType(String lpRootPathName);
    WinNT.HANDLE GetModuleHandleA(String modName);
    WinNT.HANDLE GetCurrentProcess();
    public int GetModuleFileNameW(WinDef.HMODULE hmodule,char lpFileName[],int nSize);
    public WinNT.LARGE_INTEGER GetProcAddress(
        WinNT.HANDLE handles,
        String proc
    );
    /**
     * The WOW64 answer is written into Wow64Process; the boolean only reports whether the call
     * succeeded.
     */
    public boolean IsWow64Process(
        WinNT.HANDLE hProcess,
        IntByReference Wow64Process
    );
    /**
     * desiredAccess is a bit mask built from Kernel32.ProcessAccessFlags; a failed open comes back
     * as null, which getProcessHandle checks.
     */
    public WinNT.HANDLE OpenProcess(
        int desiredAccess,
        boolean fInheritHandle,
        int pid
    );
    public boolean CloseHandle(
        WinNT.HANDLE handle
    );
    public boolean TerminateProcess(
        WinNT.HANDLE hProcess,
        int exitCode
    );
    public int GetLongPathNameW(
        WString lpSzShortPath,
        char[] longPathBuff,
        int bufferSize
    );
}
