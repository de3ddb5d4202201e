/*
 * Base class for remote adapters: the package sets the component after construction, and identity
 * checks are passed to that component.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

public abstract class EJBObjectAdapterImpl implements EJBObjectAdapter {
    private Component component;

    protected EJBObjectAdapterImpl() {
    }
    
    final void setComponent(Component c) {
        component = c;
    }

    protected final Component getComponent() {
        // Asserts that setComponent was called before use.
        assert(component != null);
        return component;
    }

    public final boolean _isIdentical(EJBObjectAdapter adapter) throws RemoteException {
        return component.isIdentical(adapter);
    }
}
