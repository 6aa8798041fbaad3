package CROSS.global.classloaders;

import CROSS.local.interf.IClassLoadStrategy;

/**
 * Resolves the class loader to load resources through for the class that calls it.
 */
public class ClassLoaderResolver {

    /**
     * RETAIN_CLASS_REFERENCE is required, or getCallerClass throws UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final IClassLoadStrategy strategy = new DefaultClassLoadStrategy();

    /**
     * Never null: the caller's loader or the thread's context loader, whichever is the child of
     * the other (the context loader when they are unrelated), else the system loader.
     */
    public static ClassLoader getClassLoader() {
        // The walker is called directly here, so the caller is the class that invoked
        // getClassLoader.
        return strategy.getClassLoader(new ClassLoadContext(WALKER.getCallerClass()));
    }

    private static class DefaultClassLoadStrategy implements IClassLoadStrategy {

        @Override
        public ClassLoader getClassLoader( ClassLoadContext ctx ) {
            ClassLoader callerLoader = ctx.getCallerClass().getClassLoader();
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader result;
            // A null loader means the bootstrap loader, so the context loader is taken instead.
            if( callerLoader == null ) {
                result = contextLoader;
            } else if( contextLoader == null ) {
                result = callerLoader;
            } else if( isChild(contextLoader, callerLoader) ) {
                result = callerLoader;
            } else {
                result = contextLoader;
            }
            return result != null ? result : ClassLoader.getSystemClassLoader();
        }

        /**
         * True when child has parent among its ancestors.
         */
        private static boolean isChild( ClassLoader parent, ClassLoader child ) {
            // The walk starts at child's parent, so equal loaders give false and fall to the
            // context loader.
            for( ClassLoader cl = child.getParent(); cl != null; cl = cl.getParent() ) {
                if( cl == parent ) {
                    return true;
                }
            }
            return false;
        }
    }
}
