/*
 * Acts as a managed connection that is also its own LocalTransaction. begin turns auto-commit off,
 * and commit or rollback finish the work on the driver and turn auto-commit back on. The
 * superclass's in-progress flag enforces the order: a second begin, or a commit or rollback
 * without begin, throws IllegalStateException.
 */
package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;

public class LocalManagedConnection extends JdbcManagedConnection implements LocalTransaction {

    public LocalManagedConnection( JdbcManagedConnectionFactory mcf,
                                   SecurityInfo securityInfo,
                                   Connection jdbcCon ) {
        super( mcf, securityInfo, jdbcCon );
    }

    @Override
    public LocalTransaction getLocalTransaction() {
        // The same object is returned on every call, so the transaction's state lives in this
        // connection.
        return this;
    }

    @Override
    public void begin() throws ResourceException {
        if (isTransactionInProgress())
            throw new javax.resource.spi.IllegalStateException("Local transaction is in progress");
        try {
            getJdbcConnection().setAutoCommit(false);
            // The flag is set only after auto-commit is off, so a failed begin leaves no
            // transaction marked as started.
            transactionStarted();
        } catch (SQLException e) {
            // Driver errors are rethrown as LocalTransactionException, keeping the SQLException as
            // the cause.
            ResourceException e2 = new LocalTransactionException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }

    @Override
    public void commit() throws ResourceException {
        if (!isTransactionInProgress())
            throw new javax.resource.spi.IllegalStateException("Local transaction not started");
        try {
            // The flag is cleared before the driver call. If commit throws, the connection already
            // counts as not in a transaction, and a later commit gets IllegalStateException.
            transactionCompleted();
            getJdbcConnection().commit();
            getJdbcConnection().setAutoCommit(true);
        } catch (SQLException e) {
            ResourceException e2 = new LocalTransactionException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }

    @Override
    public void rollback() throws ResourceException {
        if (!isTransactionInProgress())
            throw new javax.resource.spi.IllegalStateException("Local transaction not started");
        try {
            // Follows the same order as commit: the flag is cleared first, then the driver rolls
            // back and auto-commit is turned back on.
            transactionCompleted();
            getJdbcConnection().rollback();
            getJdbcConnection().setAutoCommit(true);
        } catch (SQLException e) {
            ResourceException e2 = new LocalTransactionException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }
}
