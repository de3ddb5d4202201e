package com.fensalor.net;

import com.fensalor.util.Pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Adapts a SocketChannel to the socket interface, providing streams
 * that read from and write to the channel.
 */
public final class SocketAdaptor extends SocketDelegate {
	private final SocketChannel sc;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Data read ahead through the input buffer. It is handed out first by
	 * read() before reading from the channel again.
	 */
	private ByteBuffer lookahead;
	private InputBuffer inputBuffer;
	/**
	 * Shared by all adaptors; every buffer it holds comes from
	 * getDirectByteBuffer(InputBuffer.LOOKAHEAD_LIMIT).
	 */
	private static Pool<ByteBuffer> bufferPool = new Pool<ByteBuffer>(20);

	public SocketAdaptor(SocketChannel sc) {
		super(sc.socket());
		this.sc = sc;
	}

	public SocketChannel getChannel() {
		return sc;
	}

	public InputStream getInputStream() throws IOException {
		if (!sc.isOpen())
			throw new SocketException("Socket is closed");
		if (!sc.isConnected())
			throw new SocketException("Socket is not connected");
		if (inputStream == null)
			inputStream = new SocketInputStream();
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (!sc.isOpen())
			throw new SocketException("Socket is closed");
		if (!sc.isConnected())
			throw new SocketException("Socket is not connected");
		if (outputStream == null)
			outputStream = new SocketOutputStream();
		return outputStream;
	}

	InputBuffer getInputBuffer() {
		synchronized (this) {
			if (inputBuffer == null) {
				// lookahead and inputBuffer are created together here, and read() drops both once
				// lookahead is drained.
				lookahead = getDirectByteBuffer(InputBuffer.LOOKAHEAD_LIMIT);
				inputBuffer = new ChannelInputBuffer(lookahead);
			}
			return inputBuffer;
		}
	}

	/**
	 * Reads the buffered lookahead data first, then reads from the channel
	 * if there is still room in the destination buffer.
	 */

	public int read(ByteBuffer dst) throws IOException {
		int nread = 0;
		synchronized (this) {
			if (lookahead != null) {
				int pos = lookahead.position();
				int limit = lookahead.limit();
				int rem = lookahead.remaining();
				nread = Math.min(dst.remaining(), rem);

				// Narrows the limit so put copies no more than dst can take; put would otherwise
				// throw BufferOverflowException.
				if (pos + nread < limit)
					lookahead.limit(pos + nread);

				if (nread > 0)
					dst.put(lookahead);

				// Advance past the copied bytes and restore the limit
				lookahead.position(pos + nread);
				lookahead.limit(limit);

				// Once drained, the buffer goes back to the pool, and the next getInputBuffer call
				// builds a new pair.
				if (pos + nread >= limit) {
					releaseDirectByteBuffer(lookahead);
					lookahead = null;
					inputBuffer = null;
				}
			}
		}

		// A blocking channel is read only when the lookahead gave nothing, or a request that fits
		// in the lookahead would wait for bytes the client never sends.
		if (dst.hasRemaining() && (nread == 0 || !sc.isBlocking())) {
			int n = sc.read(dst);
			// A channel result of -1 or 0 is added only if the lookahead gave nothing. So 5
			// buffered bytes followed by end of stream return 5, and -1 comes on the next call.
			if (n > 0 || nread == 0)
				nread += n;
		}

		return nread;
	}

	/**
	 * Errors become -1 rather than an exception; SocketOutputStream turns -1 back into
	 * IOException.
	 */
	public int write(ByteBuffer src) throws IOException {
		try {
			return sc.write(src);
		} catch (IOException ioe) {
			return -1;
		}
	}

	public final boolean isRegistered() {
		return sc.isRegistered();
	}

	public final SelectionKey keyFor(Selector sel) {
		return sc.keyFor(sel);
	}

	public final SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		return sc.register(sel, ops, att);
	}

	public final boolean isBlocking() {
		return sc.isBlocking();
	}

	public final Object blockingLock() {
		return sc.blockingLock();
	}

	public final void configureBlocking(boolean block) throws IOException {
		sc.configureBlocking(block);
	}

	private static ByteBuffer getDirectByteBuffer(int capacity) {
		ByteBuffer buf = bufferPool.get();
		if (buf != null) {
			// Checked only when assertions are enabled.
			assert (buf.capacity() == capacity);
		} else {
			buf = ByteBuffer.allocateDirect(capacity);
		}
		return buf;
	}

	private static void releaseDirectByteBuffer(ByteBuffer buf) {
		bufferPool.put(buf);
	}

	/**
	 * Input stream reading from this socket's channel.
	 */
	private class SocketInputStream extends InputStream {
		private ByteBuffer lastBuffer = null;
		private byte[] lastArray = null;
		private byte[] singleByte = null;

		public synchronized int read() throws IOException {
			if (singleByte == null)
				singleByte = new byte[1];
			int n = read(singleByte);
			// A zero-byte read, which a non-blocking channel can return, is also reported as -1.
			if (n == 1)
				return singleByte[0] & 0xff;
			return -1;
		}

		public synchronized int read(byte[] b, int off, int len)
				throws IOException {
			if (b == null)
				throw new NullPointerException();
			// The OR is negative if any term is negative. This catches a negative off or len,
			// overflow of off+len, and ranges past the array end.
			if ((off | len | (off + len) | (b.length - off) | (b.length - (off + len))) < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return 0;

			// The wrapper for the last array is reused, with limit and then position reset on
			// every call, so an offset past the last call's limit is taken.
			ByteBuffer buffer = lastArray == b ? lastBuffer : ByteBuffer
					.wrap(b);
			buffer.limit(Math.min(off + len, buffer.capacity()));
			buffer.position(off);
			lastBuffer = buffer;
			lastArray = b;

			return SocketAdaptor.this.read(buffer);
		}

		/**
		 * Closing either stream closes the whole socket.
		 */
		public void close() throws IOException {
			SocketAdaptor.this.close();
		}
	}

	/**
	 * Output stream writing to this socket's channel.
	 */
	private class SocketOutputStream extends OutputStream {
		private ByteBuffer lastBuffer = null;
		private byte[] lastArray = null;
		private byte[] singleByte = null;

		public synchronized void write(int b) throws IOException {
			if (singleByte == null)
				singleByte = new byte[1];
			singleByte[0] = (byte) b;
			write(singleByte);
		}

		public synchronized void write(byte[] b, int off, int len)
				throws IOException {
			if (b == null)
				throw new NullPointerException();
			if ((off | len | (off + len) | (b.length - off) | (b.length - (off + len))) < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return;

			ByteBuffer buf = lastArray == b ? lastBuffer : ByteBuffer.wrap(b);
			buf.limit(Math.min(off + len, buf.capacity()));
			buf.position(off);
			lastBuffer = buf;
			lastArray = b;

			// Repeats until the channel has accepted all len bytes.
			do {
				int n = SocketAdaptor.this.write(buf);
				if (n == -1)
					throw new IOException("IO Error.");
				len -= n;
			} while (len > 0);
		}

		public void close() throws IOException {
			SocketAdaptor.this.close();
		}
	}
}
