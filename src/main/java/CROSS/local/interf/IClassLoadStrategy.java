/*
 * Strategy that picks a ClassLoader for a given ClassLoadContext.
 */
package CROSS.local.interf;

import CROSS.global.classloaders.ClassLoadContext;

public interface IClassLoadStrategy {
    ClassLoader getClassLoader(ClassLoadContext ctx);
}
