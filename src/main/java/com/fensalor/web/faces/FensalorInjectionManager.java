/*
 * Runs JSF resource injection and lifecycle callbacks by handing them to the web container.
 * Injection goes through the container's environment context, while post-construct and pre-destroy
 * run the container's callback methods for the matching Callback kind.
 */
package com.fensalor.web.faces;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.web.container.WebContainer;

import javax.faces.FacesException;

import org.operamasks.faces.application.InjectionManager;

/** The Fensalor-specific implementation of InjectionManager. */
public class FensalorInjectionManager implements InjectionManager {
    private WebContainer container;

    /**
     * This is created only by FensalorApplicationAssociate within this package.
     */
    FensalorInjectionManager(WebContainer container) {
        this.container = container;
    }

    @Override
    public void inject(Object component) {
        // Every failure in these three methods, errors included, is wrapped in a FacesException,
        // so JSF only ever sees one unchecked exception type.
        try {
            container.getEnvContext().injectResources(component, 
                    container);
        } catch (Throwable e) {
            throw new FacesException(e);
        }
    }

    @Override
    public void invokePostConstruct(Object component) {
        try {
            container.invokeCallbackMethods(component, Callback.POST_CONSTRUCT);
        } catch (Throwable e) {
            throw new FacesException(e);
        }
    }

    @Override
    public void invokePreDestroy(Object component) {
        try {
            container.invokeCallbackMethods(component, Callback.PRE_DESTROY);
        } catch (Throwable e) {
            throw new FacesException(e);
        }
    }
}
