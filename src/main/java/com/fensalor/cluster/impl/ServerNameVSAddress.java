/*
 * Holds a server name paired with its cluster Endpoint in a mutable Serializable object, so the
 * two can be sent or stored together; serializing it also serializes the Endpoint.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.Endpoint;

import java.io.Serializable;

public class ServerNameVSAddress  implements Serializable {

    private Endpoint localEndpoint;
    private String serverName;

    public ServerNameVSAddress(String serverName, Endpoint localEndpoint) {
        this.serverName = serverName;
        this.localEndpoint = localEndpoint;
    }

    public Endpoint getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(Endpoint localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

}
