/*
 * Wraps one ManagedConnection and tracks the ConnectionHandles currently using it, handing the
 * connection back to the pool when the last one goes away. create must run before any handle is
 * made; it builds the connection and registers this handler as its listener, so close and error
 * events come back here. A closed handle is unregistered from the invocation context, delisted and
 * removed; once none remain, the connection is cleaned up and freed outside a transaction, or only
 * marked inactive inside one. An error unregisters every handle and asks the pool to remove the
 * handler. Subclasses decide sharing and the transaction hooks.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public abstract class ResourceHandler implements ConnectionEventListener, Cloneable {
    private ManagedConnectionFactory mcf;
    private ManagedConnection mc;
    protected ConnectionPool pool;
    protected Subject subject;
    private Transaction tx;
    protected ConnectionRequestInfo cxReqInfo;
    /**
     * Null until create and again after destroyConnection; getSharedCount and the event callbacks
     * need it non-null.
     */
    protected List<ConnectionHandle> handles;
    private boolean active;
    private boolean pooled;
    /**
     * Milliseconds from the last touch; 0 until touch is first called.
     */
    private long timestamp;

    protected static Logger log = Logger.getLogger("service.JCA");

    public ResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool, Subject subject, ConnectionRequestInfo cxReqInfo) {
        this.mcf = mcf;
        this.pool = pool;
        this.subject = subject;
        this.cxReqInfo = cxReqInfo;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    public ManagedConnection getManagedConnection() {
        return mc;
    }

    public void create() throws ResourceException {
        // A handler owns at most one managed connection, so a second create is refused instead of
        // replacing the first.
        if (mc != null) throw new javax.resource.spi.IllegalStateException("Managed connection already created");
        mc = mcf.createManagedConnection(subject, cxReqInfo);
        handles = Utils.newList();
        // The listener is registered last, after the handle list exists, because the event
        // callbacks iterate that list.
        mc.addConnectionEventListener(this);
    }

    public void destroy() {
        // Only asks the pool to remove the handler; the managed connection itself is torn down in
        // destroyConnection.
        pool.removeConnection(this);
    }

    void destroyConnection() {
        if (mc != null) {
            try {
                mc.destroy();
            } catch (ResourceException ex) {
            }
        }
        // A failing destroy is ignored and the fields are cleared anyway, so the handler never
        // keeps a reference to the connection.
        mc = null;
        handles = null;
    }

    public ConnectionHandle createConnectionHandle(ConnectionRequestInfo cxReqInfo) throws ResourceException {
        Object conn = mc.getConnection(subject, cxReqInfo);
        ConnectionHandle h = new ConnectionHandle(this, conn);
        addConnectionHandle(h);
        return h;
    }

    public void closeConnectionHandle(ConnectionHandle h) {
        removeConnectionHandle(h);
    }

    public boolean dissociateConnectionHandle(ConnectionHandle h) {
        // A handle can be let go without closing only by a shareable handler whose connection
        // supports dissociation; if dissociation throws, the handle stays registered and false is
        // returned.
        if (isShareable() && (mc instanceof DissociatableManagedConnection)) {
            try {
                Object conn = h.getUserConnection();
                ((DissociatableManagedConnection)mc).dissociateConnection(conn);
            } catch (ResourceException ex) {
                return false;
            }
            removeConnectionHandle(h);
            return true;
        }
        return false;
    }

    void addConnectionHandle(ConnectionHandle h) {
        handles.add(h);
    }

    void removeConnectionHandle(ConnectionHandle h) {
        handles.remove(h);
        // With no handles left and no transaction, the connection is cleaned and freed, and is
        // destroyed instead if cleanup or freeing throws; inside a transaction it stays held,
        // inactive, until transactionCompleted.
        if (handles.isEmpty()) {
            if (getTransaction() == null) {
                try {
                    mc.cleanup();
                    pool.freeConnection(this);
                } catch (ResourceException ex) {
                    destroy();
                }
            } else {
                setActive(false);
            }
        }
    }

    public boolean matchConnection(ResourceHandler handler) {
        // The other handler's connection is offered to this factory with this handler's subject
        // and request info; a non-null match means it can be reused, and a ResourceException
        // counts as no match.
        Set set = Collections.singleton(handler.getManagedConnection());
        try {
            return mcf.matchManagedConnections(set, subject, cxReqInfo) != null;
        } catch (ResourceException ex) {
            return false;
        }
    }

    @Override
    public void connectionClosed(ConnectionEvent cev) {
        Object conn = cev.getConnectionHandle();
        for (ConnectionHandle handle : handles) {
            // Matched by identity against the user connection in the event; an unknown connection
            // is ignored.
            if (handle.getUserConnection() == conn) {
                InvocationContext.unregisterResource(handle);
                delistResource(XAResource.TMSUCCESS);
                removeConnectionHandle(handle);
                // Returns at once because removeConnectionHandle changes the list being iterated,
                // and continuing would raise ConcurrentModificationException.
                return;
            }
        }
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent cev) {
        // Each handle is unregistered and delisted with TMFAIL, but none is removed one by one;
        // the whole handler is destroyed afterwards.
        for (ConnectionHandle handle : handles) {
            InvocationContext.unregisterResource(handle);
            delistResource(XAResource.TMFAIL);
        }
        destroy();
    }

    private void delistResource(int flags) {
        // Only transactional handlers with a current transaction delist; failures are logged and
        // not rethrown, so event handling still completes.
        if (isTransactional()) {
            Transaction tx = getTransaction();
            if (tx != null) {
                try {
                    delistResource(tx, flags);
                } catch (Exception ex) {
                    log.error("delistResource", ex);
                }
            }
        }
    }

    /**
     * Local transaction events need no action here.
     */
    @Override
    public void localTransactionStarted(ConnectionEvent cev) {
    }

    @Override
    public void localTransactionCommitted(ConnectionEvent cev) {
    }

    @Override
    public void localTransactionRolledback(ConnectionEvent cev) {
    }

    public abstract boolean isShareable();

    public abstract boolean isTransactional();

    public Transaction getTransaction() {
        return tx;
    }

    public void setTransaction(Transaction tx) {
        this.tx = tx;
    }

    public abstract boolean enlistResource(Transaction tx) throws RollbackException, IllegalStateException, SystemException;

    public abstract boolean delistResource(Transaction tx, int flags) throws IllegalStateException, SystemException;

    public abstract void transactionCompleted(Transaction tx);

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPooled() {
        return pooled;
    }

    public void setPooled(boolean pooled) {
        this.pooled = pooled;
    }

    /**
     * Number of handles currently sharing the managed connection.
     */
    public int getSharedCount() {
        return handles.size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void touch() {
        timestamp = System.currentTimeMillis();
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy keeps the factory, pool, subject, request info, transaction and flags,
            // as well as subclass fields, but drops the connection and handle list so that create
            // on the clone is not refused.
            ResourceHandler rh = (ResourceHandler)super.clone();
            rh.mc = null;
            rh.handles = null;
            return rh;
        } catch (CloneNotSupportedException ex) {
            // Unreachable in practice, since the class implements Cloneable.
            throw new InternalError();
        }
    }
}
