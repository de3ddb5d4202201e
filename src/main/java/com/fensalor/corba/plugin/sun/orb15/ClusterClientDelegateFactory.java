package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.protocol.ClientDelegateFactory;
import com.sun.corba.se.spi.protocol.CorbaClientDelegate;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;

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
