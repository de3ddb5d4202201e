package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;
import com.sun.corba.se.spi.transport.CorbaContactInfoListFactory;

/**
 * Named by the ORB property com.sun.CORBA.transport.ORBContactInfoList: the contact list of each
 * IOR is a ClusterContactInfoListImpl, which can rotate over the nodes of a cluster.
 */
public class ClusterContactInfoListFactoryImpl implements CorbaContactInfoListFactory {
    private ORB orb;

    public ClusterContactInfoListFactoryImpl() {
    }

    public void setORB(ORB orb) {
        this.orb = orb;
    }

    public CorbaContactInfoList create(IOR ior) {
        return new ClusterContactInfoListImpl(orb, ior);
    }
}
