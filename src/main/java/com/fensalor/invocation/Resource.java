package com.fensalor.invocation;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * A resource that a component holds across invocations (a connection handle, an XA resource).
 * InvocationContext enlists it in the transaction of each invocation that uses the component and
 * delists it when the invocation leaves.
 */
public interface Resource {
    /**
     * Whether the resource takes part in transactions; only such resources are enlisted.
     */
    boolean isTransactional();

    /**
     * Enlists the resource in the transaction.
     */
    boolean enlist(Transaction tx) throws RollbackException, IllegalStateException, SystemException;

    /**
     * Delists the resource from the transaction with the XAResource end flag.
     */
    boolean delist(Transaction tx, int flag) throws IllegalStateException, SystemException;

    /**
     * Closes the resource for its component.
     */
    void close();

    /**
     * Releases the resource from its component at the end of an invocation; true once it is no
     * longer held.
     */
    boolean release();
}
