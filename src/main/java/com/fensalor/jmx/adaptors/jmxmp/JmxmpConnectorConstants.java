/*
 * Holds the JNDI names and URL path for the embedded JMXMP connector; the private constructor
 * prevents instances.
 */
package com.fensalor.jmx.adaptors.jmxmp;

/**
 * 内嵌JMXConnector相关常量。
 */
public class JmxmpConnectorConstants {

    public final static String CONNECTOR_SERVER_JNDI_NAME = "jmx/jmxmp/JMXMPConnectorServer";
    public final static String CONNECTOR_JNDI_NAME = "jmx/jmxmp/JMXMPConnector";
    public final static String CONNECTOR_SERVICE_URL_PATH = "/jmx/jmxmpConnector";

    private JmxmpConnectorConstants() {

    }

}
