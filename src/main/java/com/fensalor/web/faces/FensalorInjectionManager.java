package com.fensalor.web.faces;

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
        // Any Throwable, including Errors, is rethrown as FacesException, so callers see a single
        // exception type.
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
            // 0 selects the post-construct callbacks
            container.invokeCallbackMethods(component, 0);
        } catch (Throwable e) {
            throw new FacesException(e);
        }
    }

    @Override
    public void invokePreDestroy(Object component) {
        try {
            // 1 selects the pre-destroy callbacks
            container.invokeCallbackMethods(component, 1);
        } catch (Throwable e) {
            throw new FacesException(e);
        }
    }
}
