/*
 * Parses an HTTP request head from a blocking input stream for TCP_BIOConnection. read optionally
 * narrows the socket read timeout and records TLS details for SSL sockets. It then marks the
 * stream and fills the fixed buf through readLine until the request line and every header line are
 * consumed. Afterwards the stream is reset and skipped forward by exactly the bytes of the head,
 * so body bytes that readLine pulled into buf can be read again later. For versions above
 * HTTP_1_0, an Expect header is answered with an interim 100 or 417 response before read returns.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.resources.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.servlet.http.HttpServletResponse;

/**
 * Class representing a HTTP/1.1 request.
 */
public class TCP_BIOProtocol extends TCPProtocol {

    private static final Logger log = Logger.getLogger("TCP_BIOProtocol");

    /**
     * Holds the request line and all headers together, because readLine appends new data after
     * count and never shifts it back. pos is the first unconsumed byte and count the end of valid
     * bytes.
     */
    private byte[] buf = new byte[MAX_HEADER_LINE];
    private int pos, count;
    /**
     * Set when a line ended with a CR as the last buffered byte, so that a following LF is dropped
     * at the start of the next readLine call.
     */
    private boolean skipLF;

    TCP_BIOProtocol(TCPConnection connection) {
        super(connection);
    }

    protected void read(InputStream in, int timeout) throws IOException {
        Socket s = ((TCPConnection) connection).getSocket();
        if (s instanceof SSLSocket) {
            setSSLInfo((SSLSocket)s);
        }
        // The previous SO_TIMEOUT is saved only when a positive timeout is given, and it is
        // restored after the head has been read.
        int soTimeout = -1;
        if (timeout > 0) {
            soTimeout = s.getSoTimeout();
            s.setSoTimeout(timeout);
        }
        count = pos = 0;
        skipLF = false;
        // The mark limit equals buf.length, and readLine reads at most that many bytes in total,
        // so the mark is still valid at reset.
        in.mark(buf.length);
        readRequestLine(in);
        readHeaderLines(in);
        in.reset();
        // Example: the head took 120 bytes but 300 were buffered. reset rewinds to the mark, and
        // skip(120) leaves the other 180 bytes unread in the stream.
        in.skip(pos);
        if (timeout > 0) {
            // Reset socket timeout.
            s.setSoTimeout(soTimeout);
        }
    }

    private void readRequestLine(InputStream in) throws IOException {
        String line;
        // Empty lines before the request line are skipped.
        while (true) {
            line = readLine(in);
            if (line.length() != 0) {
                break;
            }
        }
        parseRequestLine(line);
    }

    private void readHeaderLines(InputStream in) throws IOException {
        // Requests below HTTP_1_0 carry no header block, so nothing more is read.
        if (version < HTTP_1_0) {
            return;
        }
        String line = null;
        // line holds the header being assembled. It is parsed only when a non-continuation line or
        // the terminating blank line shows that it is complete.
        for (;;) {
            String newLine = readLine(in);
            if (newLine.length() == 0) {
                if (line != null) {
                    parseHeaderLine(line);
                }
                parseHostHeader();
                /*
                 * check the Expect in request headers.
                 */
                MimeHeader eh = requestHeaders.get("Expect");
                if (eh != null) handleExpect(eh);
                break;
            }
            // A line starting with a space or tab continues the previous header; for example 'X-A:
            // a' followed by ' b' is parsed as 'X-A: a b'.
            switch (newLine.charAt(0)) {
            case ' ':
            case '\t':
                if (line != null) {
                    line = line.concat(newLine);
                } else {
                    line = newLine;
                }
                break;
            default:
                if (line != null) {
                    parseHeaderLine(line);
                }
                line = newLine;
                break;
            }
        }
    }

    private void handleExpect(MimeHeader eh) throws HttpParserException {
        int stage;
        
        /*
         * it should always be a bug for http/1.0
         */
        if (version <= HTTP_1_0) {
            return;
        }
        
        String expect = eh.getValue();

        /*
         * reply 100-continue stage response.
         */
        MimeHeaders heads = new MimeHeaders();
        heads.add(new MimeHeader("Connection", "Keep-Alive"));
        
        // Non-positive keep-alive values fall back to 15 and 99; for example keepAliveTimeout 0
        // and keepAliveLeft 5 give 'timeout=15,max=5'.
        long _keepAliveTimeout = (keepAliveTimeout > 0) ? keepAliveTimeout : 15;
        long _keepAliveLeft = (keepAliveLeft > 0)? keepAliveLeft : 99;
        String keepAlive = "timeout="+_keepAliveTimeout+",max="+_keepAliveLeft;
        heads.add(new MimeHeader("Keep-Alive", keepAlive));
        
        heads.add(new MimeHeader("Content-Length", "0"));
        heads.setHeader("Server", HttpServer.SERVER_DESCRIPTION);
        heads.setHeader("X-Powered-By", "Servlet/2.5 JSP/2.1");
        
        // Only 100-continue, matched ignoring case, is accepted; any other expectation is answered
        // with 417.
        if (expect.compareToIgnoreCase("100-continue") == 0) {
            stage = HttpServletResponse.SC_CONTINUE;
        } else {
            stage = HttpServletResponse.SC_EXPECTATION_FAILED;
        }
        
        
        try {
            sendExpectResponse(stage, heads);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // A failed send is only printed, but the 417 case still throws from finally, so the
            // unknown expectation is reported either way.
            if ( stage == HttpServletResponse.SC_EXPECTATION_FAILED) {
                throw new HttpParserException("unknown expect header:" + expect);
            }
        }
    }
    
    private void sendExpectResponse(int stage, MimeHeaders heads)
                                                    throws IOException {
        StringBuffer sb = new StringBuffer(128);
        if (stage == HttpServletResponse.SC_OK) {
            sb.append("HTTP/1.1 200 OK\r\n");
        } else {
            sb.append("HTTP/1.1 ");
            sb.append(stage);
            sb.append(' ');
            sb.append(getStatusPhrase(stage));
            sb.append("\r\n");
        }
        heads.toString(sb);
        sb.append("\r\n");
        // getBytes uses the platform default charset.
        byte[] rspBuf = sb.toString().getBytes();
        connection.getOutputStream().write(rspBuf);
        // The connection's output stream is buffered, so the flush makes the interim response
        // reach the client before it sends the body.
        connection.getOutputStream().flush();
    }
    
    /**
     * Reads the next line from input stream.
     * 
     * @param in the input stream
     * @return the line without its CR, LF or CRLF terminator
     * @exception EOFException
     *                if EOF is encountered before this method has finished
     *                reading header lines
     * @exception IOException
     *                if any other I/O error occurs
     */
    private String readLine(InputStream in) throws IOException {
        byte[] buf = this.buf;
        int bufLen = buf.length;
        int pos = this.pos;
        int count = this.count;
        int start = pos;
        int offset = 0;
        for (;;) {
            // Refills only once all buffered bytes are consumed, appending after count.
            while (pos >= count) {
                // The buffer is full without a line end, so the head is larger than buf.
                // available() only feeds the logged length estimate.
                if (pos >= bufLen) {
                    int remaining = in.available();
                    log.warning("Request URI is too long, expected length: " + (bufLen + remaining));
                    throw new HttpParserException(this, HttpServletResponse.SC_REQUEST_URI_TOO_LONG, Resources._T("ERR_REQUEST_URI_TOO_LONG"));
                }
                int n = in.read(buf, count, bufLen - count);
                if (n > 0) {
                    count += n;
                } else {
                    // A read returning zero or fewer bytes means the head ended early.
                    throw new EOFException(Resources
                            ._T("ERR_EOF_IN_REQUEST"));
                }
            }
            while (pos < count) {
                // Drops the LF of a CRLF that was split across two reads, and moves start past it
                // so the LF is not part of this line.
                if (skipLF) {
                    skipLF = false;
                    if (buf[pos] == '\n') {
                        pos++;
                        start++;
                        continue;
                    }
                }
                // CR followed by LF consumes both bytes, and a lone LF also ends the line. A CR
                // that is the last buffered byte ends the line and sets skipLF.
                if (buf[pos] == '\r') {
                    if (pos + 1 < count) {
                        if (buf[pos + 1] == '\n') {
                            pos++;
                        }
                    } else {
                        skipLF = true;
                    }
                } else if (buf[pos] != '\n') {
                    pos++;
                    offset++;
                    continue;
                }
                pos++;
                this.pos = pos;
                this.count = count;
                // The hibyte-0 String constructor maps each byte to the char of the same value.
                // offset counts only the line's content bytes, not its terminator.
                return new String(buf, 0, start, offset);
            }
        }
    }

    /**
     * Parallel to keysizeValue. The first entry found as a substring of the cipher suite name
     * selects the value at the same index, so the order decides between overlapping names.
     */
    private static final String[] cipherEntry = {
        "_WITH_NULL_",
        "_WITH_IDEA_CBC_",
        "_WITH_RC2_CBC_40_",
        "_WITH_RC4_40_",
        "_WITH_RC4_128_",
        "_WITH_DES40_CBC_",
        "_WITH_DES_CBC_",
        "_WITH_3DES_EDE_CBC_",
        "_AES_128_",
        "_AES_256_"
    };

    private static final Integer[] keysizeValue = {
        new Integer(0), new Integer(128), new Integer(40), new Integer(40),
        new Integer(128), new Integer(40), new Integer(56), new Integer(168),
        new Integer(128), new Integer(256)
    };

    private void setSSLInfo(SSLSocket s) {
        // Marks the request secure with scheme https before the request line is parsed.
        isSecure = true;
        scheme = "https";
        SSLSession sess = s.getSession();
        String csName = sess.getCipherSuite();
        if (csName != null) {
            // Stays 0 when no entry matches the suite name.
            Integer keySize = new Integer(0);
            for (int i = 0; i < cipherEntry.length; i ++) {
                if (csName.indexOf(cipherEntry[i]) >= 0) {
                    keySize = keysizeValue[i];
                    break;
                }
            }
            request.setAttribute("javax.servlet.request.cipher_suite", csName);
            request.setAttribute("javax.servlet.request.key_size", keySize);
        }
        // When the peer is unverified the exception is ignored, and the X509Certificate attribute
        // is simply not set.
        try {
            Certificate[] certs = sess.getPeerCertificates();
            request.setAttribute("javax.servlet.request.X509Certificate", certs);
        } catch (SSLPeerUnverifiedException spue) {
        }
    }

}
