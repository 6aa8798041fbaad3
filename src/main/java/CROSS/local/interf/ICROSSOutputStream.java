/*
 * RMI remote mirror of java.io.OutputStream: the same write, flush and close signatures, each also
 * declaring RemoteException, so a stream can be written from another JVM.
 */
package CROSS.local.interf;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICROSSOutputStream extends Remote {

    public void write(int b) throws RemoteException, IOException;


    public void write(byte[] b) throws RemoteException, IOException;

    public void write(byte[] b, int off, int len)
        throws RemoteException, IOException;

    public void close() throws RemoteException, IOException;

    public void flush() throws RemoteException, IOException;
}
