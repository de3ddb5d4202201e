/*
 * Reads AJP 1.2 length-prefixed strings.
 */
package com.fensalor.web.http.ajp12;

import com.fensalor.web.http.ajp.AjpInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Ajp12InputStream extends AjpInputStream {
	public Ajp12InputStream(InputStream in) {
		super(in);
	}

	public Ajp12InputStream(InputStream in, int size) {
		super(in, size);
	}

	public String readString(String def) throws IOException {
		int len = readInt();
		// Length 0xFFFF marks an absent field and yields def; length 0 gives an empty string.
		if (len == 0xFFFF)
			return def;

		// Read into a buffer.
		byte[] bytes = new byte[len];
		int pos = 0;
		// Loops because read may return fewer bytes than asked.
		while (pos < len) {
			int n = read(bytes, pos, len - pos);
			if (n < 0)
				throw new EOFException();
			pos += n;
		}

		// Decoded in the platform default charset.
		return new String(bytes);
	}
}
