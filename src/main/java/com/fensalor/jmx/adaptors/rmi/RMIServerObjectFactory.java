package com.fensalor.jmx.adaptors.rmi;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Gives back the RMI connector server's stub from the reference that RmiAdaptorService binds under
 * jmx/rmi/RMIConnectorServer (the CORBA naming service keeps a JRMP stub only as a value).
 */
public class RMIServerObjectFactory implements ObjectFactory {
    /** Address type of the serialized stub. */
    static final String STUB_ADDR_TYPE = "stub";

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        if (!(obj instanceof Reference))
            return null;
        RefAddr addr = ((Reference) obj).get(STUB_ADDR_TYPE);
        if (addr == null)
            return null;
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) addr.getContent()));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
