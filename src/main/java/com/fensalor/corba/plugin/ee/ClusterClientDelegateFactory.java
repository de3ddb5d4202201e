package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.protocol.ClientDelegateFactory;
import com.fensalor.corba.ee.spi.protocol.CorbaClientDelegate;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;

/**
 * Makes every client delegate of the ORB a ClusterClientDelegate, so the cluster interceptors can
 * reach the contact list of the call in progress.
 */
public class ClusterClientDelegateFactory implements ClientDelegateFactory {
    private ORB orb;

    public ClusterClientDelegateFactory(ORB orb) {
        this.orb = orb;
    }

    public CorbaClientDelegate create(CorbaContactInfoList list) {
        return new ClusterClientDelegate(orb, list);
    }
}
