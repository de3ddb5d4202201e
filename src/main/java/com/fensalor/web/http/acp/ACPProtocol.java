/*
 * Turns one forwarded ACP request into the container's HTTP request model and sends the response
 * back over ACP. A connection builds an instance, passes the header packet text to parseHeaders,
 * and passes any forwarded session to setSessionData. The request and response objects it creates
 * then read that shared state. The ACP_FLAGS bits gate keep-alive and chunked transfer,
 * sendHeaders writes the response head as an ACP packet, and the first close of the response sends
 * the finish message through the connection.
 */
package com.fensalor.web.http.acp;

import com.fensalor.util.Hex;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.session.ServerSession;
import com.fensalor.web.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Application Channel Protocol for use embedded in
 * the Fensalor application server.
 */
final class ACPProtocol extends HttpProtocol {
    /** Enables keep alive of forwarded requests. */
    private static final int ENABLE_KEEP_ALIVE = 1 << 0;
    /** Enables chunked data. */
    private static final int ENABLE_CHUNKS = 1 << 1;

    /**
     * Bit set taken from the ACP_FLAGS header; it stays zero until parsed, which leaves keep-alive
     * headers and chunked transfer off.
     */
    private int flags = 0;
    /**
     * Session id and serialized data forwarded in a session packet; both stay null when no such
     * packet was sent, and sessionData is cleared once the session proves unusable.
     */
    private String sessionId = null;
    private byte[] sessionData = null;

    /**
     * Set by the first close of the response so the finish message is sent only once for this
     * request.
     */
    private boolean sentFinished = false;

    ACPProtocol(ACPConnection connection) {
        super(connection);
    }

    /**
     * Each header line has the form NAME:VALUE ending in a newline, and the value is everything
     * after the first colon, untrimmed. Text after the last newline is never read, and a line
     * without a colon is skipped. A non-numeric ACP_FLAGS or SERVER_PORT value throws
     * NumberFormatException out of this method, while a bad REMOTE_PORT becomes -1.
     */
    void parseHeaders(String headers) {
        String path = "";
        String query = null;

        int start = 0;
        int end;
        while ((end = headers.indexOf('\n', start)) != -1) {
            int colon = headers.indexOf(':', start);
            // The colon search can land on a later line, so comparing it with end skips this line
            // instead of splitting a name across two lines.
            if (colon == -1 || colon > end) {
                start = end + 1;
                continue;
            }
            String name = headers.substring(start, colon);
            String value = headers.substring(colon + 1, end);
            start = end + 1;
            // For example, HTTP_Accept:text/html adds the request header Accept with the value
            // text/html.
            if (name.startsWith("HTTP_")) {
                // Strip the prefix to get the original request header name.
                name = name.substring(5);
                requestHeaders.addHeader(name, value);
            } else if (name.equals("ACP_FLAGS")) {
                flags = Integer.parseInt(value);
            } else if (name.equals("REQUEST_METHOD"))
                requestMethod = value;
            else if (name.equals("REQUEST_URI"))
                path = value;
            else if (name.equals("QUERY_STRING"))
                query = value;
            else if (name.equals("SERVER_SCHEME"))
                this.scheme = value;
            else if (name.equals("SERVER_PROTOCOL"))
                setProtocol(value);
            else if (name.equals("SERVER_NAME"))
                this.serverName = value;
            else if (name.equals("SERVER_PORT"))
                this.serverPort = Integer.parseInt(value);
            else if (name.equals("REMOTE_HOST"))
                this.remoteHost = value;
            else if (name.equals("REMOTE_ADDR"))
                this.remoteAddr = value;
            else if (name.equals("REMOTE_PORT")) {
                try {
                    this.remotePort = Integer.parseInt(value);
                } catch (Exception ex) {
                    this.remotePort = -1;
                }
            } else if (name.equals("CLIENT_CERTIFICATE")) {
                Certificate[] certchain = decodeCertChain(value);
                request.setAttribute(
                    "javax.servlet.request.X509Certificate", certchain);
            }
        }
        // The query is appended only when non-empty, so REQUEST_URI /a with QUERY_STRING x=1 gives
        // /a?x=1, while an empty query leaves /a.
        if (query != null && query.length() > 0)
            path = path.concat("?").concat(query);
        this.requestURI = path;
    }

    /**
     * The hex input decodes to certificates, each preceded by a three-byte big-endian length.
     * Returns null rather than an empty array when nothing decodes, and null for the whole chain
     * if any certificate fails to parse.
     */
    private Certificate[] decodeCertChain(String certInHex) {
        byte[] encoded = Hex.fromHexString(certInHex);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            List list = new ArrayList();
            // Each certificate is prefixed by its length in three bytes.
            for (int i = 0, len; i < encoded.length - 3; i += (3 + len)) {
                // Example: length bytes 0x00 0x01 0x02 give 258, so the next entry starts 261
                // bytes further on.
                len = (((encoded[i] & 0xFF) << 16)
                    + ((encoded[i + 1] & 0xFF) << 8)
                    + (encoded[i + 2] & 0xFF));
                // A length running past the end of the data ends the scan, keeping the
                // certificates already decoded.
                if (i + 3 + len > encoded.length) {
                    break;
                }
                InputStream in =
                    new ByteArrayInputStream(encoded, i + 3, len);
                list.add(cf.generateCertificate(in));
            }
            int sz = list.size();
            if (sz == 0) {
                return null;
            } else {
                // The elements come from an X.509 factory, so storing them in an X509Certificate
                // array matches the type expected under the javax.servlet.request.X509Certificate
                // attribute.
                return (Certificate[]) list.toArray(
                    new X509Certificate[sz]);
            }
        } catch (CertificateException ex) {
            return null;
        }
    }

    /**
     * Called by the connection when a session packet follows the request headers; the values are
     * only checked later, in isRequestedSessionIdValid.
     */
    void setSessionData(String sid, byte[] sdata) {
        sessionId = sid;
        sessionData = sdata;
    }

    protected void sendHeaders() throws IOException {
        fixResponseHeaders();
        // For example, a status of 404 adds a Status header of 404 followed by the phrase that
        // getStatusPhrase gives.
        String statusPhrase = getStatusPhrase(responseStatus);
        responseHeaders.addHeader("Status", responseStatus + " "
            + statusPhrase);

        String sid = null;
        byte[] sdata = null;
        // A session is sent back only to peers at version 2 or higher, and only when it is
        // distributable; otherwise sid and sdata stay null.
        if (((ACPConnection) connection).getPeerVersion() >= 2) {
            ServerSession session = request.getServerSession(false);
            if (session != null && session.isDistributable()) {
                try {
                    // If marshalling throws after getId has succeeded, sid is still sent, but with
                    // null data.
                    sid = session.getId();
                    sdata = session.marshalSessionData();
                } catch (Throwable ignore) {
                    // A session that cannot be marshalled is not sent.
                }
            }
        }
        // The headers go straight to the raw connection stream as a response packet.
        ACP.sendHttpHeaders(((ACPConnection) connection).getRawOutputStream(),
            ACP.MSG_RESPONSE, responseHeaders, sid, sdata);
    }

    /**
     * Keep-alive is always permitted at this level; whether the response headers announce it
     * depends on the ENABLE_KEEP_ALIVE bit.
     */
    protected boolean canKeepAlive() {
        return true;
    }

    protected void setHttpKeepAliveResponseHeaders() {
        if ((flags & ENABLE_KEEP_ALIVE) != 0)
            super.setHttpKeepAliveResponseHeaders();
    }

    /**
     * Chunking needs both the ENABLE_CHUNKS bit and the base class conditions.
     */
    public boolean canChunkTransfer() {
        if ((flags & ENABLE_CHUNKS) == 0)
            return false;
        else
            return super.canChunkTransfer();
    }

    protected Request createRequest() {
        return new ACPRequest(this);
    }

    protected Response createResponse() {
        return new ACPResponse(this);
    }

    private class ACPRequest extends Request {
        ACPRequest(HttpProtocol protocol) {
            super(protocol);
        }

        /**
         * A forwarded session id takes priority over any id found in the request itself.
         */
        public String getRequestedSessionId() {
            if (ACPProtocol.this.sessionId != null)
                return ACPProtocol.this.sessionId;
            else
                return super.getRequestedSessionId();
        }

        /**
         * Resolution order: with no forwarded id the base class decides. A forwarded id without
         * data, with no context, or with a non-distributable manager gives false. A matching
         * existing server session reports its own validity. Otherwise a new session is created
         * under the forwarded id and filled from the data.
         */
        public boolean isRequestedSessionIdValid() {
            if (ACPProtocol.this.sessionId == null)
                return super.isRequestedSessionIdValid();
            if (ACPProtocol.this.sessionData == null)
                return false;
            WebContainer ctx = getContext();
            if (ctx == null)
                return false;
            SessionManager manager = ctx.getVirtualHost().getSessionManager();
            if (!manager.isDistributable()) {
                // Clearing the data makes every later call return false at the null check above,
                // without asking the manager again.
                ACPProtocol.this.sessionData = null;
                return false;
            }
            if (this.serverSession != null
                && ACPProtocol.this.sessionId.equals(this.serverSession.getId()))
                return this.serverSession.isValid();
            try {
                ServerSession session = manager.createSession(ACPProtocol.this.sessionId);
                session.unmarshalSessionData(ACPProtocol.this.sessionData);
                this.serverSession = session;
                return true;
            } catch (Exception ex) {
                // A failed restore likewise clears the data, so later calls return false instead
                // of retrying.
                ACPProtocol.this.sessionData = null;
                return false;
            }
        }
    }

    private class ACPResponse extends Response {
        ACPResponse(HttpProtocol protocol) {
            super(protocol);
        }

        public void close() throws IOException {
            super.close();
            // super.close runs first, so the response is finished before the finish message goes
            // out.
            if (!ACPProtocol.this.sentFinished) {
                ACPProtocol.this.sentFinished = true;
                ((ACPConnection) ACPProtocol.this.connection).sendFinished();
            }
        }
    }
}
