/*
 * Keeps one block of session state per target object reference, and resends it only when a request
 * reaches the target over a different remote endpoint. The cache is static, so every instance
 * shares it. setSessionState stores the data with the current connection's remote address.
 * getSessionState returns the data only when that address has changed, and removeSessionState
 * drops the entry.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.ee.spi.legacy.interceptor.RequestInfoExt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import java.net.Socket;
import java.net.SocketAddress;

import org.omg.PortableInterceptor.ClientRequestInfo;

public class SessionStateTransferImpl implements SessionStateTransfer {
    /**
     * Keyed by effective target reference; an entry stays until removeSessionState is called for
     * that target.
     */
    private static ConcurrentMap<Object,SessionState> cache;

    static {
        cache = new ConcurrentHashMap<Object,SessionState>();
    }

    public byte[] getSessionState(ClientRequestInfo info) {
        org.omg.CORBA.Object ref = info.effective_target();
        SessionState ss = cache.get(ref);
        if (ss == null) {
            return null;
        }

        SocketAddress addr2 = getRemoteSocketAddress(info);
        // Locking the entry keeps addr and data changing together. Example: state stored over
        // address A; a request over A returns null; after a switch to B the data is returned and B
        // is recorded, so the next request over B returns null again. A null address always gets
        // the data.
        synchronized (ss) {
            if (addr2 == null || !addr2.equals(ss.addr)) {
                ss.addr = addr2;
                return ss.data;
            }
        }
        return null;
    }

    public void setSessionState(ClientRequestInfo info, byte[] data) {
        org.omg.CORBA.Object ref = info.effective_target();
        SocketAddress addr1 = getRemoteSocketAddress(info);

        SessionState ss = cache.get(ref);
        if (ss != null) {
            synchronized (ss) {
                ss.addr = addr1;
                ss.data = data;
            }
        } else {
            cache.put(ref, new SessionState(addr1, data));
        }
    }

    public void removeSessionState(ClientRequestInfo info) {
        org.omg.CORBA.Object ref = info.effective_target();
        cache.remove(ref);
    }

    private SocketAddress getRemoteSocketAddress(ClientRequestInfo info) {
        // Requires info to be a RequestInfoExt with a live connection; otherwise the cast throws.
        Socket socket = ((RequestInfoExt)info).connection().getSocket();
        return socket.getRemoteSocketAddress();
    }

    private static class SessionState {
        SocketAddress addr;
        byte[] data;
        SessionState(SocketAddress addr, byte[] data) {
            this.addr = addr;
            this.data = data;
        }
    }
}
