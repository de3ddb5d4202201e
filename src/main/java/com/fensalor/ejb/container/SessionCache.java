package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.DBM;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.EJBException;

/**
 * The cache for storing session beans.
 */
public final class SessionCache {

    private int maxSize;
    private Map<ObjectKey, SessionContextImpl> cache;
    private LRUList lru;

    private DBM store;
    private boolean closed;
    private boolean waiting;

    /**
     * Sentinel stored under a key while one thread loads that session from the store. Other
     * getters of the key wait, and it is never returned to callers.
     */
    private static final SessionContextImpl PENDING = new SessionContextImpl(null, null);

    /**
     * The last time the expired EJBs in cache were removed.
     */
    private long lastCacheCleanTime;

    /**
     * The last time the expired EJBs in store were removed.
     */
    private long lastStoreCleanTime;

    /**
     * Specifies how often the expired EJBs in cache are removed.
     */
    static private final long CACHE_CLEAN_INTERVAL = 60 * 1000;

    /**
     * Specifies how often the expired EJBs in store are removed.
     */
    static private final long STORE_CLEAN_INTERVAL = 30 * 60 * 1000;

    static private Logger log = Logger.getLogger("ejb.session.cache");
    static private StringManager sm = StringManager.getManager();

    /**
     * Constructs a cache with the specified maximum size and backup file.
     */
    public SessionCache(int size, File path) throws IOException {
        this.maxSize = size;
        this.cache = Utils.newMap();
        this.lru = new LRUList();
        this.store = new DBM(path, 0x11);
        this.closed = false;
        this.waiting = false;
    }

    public void close() throws IOException {
        // Wakes threads waiting on a PENDING key so they see closed and return null.
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        store.close();
    }

    /**
     * Returns the EJB object with the key.
     */
    public SessionContextImpl get(ObjectKey key, StatefulContainer container) {
        SessionContextImpl ctx;
        synchronized (this) {
            // Absent key: claim it with PENDING and leave the lock to read the store. Cached
            // context: mark it INVOKING and hand it out. PENDING: wait, then look again.
            for (;;) {
                if (closed)
                    return null;
                ctx = cache.get(key);
                if (ctx == null) {
                    cache.put(key, PENDING);
                    break;
                } else if (ctx != PENDING) {
                    assert key.equals(ctx.key);
                    assert lru.contains(ctx);
                    // A context already INVOKING is refused only when the current invocation's
                    // timeout value is 0. Otherwise it is handed out again. Business-interface
                    // calls get ConcurrentAccessException, and other calls get EJBException.
                    if (ctx.state == Context.INVOKING) {
                        // Detect reentrance
                        EJBInvocation inv = (EJBInvocation) InvocationContext.currentInvocation();
                        if (inv != null) {
                            Timeout t = inv.method.getTimeout();
                            if (t != null && t.value == 0) {
                                boolean b = inv.method.isBusinessInterface();
                                String msg = sm.get("REENTRANT_DETECTED");
                                if (b)
                                    throw new ConcurrentAccessException(msg);
                                else
                                    throw new EJBException(msg);
                            }
                        }
                    }
                    ctx.state = Context.INVOKING;
                    ctx.lastAccessedTime = System.currentTimeMillis();
                    lru.update(ctx);
                    return ctx;
                } else {
                    // Must wait until the ctx is initialized.
                    try {
                        // Tells the loading thread that it must notifyAll when it finishes.
                        waiting = true;
                        wait();
                    } catch (InterruptedException ie) {
                        return null;
                    }
                }
            }
        }

        // Warning: must use the outer ctx variable and must not declare
        // another ctx variable here, otherwise that inner variable
        // will eclipse the outer ctx variable and the code of the finally
        // clause will not work correctly.
        try {
            // Store I/O runs outside the lock. The stored modification time holds the session's
            // expiration time, and the entry is deleted whether it is activated or discarded.
            // Example: lastAccessedTime 1,000,000 ms with a 600 s timeout is stored as 1,600,000.
            // A get at or after that time discards it.
            long now = System.currentTimeMillis();
            byte[] id = key.getBytes();
            byte[] state = store.fetch(id);
            if (state != null) {
                long lastModifiedTime = store.getLastModifiedTime(id);
                store.delete(id);
                if (now >= lastModifiedTime) {
                    log.debug("Removed 1 expired session in store for key: " + key);
                } else {
                    ctx = container.activateEJB(state);
                }
            }
        } catch (Exception ex) {
            throw new EJBException("Error activating EJB", ex);
        } finally {
            // Runs on failure too, so the PENDING placeholder never outlives this call. With no
            // context the key is emptied, and the next get tries the store again.
            synchronized (this) {
                if (ctx != null) {
                    assert key.equals(ctx.key);
                    assert !lru.contains(ctx);
                    ctx.state = Context.INVOKING;
                    ctx.lastAccessedTime = System.currentTimeMillis();
                    cache.put(key,ctx);
                    lru.add(ctx);
                    container.ejbActivated(ctx);
                } else {
                    cache.remove(key);
                }
                // One flag serves every key, so all waiters are woken and each rechecks its own
                // key.
                if (waiting) {
                    waiting = false;
                    notifyAll();
                }
            }
        }
        return ctx;
    }

    /**
     * Returns the EJB object with the key from cache.
     */
    public synchronized Component getComponent(ObjectKey key, StatefulContainer container) {
        if (closed) return null;
        SessionContextImpl ctx = cache.get(key);
        // A PENDING key reads as absent.
        return ctx != null && ctx != PENDING ? ctx.component : null;
    }

    public synchronized void add(SessionContextImpl ctx) {
        if (closed)
            throw new IllegalStateException("Session cache closed");
        // The caller must guarantee the key is not already cached.
        assert !cache.containsKey(ctx.key) && !lru.contains(ctx);

        cache.put((ObjectKey) ctx.key, ctx);
        lru.add(ctx);
    }

    public synchronized boolean remove(SessionContextImpl ctx) {
        if (closed)
            throw new IllegalStateException("Session cache closed");
        // Removal is idempotent. States NEW and DESTROYED mean the context is already out of the
        // cache, and only the call that actually removes it returns true.
        if (ctx.state == Context.NEW || ctx.state == Context.DESTROYED) {
            // Already removed from cache.
            assert cache.get(ctx.key) == null && !lru.contains(ctx);
            ctx.state = Context.DESTROYED;
            return false;
        } else {
            ctx.state = Context.DESTROYED;
            assert cache.get(ctx.key) == ctx && lru.contains(ctx);
            cache.remove(ctx.key);
            lru.remove(ctx);
            return true;
        }
    }

    public synchronized void remove(ObjectKey key) {
        if (closed) return;
        SessionContextImpl ctx = cache.get(key);
        if (ctx != null) {
            remove(ctx);
        }
        try {
            // The passivated copy is dropped as well, and store errors are ignored.
            store.delete(key.getBytes());
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Remove expired EJBs from cache/store and passivate some long-term
     * unreferenced EJBs to store.
     */
    public synchronized void recycle() {
        if (closed) return;
        // Over-limit passivation runs on every call. The cache is cleaned at most once a minute
        // and the store at most once every 30 minutes. Both clean times start at 0, so the first
        // call does both.
        long now = System.currentTimeMillis();

        // Remove EJBs that have timed-out i.e. who have not
        // been referenced within the timeout period.
        if (now - lastCacheCleanTime >= CACHE_CLEAN_INTERVAL) {
            removeExpiredEJBsFromCache();
            lastCacheCleanTime = now;
        }

        passivateEJBs();

        // Remove expired EJBs from the store.
        if (now - lastStoreCleanTime >= STORE_CLEAN_INTERVAL) {
            removeExpiredEJBsFromStore();
            lastStoreCleanTime = now;
        }
    }

    private void removeExpiredEJBsFromCache() {
        int now = (int)(System.currentTimeMillis() / 1000);
        // First we make a list of all the stateful instances that have
        // expired so we avoid any concurrent modification exceptions.
        List<SessionContextImpl> expiredList = Utils.newList();
        for (SessionContextImpl ctx : cache.values()) {
            // Skip PENDING placeholders as they have been added in the
            // middle of a get operation.
            if (ctx == PENDING)
                continue;
            StatefulContainer c = (StatefulContainer) ctx.getContainer();
            long timeout = c.getSessionTimeout();
            long lastAccessedTime = ctx.lastAccessedTime / 1000;
            // Compared in whole seconds, and a negative timeout never expires. Example: timeout
            // 600, last access 601 s ago counts as expired, while 600 s ago does not.
            if (timeout >= 0 && now - lastAccessedTime > timeout) {
                expiredList.add(ctx);
            }
        }
        // Now actually remove these EJBs if there are any.
        int n = expiredList.size();
        for (int i = 0; i < n; i++) {
            SessionContextImpl ctx = expiredList.get(i);
            StatefulContainer c = (StatefulContainer) ctx.getContainer();
            c.removeExpiredEJB(ctx);
        }
        if (expiredList.size() > 0) {
            log.debug("Removed " + expiredList.size() + " expired sessions in cache");
        }
    }

    private void removeExpiredEJBsFromStore() {
        long now = System.currentTimeMillis();
        int n = 0;

        try {
            byte[] key = store.firstkey();
            // The next key is fetched before the current one is deleted, so deletion does not
            // break the walk. An IOException ends the scan, and only the count so far is logged.
            while (key != null) {
                byte[] nextKey = key;
                key = store.nextkey(nextKey);
                long lastAccessedTime = store.getLastModifiedTime(nextKey);
                // The stored time is the expiration time. For a negative timeout it is
                // Long.MAX_VALUE, so such entries stay.
                if (now >= lastAccessedTime) {
                    store.delete(nextKey);
                    n++;
                }
            }
        } catch (IOException e) {
            // ignored
        }

        if (n > 0) {
            log.debug("Removed " + n + " expired sessions in store");
        }
    }

    /**
     * Passivate the least-recently-used sessions over the cache limit to files.
     */
    private void passivateEJBs() {
        // Example: maxSize 100 with 103 contexts in the LRU list gives 3 candidates, taken from
        // the least-recent end.
        int overCount = lru.size() - maxSize;
        if (overCount <= 0)
            return;

        // We cannot passivate while we are traversing the list since we would
        // be deleting entries while traversing the list, so we will first get
        // a list of all the stateful SessionContextImpl's to be passivated and
        // then actually do the passivation.
        SessionContextImpl[] ctxs = new SessionContextImpl[overCount];
        Context c = lru.getLeast();
        for (int i = 0; i < overCount; i++) {
            ctxs[i] = (SessionContextImpl) c;
            c = lru.getPrevious(c);
        }

        // Now actually passivate the marked EJBs off to disk.
        int count = 0;
        for (int i = 0; i < overCount; i++) {
            // Only READY contexts are passivated. Others are skipped, so the cache can stay
            // above maxSize until a later recycle.
            if (ctxs[i].state == Context.READY) {
                passivateEJB(ctxs[i]);
                count++;
            }
        }
        if (count > 0) {
            log.debug("Passivated " + count + " EJBs");
        }
    }

    /**
     * Passivates all the SFSBs of the specified container to storage.
     */
    public synchronized void passivateEJBs(StatefulContainer container) {
        assert !closed;
        List<SessionContextImpl> ctxs = Utils.newList();
        // Every context of the container is passivated, whatever its state.
        for (Context ctx = lru.getLeast(); ctx != null; ctx = lru.getPrevious(ctx)) {
            SessionContextImpl sc = (SessionContextImpl) ctx;
            if (sc.getContainer() == container) {
                ctxs.add(sc);
            }
        }
        int n = ctxs.size();
        for (int i = 0; i < n; i++) {
            passivateEJB(ctxs.get(i));
        }
    }

    private void passivateEJB(SessionContextImpl ctx) {
        // Move the passivated EJB object from the cache to passivation store.
        StatefulContainer container = (StatefulContainer) ctx.getContainer();
        ObjectKey key = (ObjectKey) ctx.key;
        // Converts the timeout from seconds to an absolute time in ms. Example: last access at
        // 5,000 ms with a timeout of 30 gives 35,000. A timeout of 0 expires at the last access,
        // and a negative one never expires.
        long timeout = container.getSessionTimeout();
        long expirationTime;
        if (timeout > 0) {
            expirationTime = ctx.lastAccessedTime + timeout * 1000;
        } else if (timeout == 0) {
            expirationTime = ctx.lastAccessedTime;
        } else {
            expirationTime = Long.MAX_VALUE;
        }
        assert cache.get(key) == ctx && lru.contains(ctx);
        // The context leaves the cache before serialization. If serialization or the store fails,
        // the error is logged and the context is put back in the cache as it was.
        int oldState = ctx.state;
        Component comp = ctx.component;
        cache.remove(key);
        lru.remove(ctx);

        try {
            byte[] state = container.passivateEJB(ctx);
            store.store(key.getBytes(), state, DBM.REPLACE);
            store.setLastModifiedTime(key.getBytes(), expirationTime);
            container.ejbPassivated(ctx);
        } catch (Throwable ex) {
            container.log.error("Cannot serialize session state. " + ex);
            ctx.state = oldState;
            ctx.component = comp;
            container.ejbActivated(ctx);
            cache.put(key, ctx);
            lru.add(ctx);
        }
    }
}
