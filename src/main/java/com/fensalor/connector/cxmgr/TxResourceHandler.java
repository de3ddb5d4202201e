/*
 * Adds transaction enlistment to ResourceHandler through an XAResource that a subclass supplies
 * once create has built the connection. For a shareable handler not yet in a transaction,
 * enlistResource first tries to move its handle onto a connection the pool already holds for that
 * transaction, and otherwise enlists itself. enlistCount makes nested enlist and delist calls
 * touch the transaction only on the first enlist and the last delist. transactionCompleted resets
 * this state, moves extra handles onto fresh connections, and frees the connection if no handle
 * remains.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public abstract class TxResourceHandler extends ResourceHandler {
    private XAResource xares;

    /**
     * Nesting depth of enlistResource calls for the current transaction; reset to zero only in
     * transactionCompleted.
     */
    private int enlistCount;

    public TxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool, Subject subject, ConnectionRequestInfo cxReqInfo) {
        super(mcf, pool, subject, cxReqInfo);
    }

    @Override
    public void create() throws ResourceException {
        super.create();
        // Fetched after super.create so that the managed connection already exists.
        xares = getXAResource();
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    protected abstract XAResource getXAResource() throws ResourceException;

    @Override
    public boolean enlistResource(Transaction tx) throws RollbackException, IllegalStateException, SystemException {
        // Sharing is only tried before this handler belongs to a transaction.
        if (isShareable() && getTransaction() == null) {
            try {
                ResourceHandler handler = pool.getSharedConnection(tx, this);
                if (handler != null) {
                    // Expects exactly one handle, the one whose use triggered enlistment; it is
                    // associated with the pooled handler, which is then enlisted instead of this
                    // one.
                    assert handles.size() == 1;
                    handles.get(0).associateConnection(handler);
                    return ((TxResourceHandler)handler).internalEnlistResource(tx);
                }
            } catch (ResourceException ex) {
                // The ResourceException is wrapped to fit the SystemException the method declares.
                SystemException e = new SystemException("Cannot associate connection");
                e.initCause(ex);
                throw e;
            }
        }
        return internalEnlistResource(tx);
    }

    private boolean internalEnlistResource(Transaction tx) throws RollbackException, IllegalStateException, SystemException {
        boolean result = true;
        // Example: enlist, enlist, delist, delist takes the count 0 to 1, 2, 1, 0, calling
        // tx.enlistResource only on the first step and tx.delistResource only on the last.
        if (enlistCount == 0 || getTransaction() == null) {
            result = tx.enlistResource(xares);
            setTransaction(tx);
            pool.resourceEnlisted(tx, this);
        }
        enlistCount++;
        return result;
    }

    @Override
    public boolean delistResource(Transaction tx, int flags) throws IllegalStateException, SystemException {
        boolean result = true;
        if (enlistCount > 0) {
            if (--enlistCount == 0) {
                int status = tx.getStatus();
                // Delisting is only attempted while the transaction is active or marked for
                // rollback; otherwise it is skipped and true is returned.
                if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) {
                    result = tx.delistResource(xares, flags);
                }
            }
        }
        return result;
    }

    @Override
    public void transactionCompleted(Transaction tx) {
        setTransaction(null);
        enlistCount = 0;
        // Handles beyond the first move to fresh connections taken from clones. The loop ends
        // as handles leave this list, or when a fresh connection cannot be obtained.
        while (handles.size() > 1) {
            try {
                ConnectionHandle h = handles.get(1);
                // The clone copies subject and request info but no connection or handles, so the
                // pool gets a template for a fresh connection.
                ResourceHandler rh = (ResourceHandler)clone();
                h.associateConnection(pool.getConnection(rh, null));
            } catch (ResourceException ex) {
                log.error(ex.getMessage(), ex);
                break;
            }
        }
        // Only when every handle has gone is the connection cleaned and freed, or destroyed if
        // that fails; a remaining handle keeps it.
        if (handles.isEmpty()) {
            try {
                getManagedConnection().cleanup();
                pool.freeConnection(this);
            } catch (ResourceException ex) {
                destroy();
            }
        }
    }
}
