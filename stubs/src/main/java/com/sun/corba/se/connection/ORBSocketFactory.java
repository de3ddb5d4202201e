package com.sun.corba.se.connection;

import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 */
public interface ORBSocketFactory {
    ServerSocket createServerSocket(String type, int port) throws IOException;

    Socket createSocket(EndPointInfo endPoint) throws IOException, GetEndPointInfoAgainException;

    EndPointInfo getEndPointInfo(org.omg.CORBA.ORB orb, IOR ior, EndPointInfo previousEndPoint);
}
