package com.fensalor.ejb.container;

import com.fensalor.connector.inflow.MessageProvider;
import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.invocation.Resource;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.util.Utils;
import java.util.concurrent.Semaphore;
import com.fensalor.util.concurrent.atomic.Atomic;
import com.fensalor.util.concurrent.atomic.AtomicInteger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.MessageListener;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.resource.ResourceException;
import javax.transaction.Status;

/**
 * The container-specific implement of MessageDrivenBean Container.
 */
public final class MessageDrivenContainer extends Container
implements NotificationListener
{
    /** The type of the message listener. */
    private Class msgListenerType;

    /** The message provider to deliver messages. */
    private MessageProvider msgProvider;

    /** The activation ID of the message provider. */
    private int activationId = -1;

    /** For the method cache. */
    private Map<Method,MethodDesc> ejbMethods = Utils.newMap();

    /** The maximum number of the active EJBs. */
    private AtomicInteger maxActiveEJBs;

    /** The number of the active EJBs. */
    private Semaphore semaphore;

    /** Message-driven bean statistics. */
    private MessageDrivenBeanStats stats = new MessageDrivenBeanStats();

    /** Holds the previous active classloader. */
    private static ThreadLocal<ClassLoader> loaderHold = new ThreadLocal<>();

    /** int array used for checking if a EJB method is valid. */
    private static final int[] validCall = {
        0,
        512,
        656,
        656,
        656,
        0,
        0,
        0,
        0,
        1016,
        0,
        1016,
        0,
        0,
        0
    };

    /**
     * Initializes the container for the given message-driven bean model.
     */
    void init(EJBManager manager, EJBModel model)
        throws Exception
    {
        // The listener type is loaded through the bean's class loader, so a messaging type naming
        // a class it cannot see aborts init with ClassNotFoundException. Without a messaging type,
        // javax.jms.MessageListener is used.
        super.init(manager, model);
        String type = ((MessageDrivenBeanModel)model).getMessagingType();
        if (type == null)
            msgListenerType = MessageListener.class;
        else
            msgListenerType = getClassLoader().loadClass(type);
        // The permit count and maxActiveEJBs start out equal. setInstancePoolSize keeps them in
        // step by releasing or acquiring the difference.
        int count = getInstancePoolSize();
        maxActiveEJBs = Atomic.Integer(count);
        semaphore = new Semaphore(count);
    }

    /**
     * Starts the Message-Driven Bean container.
     *
     * @throws Exception if fails to start the container
     */
    public void start()
        throws Exception
    {
        super.start();
        MBeanServer mbs = Config.getMBeanServer();
        mbs.addNotificationListener(J2EEServer.OBJECT_NAME,this,null,null);
        Integer state = (Integer)mbs.getAttribute(J2EEServer.OBJECT_NAME,
            "State");
        // If the server is not running yet, activation waits for handleNotification to receive the
        // server's running-state notification.
        if (state.intValue() == J2EEServer.RUNNING) { // server is already started
            try {
                mbs.removeNotificationListener(J2EEServer.OBJECT_NAME, this);
            } catch (ListenerNotFoundException handled) {
                return;
            }
            startListener();
        }
    }

    /**
     * Invoked when a JMX notification occurs. The implementation of this 
     * method should process the specified notification.
     *
     * @param n is the notification
     * @param hb will be the handback object registered when the 
     *        notification listener is added to the emitter.
     */
    public void handleNotification(Notification n, Object hb) {
        // Only the running-state notification acts here. The listener removes itself after the
        // first one, so activation is attempted once. A failed activation is logged, not retried,
        // and the container stays without a provider.
        String type = n.getType();
        if (type.equals("j2ee.state.running")) {
            try {
                // If the listener is already gone, start has activated the endpoint itself.
                Config.getMBeanServer().removeNotificationListener(
                    J2EEServer.OBJECT_NAME, this);
            } catch (ListenerNotFoundException handled) {
                return;
            } catch (InstanceNotFoundException ignored) {
            }
            try { startListener(); 
            } catch (ResourceException ex) {
                log.error("Failed to start message listener", ex);
            }
        }
    }

    /**
     * Keeps msgProvider and activationId so stop can deactivate the endpoint. Throws
     * ResourceException when no provider supports the listener type.
     */
    private void startListener()
        throws ResourceException
    {
        MessageDrivenBeanModel model = (MessageDrivenBeanModel)this.model;

        // Try to locate the message provider for the registered listener
        msgProvider = matchMessageProvider(model.getResourceAdapterModule(),
            getMessageListenerType());
        if (msgProvider == null) {
            throw new ResourceException("No message provider found used" + 
                " to activate message endpoint");
        }

        // Activate the message provider
        MessageEndpointFactoryImpl factory=new MessageEndpointFactoryImpl(this);
        activationId = msgProvider.endpointActivation(factory, model);
    }

    /**
     * Lookup order with an explicit module name: first the name qualified as "app:name" when it
     * contains no colon, then the name as given. For example, name "ra" in application "shop"
     * tries "shop:ra" then "ra". Without a name, the order is: each RAR module of this application
     * as "app:module", then ":jms" (only for the JMS MessageListener type), then any provider
     * matching the type.
     */
    private
    MessageProvider matchMessageProvider(String name, Class requiredType) {
        J2EEApplication app = getApplication();
        MessageProviderRegistry reg = 
            MessageProviderRegistry.getInstance();
        if (name != null) {
            // Try to find one from the same nested application first
            if (name.indexOf(':') < 0) {
                MessageProvider mp = reg.matchMessageProvider(
                    app.getName() + ":" + name, requiredType);
                if (mp != null)
                    return mp;
            }

            // Then try to lookup the message provider with given name
            MessageProvider mp = reg.matchMessageProvider(name, requiredType);
            if (mp != null)
                return mp;
            // An explicit name that matches nothing yields null instead of falling back to the
            // global search.
            return null;
        }

        // resource-adapter-module is not specified, try to find the embedded
        // message provider first
        for (J2EEModule urm : app.getModuleList()) {
            if (urm.getModuleType() == ModuleType.RAR) {
                MessageProvider mp = reg.matchMessageProvider(
                    app.getName() + ":" + urm.getName(), requiredType);
                if (mp != null)
                    return mp;
            }
        }

        // try the default jms connector
        if (requiredType == MessageListener.class) {
            MessageProvider mp = 
                reg.matchMessageProvider(":jms", requiredType);
            if (mp != null)
                return mp;
        }

        // Then try to find the appropriate message provider globally
        return reg.matchMessageProvider(null, requiredType);
    }

    /**
     * Stops the Message-Driven Bean container.
     */
    public void stop() {
        // Deactivation happens only after a successful activation. Clearing msgProvider makes a
        // second stop skip the provider.
        if (msgProvider != null) {
            msgProvider.endpointDeactivation(activationId);
            msgProvider = null;
        }
        super.stop();
    }

    /**
     * Returns the message listener type.
     */
    public Class getMessageListenerType() {
        return msgListenerType;
    }

    /**
     * Returns the MethodDesc for the given method.
     *
     * @param  method is the deployed method
     * @throws NoSuchMethodException if the given method does not exist
     */
    public MethodDesc getMethodDesc(Method method)
        throws NoSuchMethodException
    {
        // Descriptors are built on first use and cached per Method. A failed lookup throws and
        // caches nothing.
        MethodDesc md = ejbMethods.get(method);
        if (md == null) {
            md = createMethodDesc(method);
            ejbMethods.put(method, md);
        }
        return md;
    }

    /**
     * The listener method is matched by name and parameter types among the bean class's public
     * methods. Bean-managed beans get tx attribute 1. Container-managed beans use the deployed
     * method transaction, or 3 when none is declared.
     */
    private MethodDesc createMethodDesc(Method method) 
        throws NoSuchMethodException
    {
        // find the unwrapped method
        Method m = ejbClass.getMethod(method.getName(), 
            method.getParameterTypes()); //could throw NoSuchMethodException

        // set transaction attribute value for the method.
        int txAttr;
        if (model.isBeanManagedTx()) // for bean-managed transaction
            txAttr = 1;
        else {
            MethodTran mt = model.findMethodTransaction(m, EJBMethod.ANY_INTF);
            if (mt != null) {
                txAttr = mt.getTxAttr();
            } else {
                txAttr = 3;
            }
        }

        // create a method descriptor for this method
        MethodDesc md = new MethodDesc(method, m, MethodDesc.LOCAL | MethodDesc.BUSINESS);
        md.setTxAttr(txAttr);
        md.setUnchecked();
        return md;
    }

    /**
     * Return the MessageDrivenBean container statistic.
     *
     * @return a {@link MessageDrivenBeanStats} object containing
     *         the MessageDrivenBean container statistic
     */
    public EJBStats getStats() {
        return stats;
    }

    /**
     * Sets the number of instances in the EJB object pool.
     *
     * @param count is the number of instances in the EJB object pool
     */
    public void setInstancePoolSize(int count) {
        super.setInstancePoolSize(count);
        // A negative size becomes DEFAULT_INSTANCE_POOL_SIZE permits here, while super still
        // receives the original value.
        if (count < 0)
            count = DEFAULT_INSTANCE_POOL_SIZE;
        // The semaphore is resized by the difference. Growing releases count-old permits.
        // Shrinking acquires old-count permits and blocks uninterruptibly until enough active
        // instances return; going from 30 to 10 waits for 20 permits.
        int old = maxActiveEJBs.getAndSet(count);
        if (count > old) {
            for ( ; count > old; count--)
                semaphore.release();
        } else if (count < old) {
            for ( ; count < old; count++)
                semaphore.acquireUninterruptibly();
        }
    }

    public void checkAccess(int method, int inv) {
        // The entry for the operation code is masked with the bits in inv; zero means not allowed.
        // Codes outside 0..14 throw ArrayIndexOutOfBoundsException.
        if ((validCall[method] & inv) == 0)
            throw new IllegalStateException("Operation not allowed");
    }

    /**
     * This container supports none of these operations, so each throws InternalError.
     */
    public Component createComponent() {
        throw new InternalError();
    }

    public Component getComponent(Object obj) {
        throw new InternalError();
    }

    public Context createContext(EJBInvocation inv) {
        throw new InternalError();
    }

    /**
     * A permit is taken before any instance is obtained, so active instances never exceed the pool
     * size; callers block here while all permits are in use. Each successful return must be
     * matched by releaseContext or discardEJB, which give the permit back.
     */
    public Context getContext(EJBInvocation inv) {
        // Increment active EJBs for this message-driven bean
        incrementActiveEJBs();

        // Create a MessageDrivenContext for this new instance
        MessageDrivenContextImpl mdctx;
        // A pooled instance is reused as is; its creation callbacks already ran when it was first
        // created.
        mdctx = (MessageDrivenContextImpl)getPooledContext();
        if (mdctx != null) {
            mdctx.state = Context.INVOKING;
            inv.context = mdctx;
            return mdctx;
        }

        // invokeType is updated before each creation phase: construction, injection, then creation
        // callbacks.
        try {
            // Instantiate and associate message-driven context
            inv.invokeType = MethodOp.MID_CONSTRUCTOR;
            Object obj = ejbClass.newInstance();
            mdctx = new MessageDrivenContextImpl(this, obj);
            inv.context = mdctx;

            // Inject resources for the message-driven bean
            inv.invokeType = MethodOp.MID_SETCONTEXT;
            if (obj instanceof MessageDrivenBean)
                ((MessageDrivenBean)obj).setMessageDrivenContext (mdctx);
            model.getEnvContext().injectResources(obj, mdctx);

            // Initialize the EJB interceptors for the bean instance
            initializeInterceptors(mdctx);

            // Invoke the creation callbacks of the message-driven bean
            inv.invokeType = MethodOp.MID_EJBCREATE;
            invokeCallbacks(mdctx, Callback.POST_CONSTRUCT);
        } catch (Throwable t) {
            // Decrement active EJBs before throwing exception
            decrementActiveEJBs();
            inv.context = null;

            // Close associated resources and throw appropriate exception
            if (mdctx != null)
                InvocationContext.closeResources(mdctx);
            // On any failure the permit has been returned and the partial context's resources
            // closed. Runtime exceptions and errors pass through unchanged; checked exceptions are
            // wrapped in EJBException.
            if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            if (t instanceof Error)
                throw (Error)t;
            throw new EJBException (
                "Error creating message-driven bean", (Exception)t);
        }

        // Update stats with the newly created message-driven bean
        stats.addCreateCount();
        // Create and ready counts change only for new instances, never for pooled reuse.
        stats.addMethodReadyCount();
        mdctx.state = Context.INVOKING;
        return mdctx;
    }

    void afterBegin(EJBInvocation inv) {
        throw new InternalError();
    }

    void beforeCompletion(Context ctx) {
        throw new InternalError();
    }

    void afterCompletion(Context ctx, int status) {
        throw new InternalError();
    }

    /**
     * A DESTROYED context was discarded and already gave back its permit, so it is neither pooled
     * nor released again.
     */
    void releaseContext(EJBInvocation inv) {
        if (inv.context.state != Context.DESTROYED) {
            addPooledContext(inv.context);

            // Decrement active EJBs after returning the context to the pool
            decrementActiveEJBs();
        }
    }

    /**
     * The state check makes discarding happen once: stats, permit release and resource cleanup run
     * a single time per instance.
     */
    void discardEJB(Context ctx) {
        MessageDrivenContextImpl mdctx = (MessageDrivenContextImpl)ctx;
        if (mdctx.state != Context.DESTROYED) {
            stats.removeMethodReadyCount();
            stats.addDiscardCount();
            mdctx.state = Context.DESTROYED;

            // Decrement active EJBs for the discarded instance
            decrementActiveEJBs();

            // Close associated message-driven bean resources
            InvocationContext.closeResources(mdctx);
        }
    }

    /**
     * Removal callbacks run inside a fresh invocation. Their errors are logged, never thrown, and
     * resources are closed and the invocation left in every case. No permit is released, since
     * pooled contexts gave theirs back in releaseContext.
     */
    protected void destroyPooledContext(Context ctx) {
        MessageDrivenContextImpl mdctx = (MessageDrivenContextImpl)ctx;
        if (mdctx.state == Context.DESTROYED)
            return;

        // Update stats with the message-driven bean removed.
        stats.removeMethodReadyCount();
        stats.addRemoveCount();
        mdctx.state = Context.DESTROYED;

        // Invoke the removal callbacks of the message-driven bean
        try {
            EJBInvocation inv = new EJBInvocation(
                this, mdctx, null, null);
            InvocationContext.enter(inv);
            inv.invokeType = MethodOp.MID_EJBREMOVE;
            invokeCallbacks(mdctx, Callback.PRE_DESTROY); 
        } catch (Throwable t) {
            log.error("Error removing message-driven bean", t);
        } finally {
            InvocationContext.closeResources(mdctx);
            InvocationContext.leave(null);
        }
    }

    /**
     * If the wait for a permit is interrupted, no permit is held and the caller gets an
     * EJBException.
     */
    private void incrementActiveEJBs()
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException ex) {
            throw new EJBException(ex);
        }
    }

    private void decrementActiveEJBs()
    {
        semaphore.release();
    }

    /**
     * The thread's context class loader is swapped to the bean's loader, and the old one is saved
     * per thread in loaderHold for postInvoke to restore. So preInvoke and postInvoke must run on
     * the same thread. With a security manager the swap runs privileged.
     */
    public Context preInvoke(MethodDesc md, Resource res)
    throws PreInvokeException
    {
        final Thread w = Thread.currentThread();
        if (System.getSecurityManager() == null) {
            // For performance improvement 
            loaderHold.set(w.getContextClassLoader());
            w.setContextClassLoader(loader);
        } else AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                loaderHold.set(w.getContextClassLoader());
                w.setContextClassLoader(
                    MessageDrivenContainer.this.getClassLoader());
                return null;
            }
        });

        // Counted even when the setup below fails.
        stats.addInvokeCount();

        // Begins and setup the method invocation context and enters it in
        // thread-local storage with the appropriate transactional context.
        try {
            // Every failure after entering the invocation, including waiting for a permit, is
            // wrapped in PreInvokeException so callers can tell it apart from exceptions thrown by
            // the bean.
            EJBInvocation inv = new EJBInvocation(this, null, null, md);
            InvocationContext.enter(inv);
            Context context = getContext(inv);
            // The resource is registered only when no transaction is already associated with the
            // thread.
            if (res != null && !isTxImported())
                InvocationContext.registerResource(res);
            preInvokeTx(inv);
            inv.invokeType = MethodOp.MID_BUSINESS;
            return context;
        } catch (Throwable t) {
            throw new PreInvokeException(t);
        }
    }

    /**
     * Reads the current invocation and this thread's saved loader, so it must follow preInvoke on
     * the same thread. The transaction is completed before resources are released and the context
     * returned. The value of leave is what callers rethrow.
     */
    public Throwable postInvoke(Throwable ex, Resource res) {
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();

        Throwable err = postInvokeTx(inv, ex);

        if (res != null)
            InvocationContext.unregisterResource(res);
        // context is null when preInvoke failed before an instance was assigned, for example while
        // waiting for a permit.
        if (inv.context != null) {
            InvocationContext.releaseResources(inv.context);
            releaseContext(inv);
        }
        super.postinvoke(null, null, null, loaderHold.get(), null);

        // Leaves the invocation context and returns the resulting exception
        return InvocationContext.leave(err);
    }

    /**
     * Removes the reflection wrapper so the bean's own exception reaches the caller.
     */
    public Object deliverMessage(Object[] args)
    throws Throwable {
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
        try {
            return invokeEjbMethod(inv.context, inv.method, args);
        } catch (InvocationTargetException x) {
            throw x.getTargetException();
        }
    }

    /**
     * Any failure querying the transaction manager counts as no imported transaction.
     */
    private boolean isTxImported() {
        try {
            return getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the timeout must be treated as failed: setup or the bean threw, or the
     * container-managed transaction was marked rollback-only.
     */
    public boolean callEjbTimeout(Object primaryKey, Timer timer) {
        assert primaryKey == null;

        MethodDesc md = getEjbTimeoutMethod();
        Throwable err = null;
        boolean rollback = false;

        try {
            Object ejb = preInvoke(md, null).getEJB();
            if (ejb instanceof TimedObject) {
                // ejbTimeout
                ((TimedObject)ejb).ejbTimeout(timer);
            } else {
                try {
                    md.getMethod().invoke(ejb, timer);
                } catch (InvocationTargetException x) {
                    throw x.getTargetException();
                }
            }
            if (!isBeanManagedTx)
                rollback = getTransactionManager().getStatus() ==
                    Status.STATUS_MARKED_ROLLBACK;
        } catch (Throwable t) {
            err = t;
        } finally {
            // Runs even when preInvoke threw, and may replace err with its own result.
            err = postInvoke(err, null);
        }

        return rollback || err != null;
    }
}
