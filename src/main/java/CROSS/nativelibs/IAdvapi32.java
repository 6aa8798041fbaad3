package CROSS.nativelibs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

public interface IAdvapi32 extends Library {
    /*
    		typedef struct {
      		BYTE		Value[6];
		} SID_IDENTIFIER_AUTHORITY;    
    */
    static class SID_IDENTIFIER_AUTHORITY extends Structure{
        /**
         * Six bytes, matching the BYTE Value[6] in the C struct above.
         */
        public byte[] Value=new byte[6];
    }
	/**
	 * Loads advapi32 when the interface is first used; a failed load stops class initialization.
	 */
	public static IAdvapi32 INSTANCE = (IAdvapi32)Native.loadLibrary("advapi32",IAdvapi32.class);
	public boolean CheckTokenMembership(
		WinNT.HANDLE tokenHandle, // special: NULL = impersonation token of calling thread
		Pointer sidToCheck, // pointer to a SID structure
		IntByReference isMember// address of a variable to receive result
	);
    
}
