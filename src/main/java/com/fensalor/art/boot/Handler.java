/*
 * Upstream channel handler that turns decoded HTTP messages into dispatched requests, one instance
 * per connection. A plain request is dispatched at once; a chunked one is turned into a plain
 * request whose content grows with each chunk until the last, which sets Content-Length and
 * triggers dispatch. The fields request, readingChunks and tooLarge carry that state between
 * calls, so one connection's messages must arrive in order through the same instance.
 */
package com.fensalor.art.boot;

import com.fensalor.art.http.DefaultHttpResponse;
import com.fensalor.art.http.HttpChunk;
import com.fensalor.art.http.HttpHeaders;
import com.fensalor.art.http.HttpRequest;
import com.fensalor.art.http.HttpResponseStatus;
import com.fensalor.art.http.HttpVersion;
import com.fensalor.art.io.buffer.ChannelBuffer;
import com.fensalor.art.io.buffer.ChannelBuffers;
import com.fensalor.art.io.channel.ChannelHandlerContext;
import com.fensalor.art.io.channel.ExceptionEvent;
import com.fensalor.art.io.channel.MessageEvent;
import com.fensalor.art.io.channel.SimpleChannelUpstreamHandler;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpServer;

public class Handler extends SimpleChannelUpstreamHandler {

    private int maxRequestSize;
    private HttpRequest request;
    private boolean readingChunks;
    private boolean tooLarge;
    private HttpServer httpServer;

    private Endpoint endpoint;

    public Handler(HttpServer httpServer, int maxRequestSize, Endpoint endpoint) {
        this.httpServer = httpServer;
        this.maxRequestSize = maxRequestSize;
        this.endpoint = endpoint;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (!readingChunks) {
            request = (HttpRequest) e.getMessage();
            // Answers Expect: 100-continue first, so the client goes ahead and sends the body.
            if (HttpHeaders.is100ContinueExpected(request)) {
                send100Continue(e);
            }
            if (request.isChunked()) {
                // Netty 3.7 refuses content on a chunked message: the chunks are joined below.
                request.setChunked(false);
                request.removeHeader("Transfer-Encoding");
                readingChunks = true;
                return;
            }

        } else {
            HttpChunk chunk = (HttpChunk) e.getMessage();
            if (!chunk.isLast()) {
                if (tooLarge) {
                    return;
                }
                ChannelBuffer newContent = ChannelBuffers.wrappedBuffer(request.getContent(), chunk.getContent());
                request.setContent(newContent);
                // Example with maxRequestSize 65536: two 40000-byte chunks reach 80000 bytes, so a
                // 400 is written and later chunks are ignored until the last one arrives.
                if (request.getContent().readableBytes() > maxRequestSize) {
                    tooLarge = true;
                    send400Bad_Request(e);
                    return;
                }
               return;
            } else {
                readingChunks = false;
                // After a rejected body the last chunk only clears the flag; that request is never
                // dispatched.
                if (tooLarge) {
                    tooLarge = false;
                    return;
                }
                HttpHeaders.setContentLength(request, request.getContent().readableBytes());
            }

        }

        BooterHttpProtocol protocol = new BooterHttpProtocol(request, e.getChannel(), this.endpoint);
        protocol.extractRequest();
        // A new dispatcher per request, each looking up the shared HTTPHandler pool by id.
        new BooterHttpDispatcher(httpServer).dispatch(protocol);
    }

    private static void send100Continue(MessageEvent e) {
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        e.getChannel().write(response);
    }

    private static void send400Bad_Request(MessageEvent e) {
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        e.getChannel().write(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Any exception reaching this handler closes the connection rather than writing an error
        // response.
        e.getChannel().close();
    }

}
