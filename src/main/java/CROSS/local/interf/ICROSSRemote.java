/*
 * RMI remote object with a settable alias and a getter for its local instance.
 */
package CROSS.local.interf;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICROSSRemote extends Remote {
    void setAlias(String alias) throws RemoteException;
    String getAlias() throws RemoteException;
    Object getLocalInstance() throws RemoteException;
}
