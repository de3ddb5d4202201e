/*
 * Gives a resource adapter its server facilities: a work manager and an XA terminator, each looked
 * up on first use and then kept in a field, plus a fresh timer on every call. The transaction
 * synchronization registry and work-context support are not offered, and both methods throw
 * UnsupportedOperationException.
 */
package com.fensalor.connector;

import com.fensalor.connector.work.WorkManagerFactory;
import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.GetTimerAction;

import java.security.AccessController;
import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkContext;
import javax.resource.spi.work.WorkManager;
import javax.transaction.TransactionSynchronizationRegistry;

public class BootstrapContextImpl implements BootstrapContext {

    private WorkManager wm;
    private XATerminator xat;

    public WorkManager getWorkManager() {
        if (wm == null)
            wm = WorkManagerFactory.getWorkManager("default");
        return wm;
    }

    public XATerminator getXATerminator() {
        if (xat == null) {
            // The cast requires the configured transaction manager to be the server's own
            // TransactionManagerImpl; any other type fails with ClassCastException.
            TransactionManagerImpl tm =
                (TransactionManagerImpl) Config.getTransactionManager();
            xat = tm.getXATerminator();
        }
        return xat;
    }

    public Timer createTimer() {
        // doPrivileged creates the timer with this code's own permissions, not those of the
        // adapter code that asked for it.
        return AccessController.doPrivileged(new GetTimerAction(false));
    }

    public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
        throw new UnsupportedOperationException();
    }

    public boolean isContextSupported(Class<? extends WorkContext> workContextClass) {
        throw new UnsupportedOperationException();
    }

}
