/*
 * Remote interface that creates an EJB object for a container given by name.
 */
package com.fensalor.ejb.container;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EJBObjectFactory extends Remote {
    public Object createEJBObject(String containerName) throws RemoteException;
}
