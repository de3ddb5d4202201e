/*
 * Base for AJP protocol handlers; subclasses parse a request from an AjpInputStream in read.
 */
package com.fensalor.web.http.ajp;

import com.fensalor.web.http.HttpProtocol;

import java.io.IOException;

public abstract class AJPProtocol extends HttpProtocol {
	public static final int AJP_1_2 = AJP_VERSION(1, 2);
	public static final int AJP_1_3 = AJP_VERSION(1, 3);
	public static final int AJP_1_4 = AJP_VERSION(1, 4);

	/**
	 * Packs 1.3 as 1000*1+3 = 1003; the two decoders below recover 1 and 3 by division and
	 * remainder.
	 */
	public static final int AJP_VERSION(int major, int minor) {
		return 1000 * major + minor;
	}

	public static final int AJP_MAJOR_VERSION(int version) {
		return version / 1000;
	}

	public static final int AJP_MINOR_VERSION(int version) {
		return version % 1000;
	}

	public AJPProtocol(AJPConnection conn) {
		super(conn);
	}

	public abstract void read(AjpInputStream in) throws IOException;
}
