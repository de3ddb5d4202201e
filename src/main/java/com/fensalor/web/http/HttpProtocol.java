/*
 * Holds the state of a single request/response exchange. A subclass parses the request line and
 * headers into the public fields, and fixRequestURI decodes and checks the path.
 * getHttpInputStream sizes the body from Content-Length or Transfer-Encoding. Before any output,
 * prepareResponse and sendHeaders run fixResponseHeaders. That method completes the headers,
 * decides gzip, chunking and keep-alive, and puts filters on the output stream. Address getters
 * look up once and cache, so they depend on the headers already being parsed.
 */
package com.fensalor.web.http;

import com.fensalor.art.io.buffer.ChannelBuffer;
import com.fensalor.art.io.channel.Channel;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.http.delegate.ConnectionDelegate;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * One HTTP request and its response on a connection. Subclasses read the request from their
 * wire format and may replace how the status line and headers are sent.
 */
public abstract class HttpProtocol {
    /**
     * Versions are packed with the major number in the high byte and the minor number in the low
     * byte. HTTP/1.1 is 0x0101, so a plain integer comparison orders versions.
     */
    public static final int HTTP_0_9 = 0x0009;
    public static final int HTTP_1_0 = 0x0100;
    public static final int HTTP_1_1 = 0x0101;

    /** Limit of the request line and headers together, in bytes. */
    public static final int MAX_HEADER_LINE = VMOptions.getRequestHttpMaxHeaderLine() != null
        ? VMOptions.getRequestHttpMaxHeaderLine().intValue() : 8192;

    /** Length of ";jsessionid=". */
    public static final int SESSIONID_PREFIX_LENGTH = 12;

    /**
     * This may be null. The constructor checks it, but makeResponse, the stream getters and the
     * address getters use it without a check.
     */
    public Connection connection;
    public Request request;
    public Response response;
    public HttpInputStream input;
    public HttpOutputStream output;
    /**
     * Holds the request headers plus any trailer lines read at the end of a chunked body.
     */
    public MimeHeaders requestHeaders = new MimeHeaders();
    public MimeHeaders responseHeaders = new MimeHeaders();

    // request line
    public String requestMethod;
    /**
     * Holds the path only. The query after '?' goes to requestQuery, both when the request line is
     * parsed and in fixRequestURI.
     */
    public String requestURI;
    public String requestQuery;
    public String protocol;
    /**
     * Stays HTTP/0.9 until setProtocol is called, so a request with no protocol gets neither a
     * status line nor keep-alive.
     */
    public int version = HTTP_0_9;

    // server side
    public String serverName;
    /**
     * Set by setServerFromHost. It stays -1 when no Host value has been read or when its port
     * cannot be parsed.
     */
    public int serverPort = -1;
    public String scheme = "http";
    public boolean isSecure;
    /**
     * Decided in fixResponseHeaders and then read by setHttpKeepAliveResponseHeaders.
     */
    public boolean keepAlive;

    // keep-alive counters, set by the connection handler
    public int keepAliveTimeout;
    /**
     * Must be greater than zero for any keep-alive; canKeepAlive tests only this value.
     */
    public int keepAliveLeft;

    // addresses, looked up once
    public String localAddr;
    public String localName;
    public int localPort = -1;
    public String remoteAddr;
    public String remoteHost;
    public int remotePort = -1;

    // response state
    public int responseStatus = HttpServletResponse.SC_OK;
    /**
     * -1 means the length is unknown. The body is then chunked when the version allows it;
     * otherwise the connection is closed.
     */
    public int responseLength = -1;
    public Locale responseLocale;
    public String responseSessionId;
    /**
     * Created on the first addResponseCookie call. It stays null when no cookie is added.
     */
    public List<Cookie> responseCookies;

    /**
     * The content type without its charset parameter, which setResponseType moves into
     * responseEncoding.
     */
    private String responseType;
    private String responseEncoding;
    /**
     * Remembered from fixRequestURI, so the query string is decoded with the same encoding as the
     * path.
     */
    private String uriEncoding;
    /**
     * -1 until setResponseTime is called. The access log then falls back to the time elapsed since
     * startTime.
     */
    private long responseTime = -1;
    private long startTime = System.currentTimeMillis();
    /**
     * Makes prepareResponse act only once for each request.
     */
    private boolean prepared;

    /**
     * A secure connection switches the scheme to https. That later changes the default port
     * setServerFromHost uses when a host has no port.
     */
    protected HttpProtocol(Connection connection) {
        this.connection = connection;
        if (connection != null && connection.isSecure()) {
            isSecure = true;
            scheme = "https";
        }
        // Runs from the superclass constructor. A subclass override of createRequest therefore
        // runs before the subclass's own field initializers.
        this.request = createRequest();
    }

    //-------------------------------------------------------------------
    // Factories

    protected Request createRequest() {
        return new Request(this);
    }

    protected Response createResponse() {
        return new Response(this);
    }

    protected HttpOutputStream createHttpOutputStream(OutputStream out) {
        return new HttpOutputStream(this, out);
    }

    protected HttpOutputStream createHttpOutputStream(ChannelBuffer buffer, Channel channel) {
        return new HttpOutputStream(this, buffer, channel);
    }

    /**
     * Prepares the output stream and the response object of this request.
     */
    public void makeResponse() throws IOException {
        // The output stream is made before the response object, which may look at it while it is
        // set up.
        output = createHttpOutputStream(connection.getOutputStream());
        response = createResponse();
    }

    //-------------------------------------------------------------------
    // Request parsing

    /**
     * Sets the protocol string ("HTTP/1.1") and the version number it gives. A null or
     * unreadable string is taken as HTTP/0.9.
     */
    public void setProtocol(String p) {
        // Any earlier version is reset first, so a failed parse leaves HTTP/0.9 and not the old
        // value.
        protocol = p;
        version = HTTP_0_9;
        if (p != null && p.regionMatches(true, 0, "HTTP/", 0, 5)) {
            int dot = p.indexOf('.', 5);
            try {
                if (dot == -1) {
                    // A dotless form such as HTTP/2 gives only a major version: 2 << 8 = 0x0200.
                    version = Integer.parseInt(p.substring(5).trim()) << 8;
                } else {
                    int major = Integer.parseInt(p.substring(5, dot));
                    int minor = Integer.parseInt(p.substring(dot + 1).trim());
                    // For HTTP/1.0, major 1 and minor 0 give 0x0100. The minor part is masked to
                    // one byte.
                    version = (major << 8) | (minor & 0xff);
                }
            } catch (NumberFormatException ex) {
                // A non-numeric part such as HTTP/x.1 falls back to HTTP/0.9. parseRequestLine
                // rejects that when a protocol was given.
                version = HTTP_0_9;
            }
        }
    }

    /**
     * For 0x0101 this is 1.
     */
    public int getMajorVersion() {
        return version >> 8;
    }

    /**
     * Parses "METHOD URI [PROTOCOL]". Without a protocol the request is HTTP/0.9.
     */
    protected void parseRequestLine(String line) throws HttpParserException {
        // Takes the method from the first space and the protocol from the last space. The URI is
        // everything between them, so spaces inside it are kept.
        line = line.trim();
        int i = line.indexOf(' ');
        if (i <= 0) {
            throw new HttpParserException(this, HttpServletResponse.SC_BAD_REQUEST, Resources._T("ERR_BAD_REQUEST_LINE", line));
        }
        requestMethod = line.substring(0, i);
        String rest = line.substring(i + 1).trim();
        // For "GET /a?x=1 HTTP/1.1" this splits off "HTTP/1.1". The URI is "/a", and "x=1" becomes
        // requestQuery.
        int j = rest.lastIndexOf(' ');
        String uri;
        if (j == -1) {
            uri = rest;
            setProtocol(null);
            // With only two tokens, as in "GET /", setProtocol(null) sets version 0.9. The
            // protocol string is then set by hand to its name.
            protocol = "HTTP/0.9";
        } else {
            uri = rest.substring(0, j).trim();
            setProtocol(rest.substring(j + 1).trim());
            // A third token was present but is not a readable HTTP version, so the line is refused
            // with 400.
            if (version == HTTP_0_9) {
                throw new HttpParserException(this, HttpServletResponse.SC_BAD_REQUEST, Resources._T("ERR_BAD_REQUEST_LINE", line));
            }
        }
        if (uri.length() == 0) {
            throw new HttpParserException(this, HttpServletResponse.SC_BAD_REQUEST, Resources._T("ERR_BAD_REQUEST_LINE", line));
        }
        int q = uri.indexOf('?');
        if (q != -1) {
            requestQuery = uri.substring(q + 1);
            uri = uri.substring(0, q);
        }
        requestURI = uri;
    }

    /**
     * Parses one (unfolded) header line "Name: value".
     */
    protected void parseHeaderLine(String line) throws HttpParserException {
        // A line that has no header name is refused with 400 rather than stored.
        MimeHeader h = new MimeHeader(line);
        if (h.getName() == null || h.getName().length() == 0) {
            throw new HttpParserException(this, HttpServletResponse.SC_BAD_REQUEST, Resources._T("ERR_BAD_HEADER_LINE", line));
        }
        requestHeaders.add(h);
    }

    /**
     * Sets the server name and port from a "host[:port]" value.
     */
    protected void setServerFromHost(String value) {
        // Searches for the last colon because IPv6 literals contain colons of their own.
        int idx = value.lastIndexOf(':');
        // A ']' after the last colon means that colon lies inside the brackets. For example,
        // "[::1]" has no port and gets 80 or 443, while "[::1]:8080" gives port 8080.
        if (idx != -1 && value.indexOf(']', idx) != -1) {
            idx = -1; // IPv6 literal without port
        }
        try {
            if (idx >= 0) {
                // The port is parsed before the name is assigned. When it fails, both serverName
                // and serverPort keep their earlier values.
                serverPort = Integer.parseInt(value.substring(idx + 1).trim());
                serverName = value.substring(0, idx);
            } else {
                serverName = value;
                serverPort = "https".equals(scheme) ? 443 : 80;
            }
        } catch (NumberFormatException ex) {
            // keep the values unset
        }
    }

    // "http://host:port/path" gives scheme, server name and port, and the path as request URI.
    protected void parseAbsoluteURI() {
        // Expects requestURI to contain "://", which fixRequestURI checks before calling. With
        // scheme http, host part h:8080 and path /x, this gives scheme http, server h on port
        // 8080, and URI /x. Without a path the URI becomes "/".
        int i = requestURI.indexOf("://");
        String sch = requestURI.substring(0, i).toLowerCase();
        String rest = requestURI.substring(i + 3);
        int slash = rest.indexOf('/');
        String host = slash == -1 ? rest : rest.substring(0, slash);
        requestURI = slash == -1 ? "/" : rest.substring(slash);
        scheme = sch;
        if (host.length() > 0)
            setServerFromHost(host);
    }

    /**
     * Splits a query still attached to the request URI, and returns the decoded path, or null if
     * the URI cannot be decoded or leaves the root.
     */
    public String fixRequestURI(String encoding) {
        // Decoding happens only here. requestURI itself stays percent-encoded.
        if (requestURI == null)
            return null;
        // Handles a query that is still attached to the URI. A query already split off by
        // parseRequestLine is not overwritten.
        int q = requestURI.indexOf('?');
        if (q != -1) {
            if (requestQuery == null)
                requestQuery = requestURI.substring(q + 1);
            requestURI = requestURI.substring(0, q);
        }
        // An absolute-form target is reduced to its path before decoding, so the root check below
        // sees a path.
        if (FileUtil.isAbsoluteURI(requestURI))
            parseAbsoluteURI();
        uriEncoding = encoding;
        String decoded;
        try {
            // Decoding errors of any kind give null: a truncated escape, non-hex digits or an
            // unknown encoding name.
            decoded = decode(requestURI, encoding == null ? "UTF-8" : encoding);
        } catch (Exception ex) {
            return null;
        }
        // Only paths that start with '/' are checked for climbing above the root.
        if (decoded.startsWith("/") && leavesRoot(decoded))
            return null;
        return decoded;
    }

    // Decodes %xx escapes only ('+' stays, as it is a literal in paths).
    private static String decode(String s, String enc) throws UnsupportedEncodingException {
        // Returns the string itself when it has no escapes, without building a new one.
        if (s.indexOf('%') == -1)
            return s;
        // One byte per input char is always enough, since every escape uses three chars for one
        // byte.
        byte[] b = new byte[s.length()];
        int n = 0;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%') {
                // Collects each run of adjacent escapes into bytes before decoding them together.
                // That way a multi-byte character split across escapes, such as %C3%A9 in UTF-8,
                // decodes as one character.
                n = 0;
                while (i < s.length() && s.charAt(i) == '%') {
                    // An escape needs two more chars after '%'. With "%4" at the end of the
                    // string, this throws, and fixRequestURI returns null.
                    if (i + 2 >= s.length())
                        throw new IllegalArgumentException(s);
                    b[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    i += 3;
                }
                sb.append(new String(b, 0, n, enc));
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Walks the path's segments with a depth counter. Empty and "." segments do not count, ".."
     * goes up one level and anything else goes down one.
     */
    private static boolean leavesRoot(String path) {
        int depth = 0;
        // For "/a/../../b" the depth goes 1, 0, then -1 on the second "..", so the method returns
        // true. For "/a/../b" it never goes below zero.
        String[] segs = path.split("/");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (seg.length() == 0 || seg.equals("."))
                continue;
            if (seg.equals("..")) {
                if (--depth < 0)
                    return true;
            } else {
                depth++;
            }
        }
        return false;
    }

    /**
     * The encoding that the query string is decoded with.
     */
    public String getQueryEncoding() {
        // Once fixRequestURI has run, its encoding wins, even when it was null. Then the request's
        // character encoding is used, and ISO-8859-1 only when neither is set.
        if (uriEncoding != null)
            return uriEncoding;
        String enc = request.getCharacterEncoding();
        return enc != null ? enc : "ISO-8859-1";
    }

    /**
     * Matches "chunked" anywhere in the value, case-insensitively, so "gzip, chunked" counts too.
     */
    public boolean isChunkedTransfer() {
        String te = requestHeaders.getHeader("Transfer-Encoding");
        return te != null && te.toLowerCase().indexOf("chunked") != -1;
    }

    //-------------------------------------------------------------------
    // Streams

    public Connection getConnection() {
        return connection;
    }

    /**
     * The request body: Content-Length bytes, or chunked, or nothing for requests that carry no
     * body; a POST or PUT without either reads to the end of the connection.
     */
    public HttpInputStream getHttpInputStream() throws IOException {
        // The stream is built once and kept, so the limit is fixed by the headers seen at the
        // first call.
        if (input == null) {
            input = new HttpInputStream(connection.getInputStream(), this);
            String cl = requestHeaders.getHeader("Content-Length");
            // Chunked coding is tested first and wins over a Content-Length header.
            if (isChunkedTransfer()) {
                input.setChunked(true);
            } else if (cl != null) {
                try {
                    input.setLimit(Long.parseLong(cl.trim()));
                } catch (NumberFormatException ex) {
                    throw new HttpParserException(this, HttpServletResponse.SC_BAD_REQUEST, Resources._T("ERR_BAD_HEADER_LINE", "Content-Length: " + cl));
                }
            } else if (version < HTTP_1_0 || !("POST".equals(requestMethod) || "PUT".equals(requestMethod))) {
                // HTTP/0.9 requests, and any method other than POST or PUT, get an empty body when
                // no length is given.
                input.setLimit(0);
            } else if (version >= HTTP_1_1) {
                // An HTTP/1.1 POST or PUT with neither header also gets an empty body. An HTTP/1.0
                // one is left without a limit and reads until the connection ends.
                input.setLimit(0);
            }
        }
        return input;
    }

    public HttpOutputStream getHttpOutputStream() {
        return output;
    }

    public HttpWriter getHttpWriter() throws IOException {
        // ISO-8859-1 is the fallback when no charset was set through setResponseType or
        // setResponseEncoding.
        String enc = getResponseEncoding();
        if (enc == null)
            enc = "ISO-8859-1";
        return HttpWriter.createWriter(output, enc);
    }

    //-------------------------------------------------------------------
    // Response state

    public void setResponseStatus(int status) {
        responseStatus = status;
    }

    public void setResponseLength(int len) {
        responseLength = len;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String enc) {
        responseEncoding = enc;
    }

    public String getResponseType() {
        return responseType;
    }

    /**
     * Sets the content type; a charset parameter in it becomes the response encoding.
     */
    public void setResponseType(String type) {
        // A null type clears the stored type but leaves the response encoding unchanged.
        if (type == null) {
            responseType = null;
            return;
        }
        String t = type;
        // The search for "charset=" ignores case, but the value keeps its own case.
        int i = type.toLowerCase().indexOf("charset=");
        if (i != -1) {
            String cs = type.substring(i + 8).trim();
            int e = cs.indexOf(';');
            if (e != -1)
                cs = cs.substring(0, e).trim();
            // Strips one pair of enclosing double quotes, so charset="UTF-8" gives UTF-8.
            if (cs.length() > 1 && cs.charAt(0) == '"' && cs.charAt(cs.length() - 1) == '"')
                cs = cs.substring(1, cs.length() - 1);
            // Removes the charset parameter and keeps the rest. For "text/html; charset=UTF-8;
            // x=y", the type becomes "text/html; x=y" and the encoding becomes UTF-8.
            int semi = type.lastIndexOf(';', i);
            String after = type.substring(i + 8);
            int e2 = after.indexOf(';');
            t = (semi != -1 ? type.substring(0, semi) : type.substring(0, i)).trim()
                + (e2 != -1 ? after.substring(e2) : "");
            // An empty charset value such as "charset=" keeps the earlier encoding.
            if (cs.length() > 0)
                responseEncoding = cs;
        }
        responseType = t;
    }

    public void setResponseLocale(Locale locale) {
        responseLocale = locale;
    }

    public void setResponseTime(long time) {
        responseTime = time;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void addResponseCookie(Cookie cookie) {
        if (responseCookies == null)
            responseCookies = new ArrayList<Cookie>();
        responseCookies.add(cookie);
    }

    //-------------------------------------------------------------------
    // Response output

    /**
     * Called before output is written; a HEAD request sends the headers only.
     */
    public void prepareResponse() {
        // Only the first call does anything.
        if (!prepared) {
            prepared = true;
            // A HEAD request sends the headers only. The stream must already exist, so
            // makeResponse has to run first.
            if ("HEAD".equals(requestMethod) && output != null)
                output.setHeaderOnly(true);
        }
    }

    /**
     * Whether the body may be sent with chunked transfer coding.
     */
    public boolean canChunkTransfer() {
        // Chunked coding needs HTTP/1.1 and can be switched off globally through a VM option.
        return version >= HTTP_1_1 && !VMOptions.isNoChunked();
    }

    protected boolean canKeepAlive() {
        return keepAliveLeft > 0;
    }

    /**
     * Both the client's wish and the remaining keep-alive allowance must allow the connection to
     * stay open.
     */
    public boolean canHttpKeepAlive(boolean clientWantsKeepAlive) {
        return clientWantsKeepAlive && canKeepAlive();
    }

    // HTTP/1.1 keeps the connection unless "close"; HTTP/1.0 only with "Keep-Alive".
    private boolean clientWantsKeepAlive() {
        String c = requestHeaders.getHeader("Connection");
        // The header is matched by substring and case-insensitively. HTTP/0.9 never keeps the
        // connection.
        if (version >= HTTP_1_1)
            return c == null || c.toLowerCase().indexOf("close") == -1;
        if (version == HTTP_1_0)
            return c != null && c.toLowerCase().indexOf("keep-alive") != -1;
        return false;
    }

    protected void setHttpKeepAliveResponseHeaders() {
        if (keepAlive) {
            // HTTP/1.1 keeps the connection by default, so only older versions are told
            // "Keep-Alive" explicitly.
            if (version < HTTP_1_1)
                responseHeaders.setHeader("Connection", "Keep-Alive");
            // With a timeout of 5 and 99 requests left, the header reads "timeout=5, max=99".
            if (keepAliveTimeout > 0)
                responseHeaders.setHeader("Keep-Alive",
                    "timeout=" + keepAliveTimeout + ", max=" + keepAliveLeft);
        } else if (version >= HTTP_1_0) {
            responseHeaders.setHeader("Connection", "close");
        }
    }

    /**
     * Covers 1xx, 204 and 304 responses, and responses to HEAD once prepareResponse has marked the
     * output as header-only.
     */
    private boolean hasNoBody() {
        return (responseStatus >= 100 && responseStatus < 200) || responseStatus == HttpServletResponse.SC_NO_CONTENT
            || responseStatus == HttpServletResponse.SC_NOT_MODIFIED || (output != null && output.isHeaderOnly());
    }

    /**
     * Completes the response headers before they are sent: Date, Server, Content-Type with
     * charset, Content-Length or chunked coding (and gzip when enabled), Connection and cookies.
     */
    protected void fixResponseHeaders() {
        // Values the application already set for Date, Server and X-Powered-By are kept.
        MimeHeaders h = responseHeaders;
        if (!h.containsHeader("Date"))
            h.setDateHeader("Date", System.currentTimeMillis());
        if (!h.containsHeader("Server"))
            h.setHeader("Server", HttpServer.SERVER_DESCRIPTION);
        if (!h.containsHeader("X-Powered-By"))
            h.setHeader("X-Powered-By", HttpServer.X_POWERED_BY);

        if (responseType != null) {
            String type = responseType;
            // A text/ type with no encoding is labeled ISO-8859-1. Other types are left without a
            // charset.
            if (responseEncoding != null)
                type = type + ";charset=" + responseEncoding;
            else if (type.startsWith("text/"))
                type = type + ";charset=ISO-8859-1";
            h.setHeader("Content-Type", type);
        }

        boolean noBody = hasNoBody();
        // Responses that carry no body are never compressed.
        boolean gzip = !noBody && output != null && useGZip();
        boolean chunked = false;
        // The compressed length is unknown, so any Content-Length is dropped. Setting
        // responseLength to -1 sends the body into the chunked branch below.
        if (gzip) {
            h.setHeader("Content-Encoding", "gzip");
            h.remove("Content-Length");
            responseLength = -1;
        }
        if (responseLength >= 0 && !gzip) {
            // A known length is still not sent for 304, 204 or 1xx responses.
            if (!(responseStatus == HttpServletResponse.SC_NOT_MODIFIED || responseStatus == HttpServletResponse.SC_NO_CONTENT || responseStatus < 200))
                h.setIntHeader("Content-Length", responseLength);
        } else if (!noBody) {
            // If the length is unknown and chunking is not allowed, neither header is set. The
            // keep-alive test below then fails, and the body ends when the connection closes.
            if (canChunkTransfer()) {
                h.setHeader("Transfer-Encoding", "chunked");
                chunked = true;
                if (output != null)
                    output.appendFilter(new ChunkedOutputFilter());
            }
        }
        // The chunk filter is appended before the gzip filter.
        if (gzip)
            output.appendFilter(new GZipOutputFilter());

        // Keep-alive is possible only when the client can tell where the body ends: there is no
        // body, a fixed length, or chunked coding.
        keepAlive = canHttpKeepAlive(clientWantsKeepAlive()
            && (noBody || responseLength >= 0 || chunked));
        setHttpKeepAliveResponseHeaders();

        // Each cookie gets its own Set-Cookie header. addHeader keeps headers that were already
        // there.
        if (responseCookies != null) {
            for (Cookie c : responseCookies)
                h.addHeader("Set-Cookie", formatCookie(c));
        }
    }

    // gzip when the ConnectionDelegate service asks for it and the client accepts it
    private boolean useGZip() {
        // Any failure to get the delegate turns gzip off instead of failing the response.
        ConnectionDelegate d;
        try {
            d = ConnectionDelegate.getInstance();
        } catch (Exception ex) {
            return false;
        }
        if (d == null || !(d.isUseGZIP() || d.isForceGZIP()))
            return false;
        // A Content-Encoding set by the application is never coded a second time.
        if (responseHeaders.containsHeader("Content-Encoding"))
            return false;
        // Forced gzip skips the client's Accept-Encoding check.
        if (d.isForceGZIP())
            return true;
        String ae = requestHeaders.getHeader("Accept-Encoding");
        return ae != null && ae.toLowerCase().indexOf("gzip") != -1;
    }

    /**
     * Formats a cookie as a Set-Cookie value.
     */
    static String formatCookie(Cookie c) {
        StringBuilder sb = new StringBuilder();
        sb.append(c.getName()).append('=');
        if (c.getValue() != null)
            sb.append(c.getValue());
        // Version and Comment are written only for version 1 or later. Version 0 cookies get just
        // the plain attributes.
        if (c.getVersion() > 0) {
            sb.append("; Version=").append(c.getVersion());
            if (c.getComment() != null)
                sb.append("; Comment=\"").append(c.getComment()).append('"');
        }
        if (c.getDomain() != null)
            sb.append("; Domain=").append(c.getDomain());
        // A negative max age means a session cookie, which gets neither Max-Age nor Expires.
        if (c.getMaxAge() >= 0) {
            if (c.getVersion() > 0)
                sb.append("; Max-Age=").append(c.getMaxAge());
            // A max age of 0 sets Expires to 10 seconds after the epoch, a date in the past. A max
            // age of 60 gives the current time plus 60000 ms.
            sb.append("; Expires=").append(HttpDate.format(
                new Date(c.getMaxAge() == 0 ? 10000L : System.currentTimeMillis() + c.getMaxAge() * 1000L)));
        }
        if (c.getPath() != null)
            sb.append("; Path=").append(c.getPath());
        if (c.getSecure())
            sb.append("; Secure");
        if (c.isHttpOnly())
            sb.append("; HttpOnly");
        return sb.toString();
    }

    /**
     * Writes the status line and the response headers to the connection.
     */
    protected void sendHeaders() throws IOException {
        // HTTP/0.9 still runs fixResponseHeaders, so filters and the keep-alive decision are set,
        // but no status line or headers are written.
        if (version < HTTP_1_0) {
            fixResponseHeaders();
            return;
        }
        fixResponseHeaders();
        StringBuffer sb = new StringBuffer(256);
        sb.append(version >= HTTP_1_1 ? "HTTP/1.1 " : "HTTP/1.0 ");
        // For example, "HTTP/1.1 404 " followed by the phrase from getStatusPhrase and CRLF.
        sb.append(responseStatus).append(' ').append(getStatusPhrase(responseStatus)).append("\r\n");
        // The blank line after the headers ends the header block.
        responseHeaders.toString(sb);
        sb.append("\r\n");
        // Writes straight to the connection's stream, not through the output stream's filters, so
        // chunking and gzip never touch the headers.
        OutputStream out = connection.getOutputStream();
        out.write(sb.toString().getBytes("ISO-8859-1"));
    }

    //-------------------------------------------------------------------
    // Addresses

    public String getLocalAddr() {
        // Each address getter looks up once and caches the result in its public field.
        if (localAddr == null) {
            InetAddress a = connection.getLocalAddress();
            if (a != null)
                localAddr = a.getHostAddress();
        }
        return localAddr;
    }

    public String getLocalName() {
        if (localName == null) {
            InetAddress a = connection.getLocalAddress();
            // Resolves the host name only when lookups are enabled; otherwise the numeric address
            // is used.
            if (a != null)
                localName = VMOptions.enableLookups() ? a.getHostName() : a.getHostAddress();
        }
        return localName;
    }

    public int getLocalPort() {
        if (localPort == -1)
            localPort = connection.getLocalPort();
        return localPort;
    }

    public String getRemoteAddr() {
        if (remoteAddr == null) {
            // Behind a proxy, the first entry of X-Forwarded-For is the client, so "a, b" gives
            // "a". The headers must already be parsed, because the result is cached.
            if (VMOptions.redirectProxy()) {
                String fwd = requestHeaders.getHeader("X-Forwarded-For");
                // With no such header, the socket's peer address is used.
                if (fwd != null)
                    remoteAddr = fwd.split(",")[0].trim();
            }
            if (remoteAddr == null)
                remoteAddr = connection.getRemoteAddr();
        }
        return remoteAddr;
    }

    public String getRemoteHost() {
        if (remoteHost == null) {
            remoteHost = connection.getRemoteHost();
            // Falls back to the address when the connection gives no host name.
            if (remoteHost == null)
                remoteHost = getRemoteAddr();
        }
        return remoteHost;
    }

    public int getRemotePort() {
        if (remotePort == -1)
            remotePort = connection.getRemotePort();
        return remotePort;
    }

    //-------------------------------------------------------------------
    // Access log

    long getStartTime() {
        return startTime;
    }

    //-------------------------------------------------------------------
    // Statics

    /**
     * Escapes the characters of a URI that are not allowed in a request line.
     */
    public static String escapeURI(String uri) {
        // Works on the UTF-8 bytes, so a non-ASCII character becomes one escape per byte: é
        // becomes %C3%A9.
        if (uri == null)
            return null;
        StringBuilder sb = null;
        byte[] bytes;
        try {
            // If UTF-8 is reported as unsupported, the platform default encoding is used.
            bytes = uri.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = uri.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // '%' is in the allowed set, so escapes already present are left as they are and not
            // encoded twice.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "-_.!~*'()/;:@&=+$,%?#[]".indexOf(c) != -1;
            if (!ok) {
                // The builder is made only at the first byte that needs escaping. The ASCII bytes
                // before it are copied in then, and when nothing needs escaping the original
                // string comes back.
                if (sb == null) {
                    sb = new StringBuilder(bytes.length + 16);
                    for (int j = 0; j < i; j++)
                        sb.append((char) (bytes[j] & 0xff));
                }
                // Writes uppercase hex for the byte: a space (0x20) becomes %20.
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else if (sb != null) {
                sb.append((char) c);
            }
        }
        return sb == null ? uri : sb.toString();
    }

    /**
     * The reason phrase of a status code, from the HTTP_PHRASE_ messages.
     */
    public static String getStatusPhrase(int status) {
        try {
            // Looks up the key for the code, such as HTTP_PHRASE_404. A missing entry gives
            // "Unknown Status".
            return Resources.getText("HTTP_PHRASE_" + status);
        } catch (java.util.MissingResourceException ex) {
            return "Unknown Status";
        }
    }
}
