/*
 * Speaks AJP 1.3 to a front web server: read() answers or skips control packets until a
 * FORWARD_REQUEST arrives, then fills the inherited request fields from it. The body is pulled
 * lazily through BodyInputStream, which asks for each later data packet with GET_BODY_CHUNK. The
 * response goes out as a SEND_HEADERS packet built by Packet, chunks from sendBodyChunk and one
 * END_RESPONSE from sendFinished. sendFinished first drains any body packet the front sent, so the
 * next read() starts on a packet. The input stream and bodyStart are shared by all of these.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.server.VMOptions;
import com.fensalor.web.container.Response;
import com.fensalor.web.http.HttpInputStream;
import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.ajp.AJPConnection;
import com.fensalor.web.http.ajp.AJPEndpoint;
import com.fensalor.web.http.ajp.AJPProtocol;
import com.fensalor.web.http.ajp.AjpInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * The Apache JServ Protocol 1.3 (mod_jk): a FORWARD_REQUEST packet carries the request line,
 * the headers and attributes; the body comes in data packets, the first unasked when the length
 * is known and the others after GET_BODY_CHUNK. The response is sent as SEND_HEADERS, SEND_BODY_CHUNK packets and
 * END_RESPONSE.
 */
public final class AJP13Protocol extends AJPProtocol {
	// packets from the web server
	private static final int FORWARD_REQUEST = 2;
	private static final int SHUTDOWN = 7;
	private static final int CPING = 10;
	// packets to the web server
	private static final int SEND_BODY_CHUNK = 3;
	private static final int SEND_HEADERS = 4;
	private static final int END_RESPONSE = 5;
	private static final int GET_BODY_CHUNK = 6;
	private static final int CPONG_REPLY = 9;

	/**
	 * Size asked for in GET_BODY_CHUNK: 8186, which sendGetBodyChunk writes high byte first as 31
	 * then 250.
	 */
	private static final int MAX_READ_SIZE = 8 * 1024 - 6;

	/**
	 * Indexed by the method code byte of FORWARD_REQUEST; code 0 and codes past the end give a
	 * null method.
	 */
	private static final String[] METHODS = {
		null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "PROPFIND",
		"PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT",
		"VERSION-CONTROL", "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE",
		"UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY"
	};

	/**
	 * Indexed by the low byte of a header code whose high byte is 0xA0; for example 0xA00B names
	 * Host.
	 */
	private static final String[] REQUEST_HEADERS = {
		null, "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",
		"Authorization", "Connection", "Content-Type", "Content-Length", "Cookie",
		"Cookie2", "Host", "Pragma", "Referer", "User-Agent"
	};

	/**
	 * Searched by headerCode so that known response headers go out as 0xA000 plus their index,
	 * such as 0xA003 for Content-Length.
	 */
	private static final String[] RESPONSE_HEADERS = {
		null, "Content-Type", "Content-Language", "Content-Length", "Date", "Last-Modified",
		"Location", "Set-Cookie", "Set-Cookie2", "Servlet-Engine", "Status", "WWW-Authenticate"
	};

	private Ajp13InputStream ain;
	/**
	 * Stream position just after the FORWARD_REQUEST packet, -1 until one is read; comparing it
	 * with the current position tells whether anything has read past the request since.
	 */
	private long bodyStart = -1;
	/**
	 * Makes sendFinished send END_RESPONSE at most once.
	 */
	private boolean sentFinished;

	public AJP13Protocol(AJPConnection conn) {
		super(conn);
	}

	public void read(AjpInputStream in) throws IOException {
		ain = (Ajp13InputStream) in;
		// The VM-wide AJP encoding wins over the endpoint's URI encoding; when both are null the
		// stream keeps its ISO-8859-1 default.
		String enc = VMOptions.getAjpEncoding();
		if (enc == null && connection.getEndpoint() instanceof AJPEndpoint)
			enc = ((AJPEndpoint) connection.getEndpoint()).getURIEncoding();
		ain.setEncoding(enc);
		// Control packets are handled here and unknown ones skipped, so only a request packet
		// returns to the caller.
		for (;;) {
			int magic = ain.readInt();
			if (magic != 0x1234)
				throw new IOException("Invalid AJP13 packet: " + Integer.toHexString(magic));
			int len = ain.readInt();
			// The packet length counts this type byte, so the default branch skips the remaining
			// len - 1 bytes.
			int type = ain.readByte();
			switch (type) {
			case FORWARD_REQUEST:
				readForwardRequest();
				bodyStart = ain.getPosition();
				return;
			case CPING:
				OutputStream out = connection.getOutputStream();
				// Reply length 1: just the CPONG_REPLY type byte.
				out.write(new byte[] { 'A', 'B', 0, 1, CPONG_REPLY });
				out.flush();
				break;
			case SHUTDOWN:
				throw new java.io.EOFException("AJP13 shutdown");
			default:
				for (int i = 1; i < len; i++)
					ain.readByte();
				break;
			}
		}
	}

	private void readForwardRequest() throws IOException {
		// An out-of-range code leaves the method null; a stored_method attribute below can still
		// replace it.
		int m = ain.readByte();
		requestMethod = m > 0 && m < METHODS.length ? METHODS[m] : null;
		setProtocol(ain.readString("HTTP/1.1"));
		requestURI = ain.readString("/");
		remoteAddr = ain.readString(null);
		// A missing remote host falls back to the address string.
		remoteHost = ain.readString(remoteAddr);
		serverName = ain.readString(null);
		serverPort = ain.readInt();
		if (ain.readByte() != 0) {
			isSecure = true;
			scheme = "https";
		}
		int n = ain.readInt();
		for (int i = 0; i < n; i++) {
			int code = ain.readInt();
			String name;
			// A code with high byte 0xA0 indexes REQUEST_HEADERS; any other code is the byte
			// length of a literal name, which is followed by a NUL.
			if ((code & 0xFF00) == 0xA000) {
				int idx = code & 0xFF;
				name = idx < REQUEST_HEADERS.length ? REQUEST_HEADERS[idx] : null;
			} else {
				byte[] b = new byte[code];
				ain.readFully(b, 0, code);
				ain.read();
				name = new String(b, "ISO-8859-1");
			}
			// The value is read even when the name is unknown, keeping the stream aligned; such a
			// header is then dropped.
			String value = ain.readString("");
			if (name != null)
				requestHeaders.addHeader(name, value);
		}
		for (;;) {
			int attr = ain.readByte();
			if (attr == 0xFF)
				break;
			switch (attr) {
			case 0x05: // query_string
				requestQuery = ain.readString(null);
				break;
			case 0x07: // ssl_cert
				setCertificate(ain.readString(null));
				break;
			case 0x08: // ssl_cipher
				request.setAttribute("javax.servlet.request.cipher_suite", ain.readString(null));
				break;
			case 0x09: // ssl_session
				request.setAttribute("javax.servlet.request.ssl_session_id", ain.readString(null));
				break;
			case 0x0A: // req_attribute
				String name = ain.readString(null);
				String value = ain.readString(null);
				// Attributes under the java., javax. and sun. prefixes are ignored; only the SSL
				// cases above set javax.servlet attributes.
				if (name != null && !name.startsWith("java.") && !name.startsWith("javax.")
						&& !name.startsWith("sun."))
					request.setAttribute(name, value);
				break;
			case 0x0B: // ssl_key_size
				request.setAttribute("javax.servlet.request.key_size", new Integer(ain.readInt()));
				break;
			case 0x0D: // stored_method
				requestMethod = ain.readString(requestMethod);
				break;
			default: // context, servlet_path, remote_user, auth_type, jvm_route, secret
				ain.readString(null);
				break;
			}
		}
		// Without a Host header one is built from server name and port: web1 and 8009 give
		// web1:8009.
		if (requestHeaders.getHeader("Host") == null && serverName != null)
			requestHeaders.addHeader("Host", serverName + ":" + serverPort);
	}

	/**
	 * Parses the PEM text as X.509 certificates into the certificate-chain attribute; empty input
	 * or a parse failure sets nothing.
	 */
	private void setCertificate(String pem) {
		if (pem == null || pem.length() == 0)
			return;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<?> certs = cf.generateCertificates(
				new ByteArrayInputStream(pem.getBytes("ISO-8859-1")));
			request.setAttribute("javax.servlet.request.X509Certificate",
				certs.toArray(new X509Certificate[certs.size()]));
		} catch (Exception ex) {
			// not a certificate: no attribute
		}
	}

	//-------------------------------------------------------------------
	// request body

	public HttpInputStream getHttpInputStream() throws IOException {
		if (input == null) {
			input = new BodyInputStream();
		}
		return input;
	}

	/**
	 * Asks the web server for the next packet of the request body.
	 */
	public void sendGetBodyChunk() throws IOException {
		OutputStream out = connection.getOutputStream();
		out.write(new byte[] { 'A', 'B', 0, 3, GET_BODY_CHUNK,
			(byte) (MAX_READ_SIZE >> 8), (byte) MAX_READ_SIZE });
		out.flush();
	}

	// The request body out of the data packets; more are asked for as they are read.
	private final class BodyInputStream extends HttpInputStream {
		private long left;        // body bytes not read yet; -1: unknown
		/**
		 * Bytes of the current data packet still unread; 0 means the next read starts a new
		 * packet.
		 */
		private int chunkLeft;
		private boolean first;    // the web server sends the first packet unasked
		private boolean eof;

		BodyInputStream() {
			super(ain, AJP13Protocol.this);
			left = requestHeaders.getLongHeader("Content-Length");
			// A zero length, or no length on a request that is not chunked, means there is no body
			// packet to read.
			if (left == 0 || (left < 0 && !isChunkedTransfer()))
				eof = true;
			first = left > 0; // not so for a chunked body: all of it is asked for
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (eof)
				return -1;
			// Starting a packet: request it unless it is the unasked first one, then read its
			// header; a length of 0 or an inner size of 0 ends the body.
			if (chunkLeft == 0) {
				if (!first)
					sendGetBodyChunk();
				first = false;
				int magic = ain.readInt();
				if (magic != 0x1234)
					throw new IOException("Invalid AJP13 body packet");
				int plen = ain.readInt();
				chunkLeft = plen == 0 ? 0 : ain.readInt();
				if (chunkLeft == 0) {
					eof = true;
					return -1;
				}
			}
			// Never reads past the current packet, so the next packet's header is not taken as
			// data.
			int n = ain.read(b, off, Math.min(len, chunkLeft));
			if (n <= 0)
				throw new java.io.EOFException();
			chunkLeft -= n;
			// With a known length the body ends at its last byte, so no further GET_BODY_CHUNK is
			// sent: Content-Length 10000 with a first packet of 8186 bytes leaves 1814 and one
			// more packet to ask for.
			if (left > 0) {
				left -= n;
				if (left == 0 && chunkLeft == 0)
					eof = true;
			}
			return n;
		}

		public int available() throws IOException {
			return eof ? 0 : Math.min(chunkLeft, ain.available());
		}

		// Only the packet already sent is read: after END_RESPONSE no more may be asked for.
		public boolean skipRemaining() {
			if (first && ain.getPosition() != bodyStart) {
				eof = true; // the raw packets were read by the caller
				return true;
			}
			try {
				// Consumes the unasked first packet; the loop then drains the current packet
				// without asking for another, since chunkLeft stays above 0 there.
				if (!eof && first)
					read(new byte[MAX_READ_SIZE], 0, MAX_READ_SIZE);
				while (chunkLeft > 0 && read(new byte[chunkLeft], 0, chunkLeft) > 0)
					;
			} catch (IOException ex) {
				return false;
			}
			eof = true;
			return true;
		}
	}

	//-------------------------------------------------------------------
	// response

	public boolean canChunkTransfer() {
		// The packets frame the body, so HTTP chunked encoding is never used.
		return false;
	}

	public boolean canHttpKeepAlive(boolean clientWantsKeepAlive) {
		// Reuse is signalled by the flag byte in END_RESPONSE, and the header hook below adds no
		// headers.
		return true;
	}

	protected void setHttpKeepAliveResponseHeaders() {
	}

	protected Response createResponse() {
		return new AJP13Response(this);
	}

	protected HttpOutputStream createHttpOutputStream(OutputStream out) {
		return new Ajp13OutputStream(this, out);
	}

	protected void sendHeaders() throws IOException {
		fixResponseHeaders();
		Packet p = new Packet();
		p.writeByte(SEND_HEADERS);
		p.writeInt(responseStatus);
		p.writeString(getStatusPhrase(responseStatus));
		Collection<MimeHeader> headers = responseHeaders.getAll();
		// Null slots are counted out first because the count is written before the headers.
		int n = 0;
		for (MimeHeader h : headers)
			if (h != null)
				n++;
		p.writeInt(n);
		for (MimeHeader h : headers) {
			if (h == null)
				continue;
			int code = headerCode(h.getName());
			if (code > 0)
				p.writeInt(0xA000 | code);
			else
				p.writeString(h.getName());
			p.writeString(h.getValue());
		}
		p.send(connection.getOutputStream());
	}

	private static int headerCode(String name) {
		// Case is ignored; index 0 is skipped since it is null, and 0 means the name has no code.
		for (int i = 1; i < RESPONSE_HEADERS.length; i++)
			if (RESPONSE_HEADERS[i].equalsIgnoreCase(name))
				return i;
		return 0;
	}

	/**
	 * Sends a part of the body as a SEND_BODY_CHUNK packet.
	 */
	void sendBodyChunk(OutputStream out, byte[] b, int off, int len) throws IOException {
		// The length counts the type byte, the two-byte size and the trailing NUL, so 100 data
		// bytes give 104; only the low 16 bits of each length are written.
		int plen = len + 4;
		out.write(new byte[] { 'A', 'B', (byte) (plen >> 8), (byte) plen, SEND_BODY_CHUNK,
			(byte) (len >> 8), (byte) len });
		out.write(b, off, len);
		out.write(0);
	}

	/**
	 * Ends the response with END_RESPONSE. A body packet that the web server sent and nobody
	 * read is read first, so that the next request starts at its packet.
	 */
	void sendFinished() throws IOException {
		if (sentFinished)
			return;
		sentFinished = true;
		// A body stream in use is drained; otherwise a positive Content-Length with nothing read
		// past the request means an unread first packet, and a stream is made just to drain it.
		if (input != null) {
			input.skipRemaining();
		} else if (ain != null && ain.getPosition() == bodyStart
				   && requestHeaders.getLongHeader("Content-Length") > 0) {
			getHttpInputStream().skipRemaining();
		}
		OutputStream out = connection.getOutputStream();
		// Length 2: the type byte and a reuse flag taken from keepAlive.
		out.write(new byte[] { 'A', 'B', 0, 2, END_RESPONSE, (byte) (keepAlive ? 1 : 0) });
		out.flush();
	}

	// An outgoing packet: 'A' 'B', two-byte length, payload.
	private final class Packet {
		private ByteArrayOutputStream buf = new ByteArrayOutputStream(256);

		void writeByte(int b) {
			buf.write(b);
		}

		/**
		 * Two bytes, high first: 200 becomes 0x00 0xC8.
		 */
		void writeInt(int i) {
			buf.write((i >> 8) & 0xFF);
			buf.write(i & 0xFF);
		}

		void writeString(String s) throws IOException {
			if (s == null) {
				// Matches the 0xFFFF that Ajp13InputStream.readString turns into its default.
				writeInt(0xFFFF);
				return;
			}
			byte[] b = s.getBytes("ISO-8859-1");
			// The length leaves out the trailing NUL: "OK" becomes 00 02 'O' 'K' 00.
			writeInt(b.length);
			buf.write(b);
			buf.write(0);
		}

		void send(OutputStream out) throws IOException {
			int len = buf.size();
			out.write(new byte[] { 'A', 'B', (byte) (len >> 8), (byte) len });
			buf.writeTo(out);
		}
	}
}
