/*
 * Marker interface with no methods; only its type can be checked or passed.
 */
package CROSS.local.interf;

public interface IL17HelperCallback {
}
