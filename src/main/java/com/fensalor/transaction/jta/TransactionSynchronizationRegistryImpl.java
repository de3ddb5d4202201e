package com.fensalor.transaction.jta;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;

/** 
 * Implementations of this interface encapsulate a mechanism
 * to manage the state associated with resources and synchronizations 
 * as they are involved in transactions. 
 */
public class TransactionSynchronizationRegistryImpl
                        implements TransactionSynchronizationRegistry 
{
    private TransactionManagerImpl txmgr;

    /**
     * The cast fails at construction for any manager that is not a TransactionManagerImpl.
     */
    public TransactionSynchronizationRegistryImpl(TransactionManager manager) {
        txmgr = (TransactionManagerImpl)manager;
    }

    /** 
     * Return the currently active transaction as its key. If there is
     * no currently active transaction, or it cannot be obtained,
     * then null is returned.
     */
    public Object getTransactionKey() {
        // The Transaction object itself serves as the key. It stays the same for one xid while the
        // manager keeps it cached.
        try {
            return txmgr.getTransaction();
        } catch(SystemException e) {
            return null;
        }
    }


    /** 
     * Associate the given key with a transient resource object for
     * the global transaction that is currently active.
     *
     * @throws  IllegalStateException if transaction is not active.
     */
    public void putResource(Object key, Object value) {
        // The IllegalStateException thrown inside the try is not caught below and passes straight
        // out. A SystemException is also reported as no active transaction.
        try {
            TransactionImpl tx = (TransactionImpl)txmgr.getTransaction();
            if (tx == null)
                throw new IllegalStateException("No transaciton is active");
            tx.putUserResource(key, value);
        } catch(SystemException e) {
            throw new IllegalStateException("No transaction is active");
        }
    }

    
    /** 
     * Return the transient resource object found in the global
     * transaction that is currently active and associated with the
     * given key.
     *
     * @throws  IllegalStateException if transaction is not active.
     */
    public Object getResource(Object key) {
        try {
            TransactionImpl tx = (TransactionImpl)txmgr.getTransaction();
            if (tx == null) 
                throw new IllegalStateException("No transaction is active");
            return tx.getUserResource(key);
        } catch(SystemException e) {
            throw new IllegalStateException("No transaction is active");
        }
    }


    /** 
     * Register an interposed Synchronization object for the transaction
     * currently active.
     *
     * @throws IllegalStateException thrown if there is no transaction active
     */
    public void registerInterposedSynchronization(Synchronization sync) {
        try {
            TransactionImpl tx = (TransactionImpl)txmgr.getTransaction();
            if (tx == null)
                throw new IllegalStateException("No transaction is active");
            tx.registerInterposedSynchronization(sync);
        } catch( SystemException e) {
            throw new IllegalStateException("No transaction is active");
        }
    }


    /** 
     * Return the status of the transaction currently active, as
     * reported by TransactionManager.getStatus.
     *
     * @return     The status of the transaction.
     * @see        TransactionManager#getStatus() 
     * @see        Status
     */
    public int getTransactionStatus() {
        // Failure to read the status is reported as no transaction rather than thrown.
        try {
            return txmgr.getStatus();
        } catch(SystemException se) {
            return Status.STATUS_NO_TRANSACTION;
        }
    }

    /** 
     * Mark the transaction so that the only possible outcome 
     * of the transaction is that it be rolled back. 
     *
     * @throws IllegalStateException thrown if there is no transaction active
     */
    public void setRollbackOnly() {
        try {
            txmgr.setRollbackOnly();
        } catch(SystemException e) {
            throw new IllegalStateException("No transaction is active");
        }
    }
    
    /**
     * True only while marked for rollback or already rolling back. With no transaction it throws
     * instead of returning false.
     */
    public boolean getRollbackOnly() {
        int st = 0;
        try {
            st =  txmgr.getStatus();
            if (st == Status.STATUS_NO_TRANSACTION) 
        		throw new IllegalStateException("No transaction is active");
        } catch(SystemException e) {
            throw new IllegalStateException("No transaction is active");
        }
        return st == Status.STATUS_MARKED_ROLLBACK || 
               st == Status.STATUS_ROLLING_BACK;
    }

}
