/*
 * Wraps one container component as Weld's session object reference, delegating business-object
 * lookup and removed-state checks to the component and removing stateful instances through their
 * container.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.StatefulComponent;
import com.fensalor.ejb.container.StatefulContainer;

import org.jboss.weld.ejb.api.SessionObjectReference;

public class SessionObjectReferenceImpl implements SessionObjectReference {
    private Component component;
    
    public SessionObjectReferenceImpl(Component component) {
        this.component = component;
    }

    @Override
    public <S> S getBusinessObject(Class<S> bisnessInterfaceType) {
        return component.getBusinessObject(bisnessInterfaceType);
    }

    @Override
    public boolean isRemoved() {
        return component.isRemoved();
    }

    @Override
    public void remove() {
        // only stateful instances are removed explicitly
        if (!(component instanceof StatefulComponent))
            return;
        // Non-stateful components have already returned above; for a stateful one, its container
        // is cast to StatefulContainer, which performs the removal.
        StatefulContainer container = (StatefulContainer) component.getContainer();
        container.removeEJB((StatefulComponent) component);
    }
}
