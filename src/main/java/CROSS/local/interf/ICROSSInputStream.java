/*
 * RMI remote mirror of java.io.InputStream's calls, each also declaring RemoteException.
 */
package CROSS.local.interf;

import CROSS.global.CROSSRemoteInputStreamReturn;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICROSSInputStream extends Remote {

    public int read() throws RemoteException, IOException;


    /**
     * Returns a result object instead of filling a caller's array, because RMI copies array
     * arguments and writes to the copy would not reach the caller.
     */
    public CROSSRemoteInputStreamReturn readBuffer(int len)
        throws RemoteException, IOException;

    public long skip(long n) throws RemoteException, IOException;

    public int available() throws RemoteException, IOException;

    public void close() throws RemoteException, IOException;

    void mark(int readlimit) throws RemoteException;

    public void reset() throws RemoteException, IOException;

    boolean markSupported() throws RemoteException;
}
