/*
 * Adapts the JSF application associate to the Fensalor web container. The constructor requires the
 * servlet context being initialized to be a WebContainer, and installs an injection manager bound
 * to that container. initializeManagedBeans first lets the web module discover each configured
 * managed bean class, then sets up injections and external references, and finally adds session
 * EJBs that carry the ManagedBean annotation as managed beans. Expressions are built and evaluated
 * through the shared ExpressionFactoryImpl instance.
 */
package com.fensalor.web.faces;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.resources.Resources;

import java.util.Collection;

import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.operamasks.el.eval.ExpressionFactoryImpl;
import org.operamasks.faces.application.ApplicationAssociate;
import org.operamasks.faces.config.ManagedBean;
import org.operamasks.util.Utils;

/**
 * The Fensalor-specific implementation of ApplicationAssociate.
 *
 */
public class FensalorApplicationAssociate extends ApplicationAssociate {
    private WebContainer container;

    /** Constructs the Fensalor-specific ApplicationAssociate. */
    public FensalorApplicationAssociate() {
        ServletContext sc = getServletContextDuringInitialize();
        // Any other kind of context is rejected, because the class loader, the web module and
        // injection all come from the container.
        if (!(sc instanceof WebContainer))
            throw new IllegalStateException(Resources._T("JSF_NO_SERVLET_CONTEXT"));
        container = (WebContainer)sc;
        injectionManager = new FensalorInjectionManager(container);
    }

    @Override
    public ClassLoader getClassLoader() {
        return container.getClassLoader();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initializeManagedBeans() {
        WebModule webModule = container.getWebModule();
        ClassLoader classLoader = container.getClassLoader();
        Logger logger = Logger.getLogger("faces.config");
        // Unchecked cast: the result of getManagedBeans is treated as a raw collection of
        // ManagedBean configs.
        for (ManagedBean managedBean : (Collection<ManagedBean>)(Collection)getManagedBeans()) {
            String className = managedBean.getManagedBeanClass();
            try {
                // Classes are resolved through the web container's loader. A class that cannot be
                // found is logged and skipped, so the later entries are still discovered.
                Class<?> clazz = Utils.findClass(className, classLoader);
                webModule.discoverClass(clazz);
            } catch (ClassNotFoundException e) {
                logger.error(Resources._T("JSF_CLASS_NOT_FOUND", className));
            }
        }
        try {
            // Runs only after every configured class has gone through discovery. Any exception
            // here is logged, and the EJB managed beans are still registered afterwards.
            webModule.getEnvContext().initializeInjections(webModule, 
                    classLoader);
            webModule.resolveExternalReferences();
        } catch (Exception e) {
            logger.error("Error to initialize dependency injections.", e);
        }

        // To initialize EJB managed beans.
        initializeEJBManagedBeans();
    }

    /**
     * Registers session beans annotated with the OperaMasks ManagedBean
     * annotation as managed beans.
     */
    private void initializeEJBManagedBeans() {
        for (J2EEModule module : 
            container.getWebModule().getApplication().getModuleList()) {
            // Walks every module of the enclosing application and keeps only the session beans
            // found in EJB modules.
            if (!(module instanceof EJBModule))
                continue;
            for (EJBModel ejb : ((EJBModule)module).getEjbList()) {
                if (!ejb.isSession())
                    continue;
                Class<?> clazz = ejb.getEjbClass();
                org.operamasks.faces.annotation.ManagedBean a =
                    clazz.getAnnotation(org.operamasks.faces.annotation.ManagedBean.class);
                if (a != null) {
                    String name = a.name();
                    // An empty or null name falls back to the simple class name, so
                    // com.example.CartBean gives CartBean; a class with no package has pos -1 and
                    // keeps its full name.
                    if ((name == null) || (name.length() == 0)) {
                        String s = clazz.getName();
                        int pos = s.lastIndexOf('.');
                        name = s.substring(pos + 1);
                    }
                    addManagedBean(new EJBManagedBeanFactory(name, a.scope(),
                            ejb));
                }
            }
        }
    }

    @Override
    public ExpressionFactory getExpressionFactory() {
        return ExpressionFactoryImpl.getInstance();
    }

    @Override
    public Object evaluateExpressionGet(FacesContext context,
            String expression, Class<?> expectedType) 
    throws ELException {
        return ExpressionFactoryImpl.getInstance().evaluateExpression(
                context.getELContext(), expression, expectedType);
    }
}
