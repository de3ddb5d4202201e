package com.fensalor.invocation;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * A resource that a component holds across invocations (a connection handle, an XA resource):
 * enlisted in the transaction of each invocation of the component and delisted after it.
 */
public interface Resource {
    /**
     * Whether the resource takes part in transactions.
     */
    boolean isTransactional();

    boolean enlist(Transaction tx) throws RollbackException, IllegalStateException, SystemException;

    /**
     * Delists the resource with the XAResource flag (TMSUSPEND, TMSUCCESS, TMFAIL).
     */
    boolean delist(Transaction tx, int flag) throws IllegalStateException, SystemException;

    void close();

    /**
     * Lets the resource go at the end of an invocation; true when it no longer needs to be
     * kept with the component.
     */
    boolean release();
}
