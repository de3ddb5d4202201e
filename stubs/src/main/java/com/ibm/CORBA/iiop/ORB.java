package com.ibm.CORBA.iiop;

/**
 * Stand-in for the class of the same name of the IBM ORB, which cannot be had here. Only the members
 * that corba/plugin/ibm calls; the ibm plugin is never chosen here.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /** Makes the object reachable as an initial reference under the name. */
    public void register_initial_reference(String name, org.omg.CORBA.Object obj)
        throws org.omg.CORBA.ORBPackage.InvalidName {
        throw new org.omg.CORBA.NO_IMPLEMENT("IBM ORB not available");
    }
}
