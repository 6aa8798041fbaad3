/*
 * Locates class loaders and class-path text for code that may run inside a One-JAR bundle. The
 * loader getters prefer One-JAR's Boot loader and fall back to standard JVM loaders. The jar path
 * and name come straight from Boot.
 */
package CROSS.global.classloaders;

import CROSS.global.Strings;
import CROSS.log.LogInit;

import com.simontuffs.onejar.Boot;

import org.apache.logging.log4j.Logger;

public class ClassLoading {

    static final Logger LOGGER = LogInit.getLogger();

    public static ClassLoader getJarClassLoader() {
        // Null when the program was not launched through One-JAR; in that case this class's own
        // loader is used.
        ClassLoader cl = Boot.getClassLoader();
        if (cl == null) {
            cl = ClassLoading.class.getClassLoader();
        }
        return cl;
    }
    
    public static String getMyJarPath() {
        return Boot.getMyJarPath();
    }
    
    public static String getMyJarName() {
        return Boot.getMyJarName();
    }

    public static ClassLoader getContextJarClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ClassLoader clJar = getJarClassLoader();
        if (clJar == null) {
            LOGGER.warn("Classloader not returned from .getClassLoader()--{}", Strings.shortStackTrace(4));
        }

        // The context loader is accepted unchanged when it is the jar loader or a direct child of
        // it. Otherwise a warning is logged and the jar loader is returned, if one exists. The
        // thread's context loader itself is never changed here.
        if (cl == null || cl != clJar && cl.getParent() != clJar) {
            if (cl != null && clJar != null) {
                LOGGER.warn("WARNING:  ClassLoader != JarClassLoader -- WE MAY BE RESETTING the current context Class Loader to the Jar Class Loader (context CL: {} Jar CL: {}--{}", cl.toString(), clJar.toString(), Strings.shortStackTrace(10));
            } else {
                LOGGER.warn("WARNING:  cl: {} clJar: {}--{}", cl, clJar, Strings.shortStackTrace(10));
            }
            if (clJar != null) {
                return clJar;
            }
        }
        return cl;
    }

    public static String getSystemClassPath() {
        // The sources are tried in order: the java.class.path property, the CLASSPATH property,
        // then the CLASSPATH environment variable. A failure is logged and the next source is
        // tried; the result is null when all are absent.
        String cp = null;
        try {
            cp = System.getProperty("java.class.path");
        } catch (Throwable t) {
            LOGGER.warn("Cannot get property for java.class.path!", t);
        }
        if (cp == null) {
            try {
                cp = System.getProperty("CLASSPATH");
            } catch (Throwable t) {
                LOGGER.warn("Cannot get property for CLASSPATH!", t);
            }
        }
        if (cp == null) {
            try {
                cp = System.getenv("CLASSPATH");
            } catch (Throwable t) {
                LOGGER.error("Cannot get env var for CLASSPATH!", t);
            }
        }
        return cp;
    }
}
