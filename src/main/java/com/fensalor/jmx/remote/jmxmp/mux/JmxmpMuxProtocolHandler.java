package com.fensalor.jmx.remote.jmxmp.mux;

import com.fensalor.net.MuxProtocolHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * A {@link MuxProtocolHandler} for the &lt;tt&gt;jmxmp&lt;/tt&gt; protocol.
 * Each accepted socket is put into the holder, once the one before was
 * taken, and waiters on the monitor are notified.
 */
public class JmxmpMuxProtocolHandler implements MuxProtocolHandler 
{
    /**
     * A reference to a holder where the holder is used to hold
     * a reference to the internal socket. This reference can change
     * if a new socket is set.
     */
    private ObjectHolder<Socket> holder;

    /**
     * The monitor to be used to synchronize access to holder.
     */
    private Object monitor;


    /**
     * Create a JmxmpMuxProtocolHandler monitored by the specified
     * monitor with the specified holder.
     * @param monitor the monitor to be used to synchronize access to
     *                the holder.
     * @param holder a reference to a holder where the holder is used
     *               to hold a reference to the internal socket.
     */
    public JmxmpMuxProtocolHandler(Object monitor, ObjectHolder<Socket> holder) {
        assert (holder != null && monitor != null);
        this.holder = holder;
        this.monitor = monitor;
    }


    /**
     * Handle this request on the specified socket.
     * @param protocol the protocol to be handled.
     * @param socket the socket to be handled.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public void handleConnection(String protocol, Socket socket) throws IOException {
        assert "jmxmp".equals(protocol);
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(0);
        } catch (Exception e) {
            // ignore it
        }

        synchronized (monitor) {
            // a socket not yet taken by accept() is not overwritten
            while (holder.get() != null) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            replaceSocket(socket);
            monitor.notifyAll();
        }
    }

    /**
     * Replace the socket used for this connection.
     * @param socket the socket to accept connection from client application.
     */
    private void replaceSocket(Socket socket) {
        holder.set(socket);
    }
}
