/*
 * Wraps Win32 process and path functions through JNA. The static helpers call the proxies in
 * IKernel32.INSTANCE (reached as Kernel32.INSTANCE or INSTANCE) and Ipsapi.INSTANCE, never this
 * class's own native declarations. enumProcesses lists PIDs, getProcessHandle opens one,
 * getProcessName reads a module base name, and taskkillMatch and taskkillFilter chain these to
 * terminate processes by name, closing each handle they open. getLongPathName expands a short path
 * with a growing buffer; Win32 errors are read with Native.getLastError and logged.
 */
package CROSS.nativelibs;

import CROSS.global.Strings;
import CROSS.global.app.App0;
import CROSS.log.LogInit;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class Kernel32 implements IKernel32 {
	/**
	 * Shared with every other LogInit caller, so entries from this class carry LogInit's logger
	 * name.
	 */
	final static Logger LOGGER = LogInit.getLogger();
    @Override
    public native boolean CloseHandle(WinNT.HANDLE handle);
    @Override
    public native boolean IsWow64Process(WinNT.HANDLE hProcess,IntByReference Wow64Process);
	@Override
	public native WinNT.HANDLE GetModuleHandleA(String modName);
    @Override
    public native WinNT.LARGE_INTEGER GetProcAddress(WinNT.HANDLE handles,String proc);
	@Override
	public native int GetModuleFileNameW(WinDef.HMODULE hmodule, char[] lpFileName, int nSize);
	@Override
	public native WinNT.HANDLE GetCurrentProcess();
	@Override
	public native WinDef.DWORD getLogicalDriveStrings(WinDef.DWORD nBufferLength,char[] lpBuffer);
	@Override
	public native WinDef.DWORD getLogicalDrives();
	@Override
	public native int GetDriveType(String lpRootPathName);
    @Override
    public native int GetLongPathNameW(WString lpSzShortPath,char[] longPathBuff,int bufferSize);
	@Override
	public native WinNT.HANDLE OpenProcess(int desiredAccess, boolean fInheritHandle, int pid);
    @Override
    public native boolean TerminateProcess(
        WinNT.HANDLE hProcess,
        int exitCode
    );

   
    /**
     * Ends every process whose module base name equals match, ignoring case. Returns false if the
     * process list can't be read, or a termination fails with an error other than access denied.
     */
    public static boolean taskkillMatch(String match){
        if(match==null) {
            throw new NullPointerException();
        }
        
        // Uppercasing both sides makes the comparison case-insensitive: "notepad.exe" and a
        // process named "Notepad.exe" both become "NOTEPAD.EXE" and compareTo returns 0.
        match=match.toUpperCase();
       
        WinNT.HANDLE hProcess=null;
        boolean ret=true;
        List<Integer> pl=null;
        // An enumeration failure is logged and leaves pl null, which the next check turns into a
        // false result.
        try{
            pl=Kernel32.enumProcesses();
        }catch(Exception ex){
            LOGGER.error("ERROR!",ex);
        }
        
        
        if(pl==null) {
            return false;
        }
        
        for(Iterator<Integer> it=pl.iterator();it.hasNext();){
            Integer p=it.next();
            try{
                // Flags 0 selects getProcessHandle's default of query plus read rights, enough to
                // read the module name; a PID that can't be opened is skipped after
                // getProcessHandle logs it.
                hProcess=getProcessHandle(p,0);
                if(hProcess==null) {
                    continue;
                }
                String name=Kernel32.getProcessName(hProcess);
                if(name==null || match.compareTo(name.toUpperCase())!=0) {
                    continue;
                }

                // The query handle lacks termination rights, so it is closed first and the process
                // reopened with Terminate added; the mask becomes 0x0400|0x0010|0x0001 = 0x0411.
                if(hProcess!=null){
                    Kernel32.INSTANCE.CloseHandle(hProcess);
                    hProcess=null;
                }
                
                hProcess=Kernel32.getProcessHandle(
                    p,
                    ProcessAccessFlags.QueryInformation.value
                    |ProcessAccessFlags.VMRead.value
                    |ProcessAccessFlags.Terminate.value
                );
                
                if(hProcess!=null && !Kernel32.INSTANCE.TerminateProcess(hProcess, 0)){
                    int iErr=Native.getLastError();
                    LOGGER.debug("ERROR: {}",iErr);
                    // Access denied is not counted as a failure, so a protected process does not
                    // make the result false.
                    if(iErr!=WinError.ERROR_ACCESS_DENIED) {
                        ret=false;
                    }

                }
               
                
                
                
            } finally{
                
                // Runs on every path, the continue branches included, so the query handle of a
                // non-matching process is closed too; resetting to null keeps a handle from being
                // closed twice.
                if(hProcess!=null){
                    Kernel32.INSTANCE.CloseHandle(hProcess);
                    hProcess=null;
                }
            }
        }
        return ret;
    }//end taskkill

    /**
     * Same as taskkillMatch, but the filter is a wildcard pattern: '*' matches any run. For
     * example "NOTE*.EXE" becomes "NOTE.*\.EXE"; every dot is matched literally.
     */
    public static boolean taskkillFilter(String filter){
        if(filter==null) {
            throw new NullPointerException();
        }

        // Dots are escaped before stars are expanded; in the other order the dot inserted by ".*"
        // would be escaped too and match only a literal dot.
        filter=filter.toUpperCase().replace(".","\\.");
        // Only '.' and '*' are translated; any other character reaches String.matches as regex
        // syntax.
        filter=filter.replaceAll("\\*",".*");
       
        WinNT.HANDLE hProcess=null;
        boolean ret=true;
        List<Integer> pl=null;
        try{
            pl=Kernel32.enumProcesses();
        }catch(Exception ex){
            LOGGER.error("ERROR!",ex);
        }
        
        
        if(pl==null) {
            return false;
        }
        
        for(Iterator<Integer> it=pl.iterator();it.hasNext();){
            Integer p=it.next();
            try{
                hProcess=getProcessHandle(p,0);
                if(hProcess==null) {
                    continue;
                }
                String name=Kernel32.getProcessName(hProcess);
                // String.matches needs the whole name to fit: "NOTE.*\.EXE" accepts "NOTEPAD.EXE"
                // but not "MYNOTE.EXE".
                if(name==null || !name.toUpperCase().matches(filter)) {
                    continue;
                }

                if(hProcess!=null){
                    Kernel32.INSTANCE.CloseHandle(hProcess);
                    hProcess=null;
                }
                
                hProcess=Kernel32.getProcessHandle(
                    p,
                    ProcessAccessFlags.QueryInformation.value
                    |ProcessAccessFlags.VMRead.value
                    |ProcessAccessFlags.Terminate.value
                );
                
                if(hProcess!=null && !Kernel32.INSTANCE.TerminateProcess(hProcess, 0)){
                    int iErr=Native.getLastError();
                    LOGGER.error("ERROR: {}",iErr);
                    if(iErr!=WinError.ERROR_ACCESS_DENIED) {
                        ret=false;
                    }

                }
               
                
                
                
            } finally{
                
                if(hProcess!=null){
                    Kernel32.INSTANCE.CloseHandle(hProcess);
                    hProcess=null;
                }
            }
        }
        return ret;
    }

    
    /**
     * Win32 access rights for OpenProcess, OR-ed into one mask through value; for example
     * QueryInformation|VMRead gives 0x0410, the default in getProcessHandle.
     */
    public static enum ProcessAccessFlags{//access rights for OpenProcess
        ALL(0x001F0FFF),
        Terminate(0x0001),
        CreateThread(0x0002),
        VMOperation(0x0008),
        VMRead(0x0010),
        VMWrite(0x0020),
        DupHandle(0x0040),
        SetInformation(0x0200),
        QueryInformation(0x0400),
        Synchronize(0x00100000);

        public int value;

        ProcessAccessFlags(int v){
            value=v;
        }
    }

    /**
     * Opens pid without handle inheritance, replacing flags 0 with query plus read rights. Returns
     * null on failure after logging pid, flags, error code and a short stack trace; the caller
     * must CloseHandle a non-null result.
     */
    public static WinNT.HANDLE getProcessHandle(int pid, int flags){
        if(flags==0){
            flags=ProcessAccessFlags.QueryInformation.value
                |ProcessAccessFlags.VMRead.value;
        }
        WinNT.HANDLE hProcess=INSTANCE.OpenProcess(flags,false,pid);
        if (hProcess== null) {
            int err=Native.getLastError();
            LOGGER.error("Win32 api ERROR: OpenProcess() with PID: {} and Flags: {} error: {}\ntrace: {}",pid,flags,err,Strings.shortStackTrace(4));
        }
        return hProcess;
    }

    public static String getProcessName(WinNT.HANDLE hProcess){
        String name=null;
        // Room for 2048 module handles; cb is passed as 2048*4 = 8192 bytes, and cbNeeded comes
        // back in bytes, so dividing by 4 gives a handle count.
        WinDef.HMODULE[] hMod = new WinDef.HMODULE[2048];
        IntByReference cbNeeded=new IntByReference();
        boolean success=Ipsapi.INSTANCE.EnumProcessModules(hProcess, hMod, hMod.length*4, cbNeeded);

        if(success){
            int size=cbNeeded.getValue()/4;
            // Caps the count at the array length, since the call fills at most 2048 entries even
            // when cbNeeded reports more.
            if(hMod.length<size) {
                size=hMod.length;
            }
            
            // The loop returns in its first pass, so only hMod[0]'s base name is read; with zero
            // modules or a failed enumeration the method returns null.
            for (int i=0; i<size; i++) {
                char[] s=new char[2048];
                WinDef.DWORD slen=new WinDef.DWORD();
                slen.setValue(s.length);
                WinDef.DWORD len=Ipsapi.INSTANCE.GetModuleBaseNameW(hProcess,hMod[i], s,slen);
                name = String.valueOf(s);
                // len is the character count written, so the 2048-char buffer is cut to it; a zero
                // return gives an empty string.
                name=name.substring(0, len.intValue());
                return name;
            }
        }
        return null;
    }
    


    public static List<Integer> enumProcesses() throws Exception{
        List<Integer> list=new LinkedList<>();
        // Starts with 256 PID slots, passed as 256*4 = 1024 bytes; the count comes back in bytes
        // and is divided by 4.
        int[] pProcessIds=new int[256];
        IntByReference pTotalBytesAvailable=new IntByReference();
        int initialBytes=123;
        pTotalBytesAvailable.setValue(initialBytes);
        boolean success;
        int size;
        
        while(true){
            success = Ipsapi.INSTANCE.EnumProcesses(pProcessIds, pProcessIds.length*4, pTotalBytesAvailable);
            // A failed call throws with the Win32 error code; both taskkill methods catch it, log
            // it and return false.
            if(!success){
                int err=Native.getLastError();
                throw new Exception("EnumProcesses failed. Error: "+err);
            }
            size=pTotalBytesAvailable.getValue()/4;
            // The count never exceeds the array, so a full array may mean the list was cut off:
            // it grows and the call is retried.
            if(size<pProcessIds.length) {
                break;
            }
            
            // Grows past the reported count: with 256 of 256 slots filled, size is 256 and the
            // next call gets 276 slots; if it then returns 270 PIDs, 270 < 276 ends the loop.
            pProcessIds=new int[size+20];//add 20 as a buffer...
            LOGGER.warn("WARNING: Process list size exceeded: {}--{}",pProcessIds.length,Strings.shortStackTrace(10));
        }

        for(int i=0;i<size;i++){
            list.add(pProcessIds[i]);
        }
        return list;
    }

    /**
     * Expands a short path. File not found throws FileNotFoundException; any other error returns the
     * input unchanged, except in test mode, where it throws Error.
     */
    public static String getLongPathName(String shortPathFile)
        throws FileNotFoundException
    {
        // Begins with MAX_PATH characters; a longer result makes the call report the size it
        // needs, and the loop retries with that size.
        char[] buff=new char[WinDef.MAX_PATH];
        while(true){
            int ret=IKernel32.INSTANCE.GetLongPathNameW(new WString(shortPathFile),buff,buff.length);
            if(ret==0){
                int err=Native.getLastError();
                if(err==WinError.ERROR_FILE_NOT_FOUND) {
                    throw new FileNotFoundException(shortPathFile);
                }
                LOGGER.error("Win32 api ERROR: getLongPathNameW() with shortPathFile of: {} error: {}--NO CONVERSION DONE!--{}",shortPathFile,err,Strings.shortStackTrace(8));
                if(App0.getApp().inTestMode()){
                    throw new Error("win32 api error: "+err);
                }
                return shortPathFile;
            }
            // On success the return is the length without the terminator, below buff.length, so
            // the first ret chars are the path; a larger return is the needed size including the
            // terminator. Example: a 300-char result first returns 301 with 260 slots, then 300
            // with 301 slots.
            if(ret<=buff.length){
                String name = String.valueOf(buff);
                name=name.substring(0, ret);
                return name;
            }
            buff=new char[ret];
        }
    }
}
