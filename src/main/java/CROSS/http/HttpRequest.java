/*
 * Builds an outgoing request from four things: a header map with trimmed, lower-case, interned
 * keys; response and content header text kept as "Name: value\r\n" lines; a request path; and a
 * Jersey multipart body. The body fields carry Base64 payloads with CRC-32, length and encoding
 * headers. newRequest sets the "req" header, creates the multipart body and picks path "/1" or
 * "/2". prepareRequest turns the response header text and the map entries into UTF-8 bytes kept in
 * data. getContent, getContentAsArray and getBufferedReader build that cache only while it is
 * null, so headers set afterwards do not show up. A Response stored with setResponse supplies the
 * status code.
 */
package CROSS.http;

import CROSS.global.app.App0;
import CROSS.global.io.Zip;
import CROSS.local.interf.IHttpRequest;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class HttpRequest implements IHttpRequest {
	static final Logger LOGGER = LogInit.getLogger();

	private final StringBuilder responseHeaders;
	private final StringBuilder contentHeaders;
	private final StringBuilder contentMultiPart;

	/**
	 * Name matching ignores case: "irebuild" or "IGetBackups" gives "/1", as does any name while
	 * App0.inL17ToolsExe() is true; every other name gives "/2".
	 */
	public static HttpRequest newRequest(String requestName) {
		HttpRequest r = new HttpRequest();
		r.setHeader("req", requestName);
		r.initMultiPartRequest();
		if ("IRebuild".equalsIgnoreCase(requestName) || "IGETBACKUPS".equalsIgnoreCase(requestName) || App0.inL17ToolsExe()) {
			r.setRequestPath("/1");
		} else {
			r.setRequestPath("/2");
		}
		return r;
	}

	/**
	 * The multipart body stays null until initMultiPartRequest, and bMultiPartResponse is false
	 * for every instance.
	 */
	public HttpRequest() {
		is = null;
		data = null;
		mpart = null;
		br = null;

		parts = null;
		bMultiPartResponse = false;
		contentMultiPart = null;

		responseHeaders = new StringBuilder(128);
		contentHeaders = new StringBuilder(128);
	}

	/**
	 * Appends with no duplicate check, so setting the same header twice yields two lines.
	 */
	public void setResponseHeader(String header, String value) {
		responseHeaders.append(header);
		responseHeaders.append(": ");
		responseHeaders.append(value);
		responseHeaders.append("\r\n");
	}

	/**
	 * Returns null rather than an empty array when no header was set; getBytes() uses the platform
	 * default charset.
	 */
	public byte[] getResponseHeaders() {
		if (responseHeaders.length() == 0) {
			return null;
		}

		return responseHeaders.toString().getBytes();
	}

	public void setContentHeader(String header, String value) {
		contentHeaders.append(header);
		contentHeaders.append(": ");
		contentHeaders.append(value);
		contentHeaders.append("\r\n");
	}

	/**
	 * A match counts only at the very start or right after a CRLF, so the name must begin a line.
	 * For text "X-Foo: a\r\n" and header "Foo", "Foo: " is found at index 2, the two preceding
	 * characters are "X-", and the header is appended. The check is case-sensitive.
	 */
	public void setContentHeaderOnce(String header, String value) {
		final String pfx = header + ": ";
		int i = contentHeaders.indexOf(pfx);
		if (i == 0) {
			return;
		}
		while (i > -1) {
			if (i >= 2 && "\r\n".equals(contentHeaders.substring(i - 2, i))) {
				return;
			}
			// Pre-incrementing i resumes the search one character past the current match.
			i = contentHeaders.indexOf(pfx, ++i);
		}

		contentHeaders.append(pfx);
		contentHeaders.append(value);
		contentHeaders.append("\r\n");
	}

	public byte[] getContentHeaders() {
		if (contentHeaders.length() == 0) {
			return null;
		}

		return contentHeaders.toString().getBytes();
	}

	@Deprecated
	public void setResponseCode(int i) {
	}

	/**
	 * setResponse must have been called first, since the status is read from the stored Response.
	 */
	public int getResponseCode() {
		return getResponse().getStatus();
	}

	@Deprecated
	public byte[] finalResponse(DataOutputStream out, byte[] bytecodes) throws UnsupportedEncodingException {
		return null;
	}

	private InputStream is;
	byte[] data;
	FormDataMultiPart mpart;
	private BufferedReader br;
	String[] parts;

	/**
	 * Values may be any object, but getHeader and the numeric getters cast them to String.
	 */
	protected Map<String, Object> headers = new HashMap<>(5);
	private Response response;

	private final boolean bMultiPartResponse;

	public boolean requestContainsHeader(String key) {
		// The same normalisation as setHeader, so " Req " finds the key "req".
		return headers.containsKey(key.trim().toLowerCase().intern());
	}

	@Override
	public String getHeader(String key) {
		return (String) headers.get(key.trim().toLowerCase().intern());
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeader(String key, String val) {
		headers.put(key.trim().toLowerCase().intern(), val);
	}

	/**
	 * The reader is built once and cached, so later calls return it even if the headers have
	 * changed.
	 */
	@Override
	public BufferedReader getBufferedReader() throws IOException {
		if (br == null) {
			if (data == null) {
				prepareRequest();
			}
			br = new BufferedReader(new InputStreamReader(getContent()));
		}

		return br;
	}

	/**
	 * Response header text comes first, then map entries in HashMap order, which is unspecified,
	 * for example "req: IRebuild\r\n". Content headers and the multipart body are not included.
	 */
	public void prepareRequest() throws UnsupportedEncodingException {
		StringBuilder hdrs = new StringBuilder(512);

		hdrs.append(responseHeaders.toString());
		headers.entrySet().stream()
			.forEach((e) -> hdrs.append(e.getKey())
				.append(": ")
				.append(e.getValue())
				.append("\r\n")
			);

		data = hdrs.toString().getBytes("utf-8");
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		if (data == null) {
			prepareRequest();
		}
		is = new ByteArrayInputStream(data);
		return is;
	}

	public byte[] getContentAsArray() throws IOException, IllegalStateException {
		if (data == null) {
			prepareRequest();
		}
		// Returns the cached array itself.
		return data;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}

	public FormDataMultiPart getMultiPartRequest() throws IOException {
		return (mpart);
	}

	@Override
	public long getHeaderAsLong(String name) {
		// Blank or missing values give 0. Otherwise the value must be plain decimal:
		// Long.valueOf(" 12") throws NumberFormatException.
		String v = (String) headers.get(name.trim().toLowerCase());
		if (v == null || v.trim().length() == 0) {
			return 0L;
		}
		return Long.valueOf(v).longValue();
	}

	@Override
	public int getHeaderAsInt(String name) {
		String v = (String) headers.get(name.trim().toLowerCase());
		if (v == null || v.trim().length() == 0) {
			return 0;
		}
		return Integer.valueOf(v).intValue();
	}

	/**
	 * A null part yields a 501 response instead of an exception; otherwise the part is added to
	 * the shared multipart body.
	 */
	public Response setBodyPart(BodyPart bp) {
		if (bp == null) {
			LOGGER.error("ERROR!  null DATA scheduled for request!");
			return Response.status(501).entity("GENERAL ERROR (null)").build();
		}

		initMultiPartRequest();

		mpart.bodyPart(bp);

		return Response.ok().build();
	}

	public Response setBASE64MimeMultiPartResponseIntoBody(String mimePartName, String mimeType, File dataFile, boolean zip) throws IOException
		{
		if (dataFile == null) {
			LOGGER.error("ERROR!  null DATA scheduled for request!");
			return Response.status(501).entity("GENERAL ERROR (null)").build();
		}

		// Compression needs system.zipPayloads set to something other than "false". The property
		// is absent by default, so zipping stays off.
		if (System.getProperty("system.zipPayloads", "false").equals("false")) {
			zip = false;
		}

		initMultiPartRequest();

		String typName = mimeType;
		// The CRC is taken over the uncompressed file, so it describes the original data even when
		// the payload is zipped.
		long lCrc32 = dataFile.GetCRC32ofStream();
		byte[] b = null;
		byte[] blob = null;

		if (zip) {
			blob = Zip.zipFileIntoByteArray(dataFile);
			// The zip is kept only when it is under 8% of the file size. A 1,000,000-byte file
			// zipping to 70,000 bytes is sent zipped (limit 80,000); one zipping to 90,000 is read
			// raw instead.
			if (blob != null && blob.length < dataFile.length() * 0.08) {
				typName = "application/zip";
			} else {
				zip = false;
			}
		}

		if (!zip) {
			blob = File.readFileToByteArray2(dataFile);
		}

		if (blob == null) {
			LOGGER.error("ERROR!  null DATA scheduled for request!");
			return Response.status(501).entity("GENERAL ERROR (null)").build();
		}

		// Base64 grows the payload by 4/3, so 70,000 bytes become 93,336.
		b = Base64.getEncoder().encode(blob);
		blob = null;
		System.gc();

		mpart.field(mimePartName, b, MediaType.MULTIPART_FORM_DATA_TYPE);
		FormDataBodyPart part1 = mpart.getField(mimePartName);
		MultivaluedMap<String, String> hdrs = part1.getHeaders();
		hdrs.add("Content-crc32", Long.toString(lCrc32));
		// Content-Length records the Base64 length, not the original size.
		hdrs.add("Content-Length", Long.toString(b.length));
		b = null;
		System.gc();

		// Removing first leaves exactly one Content-Encoding value: the given MIME type, or
		// application/zip when zipped.
		hdrs.remove("Content-Encoding");
		hdrs.add("Content-Encoding", typName);

		// This request-level header tells the receiver whether the payload in the body was zipped.
		setHeader("Requested-Encoding", zip ? "zip" : "clear");

		return Response.ok().build();
	}

	public Response setBASE64MimeMultiPartResponseIntoBody(String mimePartName, String mimeType, byte[] blob, boolean zip) throws IOException {
		if (blob == null) {
			LOGGER.error("ERROR!  null DATA scheduled for request!");
			return Response.status(501).entity("GENERAL ERROR (null)").build();
		}

		if (System.getProperty("system.zipPayloads", "false").equals("false")) {
			zip = false;
		}

		initMultiPartRequest();

		String typName = mimeType;
		// The CRC is taken over the caller's uncompressed bytes before any zipping.
		long lCrc32 = Zip.GetCRC32ofByteData(blob);

		if (zip) {
			byte[] b = Zip.zipByteArrayIntoByteArray(blob);
			// Same 8% rule as the file form: 500,000 bytes must zip to under 40,000 to be sent
			// zipped.
			if (b != null && b.length < blob.length * 0.08) {
				blob = b;
				typName = "application/zip";
			} else {
				zip = false;
			}
		}

		System.gc();

		byte[] b = Base64.getEncoder().encode(blob);
		blob = null;
		System.gc();

		mpart.field(mimePartName, b, MediaType.MULTIPART_FORM_DATA_TYPE);
		FormDataBodyPart part1 = mpart.getField(mimePartName);
		MultivaluedMap<String, String> hdrs = part1.getHeaders();
		hdrs.add("Content-crc32", Long.toString(lCrc32));
		hdrs.add("Content-Length", Long.toString(b.length));
		hdrs.add("Content-Encoding", typName);
		b = null;
		System.gc();

		setHeader("Requested-Encoding", zip ? "zip" : "clear");

		return Response.ok().build();
	}

	/**
	 * Creates the body only once, so repeated calls keep adding fields to the same multipart body.
	 */
	protected void initMultiPartRequest() {
		if (mpart == null) {
			mpart = new FormDataMultiPart();
		}
	}

	private String path;

	public String getRequestPath() {
		return (path);
	}

	@Override
	public void setRequestPath(String reqPath) {
		path = reqPath;
	}
}
