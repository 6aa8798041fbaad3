/*
 * Adapts a remote input stream interface into a local BufferedInputStream by wrapping it in an
 * anonymous InputStream that forwards each call to the remote side. Reads copy the returned bytes
 * into the caller's array and append them to a log buffer, which is written to the debug log when
 * a read returns no data, and is also logged and cleared once it reaches 32 KiB.
 */
package CROSS.global;

import CROSS.local.interf.IRemoteInputStream;
import CROSS.log.LogInit;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Logger;

public final class GenericInputStreamWrapper extends BufferedInputStream {
	static final Logger LOGGER = LogInit.getLogger();

	public GenericInputStreamWrapper(final IRemoteInputStream is) {
		super(new InputStream() {

			private StringBuilder logBuffer = new StringBuilder();

			@Override
			public int read() throws EOFException, IOException {
				int ret;
				if ((ret = is.read()) > 0) {
					logBuffer.append(ret);
					sizeIt();
					return ret;
				}
				LOGGER.debug("{}--{}", logBuffer.toString(), Strings.shortStackTrace(10));
				return ret;
			}

			@Override
			public long skip(final long n) throws IOException {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				return is.skip(n);
			}

			@Override
			public synchronized void reset() throws IOException {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				is.reset();
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws EOFException, IOException {
				// Only len bytes are requested, and ret.ret bytes are copied from the start of the
				// returned buffer into b at off; a count of zero or below is returned unchanged,
				// so -1 still signals end of stream.
				final CROSSRemoteInputStreamReturn ret = is.readBuffer(len);
				if (ret.ret > 0) {
					System.arraycopy(ret.buffer, 0, b, off, ret.ret);
					logIt(ret.buffer);
					return ret.ret;
				}
				LOGGER.debug("{}--{}", logBuffer.toString(), Strings.shortStackTrace(10));
				return ret.ret;
			}

			@Override
			public int read(final byte[] b) throws EOFException, IOException {
				final CROSSRemoteInputStreamReturn ret = is.readBuffer(b.length);
				if (ret.ret > 0) {
					System.arraycopy(ret.buffer, 0, b, 0, ret.ret);
					logIt(ret.buffer);
					return ret.ret;
				}
				LOGGER.debug("{}--{}", logBuffer.toString(), Strings.shortStackTrace(10));
				return ret.ret;
			}

			private void logIt(final byte[] b) {
				logBuffer.append(new String(b));
				sizeIt();
			}

			private void sizeIt() {
				final int l = logBuffer.length();
				// The threshold is 32767 chars. At that length the content is logged, and a buffer
				// whose capacity is exactly full is grown by 512 chars and trimmed. The length is
				// then reset to zero while the capacity stays.
				if (l > 32 * 1024 - 1) {
					LOGGER.debug("{}--{}", logBuffer.toString(), Strings.shortStackTrace(10));
					if (l == logBuffer.capacity())
						logBuffer.append(new char[512]).trimToSize(); // effectively changes capacity (not just length)
					logBuffer.delete(0, logBuffer.length()); // resets only length (not capacity)
				}
			}

			@Override
			public String toString() {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				return getClass().getName() + '@' + Integer.toHexString(hashCode());
			}

			@Override
			public boolean markSupported() {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				// Any exception from the remote call reports mark as unsupported.
				try {
					return is.markSupported();
				} catch (final Exception e) {
					// pass through
				}
				return false;
			}

			@Override
			public synchronized void mark(final int readlimit) {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				try {
					is.mark(readlimit);
				} catch (final Exception ex) {
					LOGGER.error("ERROR while remoting request", ex);
				} catch (final Throwable ex) {
					LOGGER.error("", ex);
					throw new Error("mark not supported on IRemoteInputStream");
				}
			}

			@Override
			public void close() throws IOException {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				is.close();
			}

			@Override
			protected Object clone() throws CloneNotSupportedException {
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				throw new CloneNotSupportedException();
			}

			@Override
			public int available() throws IOException {
				return is.available();
			}
		});
		LOGGER.debug("--{}", Strings.shortStackTrace(10));
	}

} // end GenericInputStreamWrapper
