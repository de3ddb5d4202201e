package com.sun.corba.se.internal.iiop;

import com.sun.corba.se.connection.EndPointInfo;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 */
public class EndPointImpl implements EndPointInfo {
    private String type;
    private int port;
    private String host;

    public EndPointImpl(String type, int port, String host) {
        this.type = type;
        this.port = port;
        this.host = host;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
