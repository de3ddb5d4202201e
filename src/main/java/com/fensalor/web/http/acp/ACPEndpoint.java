/*
 * Registers itself with the Muxer as the handler for protocol "acp" on start, and unregisters on
 * stop. Each incoming socket is closed if the server is missing or not started. A SocketAdaptor
 * goes to an NIO connection driven by the server's reader thread when one exists. Every other case
 * becomes a blocking ACP_BIOConnection passed to server.handleConnection.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.Server;

import java.net.Socket;

/**
 * 
 * ACP服务端点。
 * 
 */
public class ACPEndpoint extends Endpoint implements ACPEndpointMBean, MuxProtocolHandler {

    public static final String SERVICE_NAME = "ACPEndpoint";

    /**
     * The default timeout of 300 is readable and settable through the MBean attributes.
     */
    private int timeout = 300;

    public ACPEndpoint() {
        super(SERVICE_NAME);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        // The old value is captured before the write so the change notification carries both old
        // and new values.
        int old = this.timeout;
        this.timeout = value;
        sendAttributeChangeNotification("Timeout", "java.lang.Integer",
            new Integer(old), new Integer(value));
    }

    @Override
    protected void startService() throws Exception {
        Muxer.getMuxer().registerProtocolHandler("acp", this);
    }

    @Override
    protected void stopService() throws Exception {
        Muxer.getMuxer().unregisterProtocolHandler("acp");
    }

    @Override
    public void handleConnection(String protocol, Socket socket) {
        Server server = getServer();
        // The connection is refused by closing it quietly; errors from close are ignored.
        if (server == null || !server.isStarted()) {
            try {
                socket.close();
            }
            catch (Exception ex) {
            }
            return;
        }
        if (socket instanceof SocketAdaptor)
            handleNIOConnection(server, (SocketAdaptor) socket);
        else
            handleBIOConnection(server, socket);
    }

    private void handleNIOConnection(Server server, SocketAdaptor socket) {
        // Use BIO endpoint if no reader thread is available.
        HttpReaderThread reader = server.getHttpReaderThread();
        // Without a reader thread, the NIO socket is handled on the blocking path instead.
        if (reader == null) {
            handleBIOConnection(server, socket);
            return;
        }

        ACP_NIOConnection conn = new ACP_NIOConnection(this, socket, reader);
        try {
            // Any exception from the first processInput call aborts the connection instead of
            // propagating.
            conn.processInput(null, true);
        }
        catch (Exception ex) {
            conn.abort();
        }
    }

    private void handleBIOConnection(Server server, Socket socket) {
        // The blocking connection is passed to the server, which handles it from there.
        server.handleConnection(new ACP_BIOConnection(this, socket));
    }

}
