/*
 * Installed as the RMI class loader provider, it wraps the JDK default provider. Codebase loader
 * lookups and class annotations pass through unchanged.
 */
package CROSS.global.classloaders;

import com.simontuffs.onejar.Boot;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;

/**
 * Delegates to the default RMI class loader provider, loading classes with the
 * One-JAR class loader instead of the supplied default loader.
 */
public class RMIClassLoaderSpi extends java.rmi.server.RMIClassLoaderSpi {

    private java.rmi.server.RMIClassLoaderSpi rmiHandler = null;

    /**
     * Captured once at construction, so it keeps whatever loader Boot returned at that moment.
     */
    private ClassLoader parent = Boot.getClassLoader();

    public RMIClassLoaderSpi() {
        rmiHandler = RMIClassLoader.getDefaultProviderInstance();
    }

    @Override
    public Class<?> loadClass(String codebase, String name, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
        // The caller's defaultLoader is ignored; the default provider receives the One-JAR loader
        // in its place.
        return rmiHandler.loadClass(codebase, name, parent);
    }

    @Override
    public Class<?> loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
        return rmiHandler.loadProxyClass(codebase, interfaces, parent);
    }

    @Override
    public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
        return rmiHandler.getClassLoader(codebase);
    }

    @Override
    public String getClassAnnotation(Class<?> cl) {
        return rmiHandler.getClassAnnotation(cl);
    }
}
