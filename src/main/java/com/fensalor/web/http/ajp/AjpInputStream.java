/*
 * Buffered input adding AJP field decoding; subclasses define string reading.
 */
package com.fensalor.web.http.ajp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AjpInputStream extends BufferedInputStream {
	public AjpInputStream(InputStream in) {
		super(in);
	}

	public AjpInputStream(InputStream in, int size) {
		super(in, size);
	}

	/**
	 * Big-endian unsigned 16-bit read: bytes 0x01, 0x02 give 258; a -1 from either read makes the
	 * OR negative, raising EOFException.
	 */
	public int readInt() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (ch1 << 8) + ch2;
	}

	public abstract String readString(String def) throws IOException;
}
