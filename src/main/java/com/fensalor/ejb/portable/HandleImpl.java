package com.fensalor.ejb.portable;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

/**
 * A serializable handle of an EJB object. It keeps the object's stub, which serializes as its
 * IOR and connects again where it is read.
 */
public class HandleImpl implements Handle, Serializable {
    private static final long serialVersionUID = 1L;

    private Object ejbObject;

    public HandleImpl(EJBObject ejbObject) {
        this.ejbObject = ejbObject;
    }

    public EJBObject getEJBObject() throws RemoteException {
        return (EJBObject)PortableRemoteObject.narrow(ejbObject, EJBObject.class);
    }
}
