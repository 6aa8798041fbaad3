/*
 * One-method contract; doAction reports its outcome as a boolean.
 */
package CROSS.global.classloaders;

interface IAnInterface {

    boolean doAction();
}
