/*
 * Coordinates exclusive access to cached entity bean contexts, keyed by primary key. getContext
 * turns the method's transaction attribute into a locking mode and finds or creates the cached
 * context under the cache monitor. It then calls lock until it succeeds, re-reading the cache
 * after each failure. lock waits on the context's own monitor, and unlock, destroyContext and
 * afterCreate wake the waiters, which retry. When a client transaction has to wait for a context
 * owned by another transaction, detectDeadLock records a wait-for edge in the shared TxTable and
 * follows the chain of edges to find a cycle. afterBegin, afterCreate, releaseContext and
 * passivateEJB change the same ts and invokers state that lock checks.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.StringManager;

import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Gives one caller at a time exclusive use of a cached entity context. On each context, a non-null
 * ts means a transaction owns it, and invokers is then 0. invokers == -1 means it is held for a
 * transaction the container will begin. invokers > 0 counts non-transactional holders, and there
 * can be more than one only for reentrant beans.
 */
public class ExclusiveConcurrencyPolicy implements ConcurrencyPolicy {
    private EntityContainer container;
    private EntityBeanStats stats;
    private EntityCache cache;
    /**
     * Shared table of transaction entries: a context's ts points into it, and detectDeadLock links
     * a waiting transaction's entry to the owner's entry through edge.
     */
    private TxTable txTable;

    private boolean reentrant;
    /**
     * Set from the force-refresh property; when true, afterBegin flags every context for reload.
     */
    private boolean forceLoad;
    /**
     * Age limit in milliseconds after which afterBegin flags a context for reload.
     */
    private long timeout;

    /**
     * Set by destroy; getContext checks it after a failed lock so callers stop retrying once the
     * container is shut down.
     */
    private boolean destroyed;

    /**
     * Locking modes that getContext derives and passes to lock.
     */
    private static final int NO_TX = 0;		// no tx
    private static final int CLIENT_TX = 1;	// use client tx
    private static final int NEW_TX = 2;	// tx created

    private static final long DEFAULT_TIMEOUT = 30000;

    private static Logger log = Logger.getLogger("ejb.lock");
    private static StringManager sm = StringManager.getManager();

    public ExclusiveConcurrencyPolicy(EntityContainer container) {
        this.container = container;
        this.stats = (EntityBeanStats)container.getStats();
        this.cache = container.getEJBManager().getEntityCache();
        this.txTable = TxTable.getInstance();

        reentrant = container.isReentrant();
        EJBModel ejbModel = container.getEJBModel();

        String s = ejbModel.getProperty("force-refresh");
        if( s != null && s.equalsIgnoreCase("true") )
            forceLoad = true;

        // The property is in seconds: "45" gives 45000 ms, and a non-numeric value falls back to
        // 30000. A value of 0 or below turns off age-based reload, because afterBegin requires
        // timeout > 0.
        s = ejbModel.getProperty("expiration-time");
        if( s == null )
            timeout = DEFAULT_TIMEOUT;
        else {
            try {
                // The multiplier is the long 1000L, so the product is computed as a long and
                // cannot overflow int.
                timeout = Integer.parseInt(s)*1000L;
            } catch( NumberFormatException ex ) {
                timeout = DEFAULT_TIMEOUT;
            }
        }
    }

    //get exists component
    public EntityComponent getComponent(Object key) {
        // Looks up the cache without taking any lock, and returns only a live context's component
        // whose key is already set.
        EntityComponent component = null;
        EntityContextImpl context = cache.get(key, container);
        if( context != null && context.state != Context.DESTROYED ) {
            component = (EntityComponent)context.component;
            if( component != null && component.key != null ) {
                assert key.equals(component.key);
                return component;
            }
        }
        return null;
    }

    //get the context of the key, if not exists then create one
    public EntityContextImpl getContext(Object key, MethodDesc method) {
        EntityContextImpl context = null;
        EntityComponent component = null;
        int txMode = NO_TX;

        Transaction tx = null;
        try {
            tx = container.getTransactionManager().getTransaction();
        } catch( SystemException ex ) {
            throw new EJBException(ex);
        }

        // Attributes 0 and 6 never use a transaction, and 2 joins the caller's transaction if
        // there is one. Attributes 3 and 5 join the caller's transaction or else reserve the
        // context for one the container will begin, and 4 always reserves for a new one.
        switch( method.getTxAttr() ) {
        case 0:
        case 6:
            txMode = NO_TX;
            break;
        case 2:
            txMode = (tx == null ? NO_TX : CLIENT_TX);
            break;
        case 3:
        case 5:
            txMode = (tx == null ? NEW_TX : CLIENT_TX);
            break;
        case 4:
            txMode = NEW_TX;
            break;
        default:
            assert false;
        }

        do {
            // Doing the lookup and the add under the cache monitor means two callers for the same
            // key share one placeholder context.
            synchronized( cache ) {
                context = cache.get(key, container);
                if( context == null ) {
                    context = (EntityContextImpl)container.getPooledContext();
                    //Just assign key to the context, for locking purpose
                    context.key = key;
                    cache.add(context);
                }
            }
            // lock returns false after a wait, or when the context was destroyed. The loop then
            // reads the cache again, because afterCreate or destroyContext may have replaced or
            // removed the entry.
            if( lock(context, txMode, tx) )
                break;
            if( destroyed )
                throw new ContainerException.NO_SUCH_OBJECT(sm.get("CONTAINER_UNDEPLOYED"));
        } while( true );

        //put the context as the first element in LRU
        cache.updateLru(context);
        //If not instantiated, then instantiate it
        if( context.state == Context.POOLED ) {
            // Only a placeholder taken from the pool is activated. The stats move it from pooled
            // to ready and count it as a cache miss.
            container.callEjbActivate(context);

            context.state = Context.READY;
            stats.removePooledCount();
            stats.addReadyCount();
            stats.addCacheMissCount();
        } else
            stats.addCacheHitCount();

        // Every context handed out is flagged mustStore.
        context.mustStore = true;
        return context;
    }

    public void releaseContext(EntityContextImpl context, int mode) {
        // The transaction binding is cleared before deciding whether the context is kept.
        context.currentTx = null;
        EntityComponent component = (EntityComponent)context.component;

        // For modes other than -1 and STATUS_COMMITTED, a context still being created is
        // discarded, and a kept one must reload. For -1 and STATUS_COMMITTED, a context being
        // removed is discarded.
        if( mode != -1 && mode != Status.STATUS_COMMITTED ) {
            if( context.beingCreated ) {
                component.destroy();
                destroyEJB(context);
                destroyContext(context);
                return;
            }

            context.state = Context.READY;
            context.mustLoad = true;
            context.beingRemoved = false;
        } else {
            if( context.beingRemoved ) {
                component.destroy();
                destroyEJB(context);
                destroyContext(context);
                return;
            }

            context.state = Context.READY;
            context.beingCreated = false;
        }

        // Only kept contexts are unlocked here. The discard paths call destroyContext instead,
        // which wakes every waiter.
        unlock(context);
    }

    // Lock the context to obtain exclusive access.
    // For nested method calls, only grab entry access if it is reentrant,
    // or the two calls come from different invocation context.
    private boolean lock(EntityContextImpl context, int txMode,
      Transaction currentTx) {
        // Reads and writes of ts, invokers and waiters happen under this monitor, here and in
        // unlock, destroyContext, afterBegin and passivateEJB.
        synchronized( context ) {
            // A destroyed context is never locked, so the caller fetches a fresh one from the
            // cache.
            if( context.state == Context.DESTROYED ) return false;
            TxTable.Entry ts = context.ts;
            int invokers = context.invokers;
            // A call in the transaction that already owns the context is granted without changing
            // any count.
            if( currentTx != null && ts != null && currentTx.equals(ts.tx) ) {
                assert context.ts == txTable.get(currentTx);
                return true;
            }

            if( txMode == NO_TX ) {
                if( reentrant ) {       // Reentrant bean
                    // A reentrant bean admits any number of non-transactional holders, but not
                    // while a transaction owns the context or it is reserved (-1).
                    if( ts == null && invokers >= 0 ) {
                        context.invokers ++;
                        stats.addLockedCount();
                        return true;
                    }
                } else {
                    // A non-reentrant bean admits a non-transactional holder only when the context
                    // is completely free.
                    if( ts == null && invokers == 0 ) {
                        context.invokers ++;
                        stats.addLockedCount();
                        return true;
                    }
                }
            } else if( txMode == NEW_TX ) {
                if( ts == null && invokers == 0 ) {
                    // The -1 reservation keeps everyone else out until afterBegin turns it into ts
                    // ownership.
                    context.invokers = -1;
                    stats.addLockedCount();
                    return true;
                }
            } else {
                assert txMode == CLIENT_TX && currentTx != null;
                // If non-transactional holders or a reservation exist, this falls through to the
                // plain wait below.
                if( invokers == 0 ) {
                    if( ts == null ) {
                        context.ts = txTable.add(currentTx);
                        stats.addLockedCount();
                        return true;
                    }
                    assert !currentTx.equals(ts.tx);
                    // detectDeadLock either throws or waits. Returning false afterwards makes
                    // getContext look up the context again.
                    detectDeadLock(context, currentTx);
                    return false;
                }
            }

            context.waiters ++;
            stats.addLockWaiterCount();
            try {
                long time = System.currentTimeMillis();
                // The wait has no timeout. It ends on unlock's notify or on notifyAll from
                // destroyContext or afterCreate, and the caller then re-checks from scratch.
                context.wait();
                stats.addLockWaitTime(System.currentTimeMillis()-time);
            } catch( InterruptedException ex ) {
                throw new EJBException(ex);
            } finally {
                context.waiters --;
                stats.removeLockWaiterCount();
            }
        }
        return false;
    }

    /**
     * Follows the owner's edge chain to find a cycle. For example, T1 owns A and waits on B, which
     * T2 owns, so T1's entry has edge set to T2's entry. If T2 now asks for A, ts is T1's entry,
     * and ts.edge equals T2's own entry, which is a ring.
     */
    private void detectDeadLock(EntityContextImpl context, Transaction currentTx) {
        TxTable.Entry ts = null;

        ts = context.ts;
        TxTable.Entry currentEntry = null;
        boolean ring = false;
        // The search and the edge insertion happen under the table monitor, so two transactions
        // cannot each add half of a cycle unseen.
        synchronized( txTable ) {
            currentEntry = txTable.get(currentTx);
            if( currentEntry != null ) {
                TxTable.Entry entry = ts.edge;
                while( entry != null ) {
                    assert entry != ts;
                    if( entry == currentEntry ) {
                        ring = true;
                        break;
                    }
                    entry = entry.edge;
                }
            }
            // With no cycle, the caller's entry is linked to the owner's entry before waiting. The
            // finally block below undoes the link and the add.
            if( !ring ) {
                currentEntry = txTable.add(currentTx);
                currentEntry.edge = ts;
                ts.count ++;
            }
        }

        if( ring ) {
            stats.addDeadLockCount();

            try {
                // A failure to mark the transaction rollback-only is ignored; the ROLLEDBACK
                // exception is thrown either way.
                currentTx.setRollbackOnly();
            } catch( Throwable t ) { }

            String methodName = "";
            EJBInvocation invocation = (EJBInvocation)InvocationContext.currentInvocation();
            if( invocation != null && invocation.method != null )
                methodName = invocation.method.getMethod().toString();
            String msg = sm.get("DEAD_LOCK", methodName);
            container.log.error(msg);
            throw new ContainerException.ROLLEDBACK(msg);
        }

        context.waiters ++;
        stats.addLockWaiterCount();

        try {
            long time = System.currentTimeMillis();
            // The caller already holds the context monitor from lock, so this wait releases it
            // like the wait in lock does.
            context.wait();
            stats.addLockWaitTime(System.currentTimeMillis()-time);
        } catch( InterruptedException ex ) {
            throw new EJBException(ex);
        } finally {
            context.waiters --;
            stats.removeLockWaiterCount();

            synchronized( txTable ) {
                // Clearing the edge first keeps other transactions' chain walks from following a
                // stale link.
                currentEntry.edge = null;
                txTable.remove(currentEntry);
                txTable.remove(ts);
            }
        }
    }

    /**
     * Releases whichever of the three holds lock granted: transaction ownership, the -1
     * reservation, or one non-transactional holder.
     */
    private void unlock(EntityContextImpl context) {
        synchronized( context ) {
            if( context.ts != null ) {
                assert context.invokers == 0;
                txTable.remove(context.ts);
                context.ts = null;
            } else if( context.invokers == -1 ) {
                context.invokers = 0;
            } else {
                assert context.invokers > 0;
                context.invokers --;
            }

            if( context.waiters > 0 )
                context.notify();

            stats.removeLockedCount();
        }
    }

    //remove the destroyed context from the cache and wake up its waiters
    public void destroyContext(EntityContextImpl context) {
        assert context.state == Context.DESTROYED;
        if( context.key == null ) {
            // A context without a key was never cached; only the pooled
            // count has to be removed.
            stats.removePooledCount();
            return;
        }
        // The context is removed from the cache before waiters are woken, so their retry creates
        // or finds a different context.
        cache.remove(context);
        synchronized( context ) {
            if( context.ts != null ) {
                txTable.remove(context.ts);
                context.ts = null;
            }
            if( context.waiters > 0 )
                context.notifyAll();
        }
        stats.removeLockedCount();
        stats.removeReadyCount();
    }

    /**
     * Completes a NEW_TX lock once the container-started transaction exists. The -1 reservation
     * becomes ts ownership with invokers 0.
     */
    public void afterBegin(EntityContextImpl context) {
        assert context.currentTx != null;
        if( context.ts == null ) {
            synchronized( context ) {
                assert context.ts == null && context.invokers == -1;
                context.ts = txTable.add(context.currentTx);
                context.invokers = 0;
            }
        }

        if( forceLoad )
            context.mustLoad = true;
        else {
            // For example, with timeout 30000 and the last sync 40000 ms ago, the context is
            // flagged mustLoad.
            long now = System.currentTimeMillis();
            if( timeout > 0 && now-context.lastSyncTime > timeout )
                context.mustLoad = true;
        }
    }

    /**
     * Locks the new context for its creator right away, then installs it in the cache. An existing
     * context for the same key is first locked and destroyed, and then replaced.
     */
    public void afterCreate(EntityContextImpl context) throws CreateException {
        Transaction tx = context.currentTx;
        assert context.ts == null && context.invokers == 0;
        if( tx == null )
            context.invokers ++;
        else
            context.ts = txTable.add(tx);
        stats.addLockedCount();

        Object key = context.key;
        int txMode = NO_TX;
        EntityContextImpl oldContext = null;

        do {
            synchronized( cache ) {
                oldContext = cache.get(key, container);
                if( oldContext == null ) {
                    cache.add(context);
                    return;		// new context acquired
                }
                txMode = (tx==null ? NO_TX : CLIENT_TX);
            }

            // Waits like getContext until the old context is held, so the old bean is not
            // destroyed while it is in use.
            if( lock(oldContext, txMode, tx) )
                break;
        } while( true );

        try {
            // destroyEJB reads the current invocation, so a temporary one is entered for the old
            // context.
            EJBInvocation invocation = new EJBInvocation(container, oldContext, null, null);
            InvocationContext.enter(invocation);
            destroyEJB(oldContext);
        } catch( Throwable ex ) {
            container.log.error("Error destroying entity bean.", ex);
        } finally {
            InvocationContext.leave(null);
        }

        synchronized( cache ) {
            cache.remove(oldContext);
            cache.add(context);
        }

        // Waiters on the old context wake, see DESTROYED, and find the new context on retry.
        synchronized( oldContext ) {
            if( oldContext.ts != null ) {
                txTable.remove(oldContext.ts);
                oldContext.ts = null;
            }
            oldContext.notifyAll();
        }
        // The old context's ready and locked counts are taken out here, because destroyContext is
        // not called for it.
        stats.removeReadyCount();
        stats.removeLockedCount();
    }

    //get the cached context bound to the given tx
    public EntityContextImpl getEJBWithTx(Object key, Transaction tx) {
        // Returns the cached context only if it is bound to tx. tx must be non-null, because
        // equals is called on it.
        EntityContextImpl context = cache.get(key, container);
        if( context != null ) {
            Transaction context_tx = context.currentTx;
            if( context_tx != null && tx.equals(context_tx) )
                return context;
        }

        return null;
    }

    public void passivateEJB(EntityContextImpl context) {
        synchronized( context ) {
            if( context.state == Context.DESTROYED ) return;
            // Only an idle context is passivated: no holders, no reservation and no owning
            // transaction.
            if( context.invokers != 0 || context.ts != null ) return;
            // Taking the -1 reservation keeps lock from granting the context during passivation.
            context.invokers = -1;
            stats.addLockedCount();
        }

        EntityBean bean = (EntityBean)context.getEJB();
        if( bean instanceof CMPState )
          ((CMPState)bean).__CMP_setStatus(CMPState.REMOVED);
        try {
            EJBInvocation invocation = new EJBInvocation(container, context, null, null);
            InvocationContext.enter(invocation);
            invocation.invokeType = MethodOp.MID_EJBPASSIVATE;
            bean.ejbPassivate();
            destroyEJB(context);
        } catch( Throwable ex ) {
            // On failure the container's destroyEJB handles the context, and destroyContext is
            // skipped here.
            container.destroyEJB(context);
            return;
        } finally {
            InvocationContext.leave(null);
        }
        destroyContext(context);
    }

    public void destroy() {
        // Set before the sweep, so getContext callers whose lock fails stop retrying.
        destroyed = true;

        List list = cache.getAll(container);
        int size = list.size();
        for( int i = 0; i < size; i ++ )
            container.destroyEJB((Context)list.get(i));
    }

    private void destroyEJB(EntityContextImpl context) {
        // The context is marked DESTROYED first, so any concurrent lock on it returns false.
        context.state = Context.DESTROYED;
        context.component = null;
        EntityBean bean = (EntityBean)context.getEJB();
        if( bean instanceof CMPState )
          ((CMPState)bean).__CMP_setStatus(CMPState.REMOVED);
        try {
            // A current EJBInvocation must exist; afterCreate and passivateEJB enter one before
            // calling.
            EJBInvocation invocation = (EJBInvocation)InvocationContext.currentInvocation();
            invocation.invokeType = MethodOp.MID_SETCONTEXT;
            bean.unsetEntityContext();
        } catch( Exception ex ) {
            container.log.error("Error destroying entity bean.", ex);
        } finally {
            // Resources bound to the context are closed whether or not unsetEntityContext fails.
            InvocationContext.closeResources(context);
        }
    }
}
