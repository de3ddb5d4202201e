package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the JMX RMI connector service.
 */
public interface RmiAdaptorServiceMBean extends ServiceMBean {

    /**
     * The port the RMI connector server is exported on (0: any free port).
     */
    int getPort();

    void setPort(int port);

    /**
     * Tells whether or not this connector server is active.
     */
    boolean isActive();

    /**
     * Returns the ids of the client connections currently opened on this connector server.
     */
    String[] getConnectionIds();

    /**
     * Returns the address of this connector server.
     */
    String getAddress();
}
