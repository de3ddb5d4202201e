package com.fensalor.jmx.remote.jmxmp.mux;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

/**
 * Serves JMXMP connections received through the {@link Muxer}. <br/>
 * Supported properties in the environment map parameter of 
 * the constructor method of this class: &lt;ul&gt;&lt;li&gt;
 * The property "jmx.remote.server.address.wildcard", type "String"
 * it is currently UNSUPPORTED by MuxSocketMessageConnectionServer.&lt;/li&gt;&lt;/ul&gt;
 **/
public class MuxSocketMessageConnectionServer implements MessageConnectionServer 
{
    private static final Logger logger = Logger.getLogger(MuxSocketMessageConnectionServer.class.getName());

    private JMXServiceURL addr;

    private boolean wildcard;

    // lock shared with the protocol handler
    private byte monitor[];

    /**
     * This handler hands over the connections which it receives to
     * {@link #accept accept}.
     */
    private JmxmpMuxProtocolHandler handler;

    /**
     * This is a reference to a holder where the holder is used
     * to hold a reference to the internal socket.
     */
    private ObjectHolder<Socket> holder;

    // set by stop, cleared by start; guarded by monitor
    private boolean stopped;

    /**
     * Constant for jmxmp protocol.
     */
    private static final String DEFAULT_PROTOCOL = "jmxmp";


    /**
     * @return the monitor to be used to synchronize access to
     * the holder.
     */
    public byte[] getMonitor() {
        return monitor;
    }

    /**
     * Creates a {@link MuxSocketMessageConnectionServer}.
     * @param addr the address of this server.
     * @param environment the information about the server.
     * @exception NullPointerException if <code>addr</code> is null.
     * @exception IOException if the protocol is unknown.
     */
    public MuxSocketMessageConnectionServer(JMXServiceURL addr, Map environment) throws IOException {
        if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "constructs a MuxSocketMessageConnectionServer on " + addr);
        if (addr == null) {
            throw new NullPointerException("address should NOT be null");
        }

        if (!DEFAULT_PROTOCOL.equalsIgnoreCase(addr.getProtocol())) {
            throw new MalformedURLException("UNKNOWN protocol: " + addr.getProtocol());
        }

        String booleanStr = null;
        if (environment != null) {
            booleanStr = (String)environment.get("jmx.remote.server.address.wildcard");
        }
        wildcard = (booleanStr == null ? true : booleanStr.equalsIgnoreCase("true"));
        if (wildcard) {
            if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "property 'wildcard' is currently UNSUPPORTED by MuxSocketMessageConnectionServer");
        }

        this.addr = addr;
        monitor = new byte[0];
        holder = new ObjectHolder<Socket>();
        handler = new JmxmpMuxProtocolHandler(monitor, holder);
    }

    /**
     * Start this <code>MuxSocketMessageConnectionServer</code> by registering
     * its protocol handler with the muxer.
     * @param environment the information about the server.
     * @exception IOException if it cannot be started.
     */
    public void start(Map environment) throws IOException {
        synchronized(monitor) {
            stopped = false;
        }
        Muxer.getMuxer().registerProtocolHandler(DEFAULT_PROTOCOL, handler);
    }

    /**
     * <p>Accepts a new connection.</p>
     *
     * @return the new connection.
     * @exception IOException if an I/O error occurs.
     */
    public MessageConnection accept() throws IOException {
        SocketConnection connection = null;
        synchronized(monitor) {
            while (holder.get() == null) {
                if (stopped) {
                    throw new IOException("server stopped");
                }
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while waiting for a connection");
                }
            }

            Socket sock = holder.get();
            holder.set(null);
            monitor.notifyAll();
            connection = new SocketConnection(sock);
        }

        return connection;
    }

    /**
     * Stops this server from accepting new connections by unregistering
     * its protocol handler from the muxer.
     * @exception IOException if the server cannot be stopped.
     */
    public void stop() throws IOException {
        Muxer.getMuxer().unregisterProtocolHandler(DEFAULT_PROTOCOL);
        synchronized(monitor) {
            stopped = true;
            Socket pending = holder.get();
            holder.set(null);
            monitor.notifyAll();
            if (pending != null) {
                pending.close();
            }
        }
    }

    /**
     * <p>The address of this server</p>
     *
     * @return the address of this server.
     */
    public JMXServiceURL getAddress() {
        return addr;
    }
}
