/*
 * Binds a listening port and turns each accepted connection into a server connection. startService
 * resolves the bind address and starts a daemon listener from createListener: a ServerSocket one
 * when VMOptions.useBio() is set, a ServerSocketChannel one otherwise. stopService shuts it down.
 * The listener calls back acceptSocket or acceptSocketChannel, both ending in handleConnection,
 * which drops connections while the server is absent or stopped and picks a non-blocking or
 * blocking connection.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.net.BlockingListenerThread;
import com.fensalor.net.ListenerThread;
import com.fensalor.net.SocketAcceptor;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.net.SocketChannelAcceptor;
import com.fensalor.net.NonBlockingListenerThread;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * An endpoint listening on a TCP port of its own. Connections are read without blocking by
 * the server's reader threads, or with blocking I/O when com.fensalor.net.bio is set.
 */
public class TCPEndpoint extends Endpoint
    implements TCPEndpointMBean, SocketAcceptor, SocketChannelAcceptor
{
    public static final String SERVICE_NAME = "TCPEndpoint";

    /**
     * Null or empty binds every local address.
     */
    private String address;
    private int port = 80;
    private int backlog = 50;
    /**
     * Set by startService and cleared by stopService.
     */
    private ListenerThread listener;

    public TCPEndpoint() {
        this(SERVICE_NAME);
    }

    public TCPEndpoint(String name) {
        super(name);
    }

    public TCPEndpoint(String name, String address, int port, int backlog) {
        super(name);
        this.address = address;
        this.port = port;
        this.backlog = backlog;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    protected void startService() throws Exception {
        InetAddress addr = null;
        // With addr left null the socket binds the wildcard address.
        if (address != null && address.length() > 0)
            addr = InetAddress.getByName(address);
        listener = createListener(port, backlog, addr);
        // A daemon thread, so the listener does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        log.info("Listening on " + (address == null ? "*" : address) + ":" + port);
    }

    protected void stopService() throws Exception {
        if (listener != null) {
            listener.shutdown();
            // Cleared so that a later start creates a fresh listener.
            listener = null;
        }
    }

    /**
     * Creates the thread that accepts connections on the port.
     */
    protected ListenerThread createListener(int port, int backlog, InetAddress address)
        throws IOException
    {
        if (VMOptions.useBio()) {
            ServerSocket socket = new ServerSocket(port, backlog, address);
            return new BlockingListenerThread(this, "TCPListener", socket);
        }
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
            // Set before bind, where it takes effect, so a restart can rebind a port still in
            // TIME_WAIT.
            channel.socket().setReuseAddress(true);
            channel.socket().bind(new InetSocketAddress(address, port), backlog);
        } catch (IOException e) {
            // The channel is closed when binding fails, so the opened channel is not left behind;
            // the bind error still reaches the caller.
            try { channel.close(); } catch (Exception ce) {}
            throw e;
        }
        return new NonBlockingListenerThread(this, "TCPListener", channel);
    }

    public void acceptSocket(Socket socket) throws IOException {
        handleConnection(socket);
    }

    public void acceptSocketChannel(SocketChannel channel) {
        // Wrapped so that handleConnection can tell a channel-backed socket by its type.
        handleConnection(new SocketAdaptor(channel));
    }

    /**
     * Hands a connection to the server: a socket of a channel is read by the reader threads,
     * others with blocking I/O.
     */
    protected void handleConnection(Socket socket) {
        Server server = getServer();
        // Connections arriving while the server is missing or not started are closed and dropped.
        if (server == null || !server.isStarted()) {
            try { socket.close(); } catch (Exception e) {}
            return;
        }
        if (socket instanceof SocketAdaptor) {
            HttpReaderThread reader = server.getHttpReaderThread();
            // Without a reader thread, a channel socket falls back to the blocking connection
            // below.
            if (reader != null) {
                TCP_NIOConnection conn = new TCP_NIOConnection(this, (SocketAdaptor) socket, reader);
                try {
                    conn.processInput(null, true);
                } catch (Throwable t) {
                    conn.abort();
                }
                return;
            }
        }
        server.handleConnection(new TCP_BIOConnection(this, socket));
    }
}
