package com.sun.corba.se.internal.core;

import com.sun.corba.se.internal.ior.IIOPProfile;
import com.sun.corba.se.internal.ior.ObjectKey;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 */
public class IOR {
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key) {
        throw new org.omg.CORBA.NO_IMPLEMENT("JDK 1.4 ORB not available");
    }

    public IIOPProfile getProfile() {
        throw new org.omg.CORBA.NO_IMPLEMENT("JDK 1.4 ORB not available");
    }

    public String getTypeId() {
        throw new org.omg.CORBA.NO_IMPLEMENT("JDK 1.4 ORB not available");
    }

    public IOR addComponent(org.omg.IOP.TaggedComponent component) {
        throw new org.omg.CORBA.NO_IMPLEMENT("JDK 1.4 ORB not available");
    }
}
