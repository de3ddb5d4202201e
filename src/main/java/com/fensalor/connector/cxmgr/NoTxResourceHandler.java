/*
 * Resource handler for connections that take no part in transactions: it is neither shareable nor
 * transactional, and every transaction hook throws IllegalStateException. The base class checks
 * isTransactional before delisting on close and error events, so those events never reach the
 * throwing methods.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class NoTxResourceHandler extends ResourceHandler {
    public NoTxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool, Subject subject, ConnectionRequestInfo cxReqInfo) {
        super(mcf, pool, subject, cxReqInfo);
    }

    @Override
    public boolean isShareable() {
        // Not shareable, so dissociateConnectionHandle in the base class always returns false for
        // this handler.
        return false;
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    public boolean enlistResource(Transaction tx) throws RollbackException, IllegalStateException, SystemException {
        throw new IllegalStateException("Transaction not supported");
    }

    @Override
    public boolean delistResource(Transaction tx, int flags) throws IllegalStateException, SystemException {
        throw new IllegalStateException("Transaction not supported");
    }

    @Override
    public void transactionCompleted(Transaction tx) {
        throw new IllegalStateException("Transaction not supported");
    }
}
