/*
 * Keeps, per target object reference, the latest session bytes and the server address they were
 * last sent to or received from. The state lives in a static map shared by every instance.
 * getSessionState hands the bytes out only when a call reaches a server other than the one last
 * recorded, and then records that server.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.SessionStateTransfer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

import java.net.SocketAddress;

import org.omg.PortableInterceptor.ClientRequestInfo;

public class SessionStateTransferImpl implements SessionStateTransfer {
    private static ConcurrentMap<Object,SessionState> cache = 
	new ConcurrentHashMap<Object,SessionState>();

    public byte[] getSessionState(ClientRequestInfo ri) {
        org.omg.CORBA.Object target = ri.effective_target();
	SessionState state = cache.get(target);
	if (state == null)
	    return null;
	
	SocketAddress addr = getRemoteSocketAddress(ri);
	synchronized (state) {
	    // For example, once state is stored from server A, the first call to server B returns the
	    // data and records B, and a second call to B returns null.
	    if (addr != null && addr.equals(state.addr)) {
		// 当前保存的是本次调用的server端的Session，因此不需要更新Session
		return null;
	    } else {
		state.addr = addr;
		return state.data;
	    }
	}
    }

    public void setSessionState(ClientRequestInfo ri, byte[] data) {
        org.omg.CORBA.Object target = ri.effective_target();
	SocketAddress addr = getRemoteSocketAddress(ri);
	SessionState state = cache.get(target);
	// An existing entry is updated in place under its own lock, so a concurrent getSessionState
	// sees the address and data change together.
	if (state != null) {
	    synchronized (state) {
		state.addr = addr;
		state.data = data;
	    }
	} else {
	    cache.put(target, new SessionState(addr, data));
	}	
    }

    public void removeSessionState(ClientRequestInfo ri) {
        org.omg.CORBA.Object target = ri.effective_target();
	cache.remove(target);
    }

    /**
     * The request info must be a RequestInfoExt whose connection has a socket, or this throws.
     */
    private SocketAddress getRemoteSocketAddress(ClientRequestInfo ri) {
	return ((RequestInfoExt)ri).connection().
	    getSocket().getRemoteSocketAddress();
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
