/*
 * Serves the fixed entries of a component naming context. lookup maps each known name to one of
 * three things. It can be an object from the current invocation, an object the server Config
 * provides, or a JNDI Reference that a factory in this package later turns into the real object.
 * The "env" entry is one shared EnvContextProvider that defers to whichever invocation is current
 * when it is used. list shows "env" and "UserTransaction" only under conditions, and every write
 * operation throws.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.portable.HandleDelegateImpl;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.factories.ORBObjectFactory;
import com.fensalor.naming.jndi.factories.TransactionManagerFactory;
import com.fensalor.naming.jndi.factories.UserTransactionFactory;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;

final class ComponentContextProvider implements ContextProvider {
    /**
     * Shared by all instances; it keeps no state and resolves the invocation's env context on each
     * call.
     */
    private static ContextProvider envCtx = new EnvContextProvider();

    public ComponentContextProvider() {
    }

    public Object lookup(String name) throws NamingException {
        // Names match exactly and are case-sensitive. Any other name, including an empty one or
        // "env/x", throws NameNotFoundException.
        if (name.equals("env")) {
            return envCtx;
        } else if (name.equals("HandleDelegate")) {
            return getHandleDelegate();
        } else if (name.equals("EJBContext")) {
            return getEJBContext();
        } else if (name.equals("UserTransaction")) {
            return getUserTransaction();
        } else if (name.equals("TransactionManager")) {
            return getTransactionManager();
        } else if (name.equals("TransactionSynchronizationRegistry")) {
            return getTransactionSynchronizationRegistry();
        } else if (name.equals("TimerService")) {
            return getTimerService();
        } else if (name.equals("ORB")) {
            return getORB();
        } else {
            throw new NameNotFoundException(name);
        }
    }

    public NameClassPair[] list() {
        List list = Utils.newList();

        // "env" is listed only while an invocation is active. lookup("env") still returns envCtx
        // without one, but using it then throws ConfigurationException.
        if (InvocationContext.currentInvocation() != null)
            list.add(new NameClassPair("env", "javax.naming.Context"));

        // "UserTransaction" is listed only when isComponentManagedTx is true. The other five
        // entries are always listed.
        if (isComponentManagedTx())
            list.add(new NameClassPair("UserTransaction", "javax.transaction.UserTransaction"));

        list.add(new NameClassPair("TransactionSynchronizationRegistry", "javax.transaction.TransactionSynchronizationRegistry"));
        list.add(new NameClassPair("HandleDelegate", "javax.ejb.spi.HandleDelegate"));
        list.add(new NameClassPair("EJBContext", "javax.ejb.EJBContext"));
        list.add(new NameClassPair("TimerService", "javax.ejb.TimerService"));
        list.add(new NameClassPair("ORB", "org.omg.CORBA.ORB"));
        return (NameClassPair[]) list.toArray(new NameClassPair[list.size()]);
    }

    private Object getHandleDelegate() {
        // A new instance is made for each lookup.
        return new HandleDelegateImpl();
    }

    private Object getEJBContext() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        // No invocation and a non-EJB invocation throw with different messages. For an EJB
        // invocation, its context field is returned as it is.
        if (inv == null) {
            throw new NameNotFoundException("Operation not allowed");
        } else if (inv instanceof EJBInvocation) {
            return ((EJBInvocation) inv).context;
        } else {
            throw new NameNotFoundException("java:comp/EJBContext");
        }
    }

    private Object getUserTransaction() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        // Inside an EJB invocation, the bean context decides, and its IllegalStateException
        // becomes NameNotFoundException with the same message. Outside one, including when no
        // invocation exists, the server-wide Config value is used.
        if (inv instanceof EJBInvocation) {
            EJBInvocation invocation = (EJBInvocation) inv;
            if (invocation.context != null) {
                try {
                    return invocation.context.getUserTransaction();
                } catch (IllegalStateException ex) {
                    throw new NameNotFoundException(ex.getMessage());
                }
            } else {
                throw new NameNotFoundException("Operation not allowed");
            }
        } else {
            if (Config.getUserTransaction() != null)
                return Config.getUserTransaction();
            else
                return new Reference(UserTransaction.class.getName(),
                                     UserTransactionFactory.class.getName(),
                                     null);
        }
    }

    private Object getTransactionManager() throws NamingException {
        // Same fallback as for the user transaction: the Config value if set, otherwise a
        // Reference resolved later by TransactionManagerFactory with no host or port.
        if (Config.getTransactionManager() != null)
            return Config.getTransactionManager();
        else
            return new Reference(TransactionManager.class.getName(),
                                 TransactionManagerFactory.class.getName(),
                                 null);
    }

    private Object getTransactionSynchronizationRegistry() throws NamingException {
        // Returned as Config provides it, with no Reference fallback.
        return Config.getTransactionSynchronizationRegistry();
    }

    private Object getTimerService() throws NamingException {
        // A timer service exists only inside an EJB invocation with a non-null bean context. Every
        // other case throws NameNotFoundException.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof EJBInvocation) {
            EJBInvocation invocation = (EJBInvocation) inv;
            if (invocation.context != null) {
                try {
                    return invocation.context.getTimerService();
                } catch (IllegalStateException ex) {
                    throw new NameNotFoundException(ex.getMessage());
                }
            } else {
                throw new NameNotFoundException("Operation not allowed");
            }
        } else {
            throw new NameNotFoundException("java:comp/TimerService");
        }
    }

    /**
     * Returns true when there is no invocation, or when its container is not a Container. For
     * example, a Container reporting container-managed transactions gives false, which hides
     * "UserTransaction" from list.
     */
    private boolean isComponentManagedTx() {
        Invocation inv = InvocationContext.currentInvocation();

        if (inv == null) {
            return true;
        } else {
            Object container = inv.getContainer();
            if (container instanceof Container)
                return ((Container) container).isBeanManagedTx();
            else
                return true;
        }
    }

    private Object getORB() {
        // The result is always an unresolved Reference. A context that passes results through
        // NamingManager.getObjectInstance, as UnmodifiableContext does, turns it into an ORB
        // through ORBObjectFactory.
        return new Reference(ORB.class.getName(),
                             ORBObjectFactory.class.getName(),
                             null);
    }

    /**
     * The entries are fixed, so every modifying operation below throws
     * OperationNotSupportedException.
     */
    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("bind is not supported");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("rebind is not supported");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("unbind is not supported");
    }

    public ContextProvider createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext is not supported");
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext is not supported");
    }

    public boolean isEmpty() {
        // Always false, since the fixed entries exist whether or not an invocation is active.
        return false;
    }

    public void close() {
    }
}
