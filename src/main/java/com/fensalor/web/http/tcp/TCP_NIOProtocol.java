/*
 * Parses an HTTP request head incrementally from a ByteBuffer for TCP_NIOConnection, which calls
 * readRequestLine and then readHeaderLines with each new chunk of input. Each returns false when
 * the buffer ends before its part is complete and true once that part is done. Partial state
 * survives between calls in four fields. lineBuf holds an unfinished line and headerLine a header
 * awaiting continuation lines. pendingLF marks a CR seen as the last byte, and headerLineBytesRead
 * keeps the running size of the head. After the blank line ending the headers, the Host header is
 * processed and an Expect header is answered with an interim response.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.http.HttpServletResponse;

/**
 * Class representing a HTTP/1.1 read implemented with support for non-blocking
 * I/O.
 */
public class TCP_NIOProtocol extends TCPProtocol {

    private static final Logger log = Logger.getLogger("TCP_NIOProtocol");

    private String headerLine = null;
    private StringBuffer lineBuf = new StringBuffer(128);
    /**
     * Counts content bytes of the request line and all headers together, and is only ever
     * increased, so the size limit applies to the whole head.
     */
    private int headerLineBytesRead = 0;
    private boolean pendingLF = false;

    TCP_NIOProtocol(TCPConnection connection) {
        super(connection);
    }

    boolean readRequestLine(ByteBuffer in) throws HttpParserException {
        String line;
        // Blank lines before the request line are skipped. null from readLine means the rest of
        // the line has not arrived yet.
        for (;;) {
            line = readLine(in);
            if (line == null) {
                return false; // Need more data
            } else if (line.length() != 0) {
                break;
            }
        }
        parseRequestLine(line);
        return true;
    }

    boolean readHeaderLines(ByteBuffer in) throws HttpParserException {
        // Requests below HTTP_1_0 carry no header block.
        if (version < HTTP_1_0) {
            return true;
        }
        // headerLine is a field so that a header waiting for continuation lines survives a false
        // return. It is parsed when the next non-continuation line or the blank line arrives.
        for (;;) {
            String newLine = readLine(in);
            if (newLine == null) {
                return false; // Need more data
            } else if (newLine.length() == 0) {
                break;
            } else {
                switch (newLine.charAt(0)) {
                // Continuation line; for example 'X-A: a' then ' b' yields 'X-A: a b'.
                case ' ':
                case '\t':
                    if (headerLine != null) {
                        headerLine = headerLine.concat(newLine);
                    } else {
                        headerLine = newLine;
                    }
                    break;
                default:
                    if (headerLine != null) {
                        parseHeaderLine(headerLine);
                    }
                    headerLine = newLine;
                    break;
                }
            }
        }
        if (headerLine != null) {
            parseHeaderLine(headerLine);
        }
        parseHostHeader();
        /*
         * check the Expect in request headers.
         */
        MimeHeader eh = requestHeaders.get("Expect");
        if (eh != null ) handleExpect(eh);
        return true;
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
        
        // Non-positive values fall back to 15 and 99; for example keepAliveTimeout 0 and
        // keepAliveLeft 5 give 'timeout=15,max=5'.
        long _keepAliveTimeout = (keepAliveTimeout > 0) ? keepAliveTimeout : 15;
        long _keepAliveLeft = (keepAliveLeft > 0)? keepAliveLeft : 99;
        String keepAlive = "timeout="+_keepAliveTimeout+",max="+_keepAliveLeft;
        heads.add(new MimeHeader("Keep-Alive", keepAlive));

        heads.add(new MimeHeader("Content-Length", "0"));
        
        heads.setHeader("Server", HttpServer.SERVER_DESCRIPTION);
        heads.setHeader("X-Powered-By", "Servlet/2.5 JSP/2.1");
        
        // Only 100-continue, ignoring case, is accepted. Anything else gets 417 and then an
        // exception from finally, even if the send failed.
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
        byte[] rspBuf = sb.toString().getBytes();
        // For TCP_NIOConnection this stream writes directly to the socket, so there is no buffer
        // to flush.
        connection.getOutputStream().write(rspBuf);
    }
    
    /*
     * Reads the next line from the input, returning null if the end of the
     * input is reached without reading a complete line. Upon return, the
     * buffer's position (pos) will be set to the position following the CRLF
     * or end-of-data (limit).
     */
    private String readLine(ByteBuffer in) throws HttpParserException {
        // Direct buffers are read with absolute get calls, while heap buffers are scanned through
        // their backing array.
        if (in.isDirect()) {
            return readLineDirect(in);
        } else {
            return readLineHeap(in);
        }
    }

    private String readLineDirect(ByteBuffer in) throws HttpParserException {
        int pos = in.position();
        int limit = in.limit();
        int offset = 0;
        // Drops the LF of a CRLF whose CR ended the previous chunk; the flag is cleared as soon as
        // any byte is available.
        if (pendingLF && pos < limit) {
            if (in.get(pos) == '\n') {
                pos++;
            }
            pendingLF = false;
        }
        for (;;) {
            if (pos >= limit) {
                // The size is checked only when the chunk runs out mid-line. offset is local, so
                // each byte is added to the total exactly once, here or at line completion.
                if ((headerLineBytesRead += offset) > MAX_HEADER_LINE) {
                    log.warning("Request URI is too long, expected length: "
                            + headerLineBytesRead);
                    throw new HttpParserException(this, HttpServletResponse.SC_REQUEST_URI_TOO_LONG,
                            Resources._T("ERR_REQUEST_URI_TOO_LONG"));
                }
                in.position(pos);
                return null;
            }
            // Masking with 0xff maps each byte to the char of the same value, 0 to 255.
            char c = (char) (in.get(pos) & 0xff);
            if (c == '\r') {
                if (pos + 1 < limit && in.get(pos + 1) == '\n') {
                    pos++;
                } else if (pos + 1 >= limit) {
                    // A CR that is the last byte ends the line now; the LF, if any, is skipped on
                    // the next call.
                    pendingLF = true;
                }
                pos++;
                break;
            } else if (c == '\n') {
                pos++;
                break;
            }
            // lineBuf collects the line across calls, so a line split over chunks comes back
            // whole.
            lineBuf.append(c);
            pos++;
            offset++;
        }
        in.position(pos);
        headerLineBytesRead += offset;
        String line = lineBuf.toString();
        // Cleared so the next line starts empty.
        lineBuf.setLength(0);
        return line;
    }

    private String readLineHeap(ByteBuffer in) throws HttpParserException {
        byte[] heapArray = in.array();
        int pos = in.position();
        int limit = in.limit();
        int start = pos;
        int offset = 0;
        for (;;) {
            if (pos >= limit) {
                if ((headerLineBytesRead += offset) > MAX_HEADER_LINE) {
                    log.warning("Request URI is too long, expected length: "
                            + headerLineBytesRead);
                    throw new HttpParserException(this, HttpServletResponse.SC_REQUEST_URI_TOO_LONG,
                            Resources._T("ERR_REQUEST_URI_TOO_LONG"));
                }
                // Position moves past these bytes, so a later refill of the buffer may overwrite
                // them.
                in.position(pos);
                // Keep the partial line for the next call
                for (int i = 0; i < offset; i++) {
                    lineBuf.append((char) heapArray[start + i]);
                }
                return null;
            }
            byte b = heapArray[pos];
            if (b == '\r') {
                if (pos + 1 < limit && heapArray[pos + 1] == '\n') {
                    pos++;
                }
                pos++;
                break;
            } else if (b == '\n') {
                pos++;
                break;
            }
            pos++;
            offset++;
        }
        in.position(pos);
        headerLineBytesRead += offset;
        // Hibyte-0 constructor: each byte becomes the char of the same value.
        String line = new String(heapArray, 0, start, offset);
        // A line begun in an earlier chunk is completed by appending this call's bytes to the
        // saved part.
        if (lineBuf.length() > 0) {
            lineBuf.append(line);
            line = lineBuf.toString();
            lineBuf.setLength(0);
        }
        return line;
    }

}
