/*
 * Joins Remote and ICROSSInputStream under one type, adding no methods.
 */
package CROSS.local.interf;

import java.rmi.Remote;

public interface IRemoteInputStream extends Remote, ICROSSInputStream {
  
}
