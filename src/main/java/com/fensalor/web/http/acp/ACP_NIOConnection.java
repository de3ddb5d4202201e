package com.fensalor.web.http.acp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.DirectBufferPool;
import com.fensalor.web.http.Endpoint;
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

public class ACP_NIOConnection extends ACPConnection implements NIOConnection {
    private SocketAdaptor socket;
    private HttpReaderThread reader;

    private ByteBuffer inputBuffer;
    private int acpHeader;
    private byte[] acpBody;
    private int acpBodyRemaining;
    private ACPProtocol currentRequest;
    private InputStream inStream;
    private OutputStream outStream;
    private int status = IDLE;
    private boolean eof = false;

    /** Connection states. */
    private static final int IDLE          = 0;
    private static final int READ_REQUEST  = 1;
    private static final int READY         = 2;
    private static final int BUSY          = 3;
    private static final int CLOSED        = 4;

    public ACP_NIOConnection(Endpoint ep, SocketAdaptor socket, HttpReaderThread reader) {
        super(ep);
        this.socket = socket;
        this.reader = reader;
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() throws IOException {
    }

    public void abort() {
        if (socket != null) {
            try {
                socket.close();
                manager.decrementConnectionCount();
            } catch (Exception ignore) {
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
        currentRequest = null;
        if (inputBuffer != null) {
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    /**
     * Initializes the input buffer if it hasn't been initialized yet.
     */
    private ByteBuffer getInputBuffer() {
        if (inputBuffer == null) {
            inputBuffer = DirectBufferPool.getDirectBuffer();
            inputBuffer.position(0).limit(0);
        }
        return inputBuffer;
    }

    /**
     * Releases the input buffer if there is no outstanding data.
     */
    private void releaseInputBuffer() {
        if (inputBuffer != null && !inputBuffer.hasRemaining()) {
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    public boolean processInput(SelectionKey key, boolean handOffReq) throws IOException {
        assert status != READY && status != BUSY && status != CLOSED;

        ByteBuffer buf = getInputBuffer();
        if (!buf.hasRemaining() || (status == IDLE && buf.remaining() < ACP.HEADER_LENGTH)) {
            // We don't have enough pending data from earlier requests, so read in
            // some more from the socket.
            buf.compact();
            socket.configureBlocking(false);
            int count = socket.read(buf);
            buf.flip();

            // If we reached the end of the input stream, close the connection.
            // Else if nothing could be read, we will need to read more
            // later.
            if (count == -1) {
                eof = true;
            } else if (count == 0) {
                releaseInputBuffer();
                // If we're not already known to be readable, add this connection
                // to the list of connections to watch.
                if (key == null || !key.isValid()) {
                    reader.addConnection(this);
                }
                return false;
            }
        }

        // Process ACP packets until we either get a complete request, or run
        // out of input and need to wait for the next read.
        while (buf.hasRemaining()) {
            if (status == IDLE) {
                // We can't process packets until we have the header.
                if (buf.remaining() < ACP.HEADER_LENGTH) {
                    break;
                }
                
                // Read the header, and figure out the packet length.
                acpHeader = buf.getInt();
                int length = acpHeader & ACP.LENGTH_MASK;
                int padding = ACP.padlen(length);
                acpBody = new byte[length + padding];
                acpBodyRemaining = length + padding;

                status = READ_REQUEST;
            }

            if (status == READ_REQUEST) {
                // Copy some bytes from the input buffer to the packet buffer.
                int count = Math.min(acpBodyRemaining, buf.remaining());
                if (count > 0) {
                    buf.get(acpBody, acpBody.length - acpBodyRemaining, count);
                    acpBodyRemaining -= count;
                }

                // Process the packet if we have enough data.
                if (acpBodyRemaining == 0) {
                    processACPMessage(acpHeader, acpBody);
                }
            }

            // If we got a complete request, return to blocking mode and
            // hand it off for processing if requested.
            if (status == READY) {
                releaseInputBuffer();

                // Cancel any read events on this connection.
                if (key != null) {
                    key.cancel();
                    key = null;
                }

                // Switch back to blocking mode.
                socket.configureBlocking(true);

                // Process the request, if requested to do so.
                if (handOffReq) {
                    Server server = getEndpoint().getServer();
                    if (server == null || !server.isStarted()) {
                        abort();
                    } else {
                        server.handleConnection(this);
                    }
                }
                return true;
            }
        }

        // If we got an EOF, close this connection.
        if (eof) {
            abort();
        } else {
            // Release the input buffer if there is no remaining data from
            // a partially-processed request.
            releaseInputBuffer();
            // If we're not already known to be readable, add this connection
            // to the list of connections to watch.
            if (key == null || !key.isValid()) {
                reader.addConnection(this);
            }
        }
        return false;
    }

    /**
     * Process an ACP message.
     */
    private void processACPMessage(int head, byte[] buf) throws IOException {
        int type = head & ACP.TYPE_MASK;
        int len = head & ACP.LENGTH_MASK;
        switch (type) {
            case ACP.MSG_PING:
                if (len >= 4) {
                    int pv = ((buf[0] & 0xFF) << 24
                        | (buf[1] & 0xFF) << 16
                        | (buf[2] & 0xFF) << 8
                        | (buf[3] & 0xFF));
                    setPeerVersion(pv);
                }
                ACP.sendPing(socket);
                status = IDLE;
                break;

            case ACP.MSG_GET_HOSTID:
                ACP.sendHostID(socket);
                status = IDLE;
                break;

            case ACP.MSG_REQUEST:
            case ACP.MSG_REQUEST | ACP.SESSION_MASK:
                if (currentRequest != null)
                    throw new IOException("ACP protocol problem");
                currentRequest = new ACPProtocol(this);
                currentRequest.parseHeaders(new String(buf, 0, 0, len));
                // The high bit marks a header packet followed by more packets.
                if ((type & ACP.SESSION_MASK) == 0)
                    status = READY;
                else
                    status = IDLE;
                break;

            case ACP.MSG_SESSION_DATA:
                if (currentRequest == null)
                    throw new IOException("ACP protocol problem");
                int idlen = buf[0] & 0xff;
                if (len > idlen) {
                    String sid = new String(buf, 1, idlen - 1);
                    byte[] sdata = new byte[len - idlen];
                    System.arraycopy(buf, idlen, sdata, 0, len - idlen);
                    currentRequest.setSessionData(sid, sdata);
                }
                status = READY;
                break;

            default:
                throw new IOException("Unexpected message type: "+
                    Integer.toHexString(type));
        }
    }

    public HttpProtocol getNextRequest(int timeout) throws IOException {
        assert status == READY;
        ACPProtocol request = currentRequest;
        currentRequest = null;
        status = BUSY;
        return request;
    }



    public boolean releaseRequest(boolean keepAlive) throws IOException {
        assert status == BUSY;

        if (keepAlive) {
            status = IDLE;
            
            try {
                return processInput(null, false);
            } catch (IOException e) {
                abort();
                throw e;
            }
        } else {
            abort();
            return false;
        }
    }

    public boolean isIdle() {
        return status == IDLE;
    }

    protected InputStream getRawInputStream() {
        if (inStream == null) {
            inStream = new NIOInputStream();
        }
        return inStream;
    }

    protected OutputStream getRawOutputStream() {
        if (outStream == null) {
            outStream = new NIOOutputStream();
        }
        return outStream;
    }

    /**
     * Reads some data from the remote socket.
     */
    int readChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;

        // If there is some pending input data, use that instead of reading
        // from the channel.
        if (inputBuffer != null && inputBuffer.hasRemaining()) {
            int count = Math.min(inputBuffer.remaining(), len);
            inputBuffer.get(b, off, count);
            if (!inputBuffer.hasRemaining()) {
                releaseInputBuffer();
            }
            return count;
        }

        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        return socket.read(buf);
    }

    void writeChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;

        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        socket.write(buf);
    }

    /** An input stream that reads data from the channel. */
    private class NIOInputStream extends InputStream {
        private byte[] oneByte = null;

        public int read() throws IOException {
            if (oneByte == null) oneByte = new byte[1];
            if (read(oneByte) == 1) return oneByte[0] & 0xFF;
            return  -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return readChannel(b, off, len);
        }
    }

    /** An output stream that writes data to the channel. */
    private class NIOOutputStream extends OutputStream {
        private byte[] oneByte = null;

        public void write(int b) throws IOException {
            if (oneByte == null) oneByte = new byte[1];
            oneByte[0] = (byte) b;
            write(oneByte);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            writeChannel(b, off, len);
        }
    }
}
