package CROSS.global;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.app.App0;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.ICROSSElevatedTask;
import CROSS.local.interf.IElevateCaller;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IRemoteProcess;
import CROSS.local.interf.IRunnableNetworkTask;
import CROSS.log.LogInit;
import CROSS.nativelibs.Kernel32;
import CROSS.nativelibs.NativeLib;
import CROSS.nativelibs.Shell32;
import CROSS.os.jar.ReadJar;
import CROSS.os.registry.WinRegistry;

import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

public abstract class Os {
	
	final static Logger LOGGER = LogInit.getLogger();

	/**
	 * Filled during class initialization, when is64BitWindows runs and sets the isWindows cache
	 * and, on 64-bit systems, invalidOSreason. The initializers of those two fields appear further
	 * down and reset them to null and empty, so both are worked out again on first use.
	 */
	private static String programfiles = getProgramFiles(true);
	/**
	 * Lock for fetching and initializing the elevator bean; isElevated holds it across the fetch
	 * and the elevation check, and getElevatorSync hands it out so callers can join that critical
	 * section.
	 */
	private static final Object elevator_sync=new Object();
	/**
	 * Constant handed to the elevator's exec on each call made through elevatorCall, and compared
	 * against in passwordMatch.
	 */
	protected final static String psw="<ELEVATOR_PASSWORD>";
	/**
	 * Null until isHeadless first reads the property; the answer is then fixed for the life of the
	 * class.
	 */
	private static Boolean mode_headless=null;
	
	private static Method allocateAndInitializeSid=null;
	private static Method freeSid=null;
	private static Method checkTokenMembership=null;
	
	private final static byte
	SECURITY_NULL_SID_AUTHORITY				=0x0,// {0, 0, 0, 0, 0, 0} 
	SECURITY_WORLD_SID_AUTHORITY			=0x1,// {0, 0, 0, 0, 0, 1}
	SECURITY_LOCAL_SID_AUTHORITY			=0x2,// {0, 0, 0, 0, 0, 2}
	SECURITY_CREATOR_SID_AUTHORITY			=0x3,// {0, 0, 0, 0, 0, 3}
	SECURITY_NON_UNIQUE_AUTHORITY			=0x4,// {0, 0, 0, 0, 0, 4}       // S-1-4
	SECURITY_NT_AUTHORITY					=0x5,// {0, 0, 0, 0, 0, 5}               // ntifs
	SECURITY_RESOURCE_MANAGER_AUTHORITY		=0x9;// {0, 0, 0, 0, 0, 9}
	
	private final static int 
	NULL_VALUE=0x0,
	SECURITY_BUILTIN_DOMAIN_RID  = 0x00000020,
	DOMAIN_ALIAS_RID_ADMINS      = 0x00000220;
	private static int AdministratorsGroup = 0;
	
	static {
		// The executors must exist before the timed executor is fetched below.
		Threading.setupExecutors();
		//expire remembered commands older than 15 seconds
		Threading.getTimedExecutor().scheduleWithFixedDelay(
			()->{
				// Entries stamped more than 15 000 ms before now are stale; at now = 100 000 an
				// entry from 84 000 is removed and one from 86 000 is kept.
				long filterLimit = System.currentTimeMillis()-15*1000;
				Set<Map.Entry<String, Long>> es = Os.mRecentCmds.entrySet();
				ArrayList<String> toRemove = new ArrayList<String>(50);
				// Keys are gathered first and removed after the loop, because removing through the
				// map while its entry set is being iterated would make the iterator fail.
				for(Map.Entry<String, Long> e:es) {
					if(e.getValue()<filterLimit) {
						toRemove.add(e.getKey());
					}
				}
				if(!toRemove.isEmpty()) {
					Os.mRecentCmds.keySet().removeAll(toRemove);
				}
		}, 15, 15, TimeUnit.SECONDS);
	}
	
	/**
	 * Maps a joined command line to the time in ms it was last submitted. Entries leave through
	 * cmdCleanup, through the process sweep (by the tracked command line) when a process ends, or
	 * through the 15-second pruning task above.
	 */
	private static final HashMap<String,Long> mRecentCmds = new HashMap<String,Long>(200);
	
	/**
	 * Joins the arguments with the CLI quoting rules, then uses the joined text as the key.
	 */
	private static boolean recentCmdSubmissionFilter(String[] sCmd) {
		return recentCmdSubmissionFilter(Strings.aryToStringWithProperQuoting_CLI(sCmd, true));
	}
	
	/**
	 * Returns true when the same text was recorded and not yet pruned, telling the caller to skip
	 * it; otherwise stamps it with the current time and returns false. Two calls with "copy a b" 5
	 * s apart give false then true; once pruning drops the entry, the next call gives false again.
	 */
	private static boolean recentCmdSubmissionFilter(String sCmd) {
		sCmd=sCmd.intern();
		
		if(mRecentCmds.get(sCmd)!=null) {
			return true;
		}
		
		mRecentCmds.put(sCmd, System.currentTimeMillis());
		return false;
	}
	
	static void cmdCleanup(String[] cmd) {
		cmdCleanup(Strings.aryToStringWithProperQuoting(cmd, true));
	}
	
	/**
	 * The String form is what runtimeExecAndWait calls in its finally block, letting the command
	 * be submitted again before pruning would expire it.
	 */
	static void cmdCleanup(String cmd) {
		cmd=cmd.intern();
		mRecentCmds.remove(cmd);
	}
	
	/**
	 * Outside Windows and outside Wine, prefixes the launcher "wine" and rewrites every argument
	 * into a Windows path; a command that already starts with "wine" is left alone. op must hold
	 * at least one element there, since op[0] is read. Example: ["/drive_c/tools/run.exe", "-v"]
	 * becomes ["wine", "C:\tools\run.exe", "-v"].
	 */
	public static String[] optWINEenv(String[] op) {
		if(!isWindows()) {
			String wineLauncher="wine";
			if(!isWine()&&!op[0].equals(wineLauncher)) {
				int offset=1;
				String[] op2=new String[op.length+1];
				op2[0]=wineLauncher;
				// op2 is one longer than op, so after slot 0 holds the launcher, element i of the
				// new array takes element i-1 of the old one.
				for(int i=1; i<op2.length; i++) {
					op2[i]=windowsCompatFilePath(op[i-offset]);
				}
				op=op2;
			}
		}
		LOGGER.debug("Using CmdLine: {}",Strings.aryToString(op," "));		
		return op;
	}
	
	public static String compatFilePath(String in) {
		if(isWindows()) {
			return in;
		}
		in = in.replaceAll("\\\\", "/");
		
		if(in.startsWith("//")) {
			in = "smb:"+in;
		} else {
			// Both roots can be overridden by system properties; by default the O: root sits
			// inside the C: root.
			String cRoot=System.getProperty("system.c_root", "/drive_c");
			String oRoot=System.getProperty("system.o_root", "/drive_c/shared");
			in=in.replaceFirst("(?i)C:",cRoot);
			in=in.replaceFirst("(?i)O:", oRoot);
		}
		return in;
	}
	
	/**
	 * Reverse of compatFilePath, without the Windows check or the smb: case. The roots are matched
	 * as case-insensitive regular expressions, so a root holding regex metacharacters matches by
	 * pattern rather than literally.
	 */
	public static String windowsCompatFilePath(String in) {
		String cRoot=System.getProperty("system.c_root", "/drive_c");
		String oRoot=System.getProperty("system.o_root", "/drive_c/shared");
		// The O: root is replaced before the C: root because the default O: root begins with the
		// C: root: "/drive_c/shared/x" gives "O:\x", while the other order would give
		// "C:\shared\x".
		in=in.replaceFirst("(?i)"+oRoot,"O:");
		in=in.replaceFirst("(?i)"+cRoot,"C:");
		in=in.replaceAll("/","\\\\");
		return in;
	}
	
	public static boolean isHeadless() {
		// Only a property value equal to "true", ignoring case, counts; absence or any other value
		// caches false.
		if(mode_headless==null) {
			mode_headless=System.getProperty("java.awt.headless", "").equalsIgnoreCase("true");
		}
		return mode_headless;
	}
	
	/**
	 * Loads the named class reflectively and calls its public no-argument newInstance method. The
	 * Class object is passed as receiver, which Method.invoke ignores when the method is static;
	 * any of the listed reflective failures is logged and gives null.
	 */
	public static Object getElevatedInstance() {
		Method m;
		Class<ICROSSElevatedTask> c;
		try {
			c = getImplAsICROSSElevatedTask("com.solrovio.crosselevatedtaskm.CROSSElevated");
			m = c.getMethod("newInstance");
			m.setAccessible(true);
			return m.invoke(c);
		} catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException|
				NoSuchMethodException|SecurityException|InvocationTargetException e) {
			LOGGER.error("when creating instance of CROSSElevatedTask", e);
			return null;
		}
	}
	
	/**
	 * Shows a tray-icon balloon by calling the static displayTrayIconMsg of a class located by
	 * name at run time. Failures are logged and swallowed, so callers get no signal that nothing
	 * was shown.
	 */
	public static void displayTIMsg(String caption, String msg, TrayIcon.MessageType messageType) {
		Method m;
		try {
			Class<IL17TrayIcon> c = getImplAsIL17TrayIcon("CROSS.L17.utilities2.L17HelperTrayIcon"); //$NON-NLS-1$
			m = c.getMethod("displayTrayIconMsg", String.class, String.class, TrayIcon.MessageType.class); //$NON-NLS-1$
			m.setAccessible(true);
			m.invoke(c, caption, msg, messageType);
		} catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException|
				NoSuchMethodException|SecurityException|InvocationTargetException e) {
			LOGGER.error("when displaying message, ", e); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * The cast is unchecked: Class.forName does not verify that the class implements the
	 * interface, and callers reach its methods by name through reflection.
	 */
	public static Class<IL17TrayIcon> getImplAsIL17TrayIcon(String className) throws ClassNotFoundException {
		return (Class<IL17TrayIcon>) Class.forName(className);
	}

	public static Class<ICROSSElevatedTask> getImplAsICROSSElevatedTask(String className) throws ClassNotFoundException {
		return (Class<ICROSSElevatedTask>) Class.forName(className);
	}
	
	
	/**
	 * Reads CSDVersion from the registry. A thrown exception (including the one raised when the
	 * process is not elevated), null, or blank text falls back to the sun.os.patch.level property
	 * and then to a fixed "no service packs" text. The result is lower-cased and trimmed, so
	 * "Service Pack 1" becomes "service pack 1".
	 */
	public static String getOSServicePackString() {
		String sp;
		try {
			sp=getServicePackLevel();
		} catch(Exception e) {
			sp=null;
		}
		
		if(sp==null) {
			sp="";
		}
		sp=sp.trim();
		if(sp.length()==0) {
			sp=System.getProperty("sun.os.patch.level", "No Service Packs Installed");
		}
		String spc=sp.toLowerCase().trim();
		if(spc==null) {
			spc="";
		}
		
		return spc.trim();
	}
	
	/**
	 * Takes the last space-separated word as the level. "service pack 3" gives 3; "no service
	 * packs installed" ends in a word that fails to parse and so gives 0; empty text gives 0
	 * without splitting. A null argument throws.
	 */
	public static int getOSServicePackLevel(String spc) {
		int splevel=0;
		if(spc.length()!=0) {
			String[] spArgs = spc.split(" ", -1);
			if(spArgs.length>0) {
				try {
					splevel = Integer.valueOf(spArgs[spArgs.length-1]);
				} catch(Throwable e) {}
			}
		}
		
		return splevel;
	}

	/**
	 * Fetches the context bean named "gos", which provides the abstract checks isUACEnabled and
	 * isUserAnAdmin; a missing bean is logged and null is returned.
	 */
	protected static CROSS.client.Os os() {
		Object os = App0.getContext().getBean("gos");
		if(os!=null) {
			return (CROSS.client.Os)os;
	   	} else {
	   		LOGGER.warn("Warning:  no GOS initialized upon use!", Strings.shortStackTrace(15));
	   		return null;
	   	}
	}
	
	private static String sLineSep;
	
	/**
	 * Cached on first call, so the property is consulted once.
	 */
	public static String getLineSep() {
		if(sLineSep==null) {
			sLineSep=System.getProperty("line.separator", "\r\n");
		}
		return sLineSep;	
	}

	/**
	 * Instance form of the elevation check: on Windows it reports the native elevation state of
	 * this process, elsewhere false.
	 */
	public final boolean isUserAdmin_win32() { 
		return isThisProcessElevated();
	 }
	
	/**
	 * Non-Windows systems report false here, unlike isProcessElevated0, which treats them as
	 * elevated.
	 */
	protected static final boolean isThisProcessElevated() {
		if(isWindows()) {
			return NativeLib.isThisProcessElevated() ;
		}
		return false;
	}

	/**
	 * SystemDrive is preferred, then SystemRoot, then the literal default, and only the first two
	 * characters are kept, so "C:\Windows" yields "C:". The fallback lookup runs eagerly and logs
	 * its own warning when SystemRoot is missing, even if SystemDrive is set.
	 */
	public final static String getSystemDrive() {
		String sysdrive=getSystemEnvVar("SystemDrive", getSystemEnvVar("SystemRoot", "C:\\Windows"));
		return sysdrive.substring(0,2);
	}
	
	/**
	 * Same fallback scheme with windir first; one trailing backslash is dropped, so "C:\Windows\"
	 * becomes "C:\Windows".
	 */
	public final static String getWinDir() {
		String windir=getSystemEnvVar("windir", getSystemEnvVar("SystemRoot","C:\\Windows"));
		windir=windir.trim();
		if(windir.endsWith("\\")) {
			windir=windir.substring(0, windir.length()-1);
		}
		LOGGER.debug("WinDir: {}", windir);
		LOGGER.debug("--{}", Strings.shortStackTrace(8));
		return windir;
	}
	
	public final static Object getElevatorSync() {
		return elevator_sync;
	}
	
	/**
	 * Looks the elevator bean up again and calls init on every call, inside the elevator lock so
	 * two threads do not initialize it at once.
	 */
	public final static ICROSSElevatedTask getElevator() {
		synchronized(elevator_sync) {
			ICROSSElevatedTask el = (ICROSSElevatedTask) App0.getContext().getBean("elevator");
			el.init();
			return el;
		}
	}
	
	/**
	 * Exact, case-sensitive comparison with psw; a null argument makes compareTo throw.
	 */
	public final static boolean passwordMatch(String inPsw) {
		if(psw.compareTo(inPsw)==0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Falls back to an empty string when the local host cannot be resolved, so callers get text
	 * rather than null.
	 */
	public static String getHostAddr() {
		LOGGER.debug("Getting localhost address...");
		String s = null;
		try {
			s = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			LOGGER.warn("", e1);
			s="";
		}
		LOGGER.debug("****  LOCALHOST={}", s);
		return s;
	}

	public static String getIPForHost(String host) {
		String ipAddrStr = "";
		InetAddress addr = Network.doDNSLookup(host);
		if (addr == null) {
			return host;
		}
		byte[] ipAddr = addr.getAddress();
		for (int i = 0; i < ipAddr.length; i++) {
			if (i > 0) {
				ipAddrStr += ".";
			}
			ipAddrStr += ipAddr[i] & 0xFF;
		}
		return ipAddrStr;
	}
	
	/**
	 * Same fallback as getHostAddr; the name is trimmed.
	 */
	public static String getHostName() {
		LOGGER.debug("Getting localhost hostname...");
		String s = null;
		try {
			s = InetAddress.getLocalHost().getHostName().trim();
		} catch (UnknownHostException e1) {
			LOGGER.warn("", e1);
			s="";
		}
		LOGGER.debug("****  HOSTNAME={}", s);
		return s;
	}
	
	/**
	 * Builds "<ProductName> <CurrentVersion>" from the registry; non-Windows systems get the fixed
	 * "Generic OS". The CurrentVersion value is also printed to standard output before the
	 * combined read.
	 */
	private final static String getOSVersionFromRegistry() throws IllegalAccessException {
		if(!isWindows()) {
			LOGGER.debug("Os.getOSVersionFromRegistry returning Generic OS due to non-Windows OS--{}", Strings.shortStackTrace(8)); //$NON-NLS-1$
			return "Generic OS";
		}
		String value = null;
		try {
			System.out.println(WinRegistry.readString(
					-2147483646,                          //HKEY_LOCAL_MACHINE
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",  //Key
					"CurrentVersion"));                                           //ValueName
			value = WinRegistry.readString(
					-2147483646,                          //HKEY_LOCAL_MACHINE
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",  //Key
					"ProductName")
					+ " "
					+ getOSVersionNumberFromRegistry();
			System.out.println("Windows Distribution = " + value); //$NON-NLS-1$
		} catch(IllegalAccessException e) {
			// Access failures are logged and rethrown. Any other Throwable is swallowed, leaving
			// value null so the method returns an empty string.
			LOGGER.debug("", e); //$NON-NLS-1$
			throw e;
		} catch(Throwable e) {}
		
		if(value==null) {
			value = "";
			LOGGER.debug("Os.getOSVersionFromRegistry returns null from WinRegistry.readString()--{}", Strings.shortStackTrace(8)); //$NON-NLS-1$
		} else {
			LOGGER.debug("value from WinRegistry.readString(): {}--{}",value, Strings.shortStackTrace(8)); //$NON-NLS-1$
		}
		
		return value;
	}
	
	/**
	 * Returns the raw CurrentVersion string, or null off Windows or when the read fails with
	 * anything other than an access error, which is rethrown.
	 */
	private final static String getOSVersionNumberFromRegistry() throws IllegalAccessException {
		if(!isWindows()) {
			return null;
		}
		String value = null;
		try {
			
			value = WinRegistry.readString(
					-2147483646,                          //HKEY_LOCAL_MACHINE
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",  //Key
					"CurrentVersion");                                           //ValueName
			
		} catch(IllegalAccessException e) {
			LOGGER.debug("", e); //$NON-NLS-1$
			throw e;
		} catch(Throwable e) {}
		
		if(value==null) {
			LOGGER.debug("Os.getOSVersionNumberFromRegistry returns null from WinRegistry.readString()--{}", Strings.shortStackTrace(8)); //$NON-NLS-1$
		} else {
			LOGGER.debug("value from WinRegistry.readString(): {}--{}",value, Strings.shortStackTrace(8)); //$NON-NLS-1$
		}
		
		return value;
	}
	/**
	 * EditionID trimmed, or an empty string off Windows or when the read yields nothing; an access
	 * error is rethrown without logging.
	 */
	public final static String getOSEdition() throws IllegalAccessException {
		if(!isWindows()) {
			return ""; //$NON-NLS-1$
		}
		String value = null;
		try {
			
			value = WinRegistry.readString(
					-2147483646,                          //HKEY_LOCAL_MACHINE
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",  //Key
					"EditionID");                                           //ValueName
			
		} catch(IllegalAccessException e) {
			throw e;
		} catch(Throwable e) {}
		
		if(value==null) {
			value = ""; //$NON-NLS-1$
			LOGGER.debug("Os.getOSEdition returns null from WinRegistry.readString()--{}", Strings.shortStackTrace(8)); //$NON-NLS-1$
		} else {
			LOGGER.debug("value from WinRegistry.readString(): {}--{}",value, Strings.shortStackTrace(8)); //$NON-NLS-1$
		}
		
		return value.trim();
	}

	/**
	 * Non-throwing wrapper: any exception is logged and becomes an empty string.
	 */
	public final static String getOSEdition2() {
		try {
			return getOSEdition();
		} catch (Exception e) {
			LOGGER.error("", e); //$NON-NLS-1$
			return "";
		}
	}
	
	/**
	 * Wine short-circuits to "4.x" before the elevation check. Elsewhere the process must be
	 * elevated, or an IllegalAccessException is thrown; getOSServicePackString catches it and
	 * falls back to the Java property.
	 */
	private final static String getServicePackLevel() throws IllegalAccessException {
		if(isWine()) {
			return "4.x"; //$NON-NLS-1$
		}
		if(!isProcessElevated()) {
			throw new IllegalAccessException("Process NOT ELEVATED or User not an Admin!"); //$NON-NLS-1$
		}
		
		String value = null;
		try {
			value = WinRegistry.readString(
					-2147483646,                          //HKEY_LOCAL_MACHINE
					"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",  //Key
					"CSDVersion");                                           //ValueName
		} catch(IllegalAccessException e) {
			LOGGER.error("", e); //$NON-NLS-1$
			throw e;
		} catch(Throwable e) {}
		
		if(value==null) {
			value = ""; //$NON-NLS-1$
			LOGGER.warn("Os.getServicePackLevel returns null from WinRegistry.readString()--{}", Strings.shortStackTrace(8)); //$NON-NLS-1$
		} else {
			LOGGER.debug("value from WinRegistry.readString(): {}--{}",value, Strings.shortStackTrace(8)); //$NON-NLS-1$
		}
		return value.trim();
	}
	
	/**
	 * Joins os.name, " (tm) ", os.edition and os.version, with os.name replaced by "Windows 7"
	 * when os.version is exactly "6.1". Example: os.name "Windows 10", no os.edition, os.version
	 * "10.0" gives "Windows 10 (tm)  10.0". The result is never empty, and case-sensitive version
	 * tests such as contains(" 6.1") search this text.
	 */
	private static String osverFromProperties() {
		return ((System.getProperty("os.version","").equals("6.1"))?"Windows 7":System.getProperty("os.name",""))+
				" (tm) "+System.getProperty("os.edition","")+" "+System.getProperty("os.version","");
		
	}
	
	private static String osver = null;
	/**
	 * The first computed value is cached by the finally block and returned on every later call,
	 * including the non-lower-cased text from osverFromProperties and "" after a failure.
	 */
	public static String osver() {
		if(osver!=null) return osver;
		String osverWork = osverFromProperties();
		try {
			if(osverWork!=null && osverWork.length()>0) {
				return osverWork;
			}
			if(isWindows()) {
				// The registry text is read only on Windows; on other systems osverWork keeps the
				// property text.
				osverWork=getOSVersionFromRegistry();
			} 
			if(osverWork.length()>0) {
				if(osReportedCount>0) {
					osReportedCount--;
					LOGGER.debug("OS Version is: {}", osverWork);
				}
				// Only text that reaches this point is lower-cased; the property text returned
				// above keeps its case, so the name tests lower-case before matching.
				osverWork=osverWork.toLowerCase();
				return osverWork;
			} else {
				return "";
			}
		} catch(Throwable e) {
			LOGGER.error("", e);
			return "";			
		} finally {
			osver=osverWork;
		}
	}
	
	/**
	 * Countdown shared by osver and osVersionNumber: at most four "OS Version is" debug lines are
	 * logged in total.
	 */
	private volatile static int osReportedCount=4;
	/**
	 * Zero marks "not yet computed"; a successful parse replaces it and is reused.
	 */
	private static Float osVersionNumber=0f;
	public final static Float osVersionNumber() {
		// Reads os.version, falling back to the registry's CurrentVersion when blank, and parses
		// it as a float, so "6.1" gives 6.1f. Null is returned, and nothing cached, when no text
		// is found or the parse fails, as for "10.0.19045".
		if(osVersionNumber!=0f) {
			return osVersionNumber;
		}
		
		try {
			String verNbr = System.getProperty("os.version", "");
			verNbr=verNbr.trim();
			if(verNbr.length()==0) {
				verNbr = getOSVersionNumberFromRegistry();
			}
			
			if(verNbr==null) {
				return null;
			}
			
			if(osReportedCount>0) {
				osReportedCount--;
				LOGGER.debug("OS Version is: {}", verNbr);
			}
			osVersionNumber=Float.valueOf(verNbr.trim());
			
			return osVersionNumber;
		} catch(Throwable e) {
			LOGGER.error("",e);
			return null;
		}
		
	}

	private static Boolean isWine=null;
	
	public final static boolean isWine() {
		if(isWine==null) {
			// Running under Wine is inferred from a non-empty WINEPREFIX environment variable; the
			// answer is cached.
			String winepfx = System.getenv("WINEPREFIX");
			LOGGER.debug("WINEPREFIX: {}", winepfx);
			isWine = winepfx!=null && winepfx.length()>0;
		}
		return isWine;
	}
	
	/**
	 * Any failure while building the version text counts as not Windows.
	 */
	public final static boolean isWindowsOS_1() {
		try {
			String osver = osver();
			if(osver==null || !osver.toLowerCase().contains("windows")) {
				return false;
			}
			return true;
		} catch(Throwable e) {
			return false;
		}
	}
	
	private static Boolean isWindows=null;

	/**
	 * Decided from os.name through osverFromProperties and cached. It does not consult the registry.
	 */
	public final static boolean isWindows() {
		if(isWindows==null) {
			// os.name "Linux" gives "Linux (tm)  <version>", so the cache becomes false.
			String osver = osverFromProperties();
			isWindows=osver.toLowerCase().contains("windows");
		}
		return isWindows;
	}
	
	/**
	 * Plain negation of isWindowsClientOS, so non-Windows systems outside Wine count as servers
	 * here.
	 */
	public final static boolean isWindowsServerOS() {
		return !isWindowsClientOS();
	}
	
	/**
	 * Decision order: Wine is a client; other non-Windows systems are not. Windows text containing
	 * "server", or matching the 2003 or 2008 patterns, is a server, and unix or linux text is not
	 * a client. Everything else, including any exception, is treated as a client.
	 */
	public final static boolean isWindowsClientOS() {
		if(isWine()) {
			return true;
		}
		
		if(!isWindows()) {
			return false;
		}
		
		try {
			String osver = osver();
			if(osver==null) { 
				return true;
			}
			osver = osver.toLowerCase();
			if(osver.contains("server") || Os.is2003Server() || Os.is2008Server()) {
				return false;
			}
			if(osver.contains("unix") || osver.contains("linux")) {
				return false;
			}
			if(!isWindows8() && !isWindows7() && !isVista_exactMatch() && !isWindowsXP() && !isWindows2000() && !isWine()) {
				return true;
			}
			return true;
		} catch(Throwable e) {
			return true;
		}
	}
	
	/**
	 * ProgramFiles(x86) is defined on 64-bit Windows, so its presence marks a 64-bit OS. The
	 * lookup is optional, so a missing variable logs nothing, and a positive answer also records
	 * the installer message in invalidOSreason.
	 */
	public final static boolean is64BitWindows() {
		if(!isWindows()) {
			return false;
		}
		// - Check for specific ENV variable that gets set under 64-bit Windows
		boolean is64 = !getSystemEnvVar("ProgramFiles(x86)", "", true).isEmpty();
		if(is64) {
			invalidOSreason="An alternate installer must be used with this 64-bit OS.";
			return true;
		}
		return false;
	}
	
	/**
	 * Matches "ubuntu" anywhere in java.runtime.version, ignoring case.
	 */
	public static boolean isUbuntu() {
		return System.getProperty("java.runtime.version", "")
				.toLowerCase()
				.contains("ubuntu");
	}
	
	/**
	 * Windows 2000 is recognized by " 2000" in the lower-cased text or " 5.0" in the raw text;
	 * empty text logs a warning and answers false.
	 */
	public static boolean isWindows2000() {
		if(isWine() || !isWindows()) {
			return false;
		}
		String osver = osver();
		if(osver.length()>0) { 
			if(osver.toLowerCase().contains(" 2000")||osver.contains(" 5.0")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows 2000 or not!  Defaulting to NOT 2000...");
		}
		return false;
	}
	
	/**
	 * Same scheme with " xp" or " 5.1".
	 */
	public static boolean isWindowsXP() {
		if(isWine() || !isWindows()) {
			return false;
		}
		String osver = osver();
		if(osver.length()>0) { 
			if(osver.toLowerCase().contains(" xp")||osver.contains(" 5.1")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows XP or not!  Defaulting to NOT XP...");
		}
		return false;
	}

	
	
	/**
	 * Vista, Server 2008, Win7, Win8, Win8.1, Win10
	 */
	public static boolean isVista_orBetter() {
		// Wine and non-Windows systems are excluded before any version parsing.
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		String osver = osver();

		// Numeric tests come first: a client at 6.0 or above, or a server at 5.3 or above,
		// qualifies. os.version "6.1" on a client gives 6.1 >= 6, so the answer is true without
		// the text checks.
		if(osVersionNumber()>=6 && Os.isWindowsClientOS()) {
			return true;
		}
		
		if(osVersionNumber()>=5.3 && Os.isWindowsServerOS()) {
			return true;
		}
		
		// Text fallback for when the numbers do not decide; an empty version text logs a warning
		// instead.
		if(osver.length()>0) { 
			if(isVista_exactMatch()) {
				return true;
			}
			if(isWindows7()) {
				return true;
			}
			if(isWindows8()) {
				return true;
			}
			if(isWindows8_1()) {
				return true;
			}
			if(isWindows10()) {
				return true;
			}
			if(is2008Server()) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows Vista (or better) or not!  Defaulting to NOT VISTA OR BETTER...");
		}
		return false;
	}
	
	/**
	 * Exact Vista match: "windows vista" in the lower-cased text or " 6.0" in the raw text.
	 */
	public static boolean isVista_exactMatch() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		String osver = osver();
		if(osver.length()>0) { 
			if(osver.toLowerCase().contains("windows vista")||osver.contains(" 6.0")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows Vista or not!  Defaulting to NOT VISTA...");
		}
		return false;
	}

	/**
	 * Windows 7 by name or " 6.1"; osverFromProperties writes that name when os.version is 6.1, so
	 * both tests match then.
	 */
	public final static boolean isWindows7() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		String osver = osver();
		if(osver.length()>0) {
			if(osver.toLowerCase().contains("windows 7")||osver.contains(" 6.1")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows 7 or not!  Defaulting to NOT Windows 7...");
		}
		return false;
	}
	
	public static boolean isWindows8() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		
		String osver = osver();
		if(osver.length()>0) { 
			// Text for Windows 8.1 also contains "windows 8", so this test is true on 8.1 as well;
			// isWindows8_1 tells the two apart.
			if(osver.toLowerCase().contains("windows 8")||osver.contains(" 6.2")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows 8 or not!  Defaulting to NOT Windows 8...");
		}
		return false;
	}
	
	/**
	 * Windows 8.1 by name or " 6.3".
	 */
	public static boolean isWindows8_1() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		
		String osver = osver();
		if(osver.length()>0) { 
			if(osver.toLowerCase().contains("windows 8.1")||osver.contains(" 6.3")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows 8.1 or not!  Defaulting to NOT Windows 8.1...");
		}
		return false;
	}
	
	public static boolean isWindows10() {
		if(isWine()) {
			return false;
		}

		if(!isWindows()) {
			return false;
		}
		
		String osver = osver();
		if(osver.length()>0) { 
			// The pattern " 10.0." has a trailing dot, so a bare "10.0" at the end of the text
			// does not match it and Windows 10 is then recognized by name alone.
			if(osver.toLowerCase().contains("windows 10")||osver.contains(" 10.0.")) {
				return true;
			}
		} else {
			LOGGER.warn("Cannot determine if OS is Windows 10 or not!  Defaulting to NOT Windows 10...");
		}
		return false;
	}

	
	/**
	 * Same decision as isVista_orBetter, except that empty version text falls through to false
	 * without a warning.
	 */
	public static boolean is2008Server_orBetter() {
		//Vista, Server 2008, Win7, Win8
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		String osver = osver();
		
		if(osVersionNumber()>=6 && Os.isWindowsClientOS()) {
			return true;
		}
		
		if(osVersionNumber()>=5.3 && Os.isWindowsServerOS()) {
			return true;
		}
		
		if(osver.length()>0) { 
			//6.0
			if(isVista_exactMatch()) {
				return true;
			}
			//6.1
			if(isWindows7()) {
				return true;
			}
			//6.2
			if(isWindows8()) {
				return true;
			}
			//6.3
			if(isWindows8_1()) {
				return true;
			}
			//10.0
			if(isWindows10()) {
				return true;
			}
			if(is2008Server()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike the other "or better" checks, Wine answers true here. Both numeric branches use 6.2,
	 * so any Windows at 6.2 or above qualifies whether client or server; 6.1 falls through to the
	 * text tests.
	 */
	public static boolean isWindows8_orBetter() {
		if(isWine()) {
			return true;
		}
		
		if(!isWindows()) {
			return false;
		}
		String osver = osver();
		if(osVersionNumber()>=6.2 && Os.isWindowsClientOS()) {
			return true;
		}
		
		if(osVersionNumber()>=6.2 && Os.isWindowsServerOS()) {
			return true;
		}
		
		if(osver.length()>0) { 
			//6.2
			if(isWindows8()) {
				return true;
			}
			//6.3
			if(isWindows8_1()) {
				return true;
			}
			//10.0
			if(isWindows10()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Elevation is needed only on Windows outside Wine, from Vista or Server 2008 onward, and only
	 * while UAC is on as reported by the subclass.
	 */
	public final boolean osRequiresElevation() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}		
		boolean required = isVista_orBetter() || is2008Server_orBetter();
		if(required) {
			if(!isUACEnabled()) {
				LOGGER.debug("UAC is DISABLED!", 5); //$NON-NLS-1$
				return false;
			}
			return true;
		}
		LOGGER.debug("UAC is UNAVAILABLE--not supported on this OS!\ntrace: {}", Strings.shortStackTrace(5));
		return false;
	}
	
	/**
	 * Supplied by the subclass; decides whether elevation is required on UAC-capable Windows.
	 */
	public abstract boolean isUACEnabled(); 

	/**
	 * Supplied by the subclass; isProcessElevated0 relies on it on Windows when elevation is not
	 * required.
	 */
	public abstract boolean isUserAnAdmin();

	/**
	 * Server 2008 by lower-cased "windows 2008" or raw " 5.3".
	 */
	public final static boolean is2008Server() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}		
		String osver = osver();
		return osver.toLowerCase().contains("windows 2008")||osver.contains(" 5.3");
	}

	/**
	 * Server 2003 only by " 5.2" in the raw text.
	 */
	public final static boolean is2003Server() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		String osver = osver();
		return osver.contains(" 5.2");
	}
	
	/**
	 * The array goes to ProcessBuilder as it is, each element one argument; the joined command
	 * line is only logged and tracked. allowEscapeQuoting is not used.
	 */
	public static Process runtimeExec0(String[] cmdary, int timeoutInMilliseconds, boolean allowEscapeQuoting) throws Exception {
		LOGGER.info("Executing runtimeExec0: cmdary[]--{}",Strings.shortStackTrace(8));
		LOGGER.debug("command line: {}", Strings.aryToString(cmdary, " "));
		String cmd = Strings.aryToString(cmdary, " ");
		LOGGER.debug("final command line: {}",cmd);
		ProcessBuilder pb = new ProcessBuilder(cmdary);

		// Standard output and error stay separate streams, so the caller has to drain both.
		pb.redirectErrorStream(false);
		Process p=null;
		try {
			p = pb.start();
			// Blocks the caller for up to 3 s: a command that exits sooner returns early, a longer
			// one keeps running and is handed back. The boolean result of waitFor is not examined.
			p.waitFor(3, TimeUnit.SECONDS);//wait up to 3 seconds for the process
			// Tracking starts after that wait, so with a 5000 ms timeout a command still running
			// gets a deadline up to 8 s after it started; the sweep destroys it on its next run
			// after that.
			enrollProcessTracking(p,timeoutInMilliseconds,cmd,null);
			return p;
		} catch(IOException e) {
			LOGGER.error("", e);
			return null;
		} catch(Throwable e) {
			LOGGER.warn("", e);
			return null;
		}
	}
	
	public static Process runtimeExec0(String[] cmdary, int timeoutInMilliseconds, File dir) throws Exception {
		LOGGER.info("Executing runtimeExec0: cmdary[]--{}",Strings.shortStackTrace(8));
		LOGGER.debug("command line: {}", Strings.aryToString(cmdary, " "));
		String cmd = Strings.aryToString(cmdary, " ");
		LOGGER.debug("final command line: {}",cmd);
		ProcessBuilder pb = new ProcessBuilder(cmdary);

		// A null directory keeps the working directory of this JVM.
		if(dir!=null) {
			pb.directory(dir);
		}
		pb.redirectErrorStream(false);
		Process p=null;
		try {
			p = pb.start();
			p.waitFor(3, TimeUnit.SECONDS);//wait up to 3 seconds for the process
			enrollProcessTracking(p,timeoutInMilliseconds,cmd,null);
			return p;
		} catch(IOException e) {
			LOGGER.error("", e);
			return null;
		} catch(Throwable e) {
			LOGGER.warn("", e);
			return null;
		}
	}
	
	/**
	 * Like runtimeExec0, the arguments are passed as a list, so each element stays a separate
	 * argument.
	 */
	public static Process rawProcessCall(String[] cmdary, int timeoutInMilliseconds, File dir) throws Exception {
		LOGGER.info("Executing Stripped_process: cmdary[]--{}",Strings.shortStackTrace(8));
		LOGGER.debug("command line: {}", Strings.aryToString(cmdary, " "));
		List<String> cmdL=Arrays.asList(cmdary);
		String cmd = Strings.aryToString(cmdary," ");
		LOGGER.debug("final command line: {}",cmd);
		ProcessBuilder pb=new ProcessBuilder(cmdL);

		if(dir!=null) {
			pb.directory(dir);
		}
		pb.redirectErrorStream(false);
		Process p=null;
		try {
			p=pb.start();
			// Same 3 s wait and late enrollment as runtimeExec0.
			p.waitFor(3, TimeUnit.SECONDS);//wait up to 3 seconds for the process
			enrollProcessTracking(p,timeoutInMilliseconds,cmd,null);
			return p;
		} catch(IOException e) {
			LOGGER.error("", e);
			return null;
		} catch(Throwable e) {
			LOGGER.warn("", e);
			return null;
		}
	}
	
	/**
	 * Processes still tracked; this list is also the lock that guards it and the three maps below.
	 */
	private static final ArrayList<Process> vChildProcesses = new ArrayList<Process>(5);
	/**
	 * Absolute deadline in epoch ms per process, or -1 for none.
	 */
	private static final HashMap<Process,Long> mProcessTimeouts = new HashMap<Process,Long>();
	/**
	 * Optional action run when the sweep destroys a process for passing its deadline.
	 */
	private static final HashMap<Process,Runnable> mProcessTimeoutActions = new HashMap<Process,Runnable>();
	/**
	 * Command line per process, used in timeout logs and to clear the matching entry from
	 * mRecentCmds.
	 */
	private static final HashMap<Process,String> mProcessCmdLines = new HashMap<Process,String>();
	/**
	 * Handle for the periodic sweep; set by the first enrollment and then left in place.
	 */
	private static ScheduledFuture scheduledFutureTimeoutProcesses=null;
	/**
	 * Null until system taskkill.exe has been tried; then records whether it worked, and a true
	 * value makes later non-pskill kills use that tool alone.
	 */
	private static Boolean useOStaskKill=null;
	
	/**
	 * Joins with single spaces and no quoting.
	 */
	private static String getCmdLineFrom(List<String> cmds) {
		final StringBuilder sb = new StringBuilder(50);
		for(final String cmd:cmds) {
			sb.append(cmd).append(" ");
		}
		return sb.toString().trim();
	}
	

	/**
	 * Registers a started process for the sweep. A null process is ignored; a negative timeout
	 * means no deadline, otherwise the deadline is now plus the timeout, so 5000 ms enrolled at t
	 * = 1 000 000 gives 1 005 000.
	 */
	protected static void enrollProcessTracking(Process p, int timeoutInMilliseconds, String cmd, Runnable onTimeout) {
		if(p==null) {
			return;
		}
		// Finished processes are pruned first, before the lock is taken for the new entry.
		cleanupProcesses(false);
		synchronized(vChildProcesses) {
			vChildProcesses.add(p);
			long timeout=-1;//default
			if(timeoutInMilliseconds>-1) {
				timeout = System.currentTimeMillis()+timeoutInMilliseconds;
				LOGGER.debug("Child Process Timeout Scheduled for ({}ms) CmdLine: {}\ntrace: {}", 
						timeoutInMilliseconds, cmd, Strings.shortStackTrace(7));
			}
			mProcessTimeouts.put(p,timeout);
			if(onTimeout!=null) {
				mProcessTimeoutActions.put(p, onTimeout);
			}
			mProcessCmdLines.put(p,cmd);
			// The sweep interval is fixed by whichever enrollment creates it: that caller's
			// timeout if one was given, else ten minutes. Later enrollments keep that interval, so
			// a 2000 ms deadline under a ten-minute sweep is enforced on the next sweep, which
			// another enrollment may trigger sooner.
			if(scheduledFutureTimeoutProcesses==null) {
				//every 10 minutes unless a timeout was given
				long interval = (timeoutInMilliseconds>-1)?timeoutInMilliseconds:10*60*1000;
				scheduledFutureTimeoutProcesses=Threading.getTimedExecutor().scheduleWithFixedDelay(()-> {
					try {
						cleanupProcesses(false);
					} catch (Throwable e) {
						LOGGER.error("",e);
					}								
				}, 
				interval, interval, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * Walks the tracked processes under the lock. A process whose exitValue returns has ended and
	 * is dropped from the list, the deadline and command maps and mRecentCmds. A running one is
	 * destroyed and dropped when killInProcessObjects is true, or when its deadline has passed, in
	 * which case its timeout action also runs.
	 */
	protected static void cleanupProcesses(boolean killInProcessObjects) {
		synchronized(vChildProcesses) {
			Iterator<Process> iterator=vChildProcesses.iterator();
			while(iterator.hasNext()) {
				Process process=iterator.next();
				if(process==null) {
					continue;
				}
				try {
					// exitValue serves as a non-blocking probe: it returns only for ended
					// processes and throws IllegalThreadStateException otherwise.
					process.exitValue();
					iterator.remove();
					mProcessTimeouts.remove(process);
					
					final String cmd = mProcessCmdLines.remove(process);
					mRecentCmds.remove(cmd);
					
					process=null;
				} catch(IllegalThreadStateException e) {
					if(killInProcessObjects) {
						process.destroy();
						iterator.remove();
						mProcessTimeouts.remove(process);
						
						final String cmd = mProcessCmdLines.remove(process);
						mRecentCmds.remove(cmd);
						
						process=null;
					} else {
						// The deadline entry was stored at enrollment, so unboxing it here finds a
						// value.
						final long lTimeout=mProcessTimeouts.get(process);
						if(lTimeout!=-1 && System.currentTimeMillis() > lTimeout) {
							LOGGER.warn("Child Process Timeout for: "+mProcessCmdLines.get(process),7);
							process.destroy();
							iterator.remove();
							mProcessTimeouts.remove(process);
							
							final String cmd = mProcessCmdLines.remove(process);
							mRecentCmds.remove(cmd);
							
							// The timeout action runs on the sweeping thread while the process
							// lock is held.
							final Runnable r = mProcessTimeoutActions.remove(process);
							if(r!=null) {
								r.run();
							}
							
							process=null;
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Destroys every still-running tracked process and drops the finished ones, leaving the
	 * tracking list empty.
	 */
	public final static void terminateChildProcesses() {
		cleanupProcesses(true);
	}
	
	/**
	 * No log file, appending, with the given timeout.
	 */
	public final static Process runtimeExecAndWait(String[] in, int timeoutInMilliseconds) {
		return runtimeExecAndWait(in, null, true, timeoutInMilliseconds);
	}
	
	/**
	 * Starts the command through runtimeExec0, which already waits up to 3 s, streams its output
	 * on another thread under a fresh PID number, then polls every 100 ms until the process exits
	 * or Threading.mesleep returns true. The process is returned either way, so it may still be
	 * running; any failure destroys it and gives null.
	 */
	public final static Process runtimeExecAndWait(String[] in, CROSS.os.filesystem.File logfileForRedirectedOutput, boolean append, int timeoutInMilliseconds) {
		final String cmd = Strings.aryToStringWithProperQuoting(in, true);
		LOGGER.debug("runtimeExecAndWait({})",cmd);
		LOGGER.debug("--{}",Strings.shortStackTrace(8));
		
		Process p=null;
		try {
			LOGGER.debug("rtExAndWait3");
			p=runtimeExec0(in, timeoutInMilliseconds,false);
			if(p==null) {
				return null;
			}
			final int pid = App0.getNextPID();
			LOGGER.info("PID: {}\ntrace: {}",pid,Strings.shortStackTrace(4));
			try {
				Streams.stream_Unbuffered_OnAnotherThread(pid,p,p.getInputStream(),p.getErrorStream(),true);
				LOGGER.info("PID: {} AFTER STREAMING",pid);
				// Timeouts are not checked here: the tracking sweep destroys an overdue process,
				// after which exitValue succeeds and the loop ends.
				for(;;)  {//start waiting loop
					if(!Threading.mesleep(100,false,true)) {
						try {
							p.exitValue();
							break;
						} catch(IllegalThreadStateException e) {
							
						} catch(Throwable e) {
							LOGGER.error("",e);
						}
						continue;
					} else {
						break;
					}
				}
				return p;
			} catch(Throwable e) {
				LOGGER.error("", e);
				if(p!=null) {
					p.destroy();
					p=null;
				}
				return null;	
			}
		} catch(Throwable e) {
			LOGGER.error("", e);
			if(p!=null) {
				p.destroy();
				p=null;
			}
			return null;
		} finally {
			// Runs on every exit path, so the command text can be submitted again at once.
			cmdCleanup(cmd);
		}
	}	

	/**
	 * Returns the exit code, or -1 for a null or still-running process; a non-zero code is logged.
	 * A process that really exits with -1 looks the same as one that has not finished.
	 */
	public static int resultOf(Process p, boolean showErrors) {
		int i=-1;
		if(p!=null) {
			try {
				i=p.exitValue();
				if(i!=0) {
					LOGGER.warn("Error getting process result: {}--{}",i,Strings.shortStackTrace(10));
				}
			} catch (Throwable e) {
				if(showErrors) {
					LOGGER.warn("Error getting process result", e);
				}
			}
		}
		return i;
	}

	public static int resultOf(Process p) {
		return resultOf(p, true);
	}
	
	/**
	 * Tries the pskill route first, then the taskkill route; true as soon as one reports success.
	 */
	@Deprecated //use other methods
	public static boolean taskkill_NoElevation(String process, IElevateCaller ec) throws IOException {
		if(!taskkill_NoElevation(process,ec,true)) {
			return taskkill_NoElevation(process, ec, false);
		}
		return true;
	}
	
	/**
	 * One kill attempt. A '*' in the name selects filter mode, and the native Kernel32 kill is
	 * tried first in either mode. Names over 15 characters get extra handling on Windows 2000, XP
	 * and Ubuntu. A null name throws NullPointerException.
	 */
	@Deprecated //use other methods
	protected static boolean taskkill_NoElevation(String process, IElevateCaller ec, boolean pskill_or_taskkill) throws IOException {
		if(process==null) {
			throw new NullPointerException(); //$NON-NLS-1$
		}
		boolean useFilter=process.contains("*");
		LOGGER.debug("debug--{}",Strings.shortStackTrace(8));
		if(useFilter) {
			//Returns The return value from the 'taskkillFilter' native call 
			if(Kernel32.taskkillFilter(process)) {
				return true;
			}
		} else {
			//Returns The return value from the 'taskkillMatch' native call
			if(Kernel32.taskkillMatch(process)) {
				return true;
			}	
		}
		// On those systems a name over 15 characters is retried below with its first 15
		// characters.
		boolean longPN = process.length()>15;
		// In filter mode the pskill pass gives up, and the taskkill pass refuses long filters on
		// 2000, XP and Ubuntu with an IOException.
		if(useFilter) {
			if(pskill_or_taskkill) {
				return false;
			}
			if(longPN&&(isWindows2000() || isWindowsXP()||isUbuntu())) {
				throw new IOException("Cannot terminate using wildcard matching in Windows 2000 or XP with match length > 15"); //$NON-NLS-1$
			} 
		}
		if(!pskill_or_taskkill) {
			//Try OS taskkill if possible
			if(useOStaskKill==null) {
				// The system taskkill.exe is tried once and the outcome cached in useOStaskKill.
				// After a success, later calls return that tool's result directly; after a failure
				// they go on to the packaged copy.
				if(taskkill(useFilter, "taskkill.exe", process, longPN)) { //$NON-NLS-1$
					useOStaskKill=true;
					return true;
				}
				useOStaskKill=false;
			} else {
				if(useOStaskKill) {
					return taskkill(useFilter, "taskkill.exe", process, longPN); //$NON-NLS-1$
				}
			}
		}
		String unpackFile;
		if(pskill_or_taskkill) {
			unpackFile="pskill.exe"; //$NON-NLS-1$
		} else {
			unpackFile="taskkill.exe"; //$NON-NLS-1$
		}
		
		// Tools are extracted from the jar to a fixed folder; if extraction fails the attempt
		// reports false.
		String ufp="C:\\CROSS_JV\\UTIL\\"+unpackFile; //$NON-NLS-1$
		//Use supplemental .jar if needed
		if(ReadJar.unJarToPathWithShutdownOption(unpackFile, ufp, false, ec, ReadJar.Parms.DEFAULT)) { 
			//fall thru by design
			LOGGER.debug("--{}",Strings.shortStackTrace(8));
		} else {
			return false;
		}
		Process p=null;
		int ret=0;
		
		if(unpackFile.contains("pskill.exe")) { //$NON-NLS-1$
			//Continue with supplemental .jar if needed
			p=runtimeExecAndWait(new String[] {
					ufp,
					"-accepteula -t", //$NON-NLS-1$
					"\""+process+"\"" //$NON-NLS-1$ //$NON-NLS-2$
			},5000);
			//Handle long process name
			if(longPN&&(isWindows2000() || isWindowsXP()||isUbuntu())) {
				// The first result is kept and ORed with the truncated retry's result.
				ret=resultOf(p);
				p=runtimeExecAndWait(new String[] {
						ufp,
						"-accepteula -t", //$NON-NLS-1$
						"\""+process.substring(0,15)+"\"" //$NON-NLS-1$ //$NON-NLS-2$
				},5000);			
			} 
			ret|=resultOf(p);
			// Success is 0, or -1, which resultOf also returns when the process is missing or
			// still running. Because -1 has every bit set, ORing it with anything stays -1:
			// results 1 and -1 give -1 and count as success.
			return ret==0||ret==-1;
		} else {
			// The taskkill route uses the extracted copy of taskkill.exe.
			return taskkill(useFilter, ufp, process, longPN);
		}
	}

	/**
	 * Runs taskkill with /F and /T, matching by image name (/IM) or by a filter expression (/FI
	 * "IMAGENAME eq ..."), each run waiting up to 5 s. Success is a combined result of 0 or 128.
	 * In name mode on 2000, XP or Ubuntu with a long name, the full and truncated runs are ORed:
	 * 128 and 0 give 128, success; 1 and 0 give 1, failure.
	 */
	@Deprecated //use other methods
	private final static boolean taskkill(boolean useFilter, String ufp, String process, boolean longPN) {
		int ret;
		Process p;
		if(useFilter) {
			p=runtimeExecAndWait(new String[] {
					ufp,				
					"/F", //$NON-NLS-1$
					"/FI", //$NON-NLS-1$
					"\"IMAGENAME eq "+process+"\"",  //$NON-NLS-1$//$NON-NLS-2$
					"/T" //$NON-NLS-1$
			},5000);
			ret=0;
		} else {
			//Handle long process name
			p=runtimeExecAndWait(new String[] {
					ufp,				
					"/F", //$NON-NLS-1$
					"/IM", //$NON-NLS-1$
					"\""+process+"\"", //$NON-NLS-1$ //$NON-NLS-2$
					"/T" //$NON-NLS-1$
			},5000);
			if(longPN&&(isWindows2000() || isWindowsXP()||isUbuntu())) {
				ret=resultOf(p);
				p=runtimeExecAndWait(new String[] {
						ufp,				
						"/F", //$NON-NLS-1$
						"/IM", //$NON-NLS-1$
						"\""+process.substring(0,15)+"\"", //$NON-NLS-1$ //$NON-NLS-2$
						"/T" //$NON-NLS-1$
				},5000);			
			} else {
				ret=0;
			}
		}
		ret|=resultOf(p);
		return ret==0||ret==128;
	}
	
	/**
	 * A cached value is answered only for a 32-bit request on 64-bit Windows, and the field holds
	 * whatever the last call stored. Otherwise ProgramFiles(x86) is read for 32-bit software on
	 * 64-bit Windows, or ProgramFiles, and one trailing backslash is dropped. Synchronized, as
	 * calls may rewrite the shared field.
	 */
	public synchronized static final String getProgramFiles(boolean for32bitSoftware) {
		if((programfiles!=null&&programfiles.length()!=0)&&for32bitSoftware&&is64BitWindows()) {
			return programfiles;
		}
		if(is64BitWindows()) {
			if(for32bitSoftware) {
				programfiles=getSystemEnvVar("ProgramFiles(x86)", "C:\\Program Files (x86)");
			} else {
				programfiles=getSystemEnvVar("ProgramFiles", "C:\\Program Files");
			}
		} else {
			programfiles=getSystemEnvVar("ProgramFiles", "C:\\Program Files");
		}
		if(programfiles.endsWith("\\")) {
			programfiles=programfiles.substring(0, programfiles.length()-1);
		}
		return programfiles;
	}
	
	//Use a process name/imageName (short name)
	@Deprecated
	public static final void taskkill_ElevateIfNeeded(final String processName, final IElevateCaller ec, final boolean returnEarlyOnShutdown) {
		boolean ret=false;
		try {
			ret=Os.taskkill_NoElevation(processName, ec);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		if(!os().osRequiresElevation()) {
			return;
		}
		if(ret) {
			return;
		}

		LOGGER.debug("debug - taskkill: {}",processName);
		LOGGER.debug("--{}",Strings.shortStackTrace(8));
		elevate(new String[] {"TASKKILL",processName},ec, false,15*1000);
	}
	
	public static String getSystemEnvVar(String key, String defaultVal) {
		return getSystemEnvVar(key,defaultVal,false);
	}
	
	/**
	 * Trimmed value of the variable; null or blank gives defaultVal. Unless optional is true, the
	 * fallback is logged as a warning naming the key and default, with a short stack trace.
	 */
	public static String getSystemEnvVar(String key, String defaultVal, boolean optional) {		
		String msg = "Error retrieving '{}'--ENVIRONMENT VARIABLE NOT RETRIEVABLE!  (Using '{}' from default value.)  \nPlease call Acme Software Company for technical support at 1-555-010-0199."; //$NON-NLS-1$
		
		String s=getRawSystemEnvVar(key);
		
		if(s==null) {
			if(!optional) {
				LOGGER.warn(msg,key,defaultVal); 
				LOGGER.warn("--{}",Strings.shortStackTrace(8)); //$NON-NLS-1$
			}
			return defaultVal;
		} else {
			if(s.trim().length()==0) {
				if(!optional) {
					LOGGER.warn(msg,key,defaultVal); 
					LOGGER.warn("--{}",Strings.shortStackTrace(8)); //$NON-NLS-1$
				}
				return defaultVal;
			} else {
				return s.trim();
			}
		}
	}
	
	/**
	 * A null from System.getenv is returned as-is; the system property of the same name is
	 * consulted only when getenv throws, and null comes back if that throws too.
	 */
	private static String getRawSystemEnvVar(String key) {
		try {
			return System.getenv(key);
		} catch(Throwable e2) {
			try {
				return System.getProperty(key);
			} catch(Throwable e) {
				return null;
			}
		}
	}
	
	/**
	 * ComSpec, quoted when needed, else the bare name cmd.exe.
	 */
	public static String getComSpec() {
		String comspec=System.getenv("ComSpec");
		if(comspec!=null) {
			return Strings.quoteIfNeeded(comspec,true);
		}
		return "cmd.exe";
	}
	
	/**
	 * Builds a cmd line that runs START /WAIT /B on the file in the same console with a quoted
	 * window title. The opening quote is glued to "START" and the closing one to the path; with
	 * /S, cmd strips that outermost pair of quotes from the /C text and keeps the inner ones. For
	 * path C:\x\run.bat the last element is C:\x\run.bat followed by a quote.
	 */
	public static String[] getStartTaskCLIfor(CROSS.os.filesystem.File f) {
		String[] cmd=new String[]{
				getComSpec(),
				"/D", //AutoRun OFF
				"/E:ON", //extensions ON
				"/V:ON", //var expansion
				"/S", //preserve quotes, parms
				"/C",
				"\"START",
				"\"Acme Task\"",
				"/WAIT",
				"/B",
				f.getPath()+"\""};
		
		return cmd;
	}
	
	/**
	 * Starts the command right away without waiting, after two garbage-collection requests and
	 * making sure the executors exist. Outside Windows the arguments are first rewritten for Wine.
	 * The process is tracked with the given timeout and optional timeout action and returned as a
	 * LocalProcess; any failure gives null.
	 */
	public static LocalProcess launchWOElevationProcess(String[] op, int timeoutInMilliseconds, Runnable onTimeout) {
		System.gc();
		System.gc();
		Threading.setupExecutors();
		op=optWINEenv(op);
		
		// Joined with CLI quoting for the tracking map and logs; the launch itself uses the array.
		String cmd=Strings.aryToStringWithProperQuoting_CLI(op, true);
		
		ProcessBuilder pb=new ProcessBuilder(op);

		pb.redirectErrorStream(false);
		try {
			Process p=pb.start();
			enrollProcessTracking(p,timeoutInMilliseconds,cmd,onTimeout);
			LocalProcess rp=new LocalProcess(p);
			LOGGER.debug("PID: {}--{}",rp.getPID(),Strings.shortStackTrace(15));
			return rp;
		} catch(IOException e) {
			LOGGER.error("",e);
			return null;
		}
		catch(Throwable e) {
			LOGGER.error("",e);
			return null;
		}
	}
	
	/**
	 * Network state and probes. The static block sets the DNS cache lifetimes, creates the
	 * monitor, whose constructor schedules polling, and enrolls the probe URLs. The interface,
	 * gateway and loopback lists live in NetworkMonitor's static fields and are read and rebuilt
	 * under NetworkMonitor_lock, with the dirty flag marking them for reload.
	 */
	public final static class Network {
		boolean useWireless=true;
		/**
		 * Polls the network on the timed executor: first run 250 ms after construction, then 15 s
		 * after each run ends. Address lists are static and shared with Network; the snapshot p
		 * and the task list belong to this instance.
		 */
		public static class NetworkMonitor implements Runnable {
			private final static Object NetworkMonitor_lock=new Object();
			private final static ArrayList<InetAddress> vNetworks = new ArrayList<InetAddress>(6);
			private final static ArrayList<InetAddress> vGateways = new ArrayList<InetAddress>(3);
			private final static ArrayList<InetAddress> vLoopbacks = new ArrayList<InetAddress>(2);
			private final static Map<InetAddress,Boolean> mWireless=new HashMap<InetAddress,Boolean>(12);
			private Previous p=null;
			
			/**
			 * Tasks run by a poll that sees both a gateway change and online status; a task whose
			 * due() is false is skipped.
			 */
			private final Vector<IRunnableNetworkTask> vNetworkTasks = new Vector<IRunnableNetworkTask>(2);
			public void enrollNetworkTask(IRunnableNetworkTask t) {
				vNetworkTasks.add(t);
			}
			public void unenrollNetworkTask(IRunnableNetworkTask t) {
				vNetworkTasks.remove(t);
			}
			
			
			
			/**
			 * Compares the snapshot with the current gateways: no snapshot, an empty list on
			 * either side, a different count, or an address missing from the snapshot all count as
			 * new. Snapshot [g1] and now [g2] have equal sizes but containsAll is false, so the
			 * answer is true.
			 */
			private boolean newGateway() {
				if(p==null||vGateways==null||p.vGateways==null) {
					return true;
				}
				if(vGateways.isEmpty()) {
					return true;
				}
				if(p.vGateways.isEmpty()) {
					return true;
				}
				if(p.vGateways.size() != vGateways.size()) {
					return true;
				}
				if(p.vGateways.containsAll(vGateways)) {
					return false;
				} else {
					return true;
				}
			}
			
			/**
			 * Reports a drop only when a snapshot exists, the gateway counts differ, and some
			 * address from the snapshot's network list is gone now. Snapshot networks {a, b} with
			 * one gateway, now {a} with none: counts differ and b is missing, so true.
			 */
			private boolean netDropped() {
				if(p==null||vNetworks==null) {
					return false;
				}
				if(p.vNetworks==null) {
					return false;
				}
				if(p.vGateways.size() == vGateways.size()) {
					return false;
				}
				if(vNetworks.containsAll(p.vNetworks)) {
					return false;
				}
				return true;
			}
			
			/**
			 * List clones share the InetAddress objects; the snapshot map is cleared and refilled
			 * rather than replaced.
			 */
			private void shallowCopy(Previous p) {
				p.vNetworks=(ArrayList<InetAddress>) vNetworks.clone();
				p.vGateways=(ArrayList<InetAddress>) vGateways.clone();
				p.vLoopbacks=(ArrayList<InetAddress>) vLoopbacks.clone();
				p.mWireless.clear();
				p.mWireless.putAll(mWireless);
			}
			
			/**
			 * State as of the previous poll, compared against the live lists by newGateway and
			 * netDropped.
			 */
			private class Previous {
				private ArrayList<InetAddress> vNetworks;
				private ArrayList<InetAddress> vGateways;
				private ArrayList<InetAddress> vLoopbacks;
				private Map<InetAddress,Boolean> mWireless=new HashMap<InetAddress,Boolean>();				
			}
			NetworkMonitor() {				
				Threading.setupExecutors();
				Threading.getTimedExecutor().scheduleWithFixedDelay(this, 250, 15000, TimeUnit.MILLISECONDS);
			}
			@Override
			public void run() {
				// The tray icon is added again if it has been removed, so status messages can
				// still be shown. Without a tray or an icon (headless, say) the network checks
				// below still run.
				TrayIcon ti = SystemTray.isSupported() ? SingletonHelper.getTrayIcon() : null;
				if(ti!=null) {
					SystemTray tray=SystemTray.getSystemTray();
					boolean found=false;
					for(final TrayIcon t:tray.getTrayIcons()) {
						if(ti.equals(t)) {
							found=true;
							break;
						}
					}
					if(!found) {
						try {
							tray.add(ti);
						} catch (AWTException e) {
						}
					}
				}
				
				// The whole poll runs under the network lock, and the getGateways, isOnline and
				// ping helpers called here take it again, which Java monitors allow for the same
				// thread.
				synchronized(NetworkMonitor_lock) {
					try {
						// First poll only: load so the snapshot below has something to hold.
						if(p==null) {
							loadNetworksIfEmpty(true);
						}
						// Snapshot the lists as they stand, then force a reload, so newGateway and
						// netDropped compare the previous state with a fresh one.
						p = new Previous();
						shallowCopy(p);
						
						if(p!=null) {
							loadNetworksIfEmpty(true);
						}
						
						//refreshes the gateway state
						if(Network.INSTANCE().noGateways()) {
						}					
						// The empty if above calls noGateways only for its effects: it refreshes
						// and pings the gateways, clearing the list and setting dirty when none
						// answers. Loopbacks that stop answering raise the network-inaccessible
						// message.
						if(Network.INSTANCE().noLoopbacks()) {
							StatusMessage.showStatusMsg(StatusMessage.netInaccessable);
						}
						// Online status is computed once and reused by the three tests below.
						final boolean bOnline = Network.isOnline();
						if(Network.INSTANCE().noNetworks()) {
							if(!bOnline) {
								StatusMessage.showStatusMsg(StatusMessage.netAdapterDisabled);
							}
						}
						if(netDropped()) {
							if(!bOnline) {
								StatusMessage.showStatusMsg(StatusMessage.networkDropped);
							}
						}
						// Network tasks run only when the gateways changed and the machine is
						// online; one task's exception is logged and the rest still run.
						if(newGateway()&&bOnline) {
							if(vNetworkTasks!=null) {
								for(int i=0; i<vNetworkTasks.size(); i++) {
									final IRunnableNetworkTask task=vNetworkTasks.elementAt(i);
									if(task.due()) {
										try {
											task.run();
										} catch(Throwable e) {
											LOGGER.error("NETWORK TASK ERROR: ",e);
										}
									}
								}
							}
						}
					} finally {
						// The snapshot is refreshed even when a step throws, so the next poll
						// compares against this poll's end state.
						shallowCopy(p);
					}
				}
			}
			/**
			 * Copies into the caller's array when it fits; List.toArray then sets the slot after
			 * the last element to null, which is why readers stop at the first null. A null
			 * argument gets a one-slot array, so a longer list yields a new array.
			 */
			public InetAddress[] gateways(InetAddress[] in) {
				if(in==null) in=new InetAddress[1];
				return vGateways.toArray(in);
			}
			public InetAddress[] networks(InetAddress[] in) {
				if(in==null) in = new InetAddress[1];
				return vNetworks.toArray(in);
			}
			/**
			 * Rebuilds the shared lists unless force is false, networks exist and dirty() finds
			 * nothing stale. Returns true after a rebuild, including the case where interfaces
			 * cannot be listed and the lists are left empty.
			 */
			private boolean loadNetworksIfEmpty(boolean force) {
				if(!force&&!vNetworks.isEmpty()&&!Network.dirty()) {
					return false;
				}
				vGateways.clear();
				vNetworks.clear();
				vLoopbacks.clear();
				mWireless.clear();
				
				// Sub-interface enumerations are collected first, then the top-level enumeration
				// is added, so the loop below visits both.
				ArrayList<Enumeration<NetworkInterface>> vEnums=new ArrayList<Enumeration<NetworkInterface>>(5);
				
				Enumeration<NetworkInterface> nics=null;
				try {
					nics = NetworkInterface.getNetworkInterfaces();
					if(nics==null) {
						StatusMessage.showStatusMsg(StatusMessage.netNotConfigured);
					}
				} catch(SocketException ex) {
					LOGGER.error("",ex);
				}
				if(nics==null) {
					vGateways.clear();
					vNetworks.clear();
					vLoopbacks.clear();
					mWireless.clear();
					StatusMessage.showStatusMsg(StatusMessage.netInaccessable);
					return true;
				}

				while(nics.hasMoreElements()) {
					NetworkInterface ni = nics.nextElement();
					Enumeration<NetworkInterface> nSubs=ni.getSubInterfaces();
					if(nSubs.hasMoreElements()) {//able to get sub
						vEnums.add(nSubs);//save it
					}
				}
				
				try {
					// A second call is needed because the first enumeration was used up by the
					// loop above.
					nics = NetworkInterface.getNetworkInterfaces();
					if(nics==null) {
						StatusMessage.showStatusMsg(StatusMessage.netNotConfigured);
					}
				} catch(SocketException ex) {
					LOGGER.error("",ex);
				}
				if(nics==null) {
					vGateways.clear();
					vNetworks.clear();
					vLoopbacks.clear();
					mWireless.clear();
					StatusMessage.showStatusMsg(StatusMessage.netInaccessable);
					return true;
				}
				vEnums.add(nics);
				// Gateways come from the registry, or from Wine's interface addresses, not from
				// the interfaces walked here.
				vGateways.addAll(getEnabledGatewaysFromRegistry());
				Iterator<Enumeration<NetworkInterface>> e = vEnums.iterator();
				synchronized(NetworkMonitor_lock) {
					boolean bIsWireless=false;
					while(e.hasNext()) {
						nics=e.next();
						if(nics==null) {
							continue;
						}
						while(nics.hasMoreElements()) {
							NetworkInterface ni = nics.nextElement();
							if(ni==null) {
								continue;
							}
							// The wireless flag is decided per interface by name and attached to
							// each address taken from it.
							bIsWireless=isWireless(ni);
							try {
								// Interfaces that are down add nothing. Loopback interfaces add
								// their loopback addresses; others add IPv4 addresses, recognized
								// by a 4-byte raw form, that answer isReachable within 3000 ms.
								if(ni.isUp()) {
									if(ni.isLoopback()) {
										final Enumeration<InetAddress> eInets = ni.getInetAddresses();
										if(eInets==null) {
											continue;
										}
										while(eInets.hasMoreElements()) {
											final InetAddress inet = eInets.nextElement();
											if(inet==null) {
												continue;
											}
											if(inet.isLoopbackAddress()) {
												vLoopbacks.add(inet);
												mWireless.put(inet,bIsWireless);
											}
										}
									} else {
										final Enumeration<InetAddress> eInets = ni.getInetAddresses();
										if(eInets==null) {
											continue;
										}
										while(eInets.hasMoreElements()) {
											final InetAddress inet = eInets.nextElement();
											if(inet==null) {
												continue;
											}
											if(!inet.isLoopbackAddress()) {
												if(inet.getAddress().length==4) {//IPv4 only
														try {
															// Each probe may take up to 3 s and they run one
															// after another under the lock, so three unanswering
															// addresses hold the poll for about 9 s.
															if(inet.isReachable(3000)) {
																vNetworks.add(inet);
																mWireless.put(inet,bIsWireless);
															}
														} catch (IOException e1) {
														}
												} 
											}
										}	
									}
								}
								
							} catch(SocketException ex) {
								LOGGER.error("ERROR probing NICs",ex);
							}		
						}
					}
				}
				// A rebuild that got this far clears the stale flag.
				dirty=false;
				return true;
			}
		}
		/**
		 * Set when lists are emptied, pings fail or pages cannot load; cleared after a reload.
		 */
		private volatile static boolean dirty=true;
		/**
		 * Once set, the flag stays set until a reload. Otherwise an empty gateway, loopback or
		 * network list, a gateway change or a dropped network sets it.
		 */
		private static boolean dirty() {
			if(dirty) return true;
			if(NetworkMonitor.vGateways.isEmpty()) {
				dirty=true;
				return true;
			}
			if(NetworkMonitor.vLoopbacks.isEmpty()) {
				dirty=true;
				return true;
			}
			if(NetworkMonitor.vNetworks.isEmpty()) {
				dirty=true;
				return true;
			}
			// These compare the monitor's snapshot with the live lists, as in the poll.
			dirty |= monitor.newGateway();
			dirty |= monitor.netDropped();
			return dirty;
		}
		
		private static final Network INSTANCE = new Network();
		public final static Network INSTANCE() { return INSTANCE; }
		/**
		 * Created in the static block below; constructing it schedules the polling.
		 */
		public final static NetworkMonitor monitor;
		/**
		 * Probe URLs for online checks; isOnline removes hosts whose page fails and refills the
		 * list after a pass in which none loads.
		 */
		private final static Vector<URL> vHosts = new Vector<URL>(8);
		static {
			// Positive DNS answers are cached 60 s and failed lookups 10 s, so lookups pick up
			// address changes.
			Security.setProperty("networkaddress.cache.ttl" , "60");
			Security.setProperty("networkaddress.cache.negative.ttl" , "10");
			if(Os.isWindows()) {
				Security.setProperty("java.net.preferIPv4Stack" , "false");
				Security.setProperty("java.net.preferIPv6Addresses" , "false");
			}
			monitor = new NetworkMonitor();
			
			enrollURLsForHostPingAndTextPageLoads();
		}
		
		private static void enrollURLsForHostPingAndTextPageLoads() {
			enrollAsURL(vHosts, "https://products.acme.example");
			enrollAsURL(vHosts, "https://library.acme.example/rest/L17/status");
			enrollAsURL(vHosts, "https://www.google.com");
			enrollAsURL(vHosts, "https://www.ibm.com/us/en/");
		}
		
		/**
		 * Same toArray rules as gateways: a fitting array is reused and the slot after the last
		 * URL is nulled.
		 */
		public static URL[] hosts(URL[] in) {
			if(in==null) {
				in=new URL[1];
			}
			return vHosts.toArray(in);
		}		
		/**
		 * Ping time in ms to host address, so iteration visits the fastest host first. Two hosts
		 * with the same time share a key, and the later one replaces the earlier.
		 */
		private final static TreeMap<Integer,InetAddress> mPingStats = new TreeMap<Integer,InetAddress>();
		/**
		 * Resolved address to its probe URL, used to turn the ranked addresses back into pages.
		 */
		private final static HashMap<InetAddress,URL> mItoU = new HashMap<InetAddress,URL>();
		/**
		 * True if the first line is non-empty or, failing that, the whole page can be read;
		 * getTextOfPage returns non-null, even an empty string, whenever the read succeeds.
		 */
		public final static boolean canGetTextOfPage(URL address) {
			if(pageExists(address)) {
				return true;
			}
			if(getTextOfPage(address)!=null) {
				return true;
			}
			return false;
		}
		
		/**
		 * A null URL or any I/O error counts as absent; a page counts as present when its first
		 * line is non-empty.
		 */
		public final static boolean pageExists(URL address) {
			if(address==null) {
				return false;
			} 
			BufferedReader in = null;
			boolean exists = false;
			try {
				URLConnection urlc = address.openConnection();
				// A host that takes the connection but never answers must not hold the caller,
				// which may hold the monitor lock; 10 s, as for the host pings.
				urlc.setConnectTimeout(10000);
				urlc.setReadTimeout(10000);
				in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));				
				String firstLine = in.readLine();
				exists = firstLine!=null && firstLine.length()>0;
			} catch (IOException e) {
				if(address!=null) {
					LOGGER.error("Error retrieving first line of: "+address.toExternalForm(), e);
				} else {
					LOGGER.error("Error retrieving first line of: null", e);
				}
				exists = false;
			} finally {
				in = Streams.close(in);
			}
			return exists;
		}
		
		/**
		 * Concatenates every line with the line breaks removed; returns null for a null URL or an
		 * I/O error, and an empty string for an empty page. Both timeouts are 10 s.
		 */
		public final static String getTextOfPage(URL address) {
			if(address==null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader in = null;
			InputStream is = null;
			InputStreamReader isr = null;
			try {
				URLConnection urlc = address.openConnection();
				urlc.setConnectTimeout(10000);
				urlc.setReadTimeout(10000);
				is=urlc.getInputStream();
				isr=new InputStreamReader(is);
				in = new BufferedReader(isr);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				LOGGER.debug("Length of page ({}) for checking ONLINE STATUS: {}--{}",address,sb.length(),Strings.shortStackTrace(8));
			} catch (IOException e) {
				LOGGER.error("Error retrieving: "+address.toExternalForm(), e);
				return null;
			} finally {
				in = Streams.close(in);
				isr = Streams.close(isr);
				is = Streams.close(is);
			}
			return sb.toString();
		}
		
		/**
		 * A malformed URL is logged and skipped, leaving the list shorter.
		 */
		private static void enrollAsURL(Vector<URL> v, String url) {
			try {
				URL u = new URL(url);
				v.addElement(u);
			} catch (MalformedURLException ex) {
				LOGGER.error("", ex);
			}
		}
		
		public void disableWirelessUsage() {
			useWireless=false;
		}
		
		
		/**
		 * Refreshes the gateway array, then answers false at the first gateway that answers a 2000
		 * ms ping with local routing; if none answers, the shared gateway list is emptied and
		 * marked dirty.
		 */
		public boolean noGateways() {
			getGateways(); //we don't care what we got---just making sure we get an update
			if(gateways==null) {
				return true;
			}
			synchronized(NetworkMonitor.NetworkMonitor_lock) {
				for(InetAddress x:gateways) {
					if(x!=null) {
						LOGGER.info("Loopback: {} Local: {} SiteLocal: {} LinkLocal: {}",
							x.isLoopbackAddress(),
							x.isAnyLocalAddress(),
							x.isSiteLocalAddress(),
							x.isLinkLocalAddress());
						if(pingAddr(x,2000,true)) {
							return false;
						}
					}
				}
			}
			NetworkMonitor.vGateways.clear();
			dirty=true;
			return true;
		}
		
		/**
		 * False as soon as any known network address answers a 3000 ms local ping; otherwise the
		 * list is emptied and marked dirty. An empty list answers true.
		 */
		public boolean noNetworks() {
			synchronized(NetworkMonitor.NetworkMonitor_lock) {
				if(NetworkMonitor.vNetworks.stream().anyMatch(ia-> {
					return pingAddr(ia,3000,true);
				})) {
					return false;
				}
				NetworkMonitor.vNetworks.clear();
			}
			dirty=true;
			return true;
		}
		
		/**
		 * Same test for the loopback addresses; the monitor shows the network-inaccessible message
		 * when it returns true.
		 */
		private boolean noLoopbacks() {
			synchronized(NetworkMonitor.NetworkMonitor_lock) {
				if(NetworkMonitor.vLoopbacks.stream().anyMatch(ia-> {
					return pingAddr(ia,3000,true);
				})) {
					return false;
				}
				NetworkMonitor.vLoopbacks.clear();
			}
			dirty=true;
			return true;
		}
		
		/**
		 * Reusable arrays for the toArray copies; pingAddr probes through the interfaces of the
		 * addresses in networks, which getNetworks fills.
		 */
		private static InetAddress[] gateways=new InetAddress[4];
		private static InetAddress[] networks=new InetAddress[6];
		/**
		 * Sized from vHosts after the static block above has filled it, since static initializers
		 * run in text order.
		 */
		private static URL[] hosts=new URL[vHosts.size()];
		/**
		 * On stale data, reloads under the lock and copies. Otherwise copies, and if the shared
		 * list turns out empty, marks it dirty and calls itself once more, which then takes the
		 * reload branch.
		 */
		public void getGateways() {
			if(dirty()) {
				synchronized(NetworkMonitor.NetworkMonitor_lock) {
					monitor.loadNetworksIfEmpty(true);
					gateways=monitor.gateways(gateways);
					dirty=false;
				}
			} else {
				gateways=monitor.gateways(gateways);
				if(NetworkMonitor.vGateways.isEmpty()) {
					dirty=true;
					getGateways();
				}
			}
		}
		
		/**
		 * Same as getGateways but without the empty-list retry.
		 */
		public void getNetworks() {
			if(dirty()) {
				synchronized(NetworkMonitor.NetworkMonitor_lock) {
					monitor.loadNetworksIfEmpty(true);
					networks=monitor.networks(networks);
					dirty=false;
				}
			} else {
				networks=monitor.networks(networks);
			}
		}
		
		/**
		 * Three stages. Reachable gateways are required unless the data is dirty. Host probe pages
		 * are then ranked by ping time. Finally the first page that loads decides, trying the
		 * fastest host first: online means a page loaded, not just that a host answered.
		 */
		public final static boolean isOnline() {
			boolean bOnline=false;
			// Unforced load: nothing is rebuilt while data is present and not stale.
			monitor.loadNetworksIfEmpty(false);
			synchronized(NetworkMonitor.NetworkMonitor_lock) {
				if(!Os.Network.INSTANCE().noGateways()) { //we don't care if ping times for Gateway are bad...(no device response), just that they are UP
					// Gateway pings use 450 ms and local routing. The check below looks for any
					// slot other than the -1 end marker from pingAddrs, and failing it returns
					// false only when the data is not stale.
					int[] iGatewayTimes = Network.pingAddrs(gateways,450,true);
					boolean bHaveAccessableGateway=false;
					for(int i=0; i<iGatewayTimes.length; i++) {
						if(iGatewayTimes[i]!=-1) {
							bHaveAccessableGateway=true;
							break;
						}
					}
					if(!bHaveAccessableGateway&&!dirty()) {
						StatusMessage.showStatusMsg(StatusMessage.netNoReachableGateways);
						return false;
					}
				}
			}
			// The host ranking is built only when empty and is kept after a successful check, so
			// later calls reuse it.
			if(mPingStats.isEmpty()||mItoU.isEmpty()) {
				synchronized(NetworkMonitor.NetworkMonitor_lock) {
					hosts=hosts(hosts);
					mItoU.clear();
					for(URL u:hosts) {
						// A null entry marks the end of the reused array's content.
						if(u==null) break;
						InetAddress inetA=Network.doDNSLookup(u.getHost());
						if(inetA!=null) {
							mItoU.put(inetA,u);
						}
					}
					
					// Sized to the URL count; if fewer addresses resolved, toArray nulls the slot
					// after them and pingAddrs marks it -1.
					InetAddress[] ia=new InetAddress[hosts.length];
					if(ia==null) {
						ia=new InetAddress[1];
					}
					ia=mItoU.keySet().toArray(ia);
					// Hosts get 10 s each without local routing. If four URLs resolve to three
					// keys coming out as a, b, c, answering in 120 ms, 45 ms and not at all, the
					// result is [120, 45, 9999, -1]. The loop below stores 120->a, 45->b and
					// 9999->c and stops at -1, so b's page is tried first, then a's, then c's.
					final int[] iHostTimes = Network.pingAddrs(ia,10000,false);//hosts and paths could be blocked
					for(int i=0; i<iHostTimes.length; i++) {
						if(iHostTimes[i]==-1) break;
						mPingStats.put(iHostTimes[i],ia[i]);
					}
				}
			}
			
			// TreeMap values come back in ascending key order, i.e. fastest ping first.
			final Collection<InetAddress> inResponseOrder = mPingStats.values();	
			URL u;
			synchronized(NetworkMonitor.NetworkMonitor_lock) {
				for(InetAddress addr:inResponseOrder) {
					u = mItoU.get(addr);
					if(u==null) {
						LOGGER.warn("No ItoU mapping found for {}",addr);
						continue;
					}
					// The first page that loads ends the check with true.
					if(canGetTextOfPage(u)) {
						bOnline=true;
						return bOnline;
					} else {
						LOGGER.warn("Cannot get page: {}",u);
						// A host whose page cannot be loaded is dropped. Once the loop ends, the
						// list is filled anew with all the probe URLs for the next attempt.
						vHosts.remove(u);
						mItoU.remove(addr);
						dirty=true;
					}
				}
				// No page loaded: the probe list is rebuilt from the fixed URLs, and the ranking
				// and address map are cleared below so the next call starts over.
				dirty=true;
				vHosts.clear();
				enrollURLsForHostPingAndTextPageLoads();
			}
			mPingStats.clear();
			mItoU.clear();
			dirty=true;
			return bOnline;
		}
		
		
		/**
		 * Tries isReachable through the interface of each IPv4 address in networks, with a hop
		 * limit of 2 for local probes and 0 (the default) otherwise, stopping at the first
		 * success. On failure, Windows and Wine report false, and other systems run one system
		 * ping and succeed on exit code 0. I/O errors and interruption give false.
		 */
		public static boolean pingAddr(InetAddress addr, int timeout, boolean local) {
			if(addr==null) {
				return false;
			}
			try {
				boolean b=false;
				// networks starts out all null, so until getNetworks fills it this loop probes
				// nothing.
				for(InetAddress inetAddress:networks) {
					if ( inetAddress != null && inetAddress instanceof Inet4Address ) {
						b = addr.isReachable(NetworkInterface.getByInetAddress(inetAddress),local?2:0,timeout);
						if(b==true) {
							break;
						}
					}
				}
				if(!b) {
					if(isWindows()&&!isWine()) {
						return b;
					}
					if(!isWine()) {
						// The wait has no timeout: the call lasts as long as the system ping runs.
						Process p = Runtime.getRuntime().exec ("ping -c 1 "+addr.getHostAddress());
						int returnVal = p.waitFor();
						b = (returnVal==0);
						return b;
					} else {
						return b;
					}
				}
				return b;
			} catch (IOException ex) {
				LOGGER.debug("ERROR probing address: {}",addr.toString());//exception can be ignored--wasn't expected anyway!
				LOGGER.debug("", ex);
			} catch(InterruptedException ex) {
				LOGGER.debug("WaitFor ping: {}",addr.toString());//exception can be ignored--wasn't expected anyway!
			}
			return false;
		}
		
		/**
		 * Resolves with retries; an unresolvable host gives false, since pingAddr rejects null.
		 */
		public static boolean pingAddr(String host, int timeout) {
			if(host==null) {
				return false;
			}
			return pingAddr(doDNSLookup(host),timeout,false);
		}
		
		/**
		 * Wraps one pingAddr call for the executor: answers the elapsed ms on success, null
		 * otherwise.
		 */
		public final static class CallablePing implements Callable<Integer> {
			
			final InetAddress inetAddress;
			final int timeout;
			final boolean local;
			
			CallablePing(InetAddress inetAddress, int timeout, boolean local) {
				this.inetAddress = inetAddress;
				this.timeout = timeout;
				this.local = local;
			}
			
			@Override
			public Integer call() throws Exception {
				final long start = System.currentTimeMillis();
				if(pingAddr(inetAddress,timeout,local)) {
					// Started at 1000 and answered at 1045 gives 45.
					return (int) (System.currentTimeMillis()-start);
				}
				return null;
			}
		}
		
		/**
		 * Pings the addresses in parallel, stopping submission at the first null. Results keep the
		 * input order: ping ms for an answer, 9999 where no time came back, and -1 in the first
		 * null slot as an end marker (none if the array is full). [a, b, null, null] with a
		 * answering in 30 ms and b not at all gives [30, 9999, -1, 9999].
		 */
		public static int[] pingAddrs(InetAddress[] addr, int timeout, boolean local) {
			int[] ret=new int[addr.length];
			Future<Integer>[] f=new Future[addr.length];
			
			for(int i=0; i<ret.length; i++) {
				ret[i]=9999;
			}
			int i;
			for(i=0; i<addr.length; i++) {
				InetAddress inetAddress=addr[i];
				if(inetAddress==null) {
					break;
				}
				Callable<Integer> r = new CallablePing(inetAddress,timeout,local);
				f[i] = Threading.getExecutor().submit(r);
			}
			for(i=0; i<addr.length; i++) {
				if(f[i]==null) {
					break;
				}
				while(true) {
					// Once the executor reports shutdown the wait is abandoned and the slot keeps
					// 9999; an interrupted, failed or cancelled get is logged and retried.
					if(!Threading.isShuttingDown()) {
						try {
							Integer pingTime = f[i].get();
							if(pingTime!=null) {
								ret[i]=pingTime;
							}
							break;
						} catch (InterruptedException ex) {
							LOGGER.error("",ex);
							continue;
						} catch (ExecutionException ex) {
							LOGGER.error("",ex);
							continue;
						} catch (CancellationException ex) {
							LOGGER.error("",ex);
							continue;
						}
					} else {
						break;
					}
				}
			}
			if(i<addr.length) {
				ret[i]=-1;
			}
			
			return ret;
		}

		/**
		 * Up to four attempts: the first failure retries at once and later failures sleep 100 ms,
		 * so an unresolvable host costs about 300 ms of sleep plus the lookups and gives null.
		 * Only the third failure logs the full exception.
		 */
		public static InetAddress doDNSLookup(String host) {
			InetAddress inetA=null;
			int i=4;
			while(i-->0) {
				try {
					inetA = InetAddress.getByName(host);
				} catch(UnknownHostException ex) {
					LOGGER.error("ERROR resolving address to host IP: {}", host);
					if(i==1) {
						LOGGER.error("",ex);
					}
				}
				if(inetA!=null) {
					break;
				}
				if(i<3) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			return inetA;
		}
		
		/**
		 * Reads the flag recorded at the last reload; an address not seen then answers false.
		 */
		public static boolean isWireless(InetAddress addr) {
			Boolean b=NetworkMonitor.mWireless.get(addr);
			if(b==null) {
				LOGGER.debug("LOGIC ERROR: isWireless(InetAddress) failed to loookup setting! -- defaulting to false for: {}\ntrace: {}",addr.toString(),Strings.shortStackTrace(5));
				return false;
			}
			if(b.booleanValue()) { 
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Matches "802.11" or "wireless" in the lower-cased display name and name joined by "/".
		 * Display name "Ethernet" with name "wlan0" gives "ethernet/wlan0", which does not match.
		 */
		public static boolean isWireless(NetworkInterface ni) {
			if(ni==null) { return false;}
			
			String dn=ni.getDisplayName().toLowerCase()+"/"+ni.getName().toLowerCase();
			if(!dn.contains("802.11")&&!dn.contains("wireless")) {
				return false;
			}
			return true;
		}

		/**
		 * Windows only, null elsewhere: finds the adapter's service name under NetworkCards keyed
		 * by the display name, then resolves each string value of that service's DefaultGateway
		 * key. A missing gateway key gives null; read errors are logged and the addresses found so
		 * far are returned.
		 */
		private static List<InetAddress> getGatewaysFor(NetworkInterface ni) {
			if(!isWindows()) {
				return null;
			}
			
			ArrayList<InetAddress> l = new ArrayList<InetAddress>();
			String nicName = ni.getDisplayName();
			LOGGER.debug("Retrieving serviceName for: {} / {}", ni.getName(),ni.getDisplayName());
			String serviceName="";
			String serviceDescription="";
			try {
				serviceName = WinRegistry.readString(
						-2147483646,                          //HKEY_LOCAL_MACHINE
						"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\NetworkCards\\"+nicName,  //Key
						"ServiceName");                                           //ValueName
				serviceDescription = WinRegistry.readString(
						-2147483646,                          //HKEY_LOCAL_MACHINE
						"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\NetworkCards\\"+nicName,  //Key
						"Description");                                           //ValueName
			} catch (IllegalArgumentException ex) {
				LOGGER.error("",ex);
			} catch (IllegalAccessException ex) {
				LOGGER.error("",ex);
			} catch (InvocationTargetException ex) {
				LOGGER.error("",ex);
			}
			if(serviceName==null) {
				return l;
			}
			
			LOGGER.debug("Retrieving gateways for: {} / {}", serviceName,serviceDescription);
			try {
				Map<String,Object> m = WinRegistry.readStringValues(
						WinReg.HKEY_LOCAL_MACHINE,                          //HKEY
						"SYSTEM\\CurrentControlSet\\Services\\"+serviceName+"\\Parameters\\Tcpip\\DefaultGateway");
				if(m==null) {
					return null;
				}
				Iterator<Map.Entry<String,Object>> it1 = m.entrySet().iterator();
				while(it1.hasNext()) {
					final Map.Entry<String,Object> e = it1.next();
					if(e.getValue() instanceof String) {
						String s = (String) e.getValue();
						LOGGER.debug("ValueName: {} == {}",e.getKey(),s);
						InetAddress ia = doDNSLookup(s);
						if(ia!=null) {
							l.add(ia);
						}
					}
				}
			} catch (IllegalAccessException ex) {
				LOGGER.error("",ex);
			} catch (IllegalArgumentException ex) {
				LOGGER.error("",ex);
			} catch (InvocationTargetException ex) {
				LOGGER.error("",ex);
			}
			
			
			return l;
		}
		
		/**
		 * Under Wine, addresses of the up interfaces stand in for gateways; otherwise the Windows
		 * registry is read.
		 */
		protected static List<InetAddress> getEnabledGatewaysFromRegistry() {
			return isWine() ? getEnabledGatewaysFromRegistry_WINE() : getEnabledGatewaysFromRegistry_WindowsOnly();
		}
		
		/**
		 * Reads the adapters listed under Tcpip\Parameters\Adapters. Each one's IpConfig values
		 * name service subkeys, and gateways are read from
		 * SYSTEM\CurrentControlSet\Services\<value>, or, when that key has no values or fails,
		 * from its Parameters\Tcpip subkey. A set removes duplicates before each text is resolved,
		 * and unresolvable ones are dropped; the NetworkCards key only has to have subkeys for the
		 * search to run.
		 */
		protected static List<InetAddress> getEnabledGatewaysFromRegistry_WindowsOnly() {
			ArrayList<InetAddress> l = new ArrayList<InetAddress>();
	
			List<String> nicIDs=null;
			try {
				nicIDs = WinRegistry.readStringSubKeys(
						WinReg.HKEY_LOCAL_MACHINE,                          //HKEY
						"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\NetworkCards");                                           //Key
			} catch (IllegalArgumentException|IllegalAccessException|InvocationTargetException ex) {
				LOGGER.error("",ex);
			}
			if(nicIDs==null) {
				return l;
			}
			if(nicIDs.size()<1) {
				return l;
			}
			Set<String> s = new HashSet<String>();
			String[] sAdapters = null;
			try {
				sAdapters = WinRegistry.readStringSubKeys_IntoArray(
						WinReg.HKEY_LOCAL_MACHINE,                          //HKEY
						"SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Adapters");                                           //Key
			} catch (IllegalArgumentException|IllegalAccessException|InvocationTargetException|Win32Exception ex) {
				LOGGER.error("",ex);
			}
			if(sAdapters==null) {
				return l;
			}
			for(String nicID:sAdapters) {
				LOGGER.debug("Retrieving serviceName for: {}", nicID);
				String serviceName="";
				try {
					String[] sn = WinRegistry.readStringArray(
							WinReg.HKEY_LOCAL_MACHINE,                          //HKEY
							"SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Adapters\\"+nicID,  //Key
							"IpConfig");                                           //ValueName
					if(sn==null) {
						continue;
					}
					if(sn.length==0) {
						continue;
					}
					for(String string:sn) {
						string=string.trim();
						if(string.length()<=0) {
							continue;
						}
						// getGatewaysForInterfaceGUID returns true for any readable non-empty key
						// even without gateway values, so the fallback key is tried only for
						// missing, empty or unreadable ones.
						if(!getGatewaysForInterfaceGUID("SYSTEM\\CurrentControlSet\\Services\\"+string, s)) {
							getGatewaysForInterfaceGUID("SYSTEM\\CurrentControlSet\\Services\\"+string+"\\Parameters\\Tcpip", s);
						}
					}
				} catch (IllegalArgumentException|IllegalAccessException|InvocationTargetException|Win32Exception ex) {
					LOGGER.error("",ex);
				}
				
			}
			// Resolution goes through doDNSLookup, so each bad entry can cost its retries.
			s.stream().forEach(gateway->{
					InetAddress ia = doDNSLookup(gateway);
					if(ia!=null) {
						l.add(ia);
					}
				});
			if(l.size()>0) {
				LOGGER.info("Gateway count: {}, First: {}",l.size(),l.get(0).getHostAddress());
			}
			
			return l;
		}
		
		/**
		 * Collects the host addresses of every up interface, not gateways as such, and converts
		 * each literal back to an InetAddress; failures are logged and skipped.
		 */
		protected static List<InetAddress> getEnabledGatewaysFromRegistry_WINE() {
			Set<String> s=new HashSet<String>();
			try {
			    Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();			    
			    Iterator<NetworkInterface> itni = Collections.list(nets).iterator();

				while (itni.hasNext()) {
					NetworkInterface netinet = itni.next();
					getGatewaysForInterfaceGUID_WINE(netinet, s);
			    }
			} catch (Exception ex) {
				LOGGER.error("",ex);
			}
			ArrayList<InetAddress> l = new ArrayList<InetAddress>();
			for(String gateway:s) {
				try {
					l.add(InetAddress.getByName(gateway));
				} catch (UnknownHostException ex) {
					LOGGER.error("",ex);
				}
			}
			return l;
		}
		/**
		 * Fixed tray messages. showStatusMsg hands the message to the task executor, so the
		 * caller, which may hold the network lock, does not wait for the tray call.
		 */
		private static class StatusMessage implements Runnable {
			static final StatusMessage netNotConfigured = new StatusMessage("Network NOT CONFIGURED!", "No network appears to be configured on this computer!",TrayIcon.MessageType.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
			static final StatusMessage netInaccessable = new StatusMessage("Unable to access your network!", "The network cannot be accessed!  Please verify that networking is enabled and that your firewall is configured correctly!",TrayIcon.MessageType.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
			static final StatusMessage netAdapterDisabled = new StatusMessage("Network Adapter Disabled!", "Your network adapter appears to be disabled or not working...",TrayIcon.MessageType.WARNING); //$NON-NLS-1$ //$NON-NLS-2$
			static final StatusMessage networkDropped = new StatusMessage("Network Dropped!", "A network has become inaccessible...",TrayIcon.MessageType.INFO); //$NON-NLS-1$ //$NON-NLS-2$
			static final StatusMessage netNoReachableGateways = new StatusMessage("Cannot reach your Internet Gateway!", "Your router may not be functioning properly or your network adapter may be disconnected!",TrayIcon.MessageType.WARNING); //$NON-NLS-1$ //$NON-NLS-2$
			private final String title;
			private final String msg;
			private final TrayIcon.MessageType type;
			StatusMessage(final String title,final String msg,final TrayIcon.MessageType type) {
				this.title=title;
				this.msg=msg;
				this.type=type;
			}
			public static void showStatusMsg(final StatusMessage sm) {
				Threading.submitTask(sm);
			}
			@Override
			public void run() {
				Os.displayTIMsg(title, msg, type);
			}			
		}
		
		/**
		 * Reads every value of the key. Entries named DefaultGateway or DhcpDefaultGateway (any
		 * case) whose value holds at least one valid address, as judged by findValueForKey, add
		 * each non-empty string of that value to s. Answers false when the key is missing, empty
		 * or unreadable, and true otherwise even if nothing was added.
		 */
		public static boolean getGatewaysForInterfaceGUID(String iKey, Set<String> s) {
			LOGGER.debug("Retrieving gateways for regKey: {}", iKey);
			final String[] invalids=new String[] {"","0.0.0.0","255.255.255.255"};
			try {
				TreeMap<String,Object> w = WinRegistry.readStringValues(
						WinReg.HKEY_LOCAL_MACHINE,                          //HKEY
						iKey);			
				if(w==null||w.isEmpty()) {
					LOGGER.debug("No gateways found for regKey: {}", iKey);
					return false;
				}
				Iterator<Map.Entry<String,Object>> it = w.entrySet().iterator();
				while(it.hasNext()) {
					final Map.Entry<String,Object> e = it.next();
					if(e==null) continue;
					final String key = e.getKey();
					if(key==null) continue; 
					if(key.equalsIgnoreCase("DEFAULTGATEWAY")) { //$NON-NLS-1$
						Object o = findValueForKey("DEFAULTGATEWAY",e,invalids); //$NON-NLS-1$
						if(o!=null) {
							if(e.getValue() instanceof String) {
								String str = (String)e.getValue();
								if(str!=null&&!str.isEmpty()) {
									LOGGER.debug("{} <-- was found for regKey: {}",str, iKey);
									s.add(str);
								} 
							} else {
								String[] sg = (String[])e.getValue();
								for(String str:sg) {
									if(str!=null&&!str.isEmpty()) {
										LOGGER.debug("{} <-- was found for regKey: {}",str, iKey);
										s.add(str);
									} 
								}
							}
						}
					} 
					if(key.equalsIgnoreCase("DHCPDEFAULTGATEWAY")) { //$NON-NLS-1$
						Object o = findValueForKey("DHCPDEFAULTGATEWAY",e,invalids); //$NON-NLS-1$
						if(o==null) {
							continue;
						}
						if(e.getValue() instanceof String) {
							String str = (String)e.getValue();
							if(str!=null&&!str.isEmpty()) {
								LOGGER.debug("{} <-- was found for regKey: {}",str, iKey);
								s.add(str);
							}
						} else {
							String[] sg = (String[])e.getValue();
							for(String str:sg) {
								if(str!=null&&!str.isEmpty()) {
									LOGGER.debug("{} <-- was found for regKey: {}",str, iKey);
									s.add(str);
								} 
							}
						}
					} 
					
				}
				return true;
			} catch (IllegalArgumentException ex) {
				LOGGER.error("",ex);
			} catch (IllegalAccessException ex) {
				LOGGER.error("",ex);
			} catch (InvocationTargetException ex) {
				LOGGER.error("",ex);
			}
			catch (Win32Exception ex) {
				LOGGER.error("",ex);
			}catch (Throwable ex) {
				LOGGER.error("",ex);
			}
			return false;
		}
		
		private static Object findValueForKey(String matchKey, Map.Entry<String,Object> e, String[] invalids) {
			String key = e.getKey();
			if(key==null) {
				return null;
			}
			if(key.equalsIgnoreCase(matchKey)) {
				Object o = e.getValue();
				if(o!=null) {
					if(o instanceof String[]) {
						String[] s = (String[]) o;
						nextValue:
						for(String string:s) {
							if(string!=null) {
								if(invalids!=null) {
									for(String invalid:invalids) {
										if(invalid.equalsIgnoreCase(string)) {
											continue nextValue;
										}
									}
									return string;
								}
								return string;
							}
						}
					} else if(o instanceof String) {
						String s = (String) o;
						if(invalids!=null) {
							for(String invalid:invalids) {
								if(invalid.equalsIgnoreCase(s)) {
									return null;
								}
							}
							return s;
						}
						return s;
					}
				}
			}
			return null;
		}
		
		/**
		 * Adds all host addresses of the interface when it is up; true unless an exception occurs.
		 */
		public static boolean getGatewaysForInterfaceGUID_WINE(NetworkInterface netint, Set<String> s) {
			LOGGER.debug("Retrieving gateways for netInt: {}, {}", netint.getDisplayName(), netint.getName());
			final String[] invalids=new String[] {"","0.0.0.0","255.255.255.255"};
			try {
				if(netint.isUp()) {
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					Collections.list(inetAddresses).stream().forEach((inetAddress) -> {
						s.add(inetAddress.getHostAddress());
					});
				}
				return true;
			} catch (IllegalArgumentException ex) {
				LOGGER.error("",ex);
			} catch (Throwable ex) {
				LOGGER.error("",ex);
			}
			return false;
		}
	}
	
	/**
	 * Acts only under Wine or Ubuntu; elsewhere returns null, which tells the caller to keep its
	 * own font. There a non-null argument is returned as is, and a null one becomes the decoded
	 * "Monospace Regular" or, failing that, the first installed family.
	 */
	public static Font getUsableFont(Font inFont) {
		//Detect and fix if necessary a non-displayable/unavailable font on Ubuntu/WINE
		if(!CROSS.client.Os.isWine()&&!CROSS.client.Os.isUbuntu()) {
			return null; //original font should already be good
		}
		
		LOGGER.warn("Default font unusable--finding a usable font...");
		
		Font f=null;
		if(inFont!=null) f=inFont;
		if(f==null) {
			f=Font.decode("Monospace Regular");
			if(f==null) {
				String[] sFontNames=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				if(sFontNames.length>0) {
					f=Font.decode(sFontNames[0]);
				} else {
					LOGGER.warn("No AVAILABLE font found in Fonts list!");
				}
			}
		}
		if(f!=null) {
			return f;
		} else {
			LOGGER.warn("No usable font found!  Display elements may be unreadable...");
			return inFont;
		}
	}
	
	/**
	 * Creates an empty, read-only marker named after the file with ".local" appended, unless the
	 * name already ends in ".local": "C:\app\x.exe" gives "C:\app\x.exe.local". An existing marker
	 * is reused; an I/O error gives false.
	 */
	public static boolean signalSideBySideDllLoading(String filename) {
		try {
			final CROSS.os.filesystem.File fnLocal;
			if(filename.endsWith(".local")) {
				fnLocal=new CROSS.os.filesystem.File(filename);
			} else {
				fnLocal = new CROSS.os.filesystem.File(filename+".local");
			}
			if(!fnLocal.safeExists(false)) {
				fnLocal.createNewFile();
			}
			fnLocal.setWritable(false);
			return true;
		} catch (IOException e) {
			LOGGER.error("ERROR:  Cannot signal Side-by-Side .DLL Loading for "+filename,e);
			return false;
		}
	}
	
	/**
	 * Runs the command through the elevator and waits. A null result is failure, -1. A Process
	 * result gives its exit code, waiting if it is still running and retrying through
	 * interruptions; any other result is taken as an Integer code.
	 */
	protected final static int elevateMethodCall(String[] op, IElevateCaller ilc, boolean returnEarlyOnShutdown) {
		Object ret=elevatorCall(op, ilc, true, returnEarlyOnShutdown);
		if(ret==null) {
			return -1;
		}
		if(ret instanceof Process) {
			Process process=(Process) ret;
			try {
				return process.exitValue();
			} catch(IllegalThreadStateException e) {
				LOGGER.error("",e);
				while(true) {
					try {
						return process.waitFor();
					} catch (InterruptedException e2) {
						LOGGER.error("",e2);
					} catch(Exception e2) {
						LOGGER.error("",e2);
						return -1;
					}
				}
			} catch(Exception e) {
				LOGGER.error("",e);
				return -1;
			}
		} else {
			return (int)ret;
		}
	}
	
	/**
	 * Calls the shell's IsUserAnAdmin through JNA; if the call throws, for instance when the
	 * native library is missing, the answer is false.
	 */
	@Deprecated
	public static final boolean isUserAnAdmin_B4Vista() {
		boolean isAdmin=false;
		try {
			isAdmin = Shell32.INSTANCE.IsUserAnAdmin();
		} catch (Throwable e) {
			return isAdmin;
		} finally {
			LOGGER.debug("Admin: "+(isAdmin?"YES":"NO")); //$NON-NLS-1$
		}
		return isAdmin;
	}
	
	/**
	 * Returns a LocalProcess when no elevation is needed (off Windows, under Wine, already
	 * elevated, or UAC off with an elevated process or admin user), an IRemoteProcess from the
	 * elevator otherwise, or null. With UAC off and neither condition met, a dialog explains and
	 * null comes back.
	 */
	protected final static Object elevateProcess(String[] op, IElevateCaller ilc, boolean returnEarlyOnShutdown, int timeoutInMilliseconds) {
		LOGGER.debug("===> elevateProcess({})",Strings.aryToStringWithProperQuoting(op, true));

		//Handle standard NON-Windows case up front here
		if(!isWine() && isWindows()) {
			//fall thru, yes, we're windows
		} else {
			return launchWOElevationProcess(op,timeoutInMilliseconds,null);
		}
		
		//#########################################
		// OS is Windows from this point forward...
		//#########################################
		//Get Elevated Service if needed
		if(!os().osRequiresElevation()) {
			//if user IS NOT an admin, yell and return null
			if(!App0.inElevatedProcess() && !isUserAnAdmin_B4Vista()) {
				SwingUtils.showMessageDialog(null,null, 
						"You must login as an Administrator to do this function!",	//$NON-NLS-1$
						"Login as Administrator!",JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				return null;
			} 
			
			return launchWOElevationProcess(op, timeoutInMilliseconds, null);
		} else {
			if(App0.inElevatedProcess()) {
				return launchWOElevationProcess(op,timeoutInMilliseconds, null);
			} else {
				// Not waiting here: the caller pumps the remote process's logs, and any result
				// that is not an IRemoteProcess counts as failure.
				Object ret = elevatorCall(op, ilc, false, returnEarlyOnShutdown);
				if(ret instanceof IRemoteProcess) {
					return (IRemoteProcess)ret;
				}
				return null;
			}
		}
	}
	
	public final static String windowsnl() {
		return "\r\n"; //$NON-NLS-1$
	}
	
	
	//Object result will be null if a failure
	private static Object elevatorCall(String[] op, IElevateCaller ilc, boolean wait, boolean returnEarlyOnShutdown) {
		// getElevator re-initializes the bean each time; non-process results are return codes and
		// get logged. Any exception is logged and gives null.
		try {
			Object ret=getElevator().exec(psw, op, wait);
			if(ret!=null&&!(ret instanceof Process)) {
				LOGGER.info("Return Code from Elevated System Call ({}) == {}--{}",Strings.aryToStringWithProperQuoting(op, true),ret,Strings.shortStackTrace(10));
			}

			return ret;
		}catch(Exception e1) {
			LOGGER.error("elevated call exception", e1); //$NON-NLS-1$
			return null;
		} catch(Throwable e) {
			LOGGER.error("", e);
			return null;
		}
	}
	
	/**
	 * False under Wine and off Windows; otherwise fetches the elevator under its lock and reports
	 * isProcessElevated.
	 */
	public final static boolean isElevated() {
		if(isWine()) {
			return false;
		}
		if(!isWindows()) {
			return false;
		}
		synchronized(elevator_sync) {
			if(getElevator()==null) {
				return false;
			}
			return isProcessElevated();
		}
	}
	
	/**
	 * Logs the answer; any throwable counts as not elevated.
	 */
	public static boolean isProcessElevated() {
		try {
			boolean elevated= isProcessElevated0();
			
			LOGGER.debug("{}\ntrace: {}",((elevated)?"Process is elevated.":"Process NOT Elevated!"),Strings.shortStackTrace(10)); //$NON-NLS-1$ //$NON-NLS-2$
			return elevated;
		} catch (Throwable e) {
			LOGGER.error("",e);
			return false;
		}
	}
	
	/**
	 * Wine and non-Windows count as elevated. On UAC Windows the native elevation state decides;
	 * on Windows without UAC, the subclass's isUserAnAdmin decides. A failure leaves the admin
	 * message in invalidOSreason, while a success leaves it empty.
	 */
	private static boolean isProcessElevated0() {
		
		invalidOSreason = ""; //$NON-NLS-1$
		
		//Make sure the right OS requirements are met _first_
		if(isWine()) {
			// WINE ONLY
			return true;
		}
		if(!isWindows()) {
			//NON-WINDOWS
			return true;
		} 
		
		if(os().osRequiresElevation()) {
			//WINDOWS VISTA/SERVER 2008+
			if(!isVista_orBetter() && !is2008Server_orBetter()) {
				//user may be an admin--avoid false-negative...
				if(isUserAnAdmin_B4Vista()) {
					return true;
				}
			} else if(os().isUserAdmin_win32()) {
				//ONLY AN ADMIN CAN ELEVATE
				return true;
			}
			 
		} else {
			// WINDOWS WITHOUT UAC
			if(os().isUserAnAdmin()) {
				return true;
			}
		}
		invalidOSreason = "Cannot install without Administrator authority\n" + //$NON-NLS-1$
				"You need to log in as Administrator and run the installer again."; //$NON-NLS-1$
		LOGGER.info("Process NOT Elevated!\ntrace: {}",Strings.shortStackTrace(4)); //$NON-NLS-1$
		return false;
	}
	
	@Deprecated //use other methods
	protected final static void prepareElevation(IElevateCaller ilc, boolean returnEarlyOnShutdown) {
	}
	
	/**
	 * Entry point for elevated commands; op must hold at least one element. A first element of
	 * "RMI" (any case) goes through elevateMethodCall and succeeds on code 0. Otherwise the
	 * process from elevateProcess has its logs pumped under its own PID (remote) or a fresh one
	 * (local), success means a pumped result of 0, and null means false.
	 */
	public static boolean elevate(String[] op, IElevateCaller ilc, boolean returnEarlyOnShutdown, int timeoutInMilliseconds) {
		IRemoteProcess rp=null;
		Process p = null;
		int pid = 0;
		
		LOGGER.debug(Strings.aryToStringWithProperQuoting(op, true));
		if(op[0].equalsIgnoreCase("RMI")) { //$NON-NLS-1$
			return elevateMethodCall(op, ilc, returnEarlyOnShutdown)==0;
		} else {
			Object o = elevateProcess(op, ilc, returnEarlyOnShutdown, timeoutInMilliseconds);

			if(o==null) {
				return false;
			} else if(o instanceof IRemoteProcess) {
				rp=(IRemoteProcess)o;
				try {
					pid = rp.getPID();
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
				return Streams.pumpLogsAndResult(pid,op,rp,true,returnEarlyOnShutdown, timeoutInMilliseconds)==0;
			} else {
				pid = App0.getNextPID();
				if(o instanceof LocalProcess) {
					LocalProcess o2 = (LocalProcess)o;
					p = o2.getProcess();
				} else {
					p = (Process)o;
				}
				return Streams.pumpLogsAndResult(pid,op,p,true,returnEarlyOnShutdown, timeoutInMilliseconds)==0;
			}
		}
	}
	
	/**
	 * A launch that fails gives -1, as pumping a missing process does.
	 */
	public static int launchWOElevation(String[] op, boolean pumpLogs, boolean returnEarlyOnShutdown, int timeoutInMilliseconds, Runnable onTimeout) {
		LocalProcess rp=null;
		int pid = 0;
		
		LOGGER.info("Launching...{}",Strings.aryToString(op," ")); //$NON-NLS-1$ //$NON-NLS-2$
		rp=launchWOElevationProcess(op, timeoutInMilliseconds,onTimeout);
		try {
			// A failed launch leaves rp null; the resulting NullPointerException is logged, pid
			// stays 0 and a null process is pumped.
			pid=rp.getPID();
		} catch (Throwable e) {
			LOGGER.error("",e);
		}
		return Streams.pumpLogsAndResult(pid, op, rp==null?null:rp.getProcess(), pumpLogs, returnEarlyOnShutdown, timeoutInMilliseconds);		
	}
	
	
	
	/**
	 * Writes strCmds to cmdFilePath, creating parent folders, schedules the file for deletion when
	 * the JVM exits, then elevates cmdToLaunchWithParms rather than the file path. A failed write
	 * returns -1 without launching.
	 */
	public final static int launchElevatedCmdWithResponsesAndParms(
			String cmdFilePath, 
			String strCmds,
			String[] strMatchResponses, 
			String[] strResponses,
			String cmdToLaunchWithParms,
			boolean returnEarlyOnShutdown,
			IElevateCaller ec,
			int timeoutInMilliseconds) {
		//Write command file
		CROSS.os.filesystem.File cmdFile = new CROSS.os.filesystem.File(cmdFilePath);
		CROSS.os.filesystem.File.safeMakeDirs(cmdFile.getParentFile());
		FileOutputStream fo =null;
		PrintWriter pw=null;
		try {
			fo = new FileOutputStream(cmdFilePath);
			pw = new PrintWriter(fo);
			pw.print(strCmds);
			pw.flush();
		} catch(FileNotFoundException ex1) {
			LOGGER.error("",ex1);
			return -1;
		} catch(Throwable ex2) {
			LOGGER.error("",ex2);
			return -1;
		} finally {
			pw=Streams.close(pw);
			fo=Streams.close(fo);
		}
		cmdFile.deleteOnExit();
		
		return launchElevatedFileWithResponses(cmdToLaunchWithParms,
				strMatchResponses, strResponses, returnEarlyOnShutdown, ec,timeoutInMilliseconds);
	}
	
	/**
	 * Same, but elevates the written file itself.
	 */
	public final static int launchElevatedCmdWithResponses(
			String cmdFilePath, 
			String strCmds,
			String[] strMatchResponses, 
			String[] strResponses,
			boolean returnEarlyOnShutdown,
			IElevateCaller ec,
			int timeoutInMilliseconds) {
		//Write command file
		CROSS.os.filesystem.File cmdFile = new CROSS.os.filesystem.File(cmdFilePath);
		CROSS.os.filesystem.File.safeMakeDirs(cmdFile.getParentFile());
		FileOutputStream fo =null;
		PrintWriter pw=null;
		try {
			fo = new FileOutputStream(cmdFile);
			pw = new PrintWriter(fo);
			pw.print(strCmds);
			pw.flush();
		} catch(FileNotFoundException ex1) {
			LOGGER.error("",ex1);
			return -1;
		} catch(Throwable ex2) {
			LOGGER.error("",ex2);
			return -1;
		} finally {
			pw=Streams.close(pw);
			fo=Streams.close(fo);
		}
		cmdFile.deleteOnExit();
		
		return launchElevatedFileWithResponses(cmdFile.getPath(),
						strMatchResponses, strResponses, returnEarlyOnShutdown,ec,timeoutInMilliseconds);
	}
	
	/**
	 * Returns 0 when elevate succeeds, -1 when it fails and 9999 if it throws. The streams and p
	 * start null, so the closes below have nothing to close, and finalization and garbage
	 * collection run before the launch.
	 */
	private static int launchElevatedFileWithResponses(String cmdToLaunch, 
			String[] strMatchResponses, String[] strResponses, 
			boolean returnEarlyOnShutdown, IElevateCaller ec, int timeoutInMilliseconds) {
		LOGGER.debug("###>  {}--{}",cmdToLaunch,Strings.shortStackTrace(10)); 
		Process p=null;
		int ret=-1;
		
		OutputStream os=null;
		PrintWriter pw=null;
		BufferedReader isr=null;
		InputStream is=null;//read Stdout
		
		BufferedOutputStream bos=null;
		
		InputStream ie=null;//read Stderr
		BufferedInputStream bie=null;
		BufferedReader ier=null;

		try {			
			int iCount=0;
			//close streams for previous process
			if(p!=null) {
				p.destroy();
			}
			p=null;
			isr=Streams.close(isr);
			is=Streams.close(is);
			pw=Streams.close(pw);
			bos=Streams.close(bos);
			os=Streams.close(os);
			ier=Streams.close(ier);
			bie=Streams.close(bie);
			ie=Streams.close(ie);
			
			Runtime.getRuntime().runFinalization();
			System.gc();
			
			if(elevate(new String[] {cmdToLaunch}, ec, returnEarlyOnShutdown,timeoutInMilliseconds)) {
				ret=0;
			}
		} catch (Throwable e) {
			LOGGER.error("",e);
			if(p!=null) {p.destroy(); p=null;}
			return 9999;
		}
		
		// elevate has already run the command to its end, so success leaves no process to talk to
		// here and the reads below have nothing to read.
		if(ret!=0 || p==null) {
			return ret; //error, or done
		}
		
		final int pid = App0.getNextPID();
		
		LOGGER.debug("PID: {}",pid);
		 
		is = p.getInputStream();
		isr = new BufferedReader(new InputStreamReader(is));
		
		os = p.getOutputStream();
		bos = new BufferedOutputStream(os);
		pw = new PrintWriter(os,true);
		
		ie = p.getErrorStream();
		bie = new BufferedInputStream(ie);
		ier = new BufferedReader(new InputStreamReader(bie));
		

		
		// The loop below reads stderr and then stdout character by character up to the first line
		// end and upper-cases the stdout line. For each strMatchResponses entry found in it, the
		// same-index entry of strResponses is written, so strResponses must be at least as long.
		// It returns the exit code once the process ends, or 9999 on an I/O error or when
		// Threading.mesleep returns true.
		String s,sWork="";
		byte[] b=null;
		int i,iPct=0, iLFchar="\n".charAt(0), iCRchar="\r".charAt(0);
		String sPrev="";
		while(true) {
			try {	
				if(Threading.mesleep(150,false,returnEarlyOnShutdown)) {
					return 9999;
				}
				Threading.yield();
				if(ier.ready()) {
					s="";
					sWork="";
					Threading.yield();
					for(;ier.ready();) {
						i=ier.read();
						Threading.yield();
						if(!(i==iLFchar||i==iCRchar)) {
							sWork+=(char)i;
						} else {
							s=sWork.toUpperCase();
							sWork="";
							if(s.length()!=0) {
								LOGGER.debug("PID: {} ERROR: {}",pid,s); 		         		
							}
							break;
						}
					}
					if(sWork.length()!=0) {
						s=sWork.toUpperCase();
						if(s.length()!=0) {
							LOGGER.debug("PID: {} (stream waiting on process output--not EOL) ERROR: {}",pid,s);	 
						}
						sWork="";
					}
				}
				if(isr.ready()) {
					s="";
					sWork="";
					Threading.yield();
					for(;isr.ready();) {
						i=isr.read();
						Threading.yield();
						// Backspace characters (code 8) are dropped from output lines.
						if(i==8) continue;//just skip <backspace>
						if(!(i==iLFchar||i==iCRchar)) {
							sWork+=(char)i;
						} else {
							s=sWork.toUpperCase();
							LOGGER.debug("PID: {} RAW CMD OUTPUT: {}",pid,s);
							sWork="";
							break;
						}
					} 
					if(sWork.length()!=0) {
						s=sWork.toUpperCase();
						LOGGER.debug("PID: {} (stream waiting on process output--not EOL) RAW CMD OUTPUT: {}", pid,s);
						sWork="";
					}
				} else {
					s="";
				}
				if(strMatchResponses!=null) {
					for(i=0; i<strMatchResponses.length; i++) {
						if(s.contains(strMatchResponses[i].toUpperCase())) {
							LOGGER.debug("PID: {} CMD Processing Event \'{}\' Found in line: {}\nResponse Sent: {}", pid,strMatchResponses[i],s,strResponses[i]);
							pw.print(strResponses[i]);
							pw.flush();
							
						}
					}
				}
				
			} catch(IOException e) {
				LOGGER.error("",e);
				return 9999;
			}
			//process is launched by now...			
			try {
				i = p.exitValue();
				return i;
			} catch(IllegalThreadStateException e) {
				//Let's wait a bit and try again
			} 
			if(Threading.mesleep(200,false,returnEarlyOnShutdown)) {
				return 9999;	
			}
		}
	}
	
	/**
	 * Message for the last failed check, set by isInvalidOS, is64BitWindows and
	 * isProcessElevated0, and read through invalidOSreason().
	 */
	private static String invalidOSreason = ""; //$NON-NLS-1$
	/**
	 * Decides whether installation must stop, setting a message where one applies. Order matters:
	 * Wine passes, 64-bit Windows fails, and Windows 8 passes with an update reminder before older
	 * versions are tested. An older version fails without its service pack in the text or a high
	 * enough parsed level: Windows 7 with "no service packs installed" parses to 0 and fails,
	 * while "service pack 1" passes.
	 */
	public static final boolean isInvalidOS() {
		invalidOSreason = ""; //$NON-NLS-1$
		if(isWine()) { //WINE execution
			return false;
		}
		
		if(is64BitWindows()) {
			invalidOSreason=CANNOT_RUN_ON_64BIT;
			return true;
		}
		
		// Text such as "service pack 2" and its parsed level, here 2, are tested together: either
		// one can satisfy a check.
		String spc = Os.getOSServicePackString();
		int splevel = Os.getOSServicePackLevel(spc);
		
		if(Os.isWindows8()) {
			invalidOSreason="Be sure to check for any available updates using \n the Windows Updates shortcut under All Applications!";
			return false;
		}
		
		if(Os.isWindows7() && !spc.contains("service pack 1")&& splevel<=0) {
			invalidOSreason="Cannot install on Windows 7 without Service Pack 1 \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download Windows 7 Service Pack 1 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return true;
		}
		
		if(Os.isVista_exactMatch() && !spc.contains("service pack 1")&& splevel<=0) {
			invalidOSreason="Cannot install on Windows Vista without Service Pack 1 \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download Windows Vista Service Pack 1 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return true;
		}
		
		// Server 2003 passes with text "service pack 2" or any level of 1 or more.
		if(Os.is2003Server() && !spc.contains("service pack 2")&& splevel<=0) {
			invalidOSreason="Cannot install on Windows 2003 Server without Service Pack 2 \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download Windows 2003 Server Service Pack 2 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return true;
		}
		
		// Server 2008 passes with text "service pack 2" or a level of 2 or more.
		if(Os.is2008Server() && !spc.contains("service pack 2")&& splevel<=1) {
			invalidOSreason="Cannot install on Windows Server 2008 without Service Pack 2 or higher \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download and install \nWindows Server 2008 Service Pack 2 along with all Windows Updates now.";
			return true;
		}
		
		// XP fails below SP2; with SP2 but not SP3, the next check passes it with a warning
		// message.
		if(Os.isWindowsXP() && !spc.contains("service pack 2")&& !spc.contains("service pack 3")&& splevel<=1) {
			invalidOSreason="Cannot install on Windows XP without Service Pack 2 or 3 \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download Windows XP Service Pack 2 and 3 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return true;
		}
		
		if(Os.isWindowsXP() && !spc.contains("service pack 3")&& splevel<=2) {
			invalidOSreason="WARNING!  It is STRONGLY RECOMMENDED that you have Windows XP Service Pack 3 installed before proceeding! \n Service Pack 2 and ALL available Windows Updates ARE REQUIRED for proper installation!\n\nAcme Software Company strongly recommends that you download Windows XP Service Pack 3 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return false;
		}
		
		if(Os.isWindowsXP() && !spc.contains("service pack 3")&& splevel<=2) {
			invalidOSreason="Cannot install on Windows XP without Service Pack 3 \n and all recent Windows Updates!\n\nAcme Software Company recommends that you download Windows XP Service Pack 3 \nalong with all Windows Updates now.\n\nSee the 'Windows Update' shortcut under 'All Programs' on the Start menu to do it now.";
			return true;
		}
		
		// Windows 2000 passes with text "service pack 4" or a level of 4 or more.
		if(Os.isWindows2000() && !spc.contains("service pack 4")&& splevel<=3) {
			invalidOSreason="Cannot install on Windows 2000 without Service Pack 4 \n and all recent Windows Updates!\n\nAcme Software Company strongly recommends that you download Windows 2000 Service Pack 4 \nalong with all Windows Updates now.\n\nSee the 'Tools/Windows Update' menu option in Internet Explorer to do it now.";
			return true;
		}
		return false;
	}
	
	/**
	 * A compile-time constant, so isInvalidOS above can use it before this declaration is reached
	 * during class initialization.
	 */
	protected final static String CANNOT_RUN_ON_64BIT = "Cannot run directly on 64-bit Operating System!";
	
	public static final String invalidOSreason() {
		return invalidOSreason;
	}

	/**
	 * Each service command runs sc.exe through elevate, with the name quoted unless already quoted
	 * and a 7 s timeout; the success flag is discarded.
	 */
	public final void startService(String serviceName) {
		elevate(new String[] {"sc.exe","start",Strings.quoteIfNotQuoted(serviceName)},null,true,7000);
	}
	
	public final void stopService(String serviceName) {
		elevate(new String[] {"sc.exe","stop",Strings.quoteIfNotQuoted(serviceName)},null,true,7000);
	}
	
	public final void deleteService(String serviceName) {
		elevate(new String[] {"sc.exe","delete",Strings.quoteIfNotQuoted(serviceName)},null,true,7000);
	}
	
	
	
}
