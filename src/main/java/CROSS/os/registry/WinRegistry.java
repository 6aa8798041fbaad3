/*
 * Reads the Windows registry through JNA's Advapi32Util. Each method first checks that the key or
 * value exists and returns null when it does not, so a missing entry gives null and no read is
 * attempted. readString takes a raw int hive handle and wraps it. The other methods take a
 * WinReg.HKEY. readStringSubKeys builds on readStringSubKeys_IntoArray and passes its null
 * through.
 */
package CROSS.os.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Windows registry reads over jna-platform's Advapi32Util; a missing key or value gives null.
 */
public class WinRegistry {

    public static String readString( int hkey, String key, String value )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Wraps the int as a handle value, so callers can pass a predefined hive's numeric handle
        // directly.
        WinReg.HKEY h = new WinReg.HKEY(hkey);
        if( !Advapi32Util.registryValueExists(h, key, value) ) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(h, key, value);
    }

    public static TreeMap<String, Object> readStringValues( WinReg.HKEY hkey, String key )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if( !Advapi32Util.registryKeyExists(hkey, key) ) {
            return null;
        }
        // Gives a TreeMap sorted by value name; each entry's object type follows the registry type
        // of that value.
        return Advapi32Util.registryGetValues(hkey, key);
    }

    public static List<String> readStringSubKeys( WinReg.HKEY hkey, String key )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String[] keys = readStringSubKeys_IntoArray(hkey, key);
        // Arrays.asList gives a fixed-size list backed by the array: set works, add and remove
        // throw.
        return keys == null ? null : Arrays.asList(keys);
    }

    public static String[] readStringSubKeys_IntoArray( WinReg.HKEY hkey, String key )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if( !Advapi32Util.registryKeyExists(hkey, key) ) {
            return null;
        }
        return Advapi32Util.registryGetKeys(hkey, key);
    }

    public static String[] readStringArray( WinReg.HKEY hkey, String key, String value )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if( !Advapi32Util.registryValueExists(hkey, key, value) ) {
            return null;
        }
        return Advapi32Util.registryGetStringArray(hkey, key, value);
    }

    public static Integer readDWORD( WinReg.HKEY hkey, String key, String value )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if( !Advapi32Util.registryValueExists(hkey, key, value) ) {
            return null;
        }
        // The int is autoboxed; a DWORD above 2147483647 comes back as a negative number.
        return Advapi32Util.registryGetIntValue(hkey, key, value);
    }
}
