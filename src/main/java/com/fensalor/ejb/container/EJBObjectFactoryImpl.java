/*
 * Remote factory exported by the EJB manager that makes business remote proxies for stateful
 * containers on request.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class EJBObjectFactoryImpl extends PortableRemoteObject
        implements EJBObjectFactory {

    private EJBManager ejbMgr;

    public EJBObjectFactoryImpl(EJBManager ejbMgr) throws RemoteException {
        super();
        this.ejbMgr = ejbMgr;
    }

    public Object createEJBObject(String containerName) throws RemoteException {
        // A missing container fails the instanceof test too, so unknown names also end in
        // RemoteException.
        Container container = ejbMgr.getContainer(containerName);
        if (!(container instanceof StatefulContainer))
            throw new RemoteException("Not a stateful container");

        try {
            return ((StatefulContainer)container).createBusinessRemoteObjectProxy();
        } catch (Throwable t) {
            // Any failure while creating the proxy, including errors, reaches the remote caller as
            // a RemoteException carrying the cause.
            throw new RemoteException(t.getMessage(), t);
        }
    }
}
