package com.ibm.rmi.transport;

import java.net.Socket;

/**
 * Stand-in for the class of the same name of the IBM ORB, which cannot be had here. Only the members
 * that corba/plugin/ibm calls; the ibm plugin is never chosen here.
 */
public class TCPTransport {
    public TCPTransport() {
    }

    /** Opens a listener on the port and returns the port listened on. */
    public int startListening(int port) {
        throw new UnsupportedOperationException("IBM ORB not available");
    }

    /** Makes an ORB connection over an accepted socket. */
    protected Object createTransportConnection(Socket socket, Object info) {
        throw new UnsupportedOperationException("IBM ORB not available");
    }

    public void shutdown() {
    }
}
