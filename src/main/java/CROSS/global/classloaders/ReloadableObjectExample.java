/*
 * Implements IAnInterface, but every doAction call throws UnsupportedOperationException.
 */
package CROSS.global.classloaders;

public class ReloadableObjectExample implements IAnInterface {

    @Override
    public boolean doAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
