/*
 * Adapts a request already decoded by the channel pipeline to the HttpProtocol model the
 * HttpServer consumes. The constructor copies version, headers and keep-alive; extractRequest then
 * fills URI and method and resolves server name, port and scheme from the Host or forwarded
 * headers. Address and port getters read the channel lazily and cache into inherited fields. The
 * body is read from the decoded content, and makeResponse and sendHeaders write back to the same
 * channel.
 */
package com.fensalor.art.boot;

import com.fensalor.art.http.HttpRequest;
import com.fensalor.art.io.buffer.ChannelBuffer;
import com.fensalor.art.io.buffer.ChannelBufferInputStream;
import com.fensalor.art.io.buffer.DynamicChannelBuffer;
import com.fensalor.art.io.channel.Channel;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpInputStream;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class BooterHttpProtocol extends HttpProtocol {

    private HttpRequest internalRequest;
    private Channel internalChannel;
    
    InetAddress inetAddress;

    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * Pre-encoded status line for the common 200 case, so sendHeaders skips building it from code
     * and phrase.
     */
    private static final byte[] HTTP200 = { 'H', 'T', 'T', 'P', '/', '1', '.', '1', ' ', '2', '0', '0', ' ', 'O', 'K',
            '\r', '\n' };

    public BooterHttpProtocol(HttpRequest request, Channel channel, Endpoint endpoint) {
        super(new BooterConnection(endpoint));
        this.internalRequest = request;
        this.internalChannel = channel;

        // Headers are copied here, so a Content-Length that Handler set after joining chunks is
        // visible to getHttpInputStream.
        setProtocol(request.getProtocolVersion().getText());
        for (Map.Entry<String, String> header : request.getHeaders()) {
            this.requestHeaders.add(new MimeHeader(header.getKey(), header.getValue()));
        }
        this.keepAlive = request.isKeepAlive();
        
        InetSocketAddress local = (InetSocketAddress) this.internalChannel.getLocalAddress();
        this.inetAddress = local.getAddress();
    }

    public void extractRequest() throws IOException {
        extractRequestHeaders();
    }

    /*
     * Construct the HTTP request headers.
     */
    private void extractRequestHeaders() throws HttpParserException {
        this.requestURI = internalRequest.getUri();
        this.requestMethod = internalRequest.getMethod().getName();
        parseHostHeader();
    }

    /*
     * Parses the HOST header of the request, setting the server name, port
     * and scheme according to its value.
     */
    private void parseHostHeader() throws HttpParserException {
        if (FileUtil.isAbsoluteURI(requestURI) && !VMOptions.redirectProxy()) {
            // An absolute request URI takes precedence over the Host header.
            return;
        }
        String value = internalRequest.getHeader("Host");
        if (value == null) {
            // A missing Host is an error only from HTTP/1.1 on; older requests keep the default
            // name and port.
            if (version >= HTTP_1_1) {
                throw new HttpParserException(this, Resources._T("ERR_NO_HOST_HEADER"));
            } else {
                return;
            }
        }
        if (value.length() == 0) {
            return;
        }

        if (internalRequest.getHeader("X-Forwarded-Host") != null && VMOptions.redirectProxy()) {
            value = internalRequest.getHeader("X-Forwarded-Host");
            // Only the first entry of a comma-separated list is kept: "front:8443, inner" becomes
            // "front:8443", which is then split below.
            int idx = value.indexOf(',');
            if (idx != -1) {
                value = value.substring(0, idx);
            }
        }

        if (VMOptions.fixScheme()) {
            // Only the scheme changes; the default port below is still chosen from isSecure.
            this.scheme = "https";
        }

        // Example: "host:8443" gives serverName host and port 8443; "host" gives 443 when
        // isSecure, else 80; "host:abc" fails parsing and leaves both fields unchanged, since they
        // are assigned only after parsing succeeds.
        int idx = value.indexOf(':');
        try {
            int port;
            String host;
            if (idx >= 0) {
                port = Integer.parseInt(value.substring(idx + 1));
                host = value.substring(0, idx);
            } else {
                host = value;
                port = isSecure ? 443 : 80;
            }
            this.serverName = host;
            this.serverPort = port;
        } catch (NumberFormatException ex) {
            // ignore
        }
    }

    public String getLocalAddr() {
        // Null marks an unread value; the literal address of the local interface the connection
        // arrived on is cached on first call.
        if (this.localAddr == null) {
            this.localAddr = inetAddress.getHostAddress();
        }
        return this.localAddr;
    }

    public String getLocalName() {
        if (this.localName == null) {
            // Reverse lookup only when the lookups option is set; otherwise the literal address is
            // used as the name.
            if (VMOptions.enableLookups()) {
                this.localName = inetAddress.getHostName();
            }
            if (this.localName == null) {
                this.localName = inetAddress.getHostAddress();
            }
        }
        return this.localName;
    }

    public int getLocalPort() {
        if (this.localPort == -1) {
        	InetSocketAddress local = (InetSocketAddress) internalChannel.getLocalAddress();
        	this.localPort = local.getPort();
        }
        return this.localPort;
    }

    public String getRemoteAddr() {
        if (this.remoteAddr == null) {
            String forwardedFor = internalRequest.getHeader("X-Forwarded-For");
            // Behind a proxy the first X-Forwarded-For entry names the client, so only that entry,
            // trimmed, is kept; without the option or the header the channel's peer address is
            // used.
            if (forwardedFor != null && VMOptions.redirectProxy()) {
                this.remoteAddr = forwardedFor.split(",")[0].trim();
            }
        }

        if (this.remoteAddr == null) {
            this.remoteAddr = ((InetSocketAddress) internalChannel.getRemoteAddress()).getAddress().getHostAddress();
        }
        return this.remoteAddr;
    }

    public String getRemoteHost() {
        if (this.remoteHost == null) {
            if (VMOptions.enableLookups()) {
                this.remoteHost = ((InetSocketAddress) internalChannel.getRemoteAddress()).getAddress().getHostName();
            } else {
                this.remoteHost = ((InetSocketAddress) internalChannel.getRemoteAddress()).getAddress().getHostAddress();
            }
        }
        return this.remoteHost;
    }

    public int getRemotePort() {
        if (this.remotePort == -1) {
        	InetSocketAddress remote = (InetSocketAddress) internalChannel.getRemoteAddress();
        	this.remotePort = remote.getPort();
        }
        return this.remotePort;
    }

    public HttpInputStream getHttpInputStream() throws IOException {
        // Built once per request. A Content-Length value bounds the stream, else chunked transfer
        // is decoded, else methods other than POST and PUT get an empty body, while POST or PUT
        // with neither stays unbounded. A malformed Content-Length throws NumberFormatException
        // from parseLong.
        if (input == null) {
        	ChannelBuffer channelBuffer = internalRequest.getContent();
            input = new HttpInputStream(new ChannelBufferInputStream(channelBuffer), this);

            long length = -1;
            String contentLength = this.requestHeaders.getHeader("Content-Length");
            if (contentLength != null) {
                length = Long.parseLong(contentLength);
            }

            if (length >= 0) {
                input.setLimit(length);
            } else if (this.isChunkedTransfer()) {
                input.setChunked(true);
            } else if (!this.requestMethod.equals("POST") && !this.requestMethod.equals("PUT")) {
                input.setLimit(0);
            }
        }
        return input;
    }
    
    /*
	 * Prepare the HTTP output stream and response for the current request.
	 */
	public void makeResponse() throws IOException {
		// Must be called once per request before the response is used; with assertions enabled a
		// second call fails here.
		assert output == null && response == null;

		// The output stream buffers into a growable channel buffer starting at 65535 bytes and
		// writes to this request's channel.
		output = createHttpOutputStream(new DynamicChannelBuffer(65535), internalChannel);
		response = createResponse();
	}

    protected void sendHeaders() throws IOException {
        // HTTP/0.9 responses carry no status line or headers, only the body.
        if (version < HTTP_1_0) {
            return;
        }

        fixResponseHeaders();

        DynamicChannelBuffer buffer = new DynamicChannelBuffer(512);

        Integer status = responseStatus;
        if (status == HttpServletResponse.SC_OK) {
            buffer.writeBytes(HTTP200);
        } else {
            // Example: 404 builds "HTTP/1.1 404 " plus the status phrase plus CRLF; the status
            // line says HTTP/1.1 whatever the request version.
            buffer.writeBytes("HTTP/1.1 ".getBytes());
            buffer.writeBytes(status.toString().getBytes());
            buffer.writeByte(' ');
            buffer.writeBytes(getStatusPhrase(status).getBytes());
            buffer.writeBytes(CRLF);
        }
        responseHeaders.toString(buffer);
        // The empty line ends the header block, which goes out in a single channel write.
        buffer.writeBytes(CRLF);

        internalChannel.write(buffer);
    }
}
