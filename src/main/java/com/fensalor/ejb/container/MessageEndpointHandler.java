package com.fensalor.ejb.container;

import com.fensalor.invocation.Resource;
import java.util.concurrent.locks.ReentrantLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJBException;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Dynamic proxy implementation for the
 * {@link javax.resource.spi.endpoint.MessageEndpoint} for
 * delivering asynchronous messages to message-driven beans.
 */
public class MessageEndpointHandler implements InvocationHandler
{
    /** The EJB container handling the message delivery. */
    private MessageDrivenContainer container;

    /** The XA resource participate in the message delivery. */
    private Resource resource;

    /** Ensures that beforeDelivery has been invoked once. */
    private boolean beforeDeliveryCalled;

    /** Ensures that the PreInvoke has been called once. */
    private boolean preInvokeCalled;

    /** The encounter delivery exception as of delivering a message. */
    private Throwable deliveryException;

    /** Ensures that one active message(s) is being delivered. */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Constructs a MessageEndpointHandler for the specified container and 
     * participating transactional XA resource.
     *
     * @param container is the message delivery container
     * @param resource is the transactional XA resource
     */
    public MessageEndpointHandler(MessageDrivenContainer container, 
        Resource resource) {
        this.container = container;
        this.resource = resource;
    }

    /**
     * Processes a message or message endpoint method invocation on a
     * proxy instance of the <code>MessageEndpoint</code> interface.
     *
     * @param proxy is the proxy instance on which the method is invoked
     * @param method is the <code>java.lang.reflect.Method</code> object 
     *        representing the method that was invoked on the proxy instance
     * @param args is an array of objects containing the values of the 
     *        arguments passed in the method invocation.
     * @return the value to return from the method invocation on the proxy 
     *         instance.
     * @throws Throwable the exception to throw from the method invocation
     *         on the proxy instance.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable {
        // Object methods are answered locally, MessageEndpoint methods drive the delivery
        // protocol, and every other method is treated as a listener method.
        Class cls = method.getDeclaringClass();
        Object ret = null;

        if (cls == Object.class)
            ret = invokeJavaObjectMethod(method, args);
        else if (cls == MessageEndpoint.class)
            ret = invokeMessageEndpointMethod(method, args);
        else ret = invokeMessageListenerMethod(method, args);
        return ret;
    }

    private Object invokeMessageEndpointMethod(Method method, Object[] args)
    throws Throwable {
        String name = method.getName();
        // Other MessageEndpoint method names are ignored and return null.
        if (name.equals("beforeDelivery")) {
            beforeDelivery((Method)args[0]);
        } else if (name.equals("afterDelivery")) {
            afterDelivery();
        } else if (name.equals("release")) {
            release();
        }
        return null;
    }

    /**
     * The lock taken here stays held until afterDelivery or release. So the whole delivery must
     * run on one thread, and other threads are refused meanwhile. Only an unknown listener method
     * is thrown. Other preInvoke failures are kept in deliveryException and reported by the
     * listener call.
     */
    private void beforeDelivery(Method method)
    throws NoSuchMethodException, ResourceException {
        if (!lock.tryLock())
            throw new javax.resource.spi.IllegalStateException("Message delivery is in-progress");
        // The same thread re-enters the lock, so this extra hold is dropped before throwing.
        if (beforeDeliveryCalled) {
            lock.unlock();
            throw new javax.resource.spi.IllegalStateException("beforeDelivery already called");
        }
        beforeDeliveryCalled = true;
        try {
            MethodDesc md = container.getMethodDesc(method);
            // Set before preInvoke, so afterDelivery still calls postInvoke after a partial
            // preInvoke.
            preInvokeCalled = true;
            container.preInvoke(md, resource);
        } catch (NoSuchMethodException e) {
            deliveryException = new PreInvokeException(e);
            throw e;
        } catch (Throwable e) {
            deliveryException = e;
        }
    }

    private void afterDelivery()
    throws ResourceException {
        // Only the thread that ran beforeDelivery can end the delivery. Flags are cleared before
        // postInvoke so the endpoint is ready for the next pair even if postInvoke throws, and the
        // lock is released in every case.
        if (lock.isHeldByCurrentThread() && beforeDeliveryCalled) {
            try {
                beforeDeliveryCalled = false;
                Throwable exception = deliveryException;
                deliveryException = null;
                if (preInvokeCalled) {
                    preInvokeCalled = false;
                    container.postInvoke(exception, resource);
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new javax.resource.spi.IllegalStateException("beforeDelivery was not called");
        }
    }

    /**
     * Releasing during a delivery marks any active transaction rollback-only, then finishes the
     * delivery. Throws when another thread holds the lock.
     */
    private void release() {
        if (!lock.tryLock())
            throw new IllegalStateException("Message delivery is in-progress");
        try {
            if (beforeDeliveryCalled) {
                try {
                    TransactionManager tm=container.getTransactionManager();
                    if (tm.getStatus() != Status.STATUS_NO_TRANSACTION)
                        tm.setRollbackOnly();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // afterDelivery drops the hold from beforeDelivery; the finally below drops this
                // call's own hold.
                try { afterDelivery(); } catch (ResourceException e) {}
            }
        } finally {
            lock.unlock();
        }
    }

    private Object invokeMessageListenerMethod(Method method, Object[] args)
    throws Throwable {
        // Concurrent listener calls on one endpoint are rejected, not queued.
        if (!lock.tryLock())
            throw new EJBException("Message delivery is in-progress");
        Object ret = null;
        Throwable err = null;
        try {
            /*
             * If beforeDelivery was called, its preInvoke failure (if any)
             * is reported here and delivery is skipped; otherwise preInvoke
             * is performed for this call. A failure before preInvoke is
             * wrapped in a PreInvokeException.
             */
            try {
                if (beforeDeliveryCalled) {
                    err = deliveryException;
                } else {
                    MethodDesc md = container.getMethodDesc (method);
                    preInvokeCalled = true;
                    container.preInvoke(md, resource);
                }
                if (preInvokeCalled && err == null)
                    ret = container.deliverMessage(args);
            } catch (Throwable t) {
                err = preInvokeCalled ? t : new PreInvokeException(t);
            } finally {
                // Inside a beforeDelivery/afterDelivery pair, the outcome is stored for
                // afterDelivery to hand to postInvoke. Outside a pair, postInvoke runs now and may
                // replace err.
                if (beforeDeliveryCalled)
                    deliveryException = err;
                else if (preInvokeCalled) {
                    preInvokeCalled = false;
                    err = container.postInvoke(err, resource);
                }
            }
        } finally {
            lock.unlock();
        }
        // A PreInvokeException is unwrapped, and a checked exception inside it becomes
        // EJBException. From the bean, runtime exceptions are wrapped in EJBException, while
        // checked exceptions and errors pass through unchanged.
        if (err != null) {
            if (err instanceof PreInvokeException) { //not thrown by mdb class
                err = ((PreInvokeException)err).getNested();
                if (err instanceof EJBException) {
                    throw err;
                } else if (err instanceof Exception) {
                    throw new EJBException((Exception)err);
                } else {
                    throw err; //all others stay the same
                }
            }
            if (err instanceof EJBException) {
                throw err;
            } else if (err instanceof RuntimeException) {
                throw new EJBException((RuntimeException)err);
            } else {
                throw err; //all others stay the same
            }
        }
        return ret;
    }

    /**
     * Handling java.lang.Object methods.
     */
    private Object invokeJavaObjectMethod(Method method, Object[] args)
    throws Throwable {  
        String name = method.getName();
        if (name.equals ("equals")) {
            // Two proxies are equal only when they share this handler. A non-proxy argument is
            // compared with the handler itself.
            if (args[0] == null)
                return false;
            Object obj = (Proxy.isProxyClass(args[0].getClass()) ?
                Proxy.getInvocationHandler(args[0]) : args[0]);
            return equals(obj);
        } else if (name.equals("hashCode")) {
            return hashCode();
        } else if (name.equals("toString")) {
            return toString();
        }
        return null;
    }
}
