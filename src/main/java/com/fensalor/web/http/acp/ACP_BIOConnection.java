/*
 * Serves ACP over a blocking socket. getNextRequest reads packets one after another from lazily
 * created buffered streams and answers ping and host-id packets directly. It returns once it has
 * read a request header, together with the session packet when the header is flagged to have one
 * follow. close releases the socket and the connection count.
 */
package com.fensalor.web.http.acp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class ACP_BIOConnection extends ACPConnection {
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    ACP_BIOConnection(ACPEndpoint endpoint, Socket socket) {
        super(endpoint);
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
    /**
     * The buffered wrappers are created once and reused, so bytes buffered for one request are not
     * lost between calls.
     */
    protected OutputStream getRawOutputStream() throws IOException {
        if (out == null) out = new BufferedOutputStream(socket.getOutputStream());
        return out;
    }

    protected InputStream getRawInputStream() throws IOException {
        if (in == null) in = new BufferedInputStream(socket.getInputStream());
        return in;
    }

    public ACPProtocol getNextRequest(int timeout) throws IOException {
        InputStream in = getRawInputStream();
        OutputStream out = getRawOutputStream();
        ACPProtocol req = null;
        int head;
        int type;
        int len;
        int padlen;
        // Reused across packets, and replaced by a larger array when a packet needs more than its
        // current length.
        byte[] buf = new byte[512];

        while (true) {
            // Read the next packet header.
            head = ACP.readInt(in);
            type = head & ACP.TYPE_MASK;
            len = head & ACP.LENGTH_MASK;
            // Reading the padded length keeps the stream aligned on the next header; only the
            // first len bytes are interpreted.
            padlen = len + ACP.padlen(len);

            // Adjust buffer size as necessary.
            if (buf.length < padlen)
                buf = new byte[padlen];

            // Read the packet.
            ACP.readFully(in, buf, 0, padlen);

            // Process the packet.
            switch (type) {
                case ACP.MSG_PING:
                    if (len >= 4) {
                        // The first four payload bytes hold the peer version in big-endian order;
                        // a shorter ping just gets a reply.
                        int pv = (buf[0] & 0xFF) << 24 | (buf[1] & 0xFF) << 16
                            | (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
                        setPeerVersion(pv);
                    }
                    ACP.sendPing(out);
                    out.flush();
                    break;

                case ACP.MSG_GET_HOSTID:
                    ACP.sendHostID(out);
                    out.flush();
                    break;

                case ACP.MSG_REQUEST:
                case ACP.MSG_REQUEST | ACP.SESSION_MASK:
                    // A second request header before the first request has been returned breaks
                    // the packet sequence.
                    if (req != null)
                        throw new IOException("ACP protocol problem");
                    req = new ACPProtocol(this);
                    // This String constructor sets each char's high byte to zero, so every byte
                    // maps to one char.
                    req.parseHeaders(new String(buf, 0, 0, len));
                    // The high bit marks a header packet followed by more packets.
                    if ((type & ACP.SESSION_MASK) == 0)
                        return req;
                    break;

                case ACP.MSG_SESSION_DATA:
                    if (req == null)
                        throw new IOException("ACP protocol problem");
                    // The first byte is the offset of the session data, and the id is the idlen-1
                    // bytes after it. Example: idlen 5 and len 20 give a 4-char id from bytes 1 to
                    // 4 and 15 data bytes starting at byte 5. When len is not above idlen, the
                    // request is returned without session data.
                    int idlen = buf[0] & 0xff;
                    if (len > idlen) {
                        String sid = new String(buf, 1, idlen - 1);
                        byte[] sdata = new byte[len - idlen];
                        System.arraycopy(buf, idlen, sdata, 0, len - idlen);
                        req.setSessionData(sid, sdata);
                    }
                    return req;

                default:
                    throw new IOException("Unexpected message type: "+
                        Integer.toHexString(type));
            }
        }
    }

    /**
     * Nothing is kept per request here, so reuse follows exactly what the caller asked for.
     */
    public boolean releaseRequest(boolean keepAlive) {
        return keepAlive;
    }

    public void close() throws IOException {
         // Nulling the socket makes later calls do nothing, so the connection count is decremented
         // only once.
         if (socket != null) {
            socket.close();
            manager.decrementConnectionCount();
            socket = null;
            out = null;
            in = null;
        }
    }
}
