package com.fensalor.jmx.remote.jmxmp.mux.client;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.MuxSocket;
import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.socket.SocketConnectionIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.Message;
import javax.security.auth.Subject;

/**
 * Client side JMXMP connection to a remote server via its host
 * address and port, carried over a mux socket. <br/>
 **/
public class MuxSocketClientMessageConnection implements SocketConnectionIf, MessageConnection 
{
    private Subject subject;
    private String connectionId;
    private Socket sock;
    private InputStream in;
    private ObjectInputStream oin;
    private OutputStream out;
    private ObjectOutputStream oout;

    private boolean replaceInputStreamFlag = false;
    private boolean replaceOutputStreamFlag = false;

    private String addr;
    private int port;

    /**
     * This classloader will be used when deserializing the incoming messages.
     */
    private ClassLoader defaultClassLoader;

    /**
     * The default value of the connection id.
     */
    private static final String defaultConnectionId = "UNINITIALIZED connection id";

    // this connection can be at the following states:
    //  UNCONNECTED initial state of this connection
    //  CONNECTING
    //  CONNECTED
    //  FAILED
    //  TERMINATED final sate of this connection 
    private static final int UNCONNECTED = 1;
    private static final int CONNECTING  = 2;
    private static final int CONNECTED   = 4;
    private static final int FAILED      = 8;
    private static final int TERMINATED  = 16;

    private int state = UNCONNECTED;
    private int[] stateLock = new int[0];

    /**
     * This is the time out in milliseconds (1 second) before a connection,
     * which is not in CONNECTED state, can be used. The includes reading
     * and writing a message.
     */
    private long waitConnectedState = 1000;

    private static final Logger logger = Logger.getLogger(MuxSocketClientMessageConnection.class.getName());


    /**
     * Constructs a connection to the specified address.
     *
     * @param addr The socket address of the remote Connection Server
     * @param port This indicates the remote server's initial listen port 
     * for client connection
     *
     * @exception IOException declared for subclasses and callers.
     */
    public MuxSocketClientMessageConnection(String addr, int port) throws IOException {
        if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "creating with a mux socket address: " + addr + " " + port);
        this.addr = addr;
        this.port = port;
    }

    /**
     * Connect to the remote server via its host and port. 
     *
     * @param environment the map contains the information about the
     *                    connection.
     */
    public void connect(Map environment) throws IOException {
        waitConnectedState = DefaultConfig.getTimeoutForWaitConnectedState(environment);
        synchronized (stateLock) {
            if (state == UNCONNECTED) {
                // first time to connect to the server
                if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "first time to connect to the server.");
                state = CONNECTING;
                stateLock.notifyAll();
                try {
                    if (sock == null) sock = new MuxSocket(this.addr, this.port, "jmxmp");

                    replaceStreams(sock.getInputStream(), sock.getOutputStream());
                } catch (IOException ioe) {
                    state = UNCONNECTED;
                    stateLock.notifyAll();
                    throw ioe;
                }

                // initialize the default class loader for deserializing
                // the incoming message 
                if (environment != null) {
                    defaultClassLoader = (ClassLoader)environment.get("jmx.remote.default.class.loader");
                }

                state = CONNECTED;
                stateLock.notifyAll();
            } else if (state == FAILED || state == CONNECTED) {
                // need to re-connect to the server
                if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "try to re-connect to the server.");
                if (state == CONNECTED) {
                    state = FAILED;
                    stateLock.notifyAll();
                    try {
                        sock.close();
                    } catch (IOException ioe) {
                        // cannot do anything
                    }
                }

                state = CONNECTING;
                stateLock.notifyAll();
                try {
                    sock = new MuxSocket(this.addr, this.port, "jmxmp");

                    replaceStreams(sock.getInputStream(), sock.getOutputStream());
                } catch (IOException ioe) {
                    state = FAILED;
                    stateLock.notifyAll();
                    throw ioe;
                }
                // connecting to the server successfully
                state = CONNECTED;
                stateLock.notifyAll();
            } else if (state == TERMINATED) {
                throw new IllegalStateException("the connection has been closed.");
            } else { // CONNECTING
                // do nothing, waiting the state changing
                if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "waiting the state changing.");
                checkState();
            }
        }
    }

    /**
     * @return The socket for this connection
     */
    public Socket getSocket() {
        return this.sock;
    }

    /**
     * Reconfigure the socket for this connection
     *
     * @param sock The socket for this connection
     *
     * @exception IOException if the stream can not be replaced.
     */
    public void setSocket(Socket sock) throws IOException {
        this.sock = sock;
        replaceStreams(this.sock.getInputStream(), this.sock.getOutputStream());
    }

    /**
     * Reset the source and sink for this connection.
     *
     * @param in The source of this stream, this must not be null.
     * @param out The out sink of this stream, this must not be null.
     *
     * @exception IOException if the stream can not be replaced.
     */
    public void replaceStreams(InputStream in, OutputStream out) throws IOException {
        this.in = in;
        this.out = out;

        this.replaceInputStreamFlag = true;
        this.replaceOutputStreamFlag = true;
    }

    /**
     * Sets the subject corresponding to this connection.
     * @param subject The Subject corresponding to this connection.
     */
    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    /**
     * <p>Reads a message from the server.</p>
     *
     * @return the message read from the server
     *
     * @exception ClassNotFoundException if the class of a serialized object 
     * could not be found.
     * @exception IOException if an I/O error occurs when reading the message.
     */
    public Message readMessage() throws IOException, ClassNotFoundException {
        checkState();
        if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "read a message ...");
        if (this.replaceInputStreamFlag) {
            if (this.in instanceof java.io.BufferedInputStream) {
                oin =	new ObjectInputStreamWithLoader(this.in, defaultClassLoader);
            } else {
                oin =	new ObjectInputStreamWithLoader(new java.io.BufferedInputStream(this.in), defaultClassLoader);
            }
            this.replaceInputStreamFlag = false;
        }
        return (Message)oin.readObject();
    }

    /**
     * <p>Writes a message to the server.</p>
     *
     * @param msg the message to write
     *
     * @exception IOException if an I/O error occurs when sending the message.
     */
    public void writeMessage(Message msg) throws IOException {
        if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "write a message ...");
        checkState();
        if (this.replaceOutputStreamFlag) {
            if (this.out instanceof java.io.BufferedOutputStream) {
                oout =	new ObjectOutputStream(this.out);
            } else {
                oout =	new ObjectOutputStream(new java.io.BufferedOutputStream(this.out));
            }
            this.replaceOutputStreamFlag = false;
        }
        oout.writeObject(msg);
        oout.flush();
        oout.reset();
    }

    /**
     * Terminates this connection and free up any resources associated with it.
     */
    public void close() {
        if (logger.isLoggable(Level2.FINEST)) logger.log(Level2.FINEST, "close the socket connection.");

        synchronized (stateLock) {
            if (state == TERMINATED) return;

            // set the state for this connection
            state = TERMINATED;

            if (sock instanceof javax.net.ssl.SSLSocket) {
                // wait a second before closing an SSL socket
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // cannot do any thing if receiving such exception
                }
            }

            try {
                oin.close();
            } catch (Exception e) {
                if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "close", e);
            }

            try {
                oout.close();
            } catch (Exception e) {
                if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "close", e);
            }

            try {
                sock.close();
            } catch (Exception e) {
                if (logger.isLoggable(Level2.DEBUG)) logger.log(Level2.DEBUG, "close", e);
            }

            // notify all threads waiting for the state of this connection
            stateLock.notifyAll();
        }
    }

    /**
     * <p>Returns an id corresponding to this connection.</p>
     */
    public String getConnectionId() {
        if (sock == null) { // not connected yet
            return defaultConnectionId;
        }

        StringBuffer buf = new StringBuffer(); 
        buf.append("jmxmp://" + sock.getInetAddress().getHostName() + ":" + sock.getPort() + " ");

        // Add the principal names if a subject is present
        if (subject != null) {
            Set<Principal> principalSet = subject.getPrincipals();
            String separator = "";
            Iterator<Principal> iter = principalSet.iterator();
            while (iter.hasNext()) {
                String princName = iter.next().getName().replace(' ', '_').replace(';', ':');
                buf.append(separator).append(princName);
                separator = ";";
            }
        }

        buf.append(" ").append(System.identityHashCode(this));
        connectionId = buf.toString();
        return connectionId;
    }

    private void checkState() throws IllegalStateException {
        synchronized (stateLock) {
            if (state == CONNECTED) return;
            else if (state == TERMINATED)
                throw new IllegalStateException("the connection has been closed.");

            long finishTime = System.currentTimeMillis() + waitConnectedState;
            long timeout = waitConnectedState;
            // wait sometime to see whether the connection can be CONNECTED
            while (state != CONNECTED && state != TERMINATED && timeout > 0) {
                try {
                    stateLock.wait(timeout);
                } catch (InterruptedException ie) {
                    break;
                }
                timeout = finishTime - System.currentTimeMillis();
            }

            if (state == CONNECTED) return;

            // give up to wait, throw an exception
            throw new IllegalStateException("the connection is not currently established.");
        }
    }

    /**
     * Object input stream resolving classes with the given class loader,
     * or the default resolution when no loader is given.
     */
    private static class ObjectInputStreamWithLoader extends ObjectInputStream {
        public ObjectInputStreamWithLoader(InputStream in, java.lang.ClassLoader loader) throws IOException {
            super(in);
            cloader = loader;
        }

        @Override
        protected Class resolveClass(java.io.ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
            if (cloader == null) {
                return super.resolveClass(classDesc);
            } else {
                return Class.forName(classDesc.getName(), false, cloader);
            }
        }

        private final java.lang.ClassLoader cloader;
    }
}
