/*
 * Keeps a per-thread stack of Invocation objects linked through prev and a static table of
 * resource lists keyed by component. enter pushes an invocation, sets the Security realm and
 * password flag, suspends the previous invocation's transactional resources with TMSUSPEND, then
 * runs preInvoke. leave fires completion, runs postInvoke, pops, and re-enlists the previous
 * invocation's resources, so each enter must be matched by a leave on the same thread. Neither
 * step touches resources of an invocation whose transaction is completing.
 */
package com.fensalor.invocation;

import com.fensalor.logging.Logger;
import com.fensalor.security.Security;
import com.fensalor.server.Config;
import com.fensalor.util.Pair;
import com.fensalor.util.Utils;
import com.fensalor.web.container.WebComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * 调用的上下文环境。
 *
 */
public class InvocationContext {
    public static final String InheritContextPropertyName =
        "com.fensalor.invocation.InheritContext";

    private static Logger log = Logger.getLogger("InvocationContext");

    /**
     * Chosen once when the class loads; setting the property afterwards has no effect.
     */
    private static ThreadLocal<InvocationContext> threadContext;

    static {
        String s = System.getProperty(InheritContextPropertyName);

        // Only "true" in any letter case selects the inheritable variant; absent or other values
        // give a plain ThreadLocal.
        if (s != null && s.equalsIgnoreCase("True"))
            threadContext = new InvocationLocal<InvocationContext>();
        else
            threadContext = new ThreadLocal<InvocationContext>();
    }

    /** 调用栈 */
    public Invocation top;

    /** 每个组件都有一个资源列表 */
    private static Hashtable<Object, List<Resource>> resourceTable =
        new Hashtable<Object, List<Resource>>();

    /**
     * A thread's context is created lazily on its first enter.
     */
    public static final void enter(Invocation invot) throws Exception {
        InvocationContext context = threadContext.get();

        if (context == null) {
            context = new InvocationContext();
            threadContext.set(context);
        }

        invot.prev = context.top;
        context.top = invot;

        // invot is already on top when currentRealm or preInvoke runs, so an exception from either
        // leaves it pushed.
        Security.setCurrentRealm(invot.currentRealm());
        Security.setPwdTransEncrypted(invot.isPwdTransEncrypted());

        if (invot.prev != null && !invot.prev.isTransactionCompleting()) {
            // 挂起前一个调用在当前事务中登记的资源
            try {
                // Failures are only logged so the new invocation still proceeds.
                delistResources(invot.prev, XAResource.TMSUSPEND);
            } catch (Throwable e) {
                log.warning(e.getMessage(), e);
            }
        }

        invot.preInvoke();
    }

    /**
     * Returns what the caller should propagate: postInvoke's result, or whatever a listener or
     * postInvoke threw, which replaces the passed exception.
     */
    public static final Throwable leave(Throwable exception) {
        Throwable throwable;
        InvocationContext context = threadContext.get();

        assert(context != null);
        Invocation top = context.top;
        Invocation invot = top.prev;

        try {
            top.fireInvocationCompletedEvent();
            throwable = top.postInvoke(exception);
        } catch (Throwable e) {
            throwable = e;
        }

        // The pop happens even when postInvoke threw; clearing top.prev unlinks the finished frame
        // from the stack.
        context.top = invot;
        top.prev = null;

        if (invot != null && !invot.isTransactionCompleting()) {
            // 将前一个调用的资源重新登记到当前事务
            try {
                // Counterpart of the TMSUSPEND delist in enter; errors are logged, not returned.
                enlistResources(invot);
            } catch (Throwable e) {
                log.warning(e.getMessage(), e);
            }
        }

        return throwable;
    }

    public static final Invocation currentInvocation() {
        InvocationContext context = threadContext.get();
        if (context == null)
            return null;
        return context.top;
    }

    /**
     * Does nothing without a current invocation or component; otherwise the resource is appended
     * to that component key's list, created on demand.
     */
    public static final void registerResource(Resource resource) {
        Invocation invot = currentInvocation();
        if (invot != null) {
            if (invot.getComponent() != null) {
                Object key = getComponentKey(invot.getComponent());

                List<Resource> resources;
                synchronized (resourceTable) {
                    resources = resourceTable.get(key);
                    if (resources == null) {
                        resources = Utils.createList();
                        resourceTable.put(key, resources);
                    }
                    resources.add(resource);
                }
            }
        }
    }

    /**
     * When the list becomes empty its table entry is removed and the list is handed to
     * Utils.returnList, so it must not be used afterwards.
     */
    public static final void unregisterResource(Resource resource) {
        Invocation invot = currentInvocation();
        if (invot != null) {
            if (invot.getComponent() != null) {
                Object key = getComponentKey(invot.getComponent());
                synchronized (resourceTable) {
                    List<Resource> list = resourceTable.get(key);
                    if (list != null) {
                        list.remove(resource);
                        if (list.isEmpty()) {
                            resourceTable.remove(key);
                            Utils.returnList(list);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a copy so callers can iterate while the table changes; returns null, not an empty
     * collection, when there is no component or no list.
     */
    public static final Collection<Resource>
                                getRegisteredResources(Invocation invot) {
        if (invot.getComponent() == null)
            return null;

        Object key = getComponentKey(invot.getComponent());
        List<Resource> resources = resourceTable.get(key);
        if (resources != null)
            return new ArrayList<Resource>(resources);
        else
            return null;
    }

    /**
     * The entry is removed before closing, so each resource is closed at most once by this call.
     */
    public static final void closeResources(Object component) {
        assert(component != null);

        Object key = getComponentKey(component);
        List<Resource> resources = resourceTable.remove(key);
        if (resources != null) {
            for (int i = 0; i < resources.size(); ++i)
                resources.get(i).close();

            Utils.returnList(resources);
        }
    }

    /**
     * Resources whose release returns false stay registered; the table entry goes away only when
     * every resource was released.
     */
    public static final void releaseResources(Object component) {
        assert(component != null);

        Object key = getComponentKey(component);
        List<Resource> resources = resourceTable.get(key);
        if (resources != null) {
            for (Iterator<Resource> it = resources.iterator(); it.hasNext();) {
                Resource resource = it.next();
                if (resource.release())
                    it.remove();
            }
            if (resources.isEmpty()) {
                resourceTable.remove(key);
                Utils.returnList(resources);
            }
        }
    }

    /**
     * Public wrappers act on the current invocation and do nothing when the thread has none.
     */
    public static final void enlistResources()
                        throws RollbackException, SystemException {
        Invocation invot = currentInvocation();
        if (invot != null)
            enlistResources(invot);
    }

    public static final void delistResources(int flag)
                        throws SystemException {
        Invocation invot = currentInvocation();
        if (invot != null)
            delistResources(invot, flag);
    }

    /**
     * Runs only for an active transaction not marked for rollback; non-transactional resources are
     * skipped, and an IllegalStateException from one resource is logged so the rest are still
     * enlisted.
     */
    private static final void enlistResources(Invocation invot)
                        throws RollbackException, SystemException {
        if (invot.getComponent() == null)
            return;

        Object key = getComponentKey(invot.getComponent());
        List<Resource> resources = resourceTable.get(key);
        if (resources != null) {
            Transaction tx = Config.getTransactionManager().getTransaction();
            if (tx != null && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                for (int i = 0; i < resources.size(); ++i) {
                    Resource resource = resources.get(i);
                    if (resource.isTransactional()) {
                        try {
                            resource.enlist(tx);
                        } catch (IllegalStateException e) {
                            log.warning(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same filtering as enlistResources, passing flag (for example TMSUSPEND from enter) to each
     * transactional resource.
     */
    private static final void delistResources(Invocation invot, int flag)
                        throws SystemException {
        if (invot.getComponent() == null)
            return;

        Object key = getComponentKey(invot.getComponent());
        List<Resource> resources = resourceTable.get(key);
        if (resources != null) {
            Transaction tx = Config.getTransactionManager().getTransaction();
            if (tx != null && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                for (int i = 0; i < resources.size(); ++i) {
                    Resource resource = resources.get(i);
                    if (resource.isTransactional()) {
                        try {
                            resource.delist(tx, flag);
                        } catch (IllegalStateException e) {
                            log.warning(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Web components that are not single-thread-model key by the component paired with the current
     * thread, so two threads in the same servlet get separate lists; all other components key by
     * themselves.
     */
    private static final Object getComponentKey(Object component) {
        if (component instanceof WebComponent) {
            if (((WebComponent)component).isSingleThreadModel())
                return component;
            // 必须基于线程的资源列表
            return new Pair<Object,Thread>(component, Thread.currentThread());
        }
        return component;
    }
}
