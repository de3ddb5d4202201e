/*
 * Provides the SessionContext that a session bean sees. It resolves business objects, the invoked
 * business interface and the web-service message context, and it holds per-instance data: last
 * access time, soft-referenced serialized state and a lock. Custom writeObject/readObject write
 * only the key, the bean instance and the interceptor targets. The lock is rebuilt on reading.
 */
package com.fensalor.ejb.container;

import com.fensalor.invocation.InvocationContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

/**
 * The implementation of SessionContext interface.
 */
public final class SessionContextImpl extends Context
        implements SessionContext, Serializable {

    private static final long serialVersionUID = 9044113412509254118L;

    /**
     * The last time the instance was accessed.
     */
    long lastAccessedTime;

    /**
     * A soft reference, so the garbage collector may drop the bytes under memory pressure;
     * getSessionState then returns null, the same as when no state was ever set.
     */
    SoftReference<byte[]> sessionStateRef;
    MessageContext message;
    /**
     * Not written by writeObject; readObject creates a fresh, unlocked lock.
     */
    ReentrantLock sfsbLock = new ReentrantLock();


    SessionContextImpl() {
    }

    SessionContextImpl(Container container, Object key) {
        super(container, key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBusinessObject(Class<T> c) {
        // The access check runs before the component is consulted.
        checkAccess(MethodOp.OP_GETEJBOBJECT);
        Object object = null;
        if (component != null) {
            object = component.getBusinessObject(c);
        }

        // The code should not reach here if the passed interface is a valid
        // business interface of this bean.
        if (object == null) {
            // Reached both when there is no component and when the component has no object for c.
            throw new IllegalStateException("The instance does not have a " +
                "given business interface.");
        } else {
            return (T) object;
        }
    }

    public Class getInvokedBusinessInterface() {
        checkAccess(MethodOp.OP_GETINVOKEDINTF);

        EJBInvocation inv = (EJBInvocation) InvocationContext.currentInvocation();
        if ((inv.method == null) || (!inv.method.isBusinessInterface())) {
            throw new IllegalStateException("Operation not allowed");
        }

        // Resolution example: the invoked method is declared on Base, and the remote business
        // interface Foo extends Base. The loop matches Foo's super-interface, so Foo is returned,
        // not Base.
        Class invokedBusClass = inv.method.getMethod().getDeclaringClass();

        // Interfaces are matched by class name rather than by identity.
        // first determine the appropriate business interface
        Class localIntf = null;
        Class[] busLocals = null;
        if (inv.method.isLocal()) {
            // A no-interface view leaves busLocals null and falls through to the local-bean branch
            // below.
            if (inv.method.isNoInterfaceView()) {
                busLocals = null;
            } else {
                busLocals  = container.getEJBModel().getBusinessLocal();
            }
        } else {
            busLocals = container.getEJBModel().getBusinessRemote();
        }
        if (busLocals != null && busLocals.length != 0) {
            for (Class c : busLocals) {
                if (c.getName().equals(invokedBusClass.getName())) {
                    localIntf = c;
                    break;
                }
                // business interface may also extend other interfaces
                Class[] superInterfaces = c.getInterfaces();
                for (Class intf : superInterfaces) {
                   if (intf.getName().equals(invokedBusClass.getName())) {
                       localIntf = c;
                       break;
                   }
                }
                if (localIntf != null) {
                    break;
                }
            }
        } else {
            if (container.getEJBModel().isLocalBean()) {
                Class ejb = container.getEJBModel().getEjbClass();
                Class ejbSuper = ejb;
                // declaringClass may be the superclass of ejb class
                while (ejbSuper != null) {
                    // If the method is declared on a superclass of the bean class, the bean class
                    // itself is reported. When nothing matches, the declaring class is returned.
                    if (ejbSuper.getName().equals(invokedBusClass.getName())) {
                        localIntf = ejb;
                        break;
                    }
                    ejbSuper = ejbSuper.getSuperclass();
                }
            }
        }

        return (localIntf == null) ? invokedBusClass : localIntf;
    }

    public void setMessageContext(MessageContext mc) {
        message = mc;
    }

    public MessageContext getMessageContext() {
        // The message context is available only to beans with a service endpoint.
        if (container.getEJBModel().getServiceEndpoint() == null) {
            throw new IllegalStateException("operation not allowed");
        } else {
            return message;
        }
    }

    byte[] getSessionState() {
        if (sessionStateRef == null) {
            return null;
        } else {
            return sessionStateRef.get();
        }
    }

    void setSessionState(byte[] state) {
        sessionStateRef = new SoftReference<byte[]>(state);
    }

    /**
     * Serializes the session context.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Write order is key, bean, target count, then each target. readObject must read them in
        // exactly this order. Fields that are not written here, such as lastAccessedTime and
        // message, are lost in a round trip.
        out.writeObject(key);
        out.writeObject(ejb);

        if (interceptorTargets == null) {
            out.writeInt(0);
        } else {
            out.writeInt(interceptorTargets.length);
            for (Object obj : interceptorTargets) {
                // Non-serializable targets are written as null so the count still matches; after
                // reading they come back as null entries.
                if (obj instanceof Serializable)
                    out.writeObject(obj);
                else
                    out.writeObject(null);
            }
        }
    }

    /**
     * Deserializes the session context.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        key = in.readObject();
        ejb = in.readObject();
        sfsbLock = new ReentrantLock();

        int n = in.readInt();
        if (n == 0) {
            // A null array and an empty array are both written as a count of 0, and both are read
            // back as null.
            interceptorTargets = null;
        } else {
            interceptorTargets = new Object[n];
            for (int i = 0; i < n; i++) {
                interceptorTargets[i] = in.readObject();
            }
        }
    }

    public boolean wasCancelCalled() throws IllegalStateException {
        // Calling this always throws, whatever the context's state.
        throw new UnsupportedOperationException();
    }
}
