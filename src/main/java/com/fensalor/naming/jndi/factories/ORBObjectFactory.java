/*
 * Turns a JNDI reference into a CORBA ORB, and lets subclasses reach ORB services through the same
 * lookup. getORB tries four sources in order. First an ORB object in the environment, then an ORB
 * keyed by the environment's provider URL, then the host and port addresses held in the reference,
 * and last ORBManager with no host and port -1.
 */
package com.fensalor.naming.jndi.factories;

import com.fensalor.corba.ORBManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.omg.CORBA.ORB;

public class ORBObjectFactory implements ObjectFactory {
    public ORBObjectFactory() {
    }

    public Object getObjectInstance(Object rf, Name nm, Context ctx, Hashtable env) throws Exception {
        // The cast runs even when the environment supplies the ORB, so a non-Reference argument
        // always fails with ClassCastException.
        return getORB((Reference)rf, env);
    }

    protected ORB getORB(Reference ref, Hashtable env) throws Exception {
        ORB orb = null;

        // When env is null, both environment sources are skipped and the reference alone decides.
        if (env != null) {
            orb = (ORB)env.get("java.naming.corba.orb");
            if (orb == null && env.get(Context.PROVIDER_URL) != null)
                orb = ORBManager.getORB((String)env.get(Context.PROVIDER_URL));
        }

        if (orb == null) {
            // Both addresses must be present, and the port content must be a decimal String, or
            // Integer.parseInt throws NumberFormatException.
            if (ref.get("host") != null && ref.get("port") != null) {
                orb = ORBManager.getORB((String)ref.get("host").getContent(),
                                        Integer.parseInt((String)ref.get("port").getContent()));
            } else {
                orb = ORBManager.getORB(null, -1);
            }
        }

        return orb;
    }
}
