package com.fensalor.web.http;

import com.fensalor.service.Service;

/**
 * A service that accepts client connections and hands them to its server.
 */
public abstract class Endpoint extends Service implements EndpointMBean {
    private Server server;

    protected Endpoint(String serviceName) {
        super(serviceName);
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
