/*
 * Connects TopLink's JTA support to the server's own transaction manager, which is taken from
 * Config. TopLink's synchronization listeners go straight onto a transaction that is not the
 * thread's current one. For the current transaction they go through the server's synchronization
 * registry as interposed synchronizations.
 */
package com.fensalor.persistence.toplink;

import com.fensalor.server.Config;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.toplink.essentials.transaction.AbstractSynchronizationListener;
import oracle.toplink.essentials.transaction.JTATransactionController;

/**
 * Fensalor's own TransactionController and support for TopLink.
 *
 */
public class FensalorTransactionController extends JTATransactionController {
    @Override
    protected TransactionManager acquireTransactionManager() throws Exception {
        // TopLink calls this to obtain the manager that getTransactionManager later returns.
        return Config.getTransactionManager();
    }

    @Override
    protected void registerSynchronization_impl(AbstractSynchronizationListener sync, Object txn) throws Exception {
        // JTA's registry only covers the transaction bound to the calling thread, so any other
        // transaction must register the listener on itself.
        if (txn != getTransactionManager().getTransaction()) {
            ((Transaction)txn).registerSynchronization((Synchronization)sync);
        } else {
            Config.getTransactionSynchronizationRegistry().registerInterposedSynchronization((Synchronization)sync);
        }
    }
}
