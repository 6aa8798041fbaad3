package CROSS.global;

import java.security.Permission;

/**
 * A security manager that permits everything: installing it keeps the JVM's checks out of the way.
 */
public class NullSecurityManager extends SecurityManager {

    /**
     * An empty body grants the permission, because only a thrown exception would deny it.
     */
    @Override
    public void checkPermission( Permission perm ) {
    }

    @Override
    public void checkPermission( Permission perm, Object context ) {
    }
}
