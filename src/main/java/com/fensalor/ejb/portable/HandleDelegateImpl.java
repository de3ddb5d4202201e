/*
 * Writes EJB objects and homes straight to the object stream, and on reading narrows what comes
 * back to EJBObject or EJBHome. Each write pairs with its matching read, so values must be read
 * back in the order they were written.
 */
package com.fensalor.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;

/**
 * Writes and reads the EJB objects and homes of portable handles: as their stubs, which
 * serialize as IORs.
 */
public class HandleDelegateImpl implements HandleDelegate {

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream ostream) throws IOException {
        ostream.writeObject(ejbObject);
    }

    public EJBObject readEJBObject(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        // The result is narrowed only to the generic EJBObject type, not to any bean-specific
        // remote interface.
        return (EJBObject)PortableRemoteObject.narrow(istream.readObject(), EJBObject.class);
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) throws IOException {
        ostream.writeObject(ejbHome);
    }

    public EJBHome readEJBHome(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        return (EJBHome)PortableRemoteObject.narrow(istream.readObject(), EJBHome.class);
    }
}
