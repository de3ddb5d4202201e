package com.fensalor.ejb.portable;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;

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
        // A stub read back from a stream has no ORB yet: it is connected to one here.
        if (ejbHome instanceof Stub) {
            try {
                ((Stub)ejbHome)._get_delegate();
            } catch (BAD_OPERATION e) {
                ((Stub)ejbHome).connect(ORB.init(new String[0], null));
            }
        }
        return (EJBHome)PortableRemoteObject.narrow(ejbHome, EJBHome.class);
    }
}
