/*
 * Callback target used by a connector while one request is relayed to a backend. handleNeedData
 * pulls the request body from the client, handleResponse copies status and headers, and handleData
 * writes response body bytes back to the client. handleSessionData records the session id and
 * data, which the balancer reads back through the package getters. Each instance serves one
 * request but borrows the connection's shared buffer.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.acp.ACPConnectorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Fensalor Connector protocol handler for load balancer distributing.
 *
 */
final class LoadBalancerConnectorHandler implements ACPConnectorHandler {
	private HttpProtocol _http;
	private byte[] _buffer;
	private String _remoteSessionId;
	private byte[] _remoteSessionData;

	LoadBalancerConnectorHandler(HttpProtocol http, byte[] buffer) {
		this._http = http;
		this._buffer = buffer;
	}

	public void handleNeedData(ACPConnector conn) throws IOException {
		// A read of 0 or -1 bytes ends the body with sendFinished; otherwise it sends at most the
		// buffer's length.
		int len = ((InputStream) this._http.getHttpInputStream()).read(this._buffer);
		if(len > 0)
			conn.sendData(this._buffer, 0, len);
		else
			conn.sendFinished();
	}

	public void handleResponse(ACPConnector conn, MimeHeaders headers) {
		for(MimeHeader hdr : headers.getAll()) {
			if(hdr == null) continue;
			String name = hdr.getName();
			String value = hdr.getValue();
			if(name.equalsIgnoreCase("Status")) {
				// A status line such as "404 Not Found" is cut to "404"; a non-numeric value
				// throws NumberFormatException out of this method.
				int pos = value.indexOf(' ');
				if(pos != -1)
					value = value.substring(0, pos);
				_http.setResponseStatus(Integer.parseInt(value));
			} else if(name.equalsIgnoreCase("Content-Length")) {
				_http.setResponseLength(Integer.parseInt(value));
			} else if(name.equalsIgnoreCase("Content-Type")) {
				_http.setResponseType(value);
			} else {
				// Any other header is passed through with its name and value unchanged.
				_http.responseHeaders.addHeader(name, value);
			}
		}
	}

	public void handleSessionData(
		ACPConnector conn, String sid, byte[] data, int off, int len) throws IOException {
			this._remoteSessionId = sid;
			// The bytes are copied so the caller may reuse its array; a later call replaces the
			// earlier id and data.
			this._remoteSessionData = new byte[len];
			System.arraycopy(data, off, this._remoteSessionData, 0, len);
	}

	String getRequestedSessionId() {
		return this._http.request.getRequestedSessionId();
	}

	String getRemoteSessionId() {
		return this._remoteSessionId;
	}

	byte[] getRemoteSessionData() {
		return this._remoteSessionData;
	}

	public void handleData(ACPConnector conn, byte[] data, int off, int len) throws IOException {
		((OutputStream) this._http.getHttpOutputStream()).write(data, off, len);
	}
	
	public HttpProtocol getHttpProtocol() {
	    return this._http;
	}
}
