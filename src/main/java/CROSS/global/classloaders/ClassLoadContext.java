/*
 * Stores the Class passed to its package-private constructor and exposes it read-only.
 */
package CROSS.global.classloaders;

public class ClassLoadContext {
    
    private final Class m_caller;
    
    public final Class getCallerClass() {
        return m_caller;
    }
    
    ClassLoadContext(Class call) {
        m_caller = call;
    }
    
    
}
