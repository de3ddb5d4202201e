/*
 * Parses one AJP 1.2 request from tagged records into the inherited request fields and writes the
 * response head as CGI-style text; read loops until an end tag or a server signal.
 */
package com.fensalor.web.http.ajp12;

import com.fensalor.web.container.Response;
import com.fensalor.web.http.ajp.AJPConnection;
import com.fensalor.web.http.ajp.AJPProtocol;
import com.fensalor.web.http.ajp.AjpInputStream;

import java.io.EOFException;
import java.io.IOException;

public final class AJP12Protocol extends AJPProtocol {

	public AJP12Protocol(AJPConnection conn) {
		super(conn);
	}

	public void read(AjpInputStream in) throws IOException {
		String query_string = null;

		while (true) {
			switch (in.read()) {
			case -1:
				throw new EOFException("Stream closed prematurely");

			case 0:
				// Padding; ignore
				break;

			// Fields arrive in a fixed order, so each skipped readString keeps the later ones
			// aligned; removing one shifts every field after it.
			case 1:
				// fields not used by this container are read and skipped
				in.readString(null);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				query_string = in.readString(null);
				remoteAddr = in.readString(null);
				// An absent host falls back to the address just read.
				remoteHost = in.readString(remoteAddr);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				requestMethod = in.readString("GET");
				requestURI = in.readString("");
				// A query such as a=1 turns /x into /x?a=1; blank queries are not appended.
				if (query_string != null && query_string.trim().length() > 0) {
					requestURI += '?' + query_string;
				}
				in.readString(null);
				in.readString(null);
				serverName = in.readString("");
				// A non-numeric port string makes parseInt throw NumberFormatException; an absent
				// one gives 80.
				serverPort = Integer.parseInt(in.readString("80"));
				String protocol = in.readString(null);
				setProtocol(protocol);
				in.readString(null);
				in.readString(null);
				in.readString(null);
				break;
			case 3: // request headers
				String name = in.readString(null);
				String value = in.readString("");
				requestHeaders.addHeader(name, value);
				break;
			case 4:
			case 0xFF: // end of request headers
				return;

			// A signal ends read without filling a request; code 0 is answered with a zero byte
			// before closing.
			case 0xFE: // handle signals from web server
				int code = in.read();

				if (code == 0) {
					// acknowledge the signal and close the connection
					try {
						connection.getOutputStream().write(0);
						connection.close();
					} catch (IOException e) {
					}
				} else {
					// any other signal closes the connection and is ignored
					try {
						connection.close();
					} catch (IOException e) {
					}
					System.err.println("Ignored signal: " + code);
				}
				return;
			default:
				throw new IOException("Stream broken");
			}
		}
	}

	/**
	 * Both keep-alive checks return false, reporting no reuse of the connection after a response.
	 */
	public boolean canHttpKeepAlive(boolean clientWantsKeepAlive) {
		return false;
	}

	public boolean canKeepAlive() {
		return false;
	}

	protected void setHttpKeepAliveHeaders() {
	}

	@Override
	protected void sendHeaders() throws IOException {
		fixResponseHeaders();
		// Builds Status: 200 OK, CRLF, the headers, then a blank CRLF, encoded in the platform
		// charset.
		String s = "Status: " + responseStatus + " "
				+ getStatusPhrase(responseStatus) + "\r\n";
		s += responseHeaders.toString();
		s += "\r\n";
		byte[] data = s.getBytes();
		connection.getOutputStream().write(data);
	}

	@Override
	protected Response createResponse() {
		return new AJP12Response(this);
	}
}
