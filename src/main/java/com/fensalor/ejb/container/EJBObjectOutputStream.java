/*
 * Object stream for EJB state that swaps CORBA objects, JNDI referenceables and naming contexts
 * for serializable wrappers as they are written.
 */
package com.fensalor.ejb.container;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.naming.Referenceable;

public final
class EJBObjectOutputStream extends ObjectOutputStream
{
    public EJBObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        // Enabling replacement is a privileged action, so it runs in doPrivileged to work under a
        // security manager.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                enableReplaceObject(true);
                return null;
            }
        });
    }

    /**
     * Checks go in order, so an object that is both a CORBA object and a Referenceable is wrapped
     * as a CORBA object; anything else is written unchanged.
     */
    protected Object replaceObject(Object obj) {
        if (obj instanceof org.omg.CORBA.Object)
            return new SerializableCORBAObject((org.omg.CORBA.Object)obj);
        if (obj instanceof Referenceable)
            return new SerializableReference((Referenceable)obj);
        if (obj instanceof javax.naming.Context)
            return new SerializableNamingContext((javax.naming.Context)obj);
        return obj;
    }
}
