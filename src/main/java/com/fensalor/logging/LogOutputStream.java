package com.fensalor.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * An <code>LogOutputStream</code> is an OutputStream that
 * buffers the bytes written to it and, on flush, writes the
 * buffered text as a message to a Logger.
 */
public class LogOutputStream extends OutputStream {
    private java.util.logging.Logger logger;
    private Level level; 
    private ByteArrayOutputStream bout;
    private String encoding;

    /**
     * Create a LogOutputStream with the given Logger name and
     * logging level.
     *
     * @param name The name of the Logger to be used for
     *                     output.
     *
     * @param level The level with which logged as the messages.
     */
    public LogOutputStream(String name, Level level) {
	this(name, level, null);
    }

    /**
     * Create a LogOutputStream with the given Logger name and
     * logging level.
     *
     * @param name The name of the Logger to be used for
     *                     output.
     *
     * @param level The level with which logged as the messages.
     *
     * @param encoding The encoding name to decode the bytes.
     */
    public LogOutputStream(String name, Level level, String encoding) {
        this.logger = java.util.logging.Logger.getLogger(name);
        this.logger = java.util.logging.Logger.getLogger(name);
        this.level = level;
        bout = new ByteArrayOutputStream();
        this.encoding = encoding;
    }

    /**
     * Write the specified byte to the output stream.
     *
     * @param b the byte to be written.
     */
    public void write(int b) throws IOException {
	// Bytes written while the level is disabled are dropped, not buffered. They are not logged
	// even if the level is enabled before flush.
	if (logger.isLoggable(level)) {
	    bout.write(b);
        }
    }

    /**
     * Write the specified byte buffer to the output stream.
     *
     * @param b the byte array containing data.
     */
    public void write(byte[] b) throws IOException {
	if (logger.isLoggable(level)) {
	    bout.write(b, 0, b.length);
        }
    }

    /**
     * Write count bytes of the specified byte buffer starting at offset
     * off to the output stream
     *
     * @param b the byte array containing data
     * @param off the offset to start writing from
     * @param len the number of bytes to write
     */
    public void write(byte[] b, int off, int len) throws IOException {
	if (logger.isLoggable(level)) {
	    bout.write(b, off, len);
        }
    }

    /**
     * Flush the currently buffered data.
     */
    public void flush() throws IOException {
	// When disabled, the buffer is kept as is until a later flush.
	if (!logger.isLoggable(level)) {
	    return;
	}

	byte[] bytes = bout.toByteArray();
	bout.reset();

	int n = bytes.length;
	// Trailing line ends are removed. For "ok\r\n\r\n", n goes 6, 5, 4, 3, 2 and "ok" is logged. A
	// "\r" is removed only when a "\n" follows it.
	while (n > 0 && bytes[n - 1] == '\n') {
	    if (--n > 0 && bytes[n - 1] == '\r') {
	        --n;
            }
	}

	// A buffer holding only line ends logs nothing.
	if (n > 0) {
	    if (encoding == null) {
		// Without an encoding, the platform default charset decodes the bytes.
		logger.log(level, new String(bytes, 0, n));
	    } else {
		logger.log(level, new String(bytes, 0, n, encoding));
	    }
	}
    }

    /**
     * Flush the currently buffered data on close.
     */
    public void close() throws IOException {
	// Only flushes. The logger is not released.
	flush();
    }
}
