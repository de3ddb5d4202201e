/*
 * Turns each incoming HTTP request into a flat set of CGI-style variables and hands them to the
 * balancer. The variables are the method, URI, query, scheme, server and remote address, the
 * client certificate chain, and every request header prefixed with HTTP_. The balancer also gets a
 * new connector handler per request, which pulls the request body from, and writes the response
 * to, this same HttpProtocol. An IOException from the balancer becomes a 503 reply.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.util.Hex;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.MimeHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;

import javax.servlet.http.HttpServletResponse;

public class LoadBalancerConnectionHandler extends ConnectionHandler{

	private LoadBalancer	_balancer;
	
	/**
	 * One array per connection, handed to every request's connector handler as its body read
	 * buffer, so a single forwarded chunk is at most 8192 bytes.
	 */
	private byte[]	_buffer = new byte[8192];
	
	public LoadBalancerConnectionHandler(ConnectionManager connMgr, 
										 Connection conn, 
										 LoadBalancer balancer) {
		super(connMgr, conn);
		this._balancer = balancer;
		// The inherited encoding field takes the balancer's URI encoding setting.
		this.encoding = balancer.getURIEncoding();
	}
	
	protected void service(HttpProtocol http) throws IOException {
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("REQUEST_METHOD", http.requestMethod);
		headers.addHeader("REQUEST_URI", http.requestURI);
		if(http.requestQuery != null) {
			// The query string is forwarded as received, still URL-encoded.
			headers.addHeader("QUERY_STRING", 
				http.requestQuery);
		}
		if(http.scheme != null)
			headers.addHeader("SERVER_SCHEME", http.scheme);
		if(http.protocol != null)
			headers.addHeader("SERVER_PROTOCOL", http.protocol);
		if (http.serverName != null)
			headers.addHeader("SERVER_NAME", http.serverName);
		// -1 marks an unknown port, in which case no SERVER_PORT is sent.
		if(http.serverPort != -1)
			headers.addIntHeader("SERVER_PORT", http.serverPort);
		if (http.getRemoteAddr() != null) {
			headers.addHeader("REMOTE_ADDR", http.getRemoteAddr());
			// REMOTE_HOST repeats the address, since no name lookup is done.
			headers.addHeader("REMOTE_HOST", http.getRemoteAddr());
			headers.addHeader("REMOTE_PORT", String.valueOf(http.getRemotePort()));
		}

		// The container sets this attribute only when the client presented certificates, so null
		// means no client certificate.
		Certificate[] certs = (Certificate[])http.request.getAttribute(
				"javax.servlet.request.X509Certificate");
		if(certs != null) {
			String text = encodeCertChain(certs);
			// Null means a certificate failed to encode, and the variable is then left out.
			if(text != null)
				headers.addHeader("CLIENT_CERTIFICATE", text);
		}
		
		// Add request headers.
		for(MimeHeader hdr : http.requestHeaders.getAll()) {
			if(hdr == null) continue;
			String name = hdr.getName();
			String value = hdr.getValue();
			// Chunked transfer encoding is not forwarded.
			if(name.compareTo("Transfer-Encoding") == 0 && value.compareTo("chunked") == 0)
				continue;
			// The skip above is case-sensitive on name and value, and names keep their case, e.g.
			// "Content-Type" becomes "HTTP_Content-Type".
			headers.addHeader("HTTP_".concat(name), value);
		}

		try {
				// Create the connector handler.
			LoadBalancerConnectorHandler lbConnHndlr = new LoadBalancerConnectorHandler(
						http, this._buffer);
			_balancer.processRequest(headers, lbConnHndlr);
		} catch(IOException e) {
			http.response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // service unavailable
		}
	}

	/**
	 * Writes each certificate as a 3-byte big-endian length followed by its encoded bytes, then
	 * hex-encodes the whole buffer. For example, a 1200-byte certificate is prefixed with 00 04
	 * B0.
	 */
	private String encodeCertChain(Certificate[] certs) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			for(int i = 0; i < certs.length; i++) {
				byte[] b = certs[i].getEncoded();
				bao.write((b.length >>> 16) & 0xff);
				bao.write((b.length >>>  8) & 0xff);
				bao.write((b.length >>>  0) & 0xff);
				bao.write(b);
			}
		} catch(Exception e) {
			// Any encoding failure drops the whole chain rather than sending part of it.
			return null;
		}
		return Hex.toHexString(bao.toByteArray());
	}
}
