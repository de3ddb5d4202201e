/*
 * Base class for EJBObject implementations in which home, primary key, handle and identity all
 * come from a component that the package sets after construction.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.portable.HandleImpl;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class EJBObjectImpl implements EJBObject {
    private Component component;

    protected EJBObjectImpl() {
    }
    
    final void setComponent(Component c) {
        component = c;
    }

    protected final Component getComponent() {
        assert(component != null);
        return component;
    }

    public final EJBHome getEJBHome() {
        return component.getContainer().getEJBHome();
    }

    public final Object getPrimaryKey() throws RemoteException {
        // Session beans have no primary key, so the key is refused for them.
        if (component.getContainer().isSession())
            throw new RemoteException("primary key not available");
        return component.getKey();
    }

    public abstract void remove() throws RemoteException, RemoveException;

    public final Handle getHandle() throws RemoteException {
        // The handle wraps the component's own EJB object, not this instance.
        return new HandleImpl(component.getEJBObject());
    }

    public final boolean isIdentical(EJBObject eobj) throws RemoteException {
        return component.isIdentical(eobj);
    }
}
