/*
 * Wraps Windows API calls made through JNA: console control events, the running executable's name
 * and folder, disk and drive queries, account and SID lookups, process details, an
 * Administrators-membership check and a network logon. On Windows the static initializer has
 * another class's registerConsoleEventHandler start event handling. The handler sets the shutdown
 * flag and interrupts threads, and for close, logoff and shutdown it also unregisters itself and
 * calls Threading.shutdown. getDiskFreeSpace turns a failed query into null, and
 * getDriveInfo_asString passes that null on.
 */
package CROSS.nativelibs;

import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.log.LogInit;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ToNativeConverter;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.BackingStoreException;

import org.apache.logging.log4j.Logger;

public class NativeLib {
	final static Logger LOGGER = LogInit.getLogger();

	// ============== WATCHING CONSOLE EVENTS ==============
	public static interface Kernel32Usage extends StdCallLibrary {
	    /**
	     * Loads kernel32 with the stdcall convention, mapping only SetConsoleCtrlHandler.
	     */
	    Kernel32Usage INSTANCE = (Kernel32Usage)Native.loadLibrary("kernel32", Kernel32Usage.class);
	    /**
	     * Passing true installs the handler and false removes it; a nonzero return means the call
	     * succeeded.
	     */
	    int SetConsoleCtrlHandler(ConsoleCtrlHandler handler, boolean add);
	    /**
	     * Windows calls this on its own thread with the control event code, and a true return
	     * marks the event as handled.
	     */
	    public static interface ConsoleCtrlHandler extends StdCallCallback {
	        boolean callback(WinDef.DWORD event_id);
	    }
	}

	private static final Kernel32Usage kernel32 = Kernel32Usage.INSTANCE;
	/**
	 * The static reference keeps the callback object reachable while native code can still call
	 * it, and lets unregisterConsoleEventHandler find it.
	 */
	private static Kernel32Usage.ConsoleCtrlHandler consoleEventHandler  = null;

	static {
		// Registration goes through another class's registerConsoleEventHandler, not directly
		// through this class's method.
		if (Os.isWindows()) {
			CROSS.global.app.eventhandlers.ConsoleCtrlHandler.registerConsoleEventHandler();
		}
	}

	/**
	 * The handler object is built only once, but each call passes it to SetConsoleCtrlHandler
	 * again.
	 */
	public static void registerConsoleEventHandler() {
		// Only create the Event Handler if it has not been created yet
		if (consoleEventHandler == null) {
		consoleEventHandler = new Kernel32Usage.ConsoleCtrlHandler() {
			// These are the Windows control event codes; codes 3 and 4 are not named here.
			public static final int CTRL_C_EVENT        = 0;
			public static final int CTRL_BREAK_EVENT    = 1;
			public static final int CTRL_CLOSE_EVENT    = 2;
			public static final int CTRL_LOGOFF_EVENT   = 5;
			public static final int CTRL_SHUTDOWN_EVENT = 6;

			int count;
			@Override
			public boolean callback(WinDef.DWORD event_id) {
		        LOGGER.debug("Console Shutdown Event: {}--{}", event_id, Strings.shortStackTrace(8));
		        // Each of the five named events sets the shutdown flag and interrupts threads; any
		        // other code is only logged as a warning.
		        switch(event_id.intValue()) {
		        case CTRL_SHUTDOWN_EVENT:		// Fired when the user shuts down windows.
		        case CTRL_CLOSE_EVENT:
		        case CTRL_LOGOFF_EVENT:
		        case CTRL_C_EVENT:
		        case CTRL_BREAK_EVENT:
		          		Threading.setShuttingDownFlag(true);
		          		Threading.interruptAllThreads(false);
		          		break;
		        default:
                	LOGGER.warn("WARNING!!  Untrapped Console Shutdown Event Detected: {}--{}", event_id, Strings.shortStackTrace(8));
		        }
		        // Ctrl+C and Ctrl+Break stop after the first switch, so the handler stays
		        // installed and later presses still arrive; only close, logoff and shutdown remove
		        // it and run the full shutdown.
		        switch(event_id.intValue()) {
		        case CTRL_SHUTDOWN_EVENT:		// Fired when the user shuts down windows.
		        case CTRL_CLOSE_EVENT:
		        case CTRL_LOGOFF_EVENT:
		        	unregisterConsoleEventHandler();
		          	Threading.shutdown();
		          	break;
		        }
		        // True is returned for every code, including unknown ones, so the default handler,
		        // which would end the process on Ctrl+C, is not reached.
		        return true;
		    }
  			@Override
			protected void finalize() throws Throwable {
				if (kernel32 != null)
					kernel32.SetConsoleCtrlHandler(this, false);
				super.finalize();
			}
		};
		}
		if (consoleEventHandler != null && kernel32 != null)
			kernel32.SetConsoleCtrlHandler(consoleEventHandler, true);
	}
	
	public static void unregisterConsoleEventHandler() {
		// Clearing the field lets a later registerConsoleEventHandler call build a new handler.
		if (consoleEventHandler != null && kernel32 != null)
			kernel32.SetConsoleCtrlHandler(consoleEventHandler, false);
		consoleEventHandler = null;
	}

    /**
     * Ordinals 0 to 6 follow the GetDriveType return codes, which getDriveType relies on when it
     * matches by position.
     */
    public static enum DRIVE_TYPE { 
		DRIVE_UNKNOWN, 
	 	DRIVE_NO_ROOT_DIR, 
	 	DRIVE_REMOVABLE, 
	 	DRIVE_FIXED, 
	 	DRIVE_REMOTE, 
	 	DRIVE_CDROM, 
	 	DRIVE_RAMDISK;
	}

	/**
	 * In call order, free_bytes receives the bytes available to the caller, total_bytes the disk
	 * size, and total_of_quota_available_bytes the total free bytes on the disk.
	 */
	public static class DISK_DATA {
		public WinNT.LARGE_INTEGER.ByReference free_bytes                     = new WinNT.LARGE_INTEGER.ByReference();
		public WinNT.LARGE_INTEGER.ByReference total_bytes                    = new WinNT.LARGE_INTEGER.ByReference();
		public WinNT.LARGE_INTEGER.ByReference total_of_quota_available_bytes = new WinNT.LARGE_INTEGER.ByReference();
	}

	/**
	 * A null name returns the handle of the executable that started the process, such as java.exe
	 * under the Java launcher.
	 */
	public static WinDef.HMODULE getModuleHandle(String filename) {
		return com.sun.jna.platform.win32.Kernel32.INSTANCE.GetModuleHandle(filename);
	}

	public static String getModuleFileName(WinDef.HMODULE hModule) {
	    char[] buffer = new char[2048];
	    int iLen = Kernel32.INSTANCE.GetModuleFileNameW(hModule, buffer, buffer.length);
	    // Only the iLen characters the call reports are kept; for "C:\app\x.exe" that is 12,
	    // dropping the zero-filled rest of the 2048-char buffer.
	    return new String(buffer).substring(0,iLen);
	}

	/**
	 * Both values are computed on first use and cached for the life of the process.
	 */
	private static File exePath = null;
	private static File  exeName = null;

	// just executable name, no path
	public static String getExeName() {
		if (exeName == null) {
			exeName = new File(getModuleFileName(getModuleHandle(null)));
		}
		if (exeName == null) {
			exeName = new File(".").getAbsoluteFile();
		}
	    return exeName.getName();
	}

	// just the path
	public static String getExePath() {
		if (exePath == null) {
			exePath = new File(getModuleFileName(getModuleHandle(null)));
			if (exePath != null && exePath instanceof File) {
				// Keeps the folder, e.g. "C:\Java\bin\java.exe" becomes "C:\Java\bin".
				exePath = exePath.getAbsoluteFile().getParentFile();
			}
		}
		if (exePath == null) {
			exePath = new File(".").getAbsoluteFile();
			if (exePath != null && exePath instanceof File) {
				exePath = exePath.getAbsoluteFile().getParentFile();
			}
		}
		String myPath = exePath.getAbsolutePath();
		// Adds one trailing backslash, so "C:\Java\bin" becomes "C:\Java\bin\" while a root such
		// as "C:\" is left unchanged.
		myPath = myPath + (myPath.endsWith("\\")?"":"\\");
		return myPath;
	}

	public static String getDriveInfo_asString (String path) {
		DISK_DATA dd = getDiskFreeSpace(path);
		// A failed query has no figures to show.
		if (dd == null)
			return null;
		// Equal values mean the caller has no quota below the disk's free space, so the shorter
		// form is used.
		if (dd.free_bytes.getValue() == dd.total_of_quota_available_bytes.getValue())
			return " Free: " + dd.free_bytes.getValue() +
				   " Total: " + dd.total_bytes.getValue();
		else
			return " Free: " + dd.free_bytes.getValue() +
				   " User Quota Available: " + dd.total_of_quota_available_bytes.getValue() +
				   " Total: " + dd.total_bytes.getValue();
	}

	/**
	 * Logs the native type that the Unicode type mapper uses for Java boolean, at warn level
	 * either way.
	 */
	public static void main(String[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, BackingStoreException {

		W32APITypeMapper t = (W32APITypeMapper) W32APITypeMapper.UNICODE;
		ToNativeConverter toc = t.getToNativeConverter(boolean.class);
		
		if (toc == null) {
			LOGGER.warn("No Native Type Converter found!");
		} else {
			LOGGER.warn("Native Type: {}", toc.nativeType());
		}
	}
	
	public static String getUserSID(String userName) {
		Advapi32Util.Account account = getUserAccount(userName);
		// Returns the SID in string form, such as "S-1-5-...".
		return account.sidString;
	}

	public static Advapi32Util.Account getUserAccount(String userName) {
		return Advapi32Util.getAccountByName(userName);
	}

	public static int getProcessID() {
		return com.sun.jna.platform.win32.Kernel32.INSTANCE.GetCurrentProcessId();
	}

	public static WinNT.HANDLE getProcessHandle() {
		// GetCurrentProcess returns a pseudo-handle that refers to the calling process.
		return com.sun.jna.platform.win32.Kernel32.INSTANCE.GetCurrentProcess();
	}
	
	public static boolean isUnderWOW64() {
		boolean bIsWow64 = false;
		// IsWow64Process is looked up first, so it is only called where kernel32 exports it.
		WinNT.LARGE_INTEGER hFunction = Kernel32.INSTANCE.GetProcAddress(Kernel32.INSTANCE.GetModuleHandleA("kernel32"), "IsWow64Process");

		if (0L != hFunction.getValue()) {
		   // Starts at 0, because bIsWow64 is still false here.
		   IntByReference i = new IntByReference(bIsWow64?-1:0);
		   // True only if the call succeeds and reports a nonzero flag, meaning a 32-bit process
		   // running on 64-bit Windows.
		   if (Kernel32.INSTANCE.IsWow64Process(Kernel32.INSTANCE.GetCurrentProcess(), i) && i.getValue() != 0)
			    bIsWow64 = true;
		}
		
		return bIsWow64;
	}
	
	public static String getComputerName() {
		int i = 128;
		// On input ir holds the buffer size of 128 chars; on return it holds the name length
		// without the terminator, which the substring uses.
		IntByReference ir = new IntByReference(i);
		char[] c = new char[i];
		com.sun.jna.platform.win32.Kernel32.INSTANCE.GetComputerName(c, ir);
		return (new String(c).substring(0, ir.getValue()));
	}
	
	public static String[] getDrivesList() {
		// Each entry is a drive root such as "C:\".
		return Kernel32Util.getLogicalDriveStrings().toArray(new String[0]);
	}

	public static long getDiskFreeSpaceEx(String path, DISK_DATA dd) throws IllegalArgumentException {
		// Fills dd's three fields in place and returns the bytes available to the caller; a failed
		// call throws an IllegalArgumentException that has no message.
		if (com.sun.jna.platform.win32.Kernel32.INSTANCE.GetDiskFreeSpaceEx(path, dd.free_bytes, dd.total_bytes, dd.total_of_quota_available_bytes)) {
			if (dd.free_bytes == null)
				return 0L;
			else
				return dd.free_bytes.getValue();
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns null when the call fails, so callers such as getDriveInfo_asString must expect a
	 * null result; getDriveInfo_asString then returns null too.
	 */
	public static DISK_DATA getDiskFreeSpace(String path) {
		DISK_DATA dd = new DISK_DATA();
		try {
			getDiskFreeSpaceEx(path, dd);
			return dd;
		} catch( Exception e) {
			// Logs the failure and returns null instead of throwing.
			LOGGER.error("Error calling win32 GetDiskFreeSpaceEx for path : " + path, e);
			return null;
		}

	}
	
   public static DRIVE_TYPE getDriveType(String drivePath) {
        // Matched by position, so 3 gives DRIVE_FIXED; codes outside 0 to 6 log an error and
        // return null.
        int i = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetDriveType(drivePath);
        for (int j = 0; j < DRIVE_TYPE.values().length; j++) {
            if (j == i)
                return DRIVE_TYPE.values()[j];
        }
        LOGGER.error("ERROR! --Invalid Drive type!--{}", Strings.shortStackTrace(8));
        return null;
   }
   
   public static String getUserName_ForThread() {
	   // Returns the user that the current thread runs as, which can differ from the process user
	   // while the thread is impersonating.
	   return Advapi32Util.getUserName();
   }
   
   public static final boolean isThisProcessElevated() {
	   // CheckTokenMembership only counts an enabled Administrators SID, so under UAC a
	   // non-elevated token gives false.
	   return isUserAnAdmin();
   }

   protected static boolean isUserAnAdmin() {
	   WinNT.HANDLEByReference phToken = null;
	   try {
		   // Checks membership of the current token in the local Administrators group, found by
		   // its well-known SID, whatever the group is called in the system's language, and copies
		   // that SID into native memory for the call.
		   Advapi32Util.Account acct = Advapi32Util.getAccountBySid("S-1-5-32-544");
		   byte[] sidAdmins = acct.sid;
		  
	       IntByReference pB = new IntByReference();
	       PointerByReference pSIDadminsGroup = new PointerByReference();
	       // CheckTokenMembership takes a pointer, so the SID bytes are copied into native memory.
	       Pointer ptr = new Memory(sidAdmins.length);
	       ptr.write(0, sidAdmins, 0, sidAdmins.length);
	       pSIDadminsGroup.setPointer(ptr);

	       // A null token makes Windows check the calling thread's effective token; b reports
	       // whether the call succeeded, and pB holds the membership result.
	       boolean b = Advapi32.INSTANCE.CheckTokenMembership (null, pSIDadminsGroup.getValue(), pB);
	       if (b) {
	           if (pB.getValue() == 0) {
	               return false;
	           }
	           else {
	               return true;
	           }
	       } else {
               // On API failure the error code is logged at debug level and the method returns
               // false.
               int err = Native.getLastError();
               LOGGER.debug("win32 api error: {}--{}", err, Strings.shortStackTrace(8));
               return false;
	       }
	   }
	   catch(Throwable e) {
	       e.printStackTrace();
	       LOGGER.error(e.getLocalizedMessage(), e);
	       return false;
	   } finally {
		   if (phToken != null)
			   if (phToken.getValue() != null)
				   com.sun.jna.platform.win32.Kernel32.INSTANCE.CloseHandle(phToken.getValue());
	   }
   }

   /**
    * Logs on the given user and runs the given code while the logon handle is held.
    *
    * @throws LastErrorException if the logon fails
    */
   private static void logonUser(String username, String domain, String password, Runnable run) {
       // A network logon checks the credentials and yields a handle, which is closed after run
       // finishes.
       int logonType = WinBase.LOGON32_LOGON_NETWORK;

       WinNT.HANDLEByReference phUser = new WinNT.HANDLEByReference();

       phUser.setValue(null);

       if(!com.sun.jna.platform.win32.Advapi32.INSTANCE.LogonUser (
               username,
               domain,
               password,
               logonType,
               WinBase.LOGON32_PROVIDER_DEFAULT,
               phUser))
       {
           // Wraps the Windows error code from the failed logon.
           throw new LastErrorException
               (com.sun.jna.platform.win32.Kernel32.INSTANCE.GetLastError());
       }

       try {
           run.run();
       } finally {
           if (phUser.getValue() != null) {
               com.sun.jna.platform.win32.Kernel32.INSTANCE.CloseHandle(phUser.getValue());
           }
       }
   }
}
