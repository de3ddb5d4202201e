package com.sun.corba.se.internal.ior;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 * Template of a key that is not a POA key, such as the bootstrap key "INIT".
 */
public interface WireObjectKeyTemplate extends ObjectKeyTemplate {
}
