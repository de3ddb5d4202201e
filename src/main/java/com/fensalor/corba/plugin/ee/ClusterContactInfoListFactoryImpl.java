package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoListFactory;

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
