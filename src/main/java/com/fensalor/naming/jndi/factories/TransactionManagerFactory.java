/*
 * Resolves a reference to the transaction manager. It gets an ORB through the inherited lookup
 * order, then asks that ORB for its "TransactionManager" initial reference.
 */
package com.fensalor.naming.jndi.factories;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.omg.CORBA.ORB;

public class TransactionManagerFactory extends ORBObjectFactory {
    public TransactionManagerFactory() {
    }

    public Object getObjectInstance(Object rf, Name nm, Context ctx, Hashtable env) throws Exception {
        ORB orb = getORB((Reference)rf, env);
        // If the ORB has no such initial reference, it throws
        // org.omg.CORBA.ORBPackage.InvalidName, which propagates to the caller.
        return (TransactionManager)orb.resolve_initial_references("TransactionManager");
    }
}
