package com.fensalor.corba.cluster;

import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * Client-side cache of stateful session state, kept per target object, which the cluster
 * interceptors send along when a call lands on another server.
 */
public interface SessionStateTransfer {
    /**
     * The state to send with this request, or null when the server already has it.
     */
    byte[] getSessionState(ClientRequestInfo ri);

    void setSessionState(ClientRequestInfo ri, byte[] data);

    void removeSessionState(ClientRequestInfo ri);
}
