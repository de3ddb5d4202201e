package com.sun.corba.se.internal.POA;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 * Here it is the JDK 8 ORB's own RMI-IIOP delegate of openjdk-orb.
 */
public class ShutdownUtilDelegate extends com.sun.corba.se.impl.javax.rmi.CORBA.Util {
    public ShutdownUtilDelegate() {
    }
}
