package com.fensalor.ejb.container;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A serializable holder of naming context.
 */
final class SerializableNamingContext implements Serializable {
    String name;

    /**
     * Keeps only the context's full name in its namespace; a naming failure becomes an
     * EJBException.
     */
    SerializableNamingContext(javax.naming.Context ctx) {
        try {
            name = ctx.getNameInNamespace();
        } catch (NamingException ne) {
            throw new EJBException(ne);
        }
    }

    @SuppressWarnings("unused")
    private Object readResolve() {
        // On deserialization the holder is replaced by whatever a fresh InitialContext finds under
        // the stored name.
        try {
            InitialContext ic = new InitialContext();
            return ic.lookup(name);
        } catch (NamingException ne) {
            throw new EJBException(ne);
        }
    }
}
