package CROSS.global;

import CROSS.local.interf.IRemoteInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

/**
 * Serves an InputStream over RMI, delegating each call to it.
 */
public class RemoteInputStream extends UnicastRemoteObject implements IRemoteInputStream {

	/**
	 * The stream stays on the serving side, and callers reach it only through the RMI stub.
	 */
	private final transient InputStream is;

	public RemoteInputStream(final InputStream is) throws RemoteException {
		super();
		this.is = is;
	}

	@Override
	public int read() throws RemoteException, IOException {
		return is.read();
	}

	/**
	 * Blocks until at least one byte is there; the buffer holds exactly the bytes read, and ret is
	 * -1 at end of stream.
	 */
	@Override
	public CROSSRemoteInputStreamReturn readBuffer(final int len) throws RemoteException, IOException {
		// A buffer of at least one byte means a len of 0 or below still makes progress.
		final byte[] b = new byte[Math.max(len, 1)];
		final int n = is.read(b, 0, b.length);
		if (n < 0)
			return new CROSSRemoteInputStreamReturn(-1, new byte[0]);
		// The buffer is trimmed to n: with len 10 and 2 bytes read, the caller gets a 2-byte
		// buffer.
		return new CROSSRemoteInputStreamReturn(n, Arrays.copyOf(b, n));
	}

	@Override
	public long skip(final long n) throws RemoteException, IOException {
		return is.skip(n);
	}

	@Override
	public int available() throws RemoteException, IOException {
		return is.available();
	}

	@Override
	public void close() throws RemoteException, IOException {
		try {
			is.close();
		} finally {
			// This runs in finally so even a failing close unexports, and later stub calls then
			// fail with RemoteException.
			UnicastRemoteObject.unexportObject(this, true);
		}
	}

	@Override
	public void mark(final int readlimit) throws RemoteException {
		is.mark(readlimit);
	}

	@Override
	public void reset() throws RemoteException, IOException {
		is.reset();
	}

	@Override
	public boolean markSupported() throws RemoteException {
		return is.markSupported();
	}
}
