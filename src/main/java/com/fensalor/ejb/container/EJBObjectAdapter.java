/*
 * Remote interface whose single method compares two EJB object adapters for identity.
 */
package com.fensalor.ejb.container;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EJBObjectAdapter extends Remote {
    public boolean _isIdentical(EJBObjectAdapter adapter) throws RemoteException;
}
