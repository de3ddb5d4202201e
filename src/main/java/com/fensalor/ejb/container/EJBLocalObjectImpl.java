/*
 * Base for local component objects tied to one Component. The home and primary key come from the
 * component and its container, and identity checks go to the component. Serialization stores the
 * container name and key, so reading resolves them to the component's local object in the current
 * EJB service.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public abstract class EJBLocalObjectImpl implements EJBLocalObject, Serializable {
    private Component component;

    protected EJBLocalObjectImpl() {
    }

    /**
     * Must be called before any other member, since each one dereferences component.
     */
    final void setComponent(Component comp) {
        this.component = comp;
    }

    public final Component getComponent() {
        assert (component != null);
        return component;
    }

    public final EJBLocalHome getEJBLocalHome() {
        return component.getContainer().getEJBLocalHome();
    }

    public final Object getPrimaryKey() throws EJBException {
        // For a session container the key is withheld and an EJBException is thrown instead.
        if (component.getContainer().isSession())
            throw new EJBException("primary key not available");
        return component.getKey();
    }

    public abstract void remove() throws RemoveException, EJBException;

    public final boolean isIdentical(EJBLocalObject obj)
            throws EJBException {
        try {
            // A RemoteException from the component is wrapped in the unchecked EJBException,
            // because this local method declares no RemoteException.
            return component.isIdentical(obj);
        } catch (RemoteException e) { // components are in the same JVM.
            throw new EJBException(e);
        }
    }

    /**
     * Replace EJBLocalObjectImpl with SerialEJBLocalObject.
     */
    protected Object writeReplace() {
        return new SerialEJBLocalObject(component);
    }

    /** The replacement of EJBLocalObjectImpl. */
    private static class SerialEJBLocalObject implements Serializable {
        private String name;
        private Object key;

        SerialEJBLocalObject(Component comp) {
            name = comp.getContainer().getName();
            key = comp.getKey();
        }

        private Object readResolve() {
            return EJBService.getInstance().getContainer(name)
                    .getComponent(key).getEJBLocalObject();
        }
    }
}
