package com.solrovio.onejar;

import com.sun.jna.platform.win32.Kernel32;

import java.io.File;

/**
 * Hello world for 1JAR project!
 *
 */
public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
        
		Kernel32.INSTANCE.GetCurrentProcess();
		System.out.println("ProcessID: "+Kernel32.INSTANCE.GetCurrentProcessId());

		// Schedule removal of the extracted native library, if present
		String temp = System.getenv("temp");
		// The check is needed because the temp variable may be absent, and the path would
		// otherwise start with the text "null".
		if (temp != null) {
			File f = new File(temp+"\\NativeCall.dll");
			System.out.println("Checking if file exists: "+f.getPath());

			if (f.exists()) {
				System.out.println("Scheduling cleanup of file: "+f.getPath());
				// Deletion happens only when the JVM exits normally.
				f.deleteOnExit();
			}
		}

    }
}
