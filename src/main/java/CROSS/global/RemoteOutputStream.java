/*
 * Exports an OutputStream as an RMI remote object, so a client writes to it through a stub. Each
 * write, flush and close is passed straight to the wrapped stream. Close also unexports the
 * object.
 */
package CROSS.global;

import CROSS.local.interf.IRemoteOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Serves an OutputStream over RMI, delegating each call to it.
 */
public class RemoteOutputStream extends UnicastRemoteObject implements IRemoteOutputStream {

	/**
	 * Transient: the stream is never serialized and stays on the serving side; clients reach it
	 * only through remote calls.
	 */
	private final transient OutputStream os;

	public RemoteOutputStream(final OutputStream os) throws RemoteException {
		super();
		this.os = os;
	}

	@Override
	public void write(final int b) throws RemoteException, IOException {
		os.write(b);
	}

	@Override
	public void write(final byte[] b) throws RemoteException, IOException {
		os.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws RemoteException, IOException {
		os.write(b, off, len);
	}

	@Override
	public void close() throws RemoteException, IOException {
		try {
			os.close();
		} finally {
			// Unexporting in finally removes the object from RMI even when closing the stream
			// throws; true forces removal while calls are still in progress.
			UnicastRemoteObject.unexportObject(this, true);
		}
	}

	@Override
	public void flush() throws RemoteException, IOException {
		os.flush();
	}
}
