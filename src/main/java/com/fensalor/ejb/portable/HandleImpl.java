package com.fensalor.ejb.portable;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;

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
        // A stub read back from a stream has no ORB yet: it is connected to one here.
        if (ejbObject instanceof Stub) {
            try {
                ((Stub)ejbObject)._get_delegate();
            } catch (BAD_OPERATION e) {
                ((Stub)ejbObject).connect(ORB.init(new String[0], null));
            }
        }
        return (EJBObject)PortableRemoteObject.narrow(ejbObject, EJBObject.class);
    }
}
