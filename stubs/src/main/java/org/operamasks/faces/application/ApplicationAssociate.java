/*
 * Stand-in for the outside JSF runtime's per-application object
 * (org.operamasks.faces.application, which can't be had). Plain: it holds the managed beans it is
 * given and evaluates through the EL stand-in, but the JSF runtime that would read
 * faces-config.xml and drive it is not here; applications bring a JSF implementation of their own.
 */
package org.operamasks.faces.application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.operamasks.el.eval.ExpressionFactoryImpl;

public abstract class ApplicationAssociate {

    protected InjectionManager injectionManager;

    private List<Object> managedBeans = new ArrayList<Object>();
    private Map<String, ManagedBeanFactory> factories =
        new LinkedHashMap<String, ManagedBeanFactory>();

    /**
     * The servlet context of the application whose faces context is current, or null.
     */
    public static ServletContext getServletContextDuringInitialize() {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc == null || !(fc.getExternalContext().getContext() instanceof ServletContext))
            return null;
        return (ServletContext)fc.getExternalContext().getContext();
    }

    public ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    public void initializeManagedBeans() {
    }

    /**
     * The managed-bean entries of the configuration.
     */
    public Collection<Object> getManagedBeans() {
        return managedBeans;
    }

    public void addManagedBean(ManagedBeanFactory factory) {
        factories.put(factory.getName(), factory);
    }

    public ExpressionFactory getExpressionFactory() {
        return ExpressionFactoryImpl.getInstance();
    }

    public Object evaluateExpressionGet(FacesContext context, String expression,
            Class<?> expectedType) throws ELException {
        return ExpressionFactoryImpl.getInstance().evaluateExpression(
            context.getELContext(), expression, expectedType);
    }
}
