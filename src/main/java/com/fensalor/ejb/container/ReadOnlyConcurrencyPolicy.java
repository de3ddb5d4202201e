package com.fensalor.ejb.container;

import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.invocation.InvocationContext;

import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.transaction.Transaction;

/**
 * Concurrency management for entity beans:
 * This pooling strategy shares a single cached ejb instance per key across multiple concurrent requests.
 * The cached state is reloaded when it has expired.
 */

public class ReadOnlyConcurrencyPolicy implements ConcurrencyPolicy {

	private EntityContainer container;

	private EntityBeanStats stats;

    /** The cache table that associates the entities with keys. */
	private EntityCache cache;

	/** The interval cache timeout value in milliseconds. */
	private long timeout;

	private static final long DEFAULT_TIMEOUT = 60 * 1000L;

    public ReadOnlyConcurrencyPolicy(EntityContainer container) {
		this.container = container;
        this.stats = (EntityBeanStats)container.getStats();
        // Shared with other containers. Lookups pass the container so keys from different beans do
        // not collide.
        this.cache = container.getEJBManager().getEntityCache();

        String value = container.getEJBModel().getProperty("expiration-time");
		if (value == null)
			timeout = DEFAULT_TIMEOUT;
		else {
			try {
                // The property is in seconds, for example "30" gives 30000 ms. Non-numeric text
                // falls back to 60 s, and 0 or less disables expiry at line 778.
                timeout = Integer.parseInt(value)*1000L;
			} catch (NumberFormatException e) {
				timeout = DEFAULT_TIMEOUT;
			}
		}
	}

    public EntityComponent getComponent(Object key) {
        EntityContextImpl ctx = cache.get(key, container);
        // DESTROYED contexts are skipped. passivateEJB sets that state when it removes a context
        // from the cache.
        if (ctx != null && ctx.state != Context.DESTROYED) {
            EntityComponent comp = (EntityComponent)ctx.component;
			if (comp != null && comp.key != null) {
				assert key.equals(comp.key);
				return comp;
            }
		}
		return null;
	}

    public EntityContextImpl getContext(Object key, MethodDesc md) {
		while (true) {
            EntityContextImpl ctx;
            // Lookup and insert happen under the cache lock, so only one context per key is ever
            // created.
            synchronized (cache) { // prevent ejbActivate/ejbCreate concurrency
                ctx = cache.get(key, container);
                if (ctx == null) {
                    ctx = (EntityContextImpl)container.getPooledContext();
					ctx.key = key;
                    cache.add(ctx);
				}
			}

            synchronized (ctx) {
            	// The context was passivated between the cache lookup and this lock, so look it up
            	// again.
            	if (ctx.state == Context.DESTROYED)
            		continue;
            	
				// need call ejbActivate
                if (ctx.state == Context.POOLED) {
                    container.callEjbActivate(ctx);
                    ctx.state = Context.READY;
					stats.removePooledCount();
					stats.addReadyCount();

					stats.addCacheMissCount();
				}
				else
					stats.addCacheHitCount();

				// Example: with a 60000 ms timeout and a last sync 61 s ago, the state is
				// reloaded.
				if (!ctx.mustLoad && timeout > 0) {
					long tm = System.currentTimeMillis();
					if (tm - ctx.lastSyncTime > timeout)
						ctx.mustLoad = true;
                }

                if (ctx.mustLoad) {
					// another thread work on same ejb
					if (ctx.state == Context.INVOKING) {
						ctx.waiters++;
						try {
							ctx.wait();
						} catch (InterruptedException e) {
							throw new EJBException(e);
						} finally {
							ctx.waiters--;
						}
						// look up the instance again
						continue;
					}

					try {
                        // mustLoad is cleared only after a successful load. On failure the context
                        // is destroyed so no half-loaded state stays cached.
                        container.loadEJB(ctx);
						// load finished successfully
                        ctx.mustLoad = false;
					} catch (RuntimeException e) {
                        container.destroyEJB(ctx);
						throw e;
					} catch (Error e) {
                        container.destroyEJB(ctx);
						throw e;
					}

                    EntityBean bean = (EntityBean)ctx.getEJB();
					if (bean instanceof CMPState)
						((CMPState)bean).__CMP_setStatus(CMPState.READ_ONLY);
				}

                // Cached read-only state is never written back.
                ctx.mustStore = false;
			}
            return ctx;
        }
	}

    public void releaseContext(EntityContextImpl ctx, int type) {
        synchronized (ctx) {
            // Only the outermost release (nested == 0) returns the context to READY and wakes
            // waiters.
            if (ctx.nested == 0) {
                ctx.state = Context.READY;
				if (ctx.waiters > 0)
					ctx.notifyAll();
            }
        }
	}

    public void destroyContext(EntityContextImpl ctx) {
        if (ctx.key == null) {
			stats.removePooledCount();
            return;
        }

		stats.removeReadyCount();
		// Waiters wake and retry their lookup, which no longer finds this context.
		synchronized (ctx) {
            // remove from the cache table
			cache.remove(ctx);
            // signal potential waiters of destroyed object
            ctx.notifyAll();
		}
	}

    public void afterBegin(EntityContextImpl ctx) {
		// This policy never attaches contexts to transactions.
		throw new InternalError();
	}

    public void afterCreate(EntityContextImpl ctx) {
		throw new InternalError();
	}
	
    public EntityContextImpl getEJBWithTx(Object key, Transaction tx) {
		return null;
	}

	// passivate the cached ejb and remove it from the cache table
    public void passivateEJB(EntityContextImpl ctx) {
        // Destroyed and in-use contexts are left alone. Setting DESTROYED under the lock makes
        // concurrent getContext calls retry.
        synchronized (ctx) {
            // already destroyed
            if (ctx.state == Context.DESTROYED)
                return;
			
			// currently used
            if (ctx.state == Context.INVOKING)
                return;
			
            ctx.state = Context.DESTROYED;
            // remove from the cache table
            cache.remove(ctx);
		}

		stats.removeReadyCount();

        EntityBean bean = (EntityBean)ctx.getEJB();
        if (bean instanceof CMPState)
            ((CMPState)bean).__CMP_setStatus(CMPState.REMOVED);
		// invokeType is switched before each callback. Failures are only logged, and resources are
		// closed and the invocation context left in every case.
		try {
            EJBInvocation inv = new EJBInvocation(container, ctx, null, null);
            InvocationContext.enter(inv);
            inv.invokeType = MethodOp.MID_EJBPASSIVATE;
            bean.ejbPassivate();
            inv.invokeType = MethodOp.MID_SETCONTEXT;
            bean.unsetEntityContext();
        } catch(Throwable e) {
            container.log.error("Error passivating EJB", e);
		} finally {
			InvocationContext.closeResources(ctx);
            InvocationContext.leave(null);
		}
	}

    /** Destroys the cache and all cached ejb context pools. */
    public void destroy() {
        List all = cache.getAll(container);
        int size = all.size();
        for (int i = 0; i < size; i++)
            container.destroyEJB((Context)all.get(i));
	}
}
