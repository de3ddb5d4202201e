/*
 * Exposes a bare XAResource as an invocation Resource, so enlist and delist go straight to the
 * transaction with no counting or pooling. close does nothing and release always reports true.
 * Equality and hashing follow the wrapped XAResource, so two handles over the same resource count
 * as one.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.Resource;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class XAResourceHandle implements Resource {
    private XAResource xares;

    public XAResourceHandle(XAResource xares) {
        this.xares = xares;
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    @Override
    public boolean enlist(Transaction tx) throws RollbackException, IllegalStateException, SystemException {
        // Each call enlists again, unlike TxResourceHandler, which counts nested enlistments.
        return tx.enlistResource(xares);
    }

    @Override
    public boolean delist(Transaction tx, int flags) throws IllegalStateException, SystemException {
        return tx.delistResource(xares, flags);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean release() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof XAResourceHandle) {
            XAResourceHandle h = (XAResourceHandle)o;
            return xares.equals(h.xares);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return xares.hashCode();
    }
}
