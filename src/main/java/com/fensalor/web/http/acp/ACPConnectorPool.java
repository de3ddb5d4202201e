/*
 * Keeps idle ACPConnectors on a LIFO stack linked through their next field, guarded by a private
 * lock. getConnector pops one or, if the stack is empty, opens a new MuxSocket for protocol "acp".
 * returnConnector pushes one back. pingConnector hands out a connector only after a successful
 * ping, retrying past stale pooled ones.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.MuxSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 
 * APC Connector连接池。
 * 
 */
public class ACPConnectorPool {

    private InetAddress addr;

    private int port;

    private ACPConnector pool;

    private Object lock = new Object();

    public ACPConnectorPool(String addr, int port) throws UnknownHostException {
        this(InetAddress.getByName(addr), port);
    }

    public ACPConnectorPool(InetAddress addr, int port) {
        this.addr = addr;
        this.port = port;
    }

    /** 获取一个Connector连接。若连接池中已经缓存了，将直接返回； 否则重新连接并返回。 */
    public ACPConnector getConnector() throws IOException {
        ACPConnector conn = null;

        // Only the pop runs under the lock; the socket is opened outside it so other callers are
        // not held up.
        synchronized (lock) {
            if (pool != null) {
                conn = pool;
                pool = conn.next;
            }
        }

        if (conn != null) {
            // A self-reference marks a pooled connector, while a new one has a null next. For
            // example, two stale pooled connectors fail their pings and are closed, and the third,
            // fresh connector is then tried.
            conn.next = conn; // marks a pooled connector, so pingConnector may retry.
        }
        else {
            MuxSocket socket = new MuxSocket(addr, port, "acp");
            conn = new ACPConnector(socket);
            conn.next = null;
        }

        return conn;
    }

    /** 返回一个Connector连接到连接池中。*/
    public void returnConnector(ACPConnector conn) {
        // Pushing overwrites next, so a connector must not be returned twice or used after it is
        // returned.
        synchronized (lock) {
            conn.next = pool;
            pool = conn;
        }
    }

    /** Get an ACP connection and hit ACP server on the connection. */
    public ACPConnector pingConnector() throws IOException {
        while (true) {
            ACPConnector conn = getConnector();
            try {
                conn.ping();
                return conn;
            }
            catch (IOException ex) {
                conn.close();
                // A failure on a freshly opened connector ends the retry loop with the original
                // exception.
                if (conn.next == null)
                    throw ex;
            }
        }
    }

    /** close all connector. */
    public void close() {
        // Only idle connectors in the stack are closed; those currently handed out are not.
        synchronized (lock) {
            while (pool != null) {
                ACPConnector c = pool;
                pool = c.next;
                c.close();
            }
        }
    }

}
