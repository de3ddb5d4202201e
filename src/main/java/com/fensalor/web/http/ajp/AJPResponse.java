/*
 * Common base for AJP responses, tied to the creating AJPProtocol.
 */
package com.fensalor.web.http.ajp;

import com.fensalor.web.container.Response;

public abstract class AJPResponse extends Response {

	public AJPResponse(AJPProtocol protocol) {
		super(protocol);
	}
}
