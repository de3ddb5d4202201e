package com.fensalor.ejb.portable;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;

/**
 * A serializable handle of an EJB home, kept as the home's stub.
 */
public class HomeHandleImpl implements HomeHandle, Serializable {
    private static final long serialVersionUID = 1L;

    private Object ejbHome;

    public HomeHandleImpl(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    public EJBHome getEJBHome() throws RemoteException {
        return (EJBHome)PortableRemoteObject.narrow(ejbHome, EJBHome.class);
    }
}
