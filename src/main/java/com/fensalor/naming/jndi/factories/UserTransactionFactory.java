/*
 * Resolves a reference to a user transaction. It gets the ORB's "TransactionManager" initial
 * reference exactly as TransactionManagerFactory does, then wraps it in a UserTransactionImpl.
 */
package com.fensalor.naming.jndi.factories;

import com.fensalor.transaction.jta.UserTransactionImpl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.omg.CORBA.ORB;

public class UserTransactionFactory extends ORBObjectFactory {
    public UserTransactionFactory() {
    }

    public Object getObjectInstance(Object rf, Name nm, Context ctx, Hashtable env) throws Exception {
        TransactionManager tm;
        ORB orb = getORB((Reference)rf, env);
        tm = (TransactionManager)orb.resolve_initial_references("TransactionManager");
        // Each call builds a new wrapper; nothing is cached between lookups.
        return new UserTransactionImpl(tm);
    }
}
