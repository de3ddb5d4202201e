package com.fensalor.ejb.container;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * A serializable holder of reference.
 */
final class SerializableReference implements Serializable {
    Reference refInfo;

    /**
     * Holds the object's JNDI Reference instead of the object itself; a NamingException is wrapped
     * in an EJBException.
     */
    SerializableReference(Referenceable obj) {
        try {
            refInfo = obj.getReference();
        } catch (NamingException ne) {
            throw new EJBException(ne);
        }
    }

    @SuppressWarnings("unused")
    private Object readResolve() {
        try {
            // Rebuilds the object from the Reference through the naming object factories; any
            // failure is wrapped in an EJBException.
            return NamingManager.getObjectInstance(refInfo, null, null, null);
        } catch (Exception ex) {
            throw new EJBException(ex);
        }
    }
}
