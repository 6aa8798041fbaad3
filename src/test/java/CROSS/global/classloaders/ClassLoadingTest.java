/*
 * Checks which class loader ClassLoading and ClassLoaderResolver return outside a one-jar, for a
 * context loader that is unrelated, a child of the library's loader, or null. It also checks that
 * RMIClassLoaderSpi loads classes through the default provider. The finally block restores the
 * thread's context loader.
 */
package CROSS.global.classloaders;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class ClassLoadingTest {

    @Test
    void outsideAOneJarTheLibrarysOwnLoaderServes() throws Exception {
        ClassLoader own = ClassLoading.class.getClassLoader();
        assertSame(own, ClassLoading.getJarClassLoader());
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        try( URLClassLoader unrelated = new URLClassLoader(new URL[0], null) ) {
            Thread.currentThread().setContextClassLoader(unrelated);
            // getContextJarClassLoader ignores a context loader with a null parent and falls back
            // to the library's own loader. ClassLoaderResolver returns that context loader as it
            // is.
            assertSame(own, ClassLoading.getContextJarClassLoader());
            assertSame(unrelated, ClassLoaderResolver.getClassLoader());
            URLClassLoader child = new URLClassLoader(new URL[0], own);
            Thread.currentThread().setContextClassLoader(child);
            // Both accept a loader whose parent is the library's loader.
            assertSame(child, ClassLoading.getContextJarClassLoader());
            assertSame(child, ClassLoaderResolver.getClassLoader());
            Thread.currentThread().setContextClassLoader(null);
            // With no context loader set, the resolver falls back to the library's loader.
            assertSame(own, ClassLoaderResolver.getClassLoader());
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    @Test
    void rmiProviderLoadsThroughTheDefaultProvider() throws Exception {
        RMIClassLoaderSpi spi = new RMIClassLoaderSpi();
        assertSame(ClassLoading.class, spi.loadClass(null, ClassLoading.class.getName(), null));
        // An unknown class name surfaces as ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> spi.loadClass(null, "no.such.Type", null));
    }
}
