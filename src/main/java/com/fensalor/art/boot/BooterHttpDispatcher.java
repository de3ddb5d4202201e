/*
 * Runs each HTTP request on a worker from the thread pool registered under the id HTTPHandler.
 * dispatch wraps the protocol in an HttpHandler, whose run method prepares the response, rejects
 * malformed, disabled or global OPTIONS requests with early returns, and otherwise hands the
 * request to the HttpServer. The current response is published through Resources while run
 * executes and cleared in the finally block, where the request content is also released whatever
 * the outcome.
 */
package com.fensalor.art.boot;

import com.fensalor.server.VMOptions;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.Server;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BooterHttpDispatcher extends ThreadPoolDispatcher<HttpProtocol> {

    private String uriEncoding = null;
    private HttpServer server = null;

    public BooterHttpDispatcher(Server server) {
        super("HTTPHandler");
        this.server = (HttpServer) server;
    }

    protected Runnable newHandler(HttpProtocol protocol) {
        return new HttpHandler(protocol);
    }

    class HttpHandler implements Runnable {
        private HttpProtocol httpProtocol;

        HttpHandler(HttpProtocol protocol) {
            this.httpProtocol = protocol;
        }

        public void run() {
            // Only BooterHttpProtocol instances, as created by Handler, can be dispatched here;
            // makeResponse must run first because every branch below writes through
            // protocol.response.
            BooterHttpProtocol protocol = (BooterHttpProtocol) httpProtocol;
            try {

            	protocol.makeResponse();
            	
                Resources.setCurrentResponse(protocol.response);

                String method = protocol.requestMethod;
                String requestURI = protocol.requestURI;
                String decoded = protocol.fixRequestURI(uriEncoding);

                // 1. Check the HTTP syntax of the request.
                if (protocol.getMajorVersion() < 1 && !method.equals("GET")) {
                    // Reached for a major version below 1, that is HTTP/0.9, with any method other
                    // than GET.
                    protocol.response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                    return;
                }

                // 2. Check if the request's method is disabled.
                if (VMOptions.httpMethodIsDisabled(method)) {
                    protocol.response.sendError(HttpURLConnection.HTTP_BAD_METHOD);
                    return;
                }

                // 3. Process the global request OPTIONS.
                if (requestURI.equals("*") && method.equals("OPTIONS")) {
                    protocol.response.setHeader("Allow", "GET, HEAD, OPTIONS, TRACE");
                    // The answer is complete with just the Allow header, so the response is closed
                    // without calling the server.
                    protocol.response.close();
                    return;
                }

                // 4. Check the validity of the request URI.
                if (decoded == null || !decoded.startsWith("/")) {
                    protocol.response.sendError(HttpURLConnection.HTTP_BAD_REQUEST,
                            Resources._T("ERR_BAD_REQUEST_URI", method, requestURI));
                    return;
                }

                // 5. Let the server process the request and record the response time.
                long start = System.currentTimeMillis();
                // Elapsed wall-clock milliseconds around processRequest are stored as the response
                // time, and requestDone then reports the finished request to the connection
                // manager.
                server.processRequest(protocol);
                protocol.setResponseTime(System.currentTimeMillis() - start);
                protocol.response.close();
                server.getConnectionManager().requestDone(protocol);

            } catch (IOException ex) {
                ex.printStackTrace();
                try {
                    // Only IOException is caught here; the 500 is attempted, and requestDone still
                    // runs in the inner finally even if sending it fails.
                    protocol.response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    server.getConnectionManager().requestDone(protocol);
                }
            } finally {
                Resources.setCurrentResponse(null);
                httpProtocol.request.release();
            }
        }

    }

}
