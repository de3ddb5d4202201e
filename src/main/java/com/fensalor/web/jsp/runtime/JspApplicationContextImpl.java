/*
 * Holds the application-wide EL setup: resolvers registered before the container reports a
 * request, and listeners told of each new ELContext. The resolver chain is built lazily on first
 * use and cached in a volatile field. Adding a resolver clears that cache, so the next
 * getELResolver call rebuilds the chain. Both lists are copy-on-write, so they can be iterated
 * while another thread appends.
 */
package com.fensalor.web.jsp.runtime;

import java.util.concurrent.CopyOnWriteArrayList;
import com.fensalor.web.container.WebContainer;

import java.util.List;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELContextEvent;
import javax.el.ELContextListener;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.el.ImplicitObjectELResolver;
import javax.servlet.jsp.el.ScopedAttributeELResolver;

import org.operamasks.el.eval.ExpressionFactoryImpl;

public class JspApplicationContextImpl implements JspApplicationContext {
    
    private WebContainer container;
 
    private List<ELResolver> elResolvers;
    
    private List<ELContextListener> listeners;
    
    private volatile CompositeELResolver compositeELResolver;
    
    public JspApplicationContextImpl(WebContainer container) {
        this.container = container;
        this.elResolvers = new CopyOnWriteArrayList<ELResolver>();
        this.listeners = new CopyOnWriteArrayList<ELContextListener>();
    }
    
    public ExpressionFactory getExpressionFactory() {
        return ExpressionFactoryImpl.getInstance();
    }
    
    public void addELResolver(ELResolver resolver) {
        if (container.isRequestMade()) {
            throw new IllegalStateException();
        }
        elResolvers.add(resolver);
        compositeELResolver = null; // reset
    }
    
    public void addELContextListener(ELContextListener listener) {
        listeners.add(listener);
    }
    
    ELResolver getELResolver() {
        // Reading the volatile field once into a local keeps the null check and the return
        // consistent. Two threads may both build a chain from the same resolvers; the last write
        // wins.
        CompositeELResolver compositeELResolver = this.compositeELResolver;
        if (compositeELResolver == null) {
            compositeELResolver = new CompositeELResolver();
            // Order decides which resolver answers first: implicit objects, then registered
            // resolvers in the order they were added, then the standard map, bundle, list, array
            // and bean resolvers, with scoped attributes last.
            compositeELResolver.add(new ImplicitObjectELResolver());
            for (ELResolver resolver : elResolvers) {
                compositeELResolver.add(resolver);
            }
            compositeELResolver.add(new MapELResolver());
            compositeELResolver.add(new ResourceBundleELResolver());
            compositeELResolver.add(new ListELResolver());
            compositeELResolver.add(new ArrayELResolver());
            compositeELResolver.add(new BeanELResolver());
            compositeELResolver.add(new ScopedAttributeELResolver());
            this.compositeELResolver = compositeELResolver;
        }
        return compositeELResolver;
    }
    
    void fireELContextEvent(ELContext context) {
        // Skips creating an event when nobody listens; otherwise every listener receives the same
        // event object.
        if (!listeners.isEmpty()) {
            ELContextEvent event = new ELContextEvent(context);
            for (ELContextListener listener : listeners) {
                listener.contextCreated(event);
            }
        }
    }

}
