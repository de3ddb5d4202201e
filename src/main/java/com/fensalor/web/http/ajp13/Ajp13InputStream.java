package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.ajp.AjpInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input of an AJP 1.3 connection. Strings are a two-byte length, the bytes and a NUL;
 * the length 0xFFFF stands for null. The stream counts the bytes read from it.
 */
public final class Ajp13InputStream extends AjpInputStream {
	private long position;
	private String encoding = "ISO-8859-1";

	public Ajp13InputStream(InputStream in) {
		super(in, 8 * 1024);
	}

	void setEncoding(String encoding) {
		if (encoding != null)
			this.encoding = encoding;
	}

	long getPosition() {
		return position;
	}

	public synchronized int read() throws IOException {
		int c = super.read();
		if (c != -1)
			position++;
		return c;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	public synchronized long skip(long n) throws IOException {
		long k = super.skip(n);
		if (k > 0)
			position += k;
		return k;
	}

	void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public String readString(String def) throws IOException {
		int len = readInt();
		if (len == 0xFFFF)
			return def;
		byte[] bytes = new byte[len];
		readFully(bytes, 0, len);
		read(); // the NUL after the string
		return new String(bytes, encoding);
	}

	int readByte() throws IOException {
		int c = read();
		if (c < 0)
			throw new EOFException();
		return c;
	}
}
