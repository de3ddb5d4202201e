/*
 * Lets a session EJB serve as a JSF managed bean. The factory keeps the bean name, scope and EJB
 * model given to its constructor. Each call to createBean asks the EJB's container for a
 * business-local object. populateBean and destroyBean do nothing, so the bean is handed on
 * unchanged and is never torn down here.
 */
package com.fensalor.web.faces;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.StatefulContainer;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;

import org.operamasks.faces.annotation.ManagedBeanScope;
import org.operamasks.faces.application.ManagedBeanFactory;
import org.operamasks.faces.config.ManagedBean;

/** EJBManagedBeanFactory is used for EJB-based managed beans. */
public class EJBManagedBeanFactory implements ManagedBeanFactory {
    private String name;
    private ManagedBeanScope scope;
    private EJBModel model;

    /**
     * Constructs the EJBManagedBeanFactory.
     * 
     * @param name the managed bean name.
     * @param scope the managed bean scope.
     * @param model the EJB model.
     */
    public EJBManagedBeanFactory(String name, ManagedBeanScope scope, 
            EJBModel model) {
        this.name = name;
        this.scope = scope;
        this.model = model;
    }

    @Override
    public ManagedBean getConfig() {
        // No managed-bean configuration entry backs this factory, so callers always get null.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getClassName() {
        return model.getEjbClass().getName();
    }

    @Override
    public ManagedBeanScope getScope() {
        return scope;
    }

    @Override
    public Object createBean(FacesContext context) {
        try {
            Container container = model.getContainer();
            // A stateful container hands out a proxy; any other container creates a component and
            // returns that component's business-local object.
            if (container instanceof StatefulContainer)
                return ((StatefulContainer)container).
                    createBusinessLocalObjectProxy();
            else
                return container.createComponent().getBusinessLocalObject();
        } catch (Throwable e) {
            // Any failure, errors included, is rethrown as an unchecked FacesException that wraps
            // the cause.
            throw new FacesException(e);
        }
    }

    @Override
    public Object populateBean(Object bean) {
        return bean;
    }

    @Override
    public void destroyBean(Object bean) {}
}
