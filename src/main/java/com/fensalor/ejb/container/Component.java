/*
 * Represents one bean identity inside a Container and drives the calls made on it. The constructor
 * asks the container for each client view of this identity. The remote stubs are built later, on
 * first request, from the ties, with a one-byte prefix added to the object id for session beans. A
 * business call runs invoke, preInvoke, container.invokeEjbMethod, then postInvoke; a create runs
 * invokeCreate, preCreate, invokeEjbMethod, postCreate, then postInvoke. The pre steps enter an
 * EJBInvocation on InvocationContext and the post steps read it back as the current invocation, so
 * they must run on one thread in that order.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.util.StringManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;

import org.omg.PortableServer.Servant;

/**
 * isExists is checked by the getters of the remote stubs, local objects, local bean and web
 * service objects. The tie getters and getLocalBeanProxy skip it, and getBusinessObjectProxy
 * checks it only when it has to build the proxy.
 */
public abstract class Component {
    protected final Container container;
    /**
     * Ties are built once in the constructor, while the matching stubs stay null until first
     * requested and are then cached; destroy clears all of these view fields.
     */
    private Servant ejbObjectTie;       // For EJBObject
    private EJBObject ejbObjectStub;
    private EJBLocalObjectImpl ejbLocalObject;
    private Servant bizObjectTie;       // For Business Object
    private EJBObjectAdapter bizObjectStub;
    private Object bizObjectProxy;
    private EJBLocalObjectProxy bizLocalObject;
    private EJBLocalBeanProxy localBeanProxy;
    private Object localBeanObject;
    private Object webServiceBeanObject;

    static StringManager sm = StringManager.getManager();

    /**
     * These factory calls run before any subclass constructor body, so the container receives this
     * with subclass fields still at their defaults.
     */
    protected Component(Container container) {
        this.container = container;
        this.ejbObjectTie = this.container.createEJBObjectTie(this);
        this.ejbLocalObject = this.container.createEJBLocalObject(this);
	this.bizObjectTie = this.container.createBusinessObjectTie(this);
	this.bizLocalObject = this.container.createBusinessLocalObject(this);
        this.localBeanObject = this.container.createLocalBeanObject(this);
        this.webServiceBeanObject = this.container.createWebServiceBeanObject(this);
    }

    public final Container getContainer() {
        return container;
    }

    /**
     * Synchronized like the two lazy stub getters, so a stub cannot be created while the fields
     * are being cleared. Afterwards getEJBObject and getBusinessObject return null rather than
     * rebuilding, because their ties are null.
     */
    protected synchronized void destroy() {
        this.ejbObjectTie = null;
        this.ejbObjectStub = null;
        this.ejbLocalObject = null;
	this.bizObjectTie = null;
	this.bizObjectStub = null;
	this.bizObjectProxy = null;
	this.bizLocalObject = null;
        this.localBeanProxy = null;
        this.localBeanObject = null;
        this.webServiceBeanObject = null;
    }

    protected abstract byte[] getObjectId();

    /**
     * For session beans the caller's prefix byte is placed in front of the subclass id; e.g. id
     * {7, 8} with prefix p becomes {p, 7, 8}, length 3. For other beans the prefix is ignored and
     * the id is returned as is.
     */
    private byte[] getObjectId(byte prefix) {
        byte[] objectId = getObjectId();
        if (container.isSession()) {
            byte[] bs = new byte[objectId.length + 1];
            bs[0] = prefix;
            System.arraycopy(objectId, 0, bs, 1, objectId.length);
            return bs;
        }
        else
            return objectId;
    }

    public final Servant getEJBObjectTie() {
        return ejbObjectTie;
    }

    /**
     * Creates the stub at most once per component, under this object's lock. The container makes a
     * stub for the tie under the prefixed id, and it is narrowed to the remote interface class. If
     * the tie is null, the result is null. A bean that no longer exists gets IllegalStateException
     * even when a stub is cached.
     */
    public final synchronized EJBObject getEJBObject() throws RemoteException {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        // Lazy creation of EJBObject.
        if (ejbObjectStub == null && ejbObjectTie != null) {
            byte[] objectId = getObjectId(ObjectKey.OID_REMOTE);
            ejbObjectStub = (EJBObject)PortableRemoteObject.narrow(
				container.createStub(ejbObjectTie, objectId),
				container.getRemoteInterfaceClass());
        }
        return ejbObjectStub;
    }

    public final Servant getBusinessObjectTie() {
	return bizObjectTie;
    }

    /**
     * Same pattern as getEJBObject for the business remote view: the business prefix is used and
     * the stub is narrowed to the adapter class named by the EJB model.
     */
    public final synchronized EJBObjectAdapter getBusinessObject()
                                                    throws RemoteException {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        // Lazy creation of EJBObjectAdapter.
        if (bizObjectStub == null && bizObjectTie != null) {
            byte[] objectId = getObjectId(ObjectKey.OID_BUSINESS);
            bizObjectStub = (EJBObjectAdapter)PortableRemoteObject.narrow(
	        	container.createStub(bizObjectTie, objectId),
	        	container.getEJBModel().getBusinessRemoteAdapterClass());
        }
        return bizObjectStub;
    }

    /**
     * Returns the cached proxy when present. Otherwise it builds the proxy in a privileged block
     * with the container's class loader as the thread context loader; the previous loader is
     * restored in finally, even on failure. If the model has no proxy class, the adapter itself is
     * cached and returned. Runtime exceptions from the block pass through unchanged, such as
     * IllegalStateException when the bean no longer exists. Checked ones like RemoteException are
     * wrapped in EJBException.
     */
    public final Object getBusinessObjectProxy() {
	if (bizObjectProxy != null)
	    return bizObjectProxy;
        final EJBModel model = container.getEJBModel();
        final ClassLoader loader = container.getClassLoader();
        try {
            bizObjectProxy = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    ClassLoader old = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(loader);
                    try {
		        EJBObjectAdapter adapter = getBusinessObject();
	                Class proxyClass = model.getBusinessRemoteProxyClass();
	                if (proxyClass == null)
                            return adapter;
		        // Construct EJBObject proxy around the adapter.
		        EJBObjectProxy proxy = (EJBObjectProxy)proxyClass.newInstance();
				proxy._setTarget(adapter);
		        return proxy;
                    } finally {
                        Thread.currentThread().setContextClassLoader(old);
                    }
                }
            });
        } catch (PrivilegedActionException e) {
            Exception real = e.getException();
            if (real instanceof RuntimeException)
                throw (RuntimeException) real;
            throw new EJBException(e.getException());
        }
        return bizObjectProxy;
    }

    public final EJBLocalObject getEJBLocalObject() {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        return ejbLocalObject;
    }

    /**
     * Created on first call and cached, without the isExists check the neighbouring getters make.
     */
    public final EJBLocalBeanProxy getLocalBeanProxy() {
        if (localBeanProxy == null)
            localBeanProxy = new EJBLocalBeanProxy(this);
        return localBeanProxy;
    }

    public final Object getLocalBeanObject() {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        return localBeanObject;
    }

    public final Object getWebServiceBeanObject() {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        return webServiceBeanObject;
    }

    public final EJBLocalObjectProxy getBusinessLocalObject() {
        if (!isExists())
            throw new IllegalStateException("Object not exists");
        return bizLocalObject;
    }

    /**
     * Null, Object and Serializable yield null rather than an arbitrary view. For an interface,
     * the local business view is tried before the remote proxy, so an interface both implement
     * yields the local one; trying the proxy may build the remote stub. A class argument is
     * matched only against the local bean object. A bean that no longer exists makes these getters
     * throw IllegalStateException.
     */
    public final <T> T getBusinessObject(Class<T> intf) {
        if (intf == null || intf == Object.class || intf == Serializable.class)
            return null;
        if (intf.isInterface()) {
            EJBLocalObjectProxy obj = getBusinessLocalObject();
            if (obj != null && intf.isAssignableFrom(obj.getClass()))
                return (T)obj;
            Object proxy = getBusinessObjectProxy();
            if (proxy != null && intf.isAssignableFrom(proxy.getClass()))
                return (T)proxy;
        } else {
            Object obj = getLocalBeanObject();
            if (obj != null && intf.isAssignableFrom(obj.getClass()))
                return (T)obj;
        }
        return null;
    }

    /**
     * The base key is null, so unless a subclass overrides this, all components of one container
     * are equal and share the hash identityHashCode(container) * 31.
     */
    public Object getKey() {
        return null;
    }

    public abstract boolean isExists();

    public boolean isRemoved() {
        return false;
    }

    /**
     * An overload, not an override; equals(Object) routes Component arguments here. Containers are
     * compared by identity, keys with equals, and two null keys match.
     */
    public boolean equals(Component component) {
        if (component == this)
            return true;
        if (component == null)
            return false;

        // Compare containers which is predefined
        if (this.container != component.container)
            return false;

        // Compare keys
        Object key = this.getKey();
        Object targetKey = component.getKey();
        if (key == null)
            return targetKey == null;
        return key.equals(targetKey);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof Component ?
                    equals((Component)object) : false);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal components share the container instance and have equal
        // keys; e.g. container identity hash 10 and key hash 5 give 10 * 31 + 5 = 315.
        Object key = getKey();
        return System.identityHashCode(container) * 31 +
                    (key == null ? 0 : key.hashCode());
    }

    public abstract boolean isIdentical(Object obj) throws RemoteException;

    /**
     * The create count is raised first, so failed creates are counted too. The invocation is
     * entered before createContext so the container sees it as current, and invokeType is set only
     * after transaction handling succeeds. A CreateException is wrapped with false as the flag;
     * anything else uses the one-argument form. The invocation stays entered on failure, so
     * postInvoke must still follow, as invokeCreate does.
     */
    public final Context preCreate(MethodDesc method) throws PreInvokeException {
        container.getStats().addCreateCount();
        Context context;
        try {
            // create EJBInvocation
            EJBInvocation inv = new EJBInvocation(container, null, this, method);
            InvocationContext.enter(inv);
            context = container.createContext(inv);
            // postInvoke later releases the context through inv.context, so the container is
            // expected to store it on the invocation here.
            assert inv.context == context;
            // Handle transaction
            container.preInvokeTx(inv);
            inv.invokeType = MethodOp.MID_EJBCREATE; // create
        } catch (CreateException e) {
            // Should be a application exception
            throw new PreInvokeException(e, false);
        } catch (Throwable e) {
            throw new PreInvokeException(e);
        }
        return context;
    }

    /**
     * Reads the invocation entered by preCreate, so it works only on that thread and before
     * postInvoke leaves it; the invoke type switches to post-create only after the container
     * accepted the key.
     */
    public final void postCreate(Object pk)
                    throws CreateException, EJBException {
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
        container.postCreateEJB(inv, pk);
        inv.invokeType = MethodOp.MID_EJBPOSTCREATE; // post create
    }

    /**
     * Like preCreate, but the container looks up an existing context with getContext, and the call
     * is counted as a remove or an ordinary invoke. A RemoveException is wrapped with a flag that
     * is false for remove methods and true otherwise.
     */
    public final Context preInvoke(MethodDesc method) throws PreInvokeException {
        Context context;
        try {
            EJBInvocation inv = new EJBInvocation(container, null, this, method);
            InvocationContext.enter(inv);
            context = container.getContext(inv);
            assert inv.context == context;
            EJBStats stats = container.getStats();
            if (method.isRemove()) {
                // Remove is never invoked on stateless or singleton session beans
                assert !container.isStatelessSession &&
                    !container.isSingletonSession;
                stats.addRemoveCount();
            } else
                stats.addInvokeCount();
            // Handle transaction
            container.preInvokeTx(inv);
            inv.invokeType = method.getInvokeType();
        } catch (RemoveException e) {
            throw new PreInvokeException(e, !method.isRemove());
        } catch (Throwable e) {
            throw new PreInvokeException(e);
        }
        return context;
    }

    /**
     * Postinvocation: handles removal, completes the transaction and
     * releases the context.
     */
    public final Throwable postInvoke(Throwable err) {
        // Removal runs before transaction completion, and an error from it replaces err so
        // postInvokeTx sees it; postInvokeTx may in turn return a different throwable. The context
        // is released only when the invocation holds one, and leave returns what the caller should
        // throw, or null.
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
        if (inv.method.isRemove()) {
            try {
                container.removeEJB(inv, err);
            } catch (Throwable e) {
                err = e;
            }
        }

        // Process transaction according to the exception
        err = container.postInvokeTx(inv, err);

        // Free the context
        if (inv.context != null) {
            InvocationContext.releaseResources(inv.context);
            container.releaseContext(inv);
        }
        return InvocationContext.leave(err);
    }

    /**
     * postInvoke runs whatever happened in preInvoke or the bean call, so the invocation entered
     * by preInvoke is always left. InvocationTargetException is unwrapped so postInvoke and the
     * caller see the bean's own exception. When postInvoke returns an error, the return value is
     * dropped and the error thrown.
     */
    public final Object invoke(MethodDesc method, Object[] args)
                            throws Throwable {
        Throwable local = null;
        Object retval = null;
        try {
            Context context = preInvoke(method);
            retval = container.invokeEjbMethod(context, method, args);
        } catch(InvocationTargetException ite) {
            local = ite.getTargetException();
        } catch(Throwable t) {
            local = t;
        }
        if ((local = postInvoke(local)) != null)
            throw local;
        return retval;
    }

    /**
     * Same shape as invoke, using preCreate and postCreate with a null primary key. Here an
     * InvocationTargetException is not unwrapped, and an exception from the bean method skips
     * postCreate.
     */
    public final Object invokeCreate(MethodDesc method, Object[] args)
                            throws Throwable {
        Throwable local = null;
        Object retval = null;
        try {
            Context context = preCreate(method);
            retval = container.invokeEjbMethod(context, method, args);
            postCreate(null);
        } catch(Throwable t) {
            local = t;
        }
        if ((local = postInvoke(local)) != null)
            throw local;
        return retval;
    }

}
