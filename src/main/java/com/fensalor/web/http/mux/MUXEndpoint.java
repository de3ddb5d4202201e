/*
 * Plugs the HTTP endpoint into the shared Muxer. On start it registers as the default acceptor and
 * as the handler for the "http" protocol, and on stop it removes both. A socket that is a
 * SocketAdaptor is served on a non-blocking connection driven by the server's reader thread, when
 * such a thread exists. Any other socket is served on a blocking connection passed to the server.
 */
package com.fensalor.web.http.mux;

import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.tcp.TCP_BIOConnection;
import com.fensalor.web.http.tcp.TCP_NIOConnection;

import java.io.IOException;
import java.net.Socket;

public class MUXEndpoint extends Endpoint
    implements MUXEndpointMBean, MuxAcceptor, MuxProtocolHandler
{
    public static final String SERVICE_NAME = "MUXEndpoint";

    public MUXEndpoint() {
        super(SERVICE_NAME);
    }

    /**
     * Returns -1 when the Muxer has SSL disabled, whatever port it holds.
     */
    public int getSecurePort() {
        Muxer muxer = Muxer.getMuxer();
        return muxer.isSSLEnabled() ? muxer.getSecurePort() : -1;
    }

    public int getMutualAuthPort() {
        Muxer muxer = Muxer.getMuxer();
        return muxer.isSSLEnabled() ? muxer.getMutualAuthPort() : -1;
    }

    protected void startService() throws Exception {
        Muxer muxer = Muxer.getMuxer();
        muxer.registerDefaultMuxAcceptor(this);
        muxer.registerProtocolHandler("http", this);
    }

    protected void stopService() {
        Muxer muxer = Muxer.getMuxer();
        muxer.unregisterDefaultMuxAcceptor(this);
        muxer.unregisterProtocolHandler("http");
    }

    //
    // Implements MuxAcceptor
    //

    public boolean acceptConnection(InputBuffer peek) throws IOException {
        // Claims every connection without inspecting the peeked bytes.
        return true;
    }

    //
    // Implements MuxProtocolHandler
    //

    public void handleConnection(String protocol, Socket socket) {
        // The protocol name is not used.
        handleConnection(socket);
    }

    //
    // Handle HTTP connection
    //

    /**
     * Handle the requests on this socket until connection is closed.
     */
    public void handleConnection(Socket socket) {
        Server server = getServer();
        // Connections arriving while the server is absent or stopped are closed at once, ignoring
        // close errors.
        if (server == null || !server.isStarted()) {
            try { socket.close(); } catch (Exception e) {}
            return;
        }
        if (socket instanceof SocketAdaptor) {
            handleNIOConnection(server, (SocketAdaptor)socket);
        } else {
            handleBIOConnection(server, socket);
        }
    }

    private void handleNIOConnection(Server server, SocketAdaptor sa) {
        HttpReaderThread httpReaderThread = server.getHttpReaderThread();
        if (httpReaderThread != null) {
            TCP_NIOConnection conn = new TCP_NIOConnection(this, sa, httpReaderThread);
            try {
                // Any failure while processing the first input aborts the connection instead of
                // propagating to the muxer.
                conn.processInput(null, true);
            } catch (Throwable t) {
                conn.abort();
            }
        } else {
            // Without a reader thread, the adaptor is served as a plain blocking socket.
            handleBIOConnection(server, sa);
        }
    }

    private void handleBIOConnection(Server server, Socket socket) {
        server.handleConnection(new TCP_BIOConnection(this, socket));
    }
}
