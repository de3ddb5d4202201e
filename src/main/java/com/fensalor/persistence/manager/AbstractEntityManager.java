/*
 * Gives each EntityManager operation declared here the same shape: a fresh Cookie tagged with that
 * operation's OpType, a delegate from preinvoke, the identical call on that delegate, then
 * postinvoke with the same delegate and cookie from a finally block. The cookie is local to each
 * call, so concurrent calls never share one, and the only state kept on the object is the factory
 * handed to subclasses. Because preinvoke runs before the try block, a failing preinvoke skips
 * postinvoke entirely.
 */
package com.fensalor.persistence.manager;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

/**
 * The base of the server's entity managers. Every operation makes a Cookie for itself, gets the
 * delegate to run on from preinvoke, runs the same operation there and hands the delegate back to
 * postinvoke, also when the operation fails. Subclasses decide where the delegate comes from.
 */
abstract class AbstractEntityManager implements EntityManager
{
    /**
     * Set once by the constructor and left to subclasses to obtain delegates from; nothing in this
     * class reads it.
     */
    protected ManagedEntityManagerFactory factory;

    protected AbstractEntityManager(ManagedEntityManagerFactory factory)
    {
        this.factory = factory;
    }

    /**
     * Called before each delegated call with that call's cookie; the returned entity manager
     * receives the call and is later passed unchanged to postinvoke. It may record facts in the
     * cookie, such as whether a transaction is active, for postinvoke to read.
     */
    protected abstract EntityManager preinvoke(Cookie cookie);

    /**
     * Runs in a finally block after the delegated call, on success and on exception alike; an
     * exception thrown here replaces any exception from the call itself.
     */
    protected abstract void postinvoke(EntityManager em, Cookie cookie);
    public void persist(Object entity)
    {
        // PERSIST is one of the operations Cookie.transactionRequired answers true for, as are
        // MERGE, REMOVE, FLUSH, REFRESH, LOCK and JOIN_TRANSACTION below.
        Cookie cookie = new Cookie(OpType.PERSIST);
        EntityManager em = preinvoke(cookie);
        try {
            em.persist(entity);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public <T> T merge(T entity)
    {
        Cookie cookie = new Cookie(OpType.MERGE);
        EntityManager em = preinvoke(cookie);
        try {
            // The result is evaluated before the finally block, so postinvoke runs after merge has
            // produced it and cannot replace the returned value.
            return em.merge(entity);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void remove(Object entity)
    {
        Cookie cookie = new Cookie(OpType.REMOVE);
        EntityManager em = preinvoke(cookie);
        try {
            em.remove(entity);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public <T> T find(Class<T> entityClass, Object primaryKey)
    {
        // FIND is not among the transaction-required operations, so preinvoke sees a call that may
        // run without a transaction; the same holds for getReference, the flush-mode accessors,
        // clear, contains, getDelegate, close, isOpen and getTransaction.
        Cookie cookie = new Cookie(OpType.FIND);
        EntityManager em = preinvoke(cookie);
        try {
            return em.find(entityClass, primaryKey);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public <T> T getReference(Class<T> entityClass, Object primaryKey)
    {
        Cookie cookie = new Cookie(OpType.GET_REFERENCE);
        EntityManager em = preinvoke(cookie);
        try {
            return em.getReference(entityClass, primaryKey);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void flush()
    {
        Cookie cookie = new Cookie(OpType.FLUSH);
        EntityManager em = preinvoke(cookie);
        try {
            em.flush();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void setFlushMode(FlushModeType flushMode)
    {
        Cookie cookie = new Cookie(OpType.SET_FLUSH_MODE);
        EntityManager em = preinvoke(cookie);
        try {
            em.setFlushMode(flushMode);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public FlushModeType getFlushMode()
    {
        Cookie cookie = new Cookie(OpType.GET_FLUSH_MODE);
        EntityManager em = preinvoke(cookie);
        try {
            return em.getFlushMode();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void lock(Object entity, LockModeType lockMode)
    {
        Cookie cookie = new Cookie(OpType.LOCK);
        EntityManager em = preinvoke(cookie);
        try {
            em.lock(entity, lockMode);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void refresh(Object entity)
    {
        Cookie cookie = new Cookie(OpType.REFRESH);
        EntityManager em = preinvoke(cookie);
        try {
            em.refresh(entity);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void clear()
    {
        Cookie cookie = new Cookie(OpType.CLEAR);
        EntityManager em = preinvoke(cookie);
        try {
            em.clear();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public boolean contains(Object entity)
    {
        Cookie cookie = new Cookie(OpType.CONTAINS);
        EntityManager em = preinvoke(cookie);
        try {
            return em.contains(entity);
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void joinTransaction()
    {
        Cookie cookie = new Cookie(OpType.JOIN_TRANSACTION);
        EntityManager em = preinvoke(cookie);
        try {
            em.joinTransaction();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public Object getDelegate()
    {
        Cookie cookie = new Cookie(OpType.GET_DELEGATE);
        EntityManager em = preinvoke(cookie);
        try {
            return em.getDelegate();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public void close()
    {
        Cookie cookie = new Cookie(OpType.CLOSE);
        EntityManager em = preinvoke(cookie);
        try {
            // Closes the delegate that preinvoke supplied, not this wrapper; this class keeps no
            // open or closed state of its own, and isOpen likewise answers for the delegate.
            em.close();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public boolean isOpen()
    {
        Cookie cookie = new Cookie(OpType.IS_OPEN);
        EntityManager em = preinvoke(cookie);
        try {
            return em.isOpen();
        }
        finally {
            postinvoke(em, cookie);
        }
    }

    public EntityTransaction getTransaction()
    {
        Cookie cookie = new Cookie(OpType.GET_TRANSACTION);
        EntityManager em = preinvoke(cookie);
        try {
            return em.getTransaction();
        }
        finally {
            postinvoke(em, cookie);
        }
    }
}
