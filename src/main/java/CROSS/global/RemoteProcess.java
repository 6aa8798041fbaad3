/*
 * Exports a local Process over RMI, serving its input, output and error streams as stubs of remote
 * stream wrappers and forwarding destroy, exitValue and waitFor. The process and its streams are
 * transient fields, so they exist only in the exporting JVM, and the pid is assigned lazily from
 * App0.
 */
package CROSS.global;

import CROSS.global.app.App0;
import CROSS.local.interf.IRemoteInputStream;
import CROSS.local.interf.IRemoteOutputStream;
import CROSS.local.interf.IRemoteProcess;
import CROSS.log.LogInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.Logger;

public class RemoteProcess extends UnicastRemoteObject implements IRemoteProcess {
	static final Logger LOGGER = LogInit.getLogger();

	transient InputStream is = null;
	transient InputStream es = null;
	transient OutputStream os = null;
	transient Process p;

	int pid = 0;

	public RemoteProcess() throws RemoteException {
		super();
	}

	public RemoteProcess(final Process p) throws RemoteException {
		this.p = p;
	}

	@Override
	public void destroy() throws RemoteException {
		p.destroy();
		p = null;
		is = null;
		es = null;
		os = null;
	}

	@Override
	public IRemoteInputStream getInputStream() throws RemoteException {
		// The process stream is fetched once and cached, but each call wraps it in a new
		// RemoteInputStream and returns a new stub.
		if (is == null)
			is = p.getInputStream();
		IRemoteInputStream ris = null;
		try {
			ris = new RemoteInputStream(is);
		} catch (final Throwable e) {
			LOGGER.warn("", e);
			// Any failure while building the wrapper is logged and rethrown as a RemoteException
			// carrying the cause.
			throw new RemoteException("input stream not served", e);
		}
		return (IRemoteInputStream) UnicastRemoteObject.toStub(ris);
	}

	@Override
	public IRemoteOutputStream getOutputStream() throws RemoteException {
		if (os == null)
			os = p.getOutputStream();
		RemoteOutputStream ros = null;
		try {
			ros = new RemoteOutputStream(os);
		} catch (final Throwable e) {
			LOGGER.warn("", e);
			throw new RemoteException("output stream not served", e);
		}
		return (IRemoteOutputStream) UnicastRemoteObject.toStub(ros);
	}

	@Override
	public IRemoteInputStream getErrorStream() throws RemoteException {
		if (es == null)
			es = p.getErrorStream();
		RemoteInputStream res = null;
		try {
			res = new RemoteInputStream(es);
		} catch (final Throwable e) {
			LOGGER.warn("", e);
			throw new RemoteException("error stream not served", e);
		}
		return (IRemoteInputStream) UnicastRemoteObject.toStub(res);
	}

	@Override
	public int exitValue() throws RemoteException, IllegalThreadStateException {
		return p.exitValue();
	}

	@Override
	public int waitFor() throws RemoteException, InterruptedException {
		return p.waitFor();
	}

	@Override
	public int getPID() throws RemoteException {
		// The check and the assignment run under the instance lock so concurrent callers share one
		// id; the first call takes the next value and later calls reuse it.
		synchronized (this) {
			if (pid != 0)
				return pid;
			else
				pid = App0.getNextPID();
		}
		return pid;
	}
}
