/*
 * Declares IAdvapi32's CheckTokenMembership as a Java native method; IAdvapi32.INSTANCE holds the
 * separate JNA proxy.
 */
package CROSS.nativelibs;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

public class Advapi32 implements IAdvapi32 {

	@Override
	public native boolean CheckTokenMembership(	WinNT.HANDLE tokenHandle, Pointer sidToCheck, IntByReference isMember);
	

}
