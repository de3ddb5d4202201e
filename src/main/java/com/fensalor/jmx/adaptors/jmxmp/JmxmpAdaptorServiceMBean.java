package com.fensalor.jmx.adaptors.jmxmp;

import com.fensalor.service.ServiceMBean;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;

/**
 * JMXMP服务接口。
 */
public interface JmxmpAdaptorServiceMBean extends ServiceMBean {

    /**
     * Tells whether or not this connector server is active.
     */
    boolean isActive();

    /**
     * Returns the list of JMXConnectorIds of the client connections currently opened on this connector server. Each call
     * to this method might return different values, depending on the connections that are currently opened.
     */
    String[] getConnectionIds();

    /**
     * Return the Address of this server. If this JMXConnectorServer is active, this method returns an address
     * that clients can use to connect to it.
     */
    String getAddress();

    /**
     * Returns the attributes contained in this connector server. If no attribute was specified at creation time, returns an empty map.
     */
    Map<String, ?> getAttributes();

    /**
     * Return a client stub for this connector server. If this connector server has not been created,
     * this method returns null.
     */
    JMXConnector toJMXConnector(Map<String,?> env) throws IOException ;
}
