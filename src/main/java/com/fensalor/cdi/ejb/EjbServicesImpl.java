/*
 * Lets Weld obtain EJB session instances: resolveEjb casts the descriptor to EjbDescriptorImpl to
 * reach the bean's container, creates a component, runs its internal create step, and returns a
 * reference to it. Interceptor registration and cleanup do nothing.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.MethodDesc;

import org.jboss.weld.ejb.api.SessionObjectReference;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.ejb.spi.EjbServices;
import org.jboss.weld.ejb.spi.InterceptorBindings;

public class EjbServicesImpl implements EjbServices {
  
    public void registerInterceptors(
          EjbDescriptor<?> ejbDescriptor, InterceptorBindings interceptorBindings) {
    }

    @Override
    public SessionObjectReference resolveEjb(EjbDescriptor<?> ejbDescriptor) {
        // create a new bean instance in the EJB container and run its internal create
        Component comp =
            ((EjbDescriptorImpl) ejbDescriptor).getEJBModel().
              getContainer().createComponent();
        try {
            comp.invokeCreate(MethodDesc.getInternalCreate(), null);
        } catch (Throwable t) {
            // Any failure of the create step, checked or not, is rethrown unchecked because
            // resolveEjb declares no exceptions.
            throw new RuntimeException(t);
        }
        return new SessionObjectReferenceImpl(comp);
    }
    
    public void cleanup() {
    }
}
