/*
 * Reads HTTP requests from a socket in non-blocking mode, driven by a reader thread, and hands
 * each complete request to a service thread. processInput reads into a pooled direct buffer and
 * moves status through IDLE, READ_REQUEST_LINE, READ_HEADER_LINE, READ_BODY and READY, resuming
 * where it stopped whenever more data arrives. On READY it cancels the selection key, makes the
 * socket blocking and passes the connection to the server. The service thread then calls
 * getNextRequest (READY to BUSY) and uses NIOInputStream and NIOOutputStream over the socket.
 * Finally it calls releaseRequest, which either returns to IDLE and parses leftover bytes or
 * aborts.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.DirectBufferPool;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.NIOConnection;
import com.fensalor.web.http.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * A connection with non-blocked I/O support.
 */
public class TCP_NIOConnection extends TCPConnection
        implements NIOConnection {

    private SocketAdaptor socket;
    private HttpReaderThread reader; // I/O reader
    /**
     * Pooled direct buffer holding bytes read but not yet consumed. It is returned to the pool
     * when empty and fetched again on demand.
     */
    private ByteBuffer inputBuffer; // input buffer
    /**
     * Set when a socket read returns -1. The connection is aborted once the buffered data has been
     * processed.
     */
    private boolean eof = false; // whether EOF has occurred
    // The current request
    private TCP_NIOProtocol currentRequest;
    // Error that occurred during request parsing. Will be propagated to the
    // Service thread if and when the read request is used by that thread.
    private HttpParserException parserException;
    private InputStream inStream;
    private OutputStream outStream;

    /**
     * processInput works only below READY and the service thread only in BUSY; the asserts check
     * these hand-offs.
     */
    private int status = IDLE; // connection status

    private static final int IDLE = 0, // idle state
            READ_REQUEST_LINE = 1, // HTTP request line
            READ_HEADER_LINE = 2, // Header lines
            READ_BODY = 3, // body data
            READY = 4, // request ready to be dispatched
            BUSY = 5, // taken by a Service thread
            CLOSED = 6; // connection is closed

    /**
     * Constructs a TCP_NIOConnection object.
     *
     * @param endpoint the endpoint
     * @param socket the socket
     * @param reader the reader thread
     */
    public TCP_NIOConnection(Endpoint endpoint, SocketAdaptor socket,
            HttpReaderThread reader) {
        super(endpoint);
        this.socket = socket;
        this.reader = reader;
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void abort() {
        // Repeated aborts do nothing, because cleanup clears socket.
        if (socket != null) {
            try {
                socket.close();
                manager.decrementConnectionCount();
            } catch (Exception e) {
                // If close throws, the count is not decremented, but finally still runs cleanup.
                return;
            } finally {
                cleanup();
            }
        }
    }

    private void cleanup() {
        status = CLOSED;
        socket = null;
        inStream = null;
        outStream = null;
        removeCurrentRequest();
        currentRequest = null;
        if (inputBuffer != null) {
            // Unlike releaseInputBuffer, this returns the buffer to the pool even when unread
            // bytes remain.
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    private ByteBuffer getInputBuffer() {
        if (inputBuffer == null) {
            inputBuffer = DirectBufferPool.getDirectBuffer();
            // Position and limit 0 mark the new buffer as empty, so processInput reads from the
            // socket first.
            inputBuffer.position(0).limit(0);
        }
        return inputBuffer;
    }

    private void releaseInputBuffer() {
        // A buffer with unread bytes is kept, because those bytes belong to the rest of this
        // request or to a following one.
        if (inputBuffer != null && !inputBuffer.hasRemaining()) {
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    /**
     * @see com.fensalor.web.http.NIOConnection#processInput(SelectionKey, boolean)
     */
    @Override
    public boolean processInput(SelectionKey key, boolean dispatch)
            throws IOException {
        assert !(status == READY || status == BUSY || status == CLOSED);
        ByteBuffer buf = getInputBuffer();
        // The socket is read only when every buffered byte is consumed. compact on an empty buffer
        // sets position 0 and limit to capacity, and flip then exposes just the new bytes.
        if (!buf.hasRemaining()) {
            buf.compact();
            socket.configureBlocking(false);
            int n = socket.read(buf);
            buf.flip();
            if (n == -1) { // EOF
                eof = true;
            } else if (n == 0) { // No data ready
                // With nothing to parse, the empty buffer goes back to the pool and the connection
                // waits for readiness again.
                releaseInputBuffer();
                // if the key is already in the selector and valid, no need
                // to add again
                if (key == null || !key.isValid())
                    reader.addConnection(this);
                return false;
            }
        }
        while (buf.hasRemaining()) {
            if (status == IDLE) { // new Request, first request or previous one
                                  // has been finished
                currentRequest = new TCP_NIOProtocol(this);
                setCurrentRequest(currentRequest);
                status = READ_REQUEST_LINE;
            }
            try {
                if (status == READ_REQUEST_LINE) {
                    if (!currentRequest.readRequestLine(buf)) {
                        break; // Need more data
                    }
                    status = READ_HEADER_LINE;
                }
                if (status == READ_HEADER_LINE) {
                    if (!currentRequest.readHeaderLines(buf)) {
                        break; // Need more data
                    }
                    status = READ_BODY;
                }
            } catch (HttpParserException ex) { // Error while parsing
                // Without a request the error cannot be reported, so the
                // connection is dropped.
                if (ex.request == null) {
                    abort();
                    return false;
                }
                // Otherwise the error is kept and the connection marked READY, skipping the body,
                // so getNextRequest throws the error in the service thread.
                parserException = ex;
                status = READY;
            }
            // Process body
            if (status == READ_BODY) {
                if (!currentRequest.getHttpInputStream().fillBuffer(buf)) {
                    break; // Need more data
                }
                status = READY;
            }
            if (status == READY) {
                // Leftover bytes, such as a pipelined next request, keep the buffer for
                // readChannel and for the next processInput call.
                releaseInputBuffer();
                // A null key means the call came from releaseRequest rather than from the
                // selector.
                if (key != null)
                    key.cancel();
                socket.configureBlocking(true);
                // With dispatch false the caller already owns the connection, so returning true
                // tells it a request is ready without going through the server.
                if (dispatch) {
                    Server server = getEndpoint().getServer();
                    if (server != null && server.isStarted()) {
                        server.handleConnection(this);
                    } else {
                        // Without a started server the request cannot be served, so the connection
                        // is dropped.
                        abort();
                    }
                }
                return true;
            }
        }
        // Reaching here means the buffer ran out before a request was complete.
        if (eof) {
            abort();
        } else {
            releaseInputBuffer();
            if (key == null || !key.isValid())
                reader.addConnection(this);
        }
        return false;
    }

    /**
     * Gets next request from this connection.
     */
    @Override
    public HttpProtocol getNextRequest(int timeout) throws IOException {
        assert status == READY;
        // timeout is unused because processInput has already parsed the request. The fields are
        // cleared before any stored error is thrown, so no stale request carries into the next
        // cycle.
        TCP_NIOProtocol req = currentRequest;
        HttpParserException ex = parserException;
        currentRequest = null;
        parserException = null;
        status = BUSY;
        if (ex != null) {
            throw ex;
        }
        setCurrentRequest(req);
        return req;
    }

    @Override
    public boolean releaseRequest(boolean reuse) throws IOException {
        assert status == BUSY;
        if (reuse) {
            // Returning to IDLE lets processInput start a new request from bytes already buffered,
            // on this thread and without dispatching.
            status = IDLE;
            try {
                return processInput(null, false);
            } catch (IOException ioe) {
                // An I/O error while reading the next request drops the connection before the
                // error is rethrown.
                abort();
                throw ioe;
            }
        }
        abort();
        return false;
    }

    /**
     * @see com.fensalor.web.http.NIOConnection#isIdle()
     */
    @Override
    public boolean isIdle() {
        return status == IDLE;
    }

    @Override
    public InputStream getInputStream() {
        if ( inStream == null ) {
            inStream = new NIOInputStream();
        }
        return inStream;
    }

    @Override
    public void releaseInputStream() {}

    @Override
    public OutputStream getOutputStream() {
        if ( outStream == null ) {
            outStream = new NIOOutputStream();
        }
        return outStream;
    }

    @Override
    public void releaseOutputStream() {}

    // Read used by NIOInputStream, served from the leftover input buffer first
    int readChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;
        // Bytes read during parsing but beyond the head are served before the socket is read; for
        // example 10 buffered bytes and len 8192 return 10 and release the buffer.
        if (inputBuffer != null && inputBuffer.hasRemaining()) {
            int n = Math.min(inputBuffer.remaining(), len);
            inputBuffer.get(b, off, n);
            if (!inputBuffer.hasRemaining())
                releaseInputBuffer();
            return n;
        }
        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        // Otherwise reads straight from the socket into the caller's array; the result is -1 at
        // end of stream.
        return socket.read(buf);
    }

    // Write used by NIOOutputStream
    void writeChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;
        // The ByteBuffer is backed by the caller's array for the write.
        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        socket.write(buf);
    }

    /**
     * An input stream for {@link TCP_NIOConnection}.
     */
    private class NIOInputStream extends InputStream {

        public static final int MAX_BUFFER_SIZE = 8192;
        private volatile byte buf[] = new byte[MAX_BUFFER_SIZE];
        private int count = 0;
        private int pos = 0;

        public NIOInputStream() {
        }

        public int read() throws IOException {
            if (pos == count) {
                fill();
            }
            if (pos < count) {
                return (buf[pos++] & 0xff);
            } else {
                return -1;
            }
        }

        public int read(byte b[], int off, int len) throws IOException {
            // ORing the values gives a negative result if any is negative, including an off+len
            // overflow; for example off 5, len 10 and b.length 12 give 12-15 = -3 and throw.
            if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            if (pos == count) {
                fill();
            }
            int avail = count - pos;
            // At end of stream fill stores -1 in count, so avail is negative and -1 is returned.
            // read() behaves likewise, because pos 0 is not below count -1.
            if (avail <= 0) {
                return -1;
            }
            int cnt = (avail < len) ? avail : len;
            System.arraycopy(buf, pos, b, off, cnt);
            pos += cnt;
            return cnt;
        }

        public void fill() throws IOException {
            int n = readChannel(buf, 0, MAX_BUFFER_SIZE);
            pos = 0;
            count = n;
        }

    }

    /**
     * An output stream for {@link TCP_NIOConnection}.
     */
    private class NIOOutputStream extends OutputStream {

        private byte[] singleByte = null;

        public NIOOutputStream() {
        }

        public void write(int b) throws IOException {
            if (singleByte == null) {
                singleByte = new byte[1];
            }
            // The one-byte array is allocated once and reused. OutputStream.write(byte[]) forwards
            // it to write(b, 0, 1).
            singleByte[0] = (byte) b;
            write(singleByte);
        }

        public void write(byte b[], int off, int len) throws IOException {
            writeChannel(b, off, len);
        }

    }

}
