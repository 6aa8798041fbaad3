/*
 * Creates an object by class name; reflective lookup and instantiation exceptions reach the
 * caller.
 */
package CROSS.local.interf;

public interface IFactory {
    Object getInstanceOf(String clsName) throws ClassNotFoundException, InstantiationException, IllegalAccessException;
}
