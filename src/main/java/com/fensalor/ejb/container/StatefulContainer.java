/*
 * Runs stateful session beans: init reads the session timeout and binds JNDI references for each
 * remote, local and no-interface view. The create*Proxy methods build a StatefulComponent and run
 * an internal create when that view has no init method. For each call, createContext builds and
 * caches a SessionContextImpl, getContext fetches it from the shared SessionCache and takes its
 * sfsbLock, and releaseContext sets READY or INCOMPLETE and unlocks. Removal, expiry, passivation
 * and activation move contexts into and out of the cache and keep stats in step, transaction hooks
 * drive SessionSynchronization, and getSessionState and setSessionState copy serialized state
 * between cluster members.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Level2;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.Servant;

/**
 * The logic of SFSB.
 */
public final class StatefulContainer extends Container {
    /**
     * Shared session cache taken from the EJBManager in init, so init must run before any method
     * that reads or writes contexts.
     */
    private SessionCache cache;
    /**
     * Session timeout in seconds, or -1 when the configured value is negative.
     */
    private long timeout;
    /**
     * Set by initMethodTable; when false, createBusinessRemoteObjectProxy runs the internal create
     * itself.
     */
    private boolean isRemoteInitMethodPresent;
    private boolean isLocalInitMethodPresent;
    private boolean isLocalBeanInitMethodPresent;
    /**
     * Ready count rises on creation and activation and falls on removal and passivation; the
     * passive count moves the other way.
     */
    private StatefulSessionBeanStats stats
        = new StatefulSessionBeanStats();

    /**
     * In seconds, the same unit as timeout.
     */
    static final int DEFAULT_SESSION_TIMEOUT = 60 * 60;    // 1 hour.

    // Allowed call masks, indexed by invocation type.
    private static int[] validCall = {
        0,
        0x201,
        0x23B,
        0x23B,
        0x23B,
        0x23B,
        0x23B,
        0x00,
        0x00,
        0x77B,
        0x00,
        0x00,
        0x34B,
        0x34B,
        0x20B
    };

    // Returned when no session is cached for the requested id.
    private static final byte[] EMPTY_STATE = new byte[0];

    /**
     * Reads the timeout, takes the cache, then binds one JNDI entry per view, adding short-form
     * names when there is exactly one view.
     */
    void init (EJBManager ejbm, EJBModel model) throws Exception {
        super.init(ejbm, model);
        // Examples: "300" gives 300 seconds, "-5" gives -1, and "abc" falls through to the
        // StatefulTimeout below.
        String s = model.getProperty("session-timeout");
        if (s != null)
            try {
                timeout = Long.parseLong(s);
                if (timeout < 0)
                    timeout = -1;
            } catch (NumberFormatException e) {
                // Clearing s sends a malformed value down the same fallback path as a missing one.
                s = null;
            }
        if (s == null) {
            // This local shadows the field, which is why the assignments below use this.timeout;
            // for instance, a value of 10 in MINUTES becomes 600 seconds.
            Timeout timeout = ((SessionBeanModel) model).getStatefulTimeout();
            if (timeout != null)
                this.timeout = timeout.unit.toSeconds(timeout.value);
            else
                this.timeout = DEFAULT_SESSION_TIMEOUT;
        }

        cache = ejbm.getSessionCache();

        // Base portable names; each view appends "!" plus its class name to them.
        PortableJndiNames commonPjn = getEJBModel().populateDefaultPortableJndiNames();

        //Bind remote business interface.
        Class[] intfs = model.getBusinessRemote();
        Class[] lintfs = model.getBusinessLocal();
        // n counts views: one per remote interface, one per local interface, and one for the
        // no-interface view.
        int n = 0;
        if (intfs != null) {
            n += intfs.length;
            String rhome = model.getBusinessRemoteJndiName();
            String factoryIOR = ejbm.getEJBObjectFactoryIOR();
            // The remote reference carries the container name and the factory IOR; the local one
            // below carries only the container name.
            Reference ref = new Reference(
                model.getRemoteInterfaceProxy(),
                EJBObjectProxyFactory.class.getName(), null);
            ref.add(new StringRefAddr("container", getName()));
            ref.add(new StringRefAddr("factoryIOR", factoryIOR));

            bindObject(rhome, ref);
            log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", rhome));
            // Every remote business interface gets its own portable names, each pointing at the
            // same remote JNDI name.
            for (Class c : intfs) {
                PortableJndiNames pjn = commonPjn.append("!" + c.getName());
                bindPortableJndiNames(rhome, pjn);
            }
        }
        if (lintfs != null) {
            n += lintfs.length;
            String lhome = model.getBusinessLocalJndiName();

            Reference ref = new Reference(
                model.getBusinessLocalObjectImpl(),
                EJBObjectProxyFactory.class.getName(), null);
            ref.add(new StringRefAddr("container", getName()));

            bindObject(lhome, ref);
            log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", lhome));
            for (Class c : lintfs) {
                PortableJndiNames pjn = commonPjn.append("!" + c.getName());
                bindPortableJndiNames(lhome, pjn);
            }
        }

        // The no-interface view is bound only through its portable names, with an extra localBean
        // address on the reference.
        if (model.isLocalBean()) {
            n++;

            Reference ref = new Reference(
                model.getLocalBeanImpl(),
                EJBObjectProxyFactory.class.getName(), null);
            ref.add(new StringRefAddr("container", getName()));
            ref.add(new StringRefAddr("localBean", "true"));

            PortableJndiNames pjn = commonPjn.append("!" + model.getEjbClass().getName());
            bindPortableJndiNames(pjn, ref);
        }

        // Example: one remote interface and nothing else gives n = 1, so commonPjn is also bound
        // to the remote JNDI name; two local interfaces give n = 2 and no short form.
        if (n == 1) {
            //Add short form name by the interface name since there is only one view.
            String name;
            if (intfs != null)
                name = model.getBusinessRemoteJndiName();
            else if (lintfs != null)
                name = model.getBusinessLocalJndiName();
            else
                name = model.getLocalBeanGlobalJndiName();
            bindPortableJndiNames(name, commonPjn);
        }
    }

    /**
     * Records, per view, whether any business-interface create method exists; the create*Proxy
     * methods read these flags.
     */
    void initMethodTable (MethodDesc[] descs) {
        super.initMethodTable(descs);

        for (MethodDesc desc : descs) {
            if (desc.isBusinessInterface() && desc.isCreate()) {
                if (desc.isLocal()) {
                    if (desc.isNoInterfaceView())
                        isLocalBeanInitMethodPresent = true;
                    else
                        isLocalInitMethodPresent = true;
                } else {
                    isRemoteInitMethodPresent = true;
                }
            }
        }
    }

    /**
     * Remaining sessions are passivated before the base class stops.
     */
    public void stop() {
        // make sure to passivate all remaining components
        cache.passivateEJBs(this);
        super.stop();
    }

    public void destroy() {
        super.destroy();
    }

    public long getSessionTimeout() {
        return timeout;
    }

    public EJBStats getStats() {
        return stats;
    }

    /**
     * Bitwise test of the call bit against the mask for the invocation type. Example: type 1 has
     * mask 0x201, so a call of 0x200 passes and 0x002 gives 0 and throws. A type outside 0..14
     * throws ArrayIndexOutOfBoundsException.
     */
    public void checkAccess (int type, int call) {
        if ((validCall[type] & call) == 0)
            throw new IllegalStateException("Operation not allowed");
    }

    public Component createComponent() {
        return new StatefulComponent(this);
    }

    /**
     * On a cache miss a fresh StatefulComponent is built for the key, so this method does not
     * return null.
     */
    public Component getComponent (Object key) {
        Component comp = cache.getComponent((ObjectKey) key, this);
        if (comp == null)
            comp = new StatefulComponent(this, (ObjectKey) key);
        return comp;
    }

    /**
     * The oid's first byte is a type tag and the remaining bytes form the object key.
     */
    Servant getEJBObjectTie (byte[] oid) {
        assert model.isRemote();

        byte type = oid[0];
        Component comp = getComponent(new ObjectKey(oid, 1, oid.length - 1));
        Servant tie = null;

        if (comp != null) {
            // OID_REMOTE selects the EJBObject tie and OID_BUSINESS the business object tie. Any
            // other tag ends in OBJECT_NOT_EXIST.
            if (type == ObjectKey.OID_REMOTE) {
                tie = comp.getEJBObjectTie();
            } else if (type == ObjectKey.OID_BUSINESS) {
                tie = comp.getBusinessObjectTie();
            }
        }

        // An unknown tag or a missing tie is reported as OBJECT_NOT_EXIST.
        if (tie == null) {
            throw new OBJECT_NOT_EXIST(sm.get("SESSION_REMOVED"));
        }
        return tie;
    }

    /**
     * When the view has no init method, the internal create builds the context immediately;
     * otherwise creation waits for the client's init call.
     */
    public EJBLocalBeanProxy createLocalBeanProxy()
        throws Throwable
    {
        Component comp = createComponent();
        if (!isLocalBeanInitMethodPresent) {
            comp.invokeCreate(MethodDesc.getInternalCreate(), null);
        }
        return comp.getLocalBeanProxy();
    }

    public EJBLocalObjectProxy createBusinessLocalObjectProxy()
        throws Throwable
    {
        Component comp = createComponent();
        if (!isLocalInitMethodPresent) {
            comp.invokeCreate(MethodDesc.getInternalCreate(), null);
        }
        return comp.getBusinessLocalObject();
    }

    public Object createBusinessRemoteObjectProxy()
        throws Throwable
    {
        Component comp = createComponent();
        if (!isRemoteInitMethodPresent) {
            comp.invokeCreate(MethodDesc.getInternalCreate(), null);
        }
        return comp.getBusinessObjectProxy();
    }

    /**
     * Get context for method call.
     */
    Context getContext (EJBInvocation ei) throws Exception {
        // Resolves the cached context for the call's component and locks it for the length of the
        // call.
        StatefulComponent comp = (StatefulComponent) ei.component;

        // exists is cleared when another client has removed the session.
        if (!comp.exists) {
            // removed by other clients
            throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
        }

        SessionContextImpl ctx =
            cache.get(comp.key, this);
        // No cached context means the session was removed, so the component is destroyed before
        // the error is raised.
        if (ctx == null) {
            // stateful session bean has been removed
            comp.destroy();
            throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
        }

        // The assertion expects cache.get to hand back a context already marked INVOKING.
        assert (ctx.state == Context.INVOKING);

        ei.context = ctx;
        ctx.component = comp;
        {   // Acquire the SFSB lock, waiting at most the access timeout if one is set.
            // A missing timeout or a value of -1 blocks without limit. Example: 5 SECONDS waits up
            // to five seconds, then throws ConcurrentAccessTimeoutException.
            Timeout accessTimeout = ei.method.getTimeout();
            if (accessTimeout != null && accessTimeout.value != -1) {
                final boolean acquired;
                try {
                    acquired = ctx.sfsbLock.tryLock(accessTimeout.value, accessTimeout.unit);
                    if (!acquired) {
                        throw new ConcurrentAccessTimeoutException(sm.get("COULD_NOT_ACQUIRE_LOCK", accessTimeout.value, accessTimeout.unit));
                    }
                } catch (InterruptedException e) {
                    String msg = "Serialized access attempt on method " + ei.method +
                            " for ejb " + model.getName() + " was interrupted within " +
                            accessTimeout.value + " " + accessTimeout.unit;
                    // An interrupt is also reported as a timeout exception, with the
                    // InterruptedException kept as its cause.
                    ConcurrentAccessException exc = new ConcurrentAccessTimeoutException(msg);
                    exc.initCause(e);
                    throw exc;
                }
            } else {
                // The lock stays held until releaseContext unlocks it on the same thread.
                ctx.sfsbLock.lock();
            }
        }
        
        return ctx;
    }

    /**
     * Builds a new bean instance, injects it, runs PostConstruct, and caches the context under the
     * component's key.
     */
    Context createContext (EJBInvocation ei) {
        StatefulComponent comp = (StatefulComponent) ei.component;
        SessionContextImpl ctx = null;

        // A key that is already cached is rejected rather than overwritten.
        if (cache.get(comp.key, this) != null) {
            throw new IllegalStateException("EJB already initialized");
        }

        try {
            // invokeType moves through MID_CONSTRUCTOR, MID_SETCONTEXT and MID_EJBCREATE as
            // construction proceeds, so checkAccess can gate what each stage may call.
            ei.invokeType = MethodOp.MID_CONSTRUCTOR;

            Object ejb = ejbClass.newInstance();
            ei.context = ctx = new SessionContextImpl(this, ejb);

            ei.invokeType = MethodOp.MID_SETCONTEXT;
            if (ejb instanceof SessionBean)
                ((SessionBean) ejb).setSessionContext(ctx);
            // Resources are injected after setSessionContext, while invokeType is still
            // MID_SETCONTEXT.
            model.getEnvContext().injectResources(ejb, ctx);

            ctx.key = comp.key;
            comp.exists = true;
            ctx.component = comp;

            initializeInterceptors(ctx);

            ei.invokeType = MethodOp.MID_EJBCREATE;
            invokeCallbacks(ctx, Callback.POST_CONSTRUCT);

            // INVOKING and the cache entry come only after the callbacks succeed, so a failed
            // creation leaves nothing in the cache.
            ctx.state = Context.INVOKING;
            ctx.lastAccessedTime = System.currentTimeMillis();
            cache.add(ctx);

            // Counted only after the context has entered the cache.
            stats.addMethodReadyCount();

            return ctx;
        } catch (Exception e) {
            // On any failure, resources are closed if a context was made, the component is
            // destroyed, and the cause is wrapped in EJBException.
            if (ctx != null)
                InvocationContext.closeResources(ctx);
            comp.destroy();
            throw new EJBException(e);
        }
    }

    /**
     * The finally block unlocks only when this thread holds the lock, which covers both the
     * DESTROYED early return and calls that never locked.
     */
    void releaseContext (EJBInvocation ei) {
        SessionContextImpl ctx = (SessionContextImpl) ei.context;
        try {
            if (ctx.state == Context.DESTROYED) {
                // The EJB instance is already removed by other threads,
                // the session state becomes unknown.
                //
                // Note: If this happens, the context have been closed.
                return;
            }
    
            // A context keeps state INCOMPLETE while a transaction is bound to it.
            // removeExpiredEJB treats it differently from state READY.
            if (ctx.currentTx == null)
                ctx.state = Context.READY;
            else
                ctx.state = Context.INCOMPLETE;
        } finally {
            if (ctx.sfsbLock.isHeldByCurrentThread()) {
                ctx.sfsbLock.unlock();
            }
        }
    }

    /**
     * Counts a discard and removes the session without running PreDestroy.
     */
    void discardEJB (Context context) {
        stats.addDiscardCount();
        removeSession((SessionContextImpl) context);
    }

    /**
     * Removal of SFSB instance.
     */
    void removeEJB (EJBInvocation ei, Throwable t)
        throws Exception
    {
        // If the caller receives an application exception and the method
        // retains the bean on exceptions, should not remove it
        boolean doRemove = (t == null || !ei.method.retainIfException());

        // Nothing is removed when the bean is retained on this exception or when there is no
        // context; a non-business remove inside a transaction throws RemoveException.
        if (!doRemove) {
            return;
        } else if (ei.context == null) {
            return;
        } else if (!ei.method.isBusinessInterface()
                   && getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION) {
            // If remove() is called when this bean is participating in a
            // transaction, throw RemoveException.
            throw new RemoveException("The session cannot be removed when it "
                + "is participating in a transaciton.");
        }

        try {
            // A PreDestroy failure is logged, and removal still goes ahead.
            invokeCallbacks(ei.context, Callback.PRE_DESTROY);
        } catch (Throwable tt) {
            log.error("Exception on remove session", tt);
        }

        removeSession((SessionContextImpl) ei.context);
    }

    /**
     * Closes resources, drops the context from the cache, and updates the cluster, stats and
     * component.
     */
    private void removeSession (SessionContextImpl ctx) {
        // Passivation (DESTROYED) has already closed the resources, so they are not closed twice.
        if (ctx.state != Context.DESTROYED)
            InvocationContext.closeResources(ctx);
        // Make sure to call only once
        if (!cache.remove(ctx)) {
            // cache.remove returns false when another thread got there first, so only the first
            // caller invalidates, counts and destroys.
            return;
        }

        // Invalidate the distributed replicated session
        if (isClusterAware()) {
            getEJBManager().invalidateDistributedSession((ObjectKey) ctx.key);
        }

        stats.removeMethodReadyCount();

        // The link is cleared so that a later call does not destroy the same component twice.
        if (ctx.component != null) {
            ctx.component.destroy();
            ctx.component = null;
        }
    }

    /**
     * Removal of SFSB instance.
     */
    public void removeEJB (StatefulComponent comp) {
        // This method may be called at the same time as EJBObject.remove().
        // Should check whether someone else has already removed this bean.
        if (!comp.exists)
            return;

        // A miss means the session is already gone, and nothing is done.
        SessionContextImpl ctx =
            cache.get(comp.key, this);
        if (ctx != null)
            removeExpiredEJB(ctx);
    }

    /**
     * Remove timed-out session iff it is not currently in used.
     */
    void removeExpiredEJB (SessionContextImpl ctx) {
        // Skips sessions that are destroyed or in use, rolls back an active bean-managed
        // transaction, runs ejbRemove and PreDestroy, then removes the session.
        if (ctx.state == Context.DESTROYED) {
            // may have been removed by other clients.
            return;
        }

        // we only remove the session if it is not used
        if (ctx.state == Context.INVOKING) {
            return;
        }

        // Under container-managed transactions a session with a bound transaction is left alone;
        // under bean-managed ones an active transaction is resumed on this thread and rolled back.
        if (ctx.currentTx != null) {
            if (!isBeanManagedTx)
                return;
            try {
                TransactionManager tm = getTransactionManager();
                Transaction currentTx = ctx.currentTx;

                if (currentTx.getStatus() == Status.STATUS_ACTIVE) {
                    tm.resume(currentTx);
                    tm.rollback();
                    ctx.currentTx = null;
                }
            } catch (Throwable t) {
                // let's remove the EJB instance anyway
                log.error("Cannot rollback transaction", t);
            }
        }

        try {
            // A synthetic invocation is entered so that the callbacks run with MID_EJBREMOVE for
            // checkAccess.
            EJBInvocation ei = new EJBInvocation(this, ctx, null, null);
            InvocationContext.enter(ei);

            Object ejb = ctx.getEJB();
            ei.invokeType = MethodOp.MID_EJBREMOVE;
            if (ejb instanceof SessionBean)
                ((SessionBean) ejb).ejbRemove();
            invokeCallbacks(ctx, Callback.PRE_DESTROY);
        } catch (Throwable t) {
            log.error("Exception on removing timed out session", t);
        } finally {
            // Resources are closed and the invocation is left even when the callbacks throw.
            InvocationContext.closeResources(ctx);
            InvocationContext.leave(null);
        }

        removeSession(ctx);
        stats.addRemoveCount();
    }

    /**
     * Passivate session bean.
     */
    byte[] passivateEJB (SessionContextImpl ctx) throws Exception {
        // The ready count drops before the callback. Because serialization follows the finally
        // block, a PrePassivate exception skips it and propagates.
        stats.removeMethodReadyCount();

        try {
            callEjbPassivate(ctx);
        } finally {
            // DESTROYED and the cleared component apply even when the callback throws.
            // Serialization then does not run.
            ctx.state = Context.DESTROYED;
            ctx.component = null;
        }

        return serializeObject(ctx);
    }

    /**
     * Runs PrePassivate inside its own invocation and always closes resources and leaves
     * afterwards.
     */
    private void callEjbPassivate(SessionContextImpl ctx) throws Exception {
        try {
            EJBInvocation ei = new EJBInvocation(this, ctx, null, null);
            InvocationContext.enter(ei);

            ei.invokeType = MethodOp.MID_EJBPASSIVATE;
            invokeCallbacks(ctx, Callback.PRE_PASSIVATE);
        } finally {
            InvocationContext.closeResources(ctx);
            InvocationContext.leave(null);
        }
    }

    /**
     * Only counts; the cache calls it once passivation has finished.
     */
    void ejbPassivated(SessionContextImpl ctx) {
        stats.addPassiveCount();
    }

    /**
     * Activate session bean.
     */
    SessionContextImpl activateEJB (byte[] key) throws Exception {
        // Must run inside an EJBInvocation for this container, because the restored context takes
        // that invocation's component.
        stats.removePassiveCount();

        SessionContextImpl ctx = (SessionContextImpl) deserializeObject(key);
        ctx.container = this;
        // The deserialized context is reattached to this container and starts as NEW.
        ctx.state = Context.NEW;

        EJBInvocation ei = (EJBInvocation) InvocationContext.currentInvocation();
        assert (ei.container == this);
        ei.context = ctx;

        ctx.component = ei.component;
        initializeInterceptors(ctx);

        callEjbActivate(ctx);
        return ctx;
    }

    /**
     * Resources are closed only when PostActivate throws; on success they are only released. In
     * both cases the invocation is left.
     */
    void callEjbActivate(SessionContextImpl ctx) throws Exception {
        try {
            EJBInvocation ei = new EJBInvocation(this, ctx, null, null);
            InvocationContext.enter(ei);

            ei.invokeType = MethodOp.MID_EJBACTIVATE;
            invokeCallbacks(ctx, Callback.POST_ACTIVATE);
        } catch (Exception e) {
            InvocationContext.closeResources(ctx);
            throw e;
        } finally {
            InvocationContext.releaseResources(ctx);

            InvocationContext.leave(null);
        }
    }

    /**
     * Restores the ready count that passivateEJB lowered.
     */
    void ejbActivated (SessionContextImpl ctx) {
        stats.addMethodReadyCount();
    }

    /*
     * Container-managed transaction
     */

    /**
     * Called immediately after the start of a transaction.
     */
    void afterBegin (EJBInvocation ei) {
        // Runs on the caller's own invocation rather than a new one, and only for
        // container-managed beans implementing SessionSynchronization; a RemoteException is
        // rewrapped with its message only.
        Context ctx = ei.context;
        Object ejb = ctx.getEJB();
        if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
            try {
                ei.invokeType = MethodOp.MID_AFTERBEGIN;
                ((SessionSynchronization) ejb).afterBegin();
            } catch (RemoteException e) {
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * Called before the start of two-phase commit.
     */
    void beforeCompletion (Context context) {
        // Contexts in state DESTROYED get no callbacks and keep their transaction field.
        if (context.state == Context.DESTROYED) {
            return;
        }

        // Resources are enlisted before the callback and delisted with TMSUCCESS after it. Any
        // failure destroys the instance, and checked exceptions are wrapped in EJBException.
        Object ejb = context.getEJB();
        if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
            try {
                EJBInvocation ei = new EJBInvocation(this, context, null, null);
                InvocationContext.enter(ei);
                InvocationContext.enlistResources();

                ei.invokeType = MethodOp.MID_BEFORECOMPLETION;
                ((SessionSynchronization) ejb).beforeCompletion();

                InvocationContext.delistResources
                    (XAResource.TMSUCCESS);

                InvocationContext.releaseResources(context);
            } catch (RuntimeException e) {
                destroyEJB(context);
                throw e;
            } catch (Error e) {
                destroyEJB(context);
                throw e;
            } catch (Exception e) {
                destroyEJB(context);
                throw new EJBException(e);
            } finally {
                InvocationContext.leave(null);
            }
        }
    }

    /**
     * Called after the two-phase commit have completed.
     */
    void afterCompletion (Context context, int status) {
        if (context.state == Context.DESTROYED) {
            return;
        }

        // Clearing the transaction first lets releaseContext and removeExpiredEJB treat the
        // session as having no transaction.
        context.currentTx = null;   // forget current transaction

        Object ejb = context.getEJB();
        boolean committed = (status == Status.STATUS_COMMITTED);

        // Any status other than STATUS_COMMITTED is counted as a rollback.
        if (committed)
            stats.addCommittedCount();
        else
            stats.addRolledbackCount();

        if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
            try {
                EJBInvocation ei = new EJBInvocation(this, context, null, null);
                InvocationContext.enter(ei);

                ei.invokeType = MethodOp.MID_AFTERCOMPLETION;
                ((SessionSynchronization) ejb).afterCompletion(committed);

                InvocationContext.releaseResources(context);
            } catch (Throwable t) {
                // A failing callback destroys the instance and skips the reset to READY.
                log.error("Exception on afterCompletion of session", t);
                destroyEJB(context);
                return;
            } finally {
                InvocationContext.leave(null);
            }
        }

        // Reached only when there is no callback or the callback succeeded.
        context.state = Context.READY;
    }

    //--------------------------------------------------------------------
    // Support for replicated SFSB session
    //--------------------------------------------------------------------

    public byte[] getSessionState (byte[] sid) {
        // Returns null when not clustered, for a home oid, for unchanged state or on an
        // IOException; returns EMPTY_STATE for an unknown session; otherwise returns the new
        // bytes.
        if (!isClusterAware())
            return null;

        // the sid represent a session home.
        // Does not attempt to transfer the session state.
        if (isHomeOID(sid)) {
            return null;
        }

        // strip the leading type byte from a typed 17-byte OID
        if (sid.length == 17 &&
            (sid[0] == ObjectKey.OID_REMOTE || sid[0] == ObjectKey.OID_BUSINESS)) {
            // Example: a 17-byte oid tagged OID_REMOTE has bytes 1 to 16 copied into a 16-byte
            // key.
            byte[] oid = sid;
            sid = new byte[16];
            System.arraycopy(oid, 1, sid, 0, 16);
        }

        ObjectKey key = new ObjectKey(sid);
        SessionContextImpl ctx =
            cache.get(key, this);

        if (ctx == null)
            return EMPTY_STATE;

        try {
            byte[] state = serializeObject(ctx);

            // Bytes equal to the last recorded state mean there is nothing new to send.
            if (Arrays.equals(state, ctx.getSessionState()))
                return null;

            if (log.isLoggable(Level2.DEBUG))
                log.debug("Sending session state in "
                        + state.length + " bytes");

            // Recording the sent bytes lets the next call detect that nothing has changed.
            ctx.setSessionState(state);
            return state;
        } catch (IOException e) {
            log.error("get session state failed", e);
            return null;
        } finally {
            // Runs whenever a context was found, whether serialization succeeded or failed.
            ctx.state = Context.READY;
        }
    }

    /**
     * Replaces the cached session with the received state, unless the bytes match what is already
     * recorded.
     */
    public void setSessionState (byte[] sid, byte[] state)
        throws Throwable
    {
        assert (state != null && state.length != 0);

        if (!isClusterAware())
            return;

        if (log.isLoggable(Level2.DEBUG))
            log.info("Received session state in "
                        + state.length + " bytes");

        // strip the leading type byte from a typed 17-byte OID
        if (sid.length == 17 &&
            (sid[0] == ObjectKey.OID_REMOTE || sid[0] == ObjectKey.OID_BUSINESS)) {
            byte oid[] = sid;
            sid = new byte[16];
            System.arraycopy(oid, 1, sid, 0, 16);
        }

        ObjectKey key = new ObjectKey(sid);
        SessionContextImpl oldCtx =
            cache.get(key, this);

        // Optimize the case when the state was not change
        if (oldCtx != null) {
            // Identical bytes only return the session to READY.
            if (Arrays.equals(oldCtx.getSessionState(), state)) {
                oldCtx.state = Context.READY;
                return;
            }
        }

        SessionContextImpl ctx = (SessionContextImpl) deserializeObject(state);
        ctx.container = this;
        // Stays INVOKING while it is being installed and is set to READY only at the end.
        ctx.state = Context.INVOKING;
        ctx.lastAccessedTime = System.currentTimeMillis();

        // The replacement keeps the old session's bound transaction.
        if (oldCtx != null)
            ctx.currentTx = oldCtx.currentTx;

        if (oldCtx != null) {
            // firstly, replace with the new established replicated session
            try {
                // The old context is passivated and removed before the new one is added; on
                // failure it is destroyed and the error is rethrown.
                callEjbPassivate(oldCtx);
                cache.remove(oldCtx);
            } catch (Throwable e) {
                destroyEJB(oldCtx);
                log.error("Transfer session state failed", e);
                throw e;
            }
        }

        try {
            // The new context is cached before PostActivate, so a failure destroys it through
            // destroyEJB.
            cache.add(ctx);
            callEjbActivate(ctx);
        } catch (Throwable t) {
            destroyEJB(ctx);
            log.error("Transfer session state failed", t);
            throw t;
        }

        // Recorded so that a later getSessionState or setSessionState with the same bytes does
        // nothing.
        ctx.setSessionState(state);
        ctx.state = Context.READY;
    }
}
