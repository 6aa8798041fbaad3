package CROSS.global;

import java.io.Serializable;

/**
 * Serializable result of a remote buffered read: ret carries the count and buffer the bytes, of
 * which callers copy the first ret.
 */
public final class CROSSRemoteInputStreamReturn implements Serializable {
	private static final long serialVersionUID = SerializationGlobals.CROSSRemoteInputStreamReturn;

	public int ret;
	public byte[] buffer;

	public CROSSRemoteInputStreamReturn() {
		super();
	}

	public CROSSRemoteInputStreamReturn(final int ret, final byte[] buffer) {
		this.ret = ret;
		this.buffer = buffer;
	}
}
