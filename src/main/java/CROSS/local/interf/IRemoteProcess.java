/*
 * RMI remote mirror of java.lang.Process: destroy, exitValue, waitFor and getPID, with input,
 * output and error streams returned as remote stream types; input and error share
 * IRemoteInputStream.
 */
package CROSS.local.interf;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteProcess extends Remote {

    void destroy() throws RemoteException;

    IRemoteInputStream getInputStream() throws RemoteException;

    IRemoteOutputStream getOutputStream() throws RemoteException;

    IRemoteInputStream getErrorStream() throws RemoteException;

    int exitValue() throws RemoteException, IllegalThreadStateException;

    int waitFor() throws RemoteException, InterruptedException;

    int getPID() throws RemoteException;
}
