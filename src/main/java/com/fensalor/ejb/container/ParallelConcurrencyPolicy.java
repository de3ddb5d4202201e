package com.fensalor.ejb.container;

import com.fensalor.ejb.persistence.CMPState;

import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Concurrency management for entity beans:
 * entity contexts are associated with the active transaction of the calling thread,
 * so that within a transaction context at most one entity context per key is cached.
 */

public class ParallelConcurrencyPolicy implements ConcurrencyPolicy {

	private EntityContainer container;

    private EntityBeanStats stats;

    /** The cache table that associates the ejb objects with current transactions. */
	private EntityCache cache;

    public ParallelConcurrencyPolicy(EntityContainer container) {
		this.container = container;
        this.stats = (EntityBeanStats)container.getStats();
        // A per-policy cache, unlike the read-only policy, which uses the manager's shared cache.
        this.cache = new EntityCache(0);
	}

    public EntityComponent getComponent(Object key) {
		return null;
	}

    public EntityContextImpl getContext(Object key, MethodDesc md) {
		Transaction oldTx = null;
        // The caller's transaction is fetched only for attribute codes 2, 3 and 5. Any other code
        // always gets a fresh pooled context.
        switch (md.getTxAttr()) {
        case 2:
        case 3:
        case 5:
            try {
				oldTx = container.getTransactionManager().getTransaction();
			} catch (SystemException e) {
				throw new EJBException(e);
			}
        }

        if(oldTx != null) {
            // Reuses the context already bound to this key within the same transaction.
            EntityContextImpl ctx = cache.get(key, oldTx, container);
            if (ctx != null) {
                ctx.mustStore = true;
                return ctx;
            }
        }

        // A fresh context is not cached here. afterBegin adds it once a transaction is attached.
        EntityContextImpl ctx = (EntityContextImpl)container.getPooledContext();
        ctx.key = key;
        container.callEjbActivate(ctx);
        ctx.state = Context.READY;
        ctx.mustStore = true;

        stats.removePooledCount();
        stats.addReadyCount();
        return ctx;
	}

    /** 释放EJB对象，将它返回到pool中。*/
    public void releaseContext(EntityContextImpl ctx, int type) {
		// remove the context association to current tx
		if (ctx.currentTx != null) {
			cache.remove(ctx);
			ctx.currentTx = null;
		}

        boolean needRemove;
        // Type -1 or STATUS_COMMITTED destroys the component only if it is being removed. Any other
        // type destroys it only if it is being created.
        if (type == -1 || type == Status.STATUS_COMMITTED)
            needRemove = ctx.beingRemoved;
        else
            needRemove = ctx.beingCreated;
		
        if (needRemove) {
			// destroy the ejb object
            ctx.component.destroy();
            ctx.component = null;
		}

        EntityBean bean = (EntityBean)ctx.getEJB();
        if (bean instanceof CMPState)
            ((CMPState)bean).__CMP_setStatus(CMPState.REMOVED);

        stats.removeReadyCount();

        // Returned to the pool when removed or when passivation reports success. Otherwise it
        // leaves both the ready and pooled counts.
        if (needRemove || container.callEjbPassivate(ctx)) {
            container.addPooledContext(ctx);
            stats.addPooledCount();
        }
	}

    /** 销毁EJB对象。*/
    public void destroyContext(EntityContextImpl ctx) {
        // A null key means the context was already passivated back to the pool.
        if (ctx.key != null)
            stats.removeReadyCount();
        // otherwise, the object is already passivated
        else
            stats.removePooledCount();

        // remove the context association to current tx
        if (ctx.currentTx != null) {
            cache.remove(ctx);
            ctx.currentTx = null;
        }
	}

    public void afterBegin(EntityContextImpl ctx) {
        assert ctx.currentTx != null;
        cache.add(ctx, ctx.currentTx);
        // Forces a reload from storage on first use within the new transaction.
        ctx.mustLoad = true;
	}
	
	/** Called when a new entity instance is created and persisted, add it to the cache table. */
    public void afterCreate(EntityContextImpl ctx) throws CreateException {
        if (ctx.currentTx == null)
			return;

		// Duplicates are detected per transaction. A second create of the same key in one
		// transaction destroys that instance and throws DuplicateKeyException.
		synchronized (cache) { // prevent ejbCreate concurrency
            EntityContextImpl ctx2 = cache.get(ctx.key, ctx.currentTx, container);
			if (ctx2 == null)
				cache.add(ctx, ctx.currentTx);
			else {
                container.destroyEJB(ctx);
				throw new DuplicateKeyException("duplicate key exist");
			}
        }
	}

    public EntityContextImpl getEJBWithTx(Object key, Transaction tx) {
		return cache.get(key, tx, container);
	}

    public void passivateEJB(EntityContextImpl ctx) {
        // This policy never passivates cached instances on demand.
        throw new InternalError();
	}

    /** Destroys the cache and all cached ejb context pools. */
    public void destroy() {
        List all = cache.getAll(container);
        int size = all.size();
        for (int i = 0; i < size; i++)
            container.destroyEJB((Context)all.get(i));
	}
}
