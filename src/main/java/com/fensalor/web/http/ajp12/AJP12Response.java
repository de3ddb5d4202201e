/*
 * AJP 1.2 response that redirects through a Location header.
 */
package com.fensalor.web.http.ajp12;

import com.fensalor.web.http.ajp.AJPResponse;

import java.io.IOException;

public final class AJP12Response extends AJPResponse {

	public AJP12Response(AJP12Protocol protocol) {
		super(protocol);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// Clears output, keeps status OK and sets an absolute Location, encoded by response, then
		// request, then ISO-8859-1 encoding, before closing.
		this.reset();
		this.setStatus(SC_OK);
		// Configure the encoding for the redirect part of the response
		String encoding = http.getResponseEncoding() == null ? http.request
				.getCharacterEncoding() : http.getResponseEncoding();
		this.setHeader("Location", makeAbsoluteURI(location,
				encoding == null ? "ISO-8859-1" : encoding));
		this.close();
	}
}
