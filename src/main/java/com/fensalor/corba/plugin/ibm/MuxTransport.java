/*
 * Transport plugin that lets the ORB share a port with other protocols through the Muxer. When the
 * ORB listens on the muxer's port, the transport registers itself with the muxer instead of
 * opening a socket. The muxer then asks acceptConnection whether an incoming stream belongs to it
 * and hands the accepted sockets to handleConnection.
 */
package com.fensalor.corba.plugin.ibm;

import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.ibm.rmi.transport.TCPTransport;

import java.io.IOException;
import java.net.Socket;

/**
 * IBM ORB transport supporting multiplexing.
 *
 * Plugin class for IBM ORB. Enable multiplexing transport support in Java
 * application server.
 *
 */
public class MuxTransport extends TCPTransport implements MuxAcceptor {
    /**
     * Fetched once at construction. When it is null, startListening falls back to ordinary
     * listening and shutdown does nothing.
     */
    private Muxer muxer = Muxer.getMuxer();

    private static final int GIOP_MAGIC = 0x47494f50;

    public MuxTransport() {
    }

    public int startListening(int port) {
        if (muxer == null || port != muxer.getPort())
            return super.startListening(port);

        muxer.registerMuxAcceptor(this);
        return port;
    }

    public boolean acceptConnection(InputBuffer reader) throws IOException {
        // Combines the first four bytes of the stream big-endian. Each mask keeps just 8 bits in
        // its own position, so any higher bits of a returned value are dropped before the
        // comparison.
        int magic = ((reader.get() << 24) & 0xFF000000)
                | ((reader.get() << 16) & 0x00FF0000)
                | ((reader.get() << 8) & 0x0000FF00)
                | ((reader.get() << 0) & 0x000000FF);
        return magic == GIOP_MAGIC;
    }

    public void handleConnection(Socket socket) {
        createTransportConnection(socket, null);
    }

    public void shutdown() {
        if (muxer != null)
            muxer.unregisterMuxAcceptor(this);
    }
}
