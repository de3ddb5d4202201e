/*
 * Loads a deployed component class and manages its instances for a web container. If the class
 * does not implement SingleThreadModel, all callers share one instance created lazily; if it does,
 * instances are drawn from a Pool sized by POOL_SIZE, and new ones are created when the pool is
 * empty. Creating and destroying an instance each run inside an InvocationContext enter and leave
 * pair, with injection and lifecycle callbacks, and then call the subclass hooks
 * initializeComponent and destroyComponent. After an unavailability is recorded, creation is
 * blocked until the stated seconds have passed.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.WebComponentModel;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.util.Pool;
import com.fensalor.web.resources.Resources;

import java.util.Enumeration;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

public abstract  class WebComponent<ComponentType> {

    protected WebContainer container;
    private WebComponentModel model;
    private Class<? extends ComponentType> componentClass;
    private boolean isSTM;
    /**
     * Volatile so that the double-checked locking in getComponent publishes a fully built
     * instance.
     */
    private volatile ComponentType singleton;
    private Pool<ComponentType> freePool;
    /**
     * Set by destroy so that SingleThreadModel instances released afterwards are destroyed rather
     * than pooled.
     */
    private boolean destroyed;
    private static final int POOL_SIZE = 10;

    /* Support for unavailability. */
    private boolean unavailable;
    private boolean unavailPermanent;
    private int unavailSeconds;
    /**
     * Time of the last setUnavailable, in whole seconds since the epoch.
     */
    private int unavailOccurred;
    private String unavailMessage;
    private static final int DEFAULT_UNAVAILABLE_SECONDS = 60;

    protected WebComponent(WebContainer container, WebComponentModel model, Class<? extends ComponentType> preferredClass) throws ServletException {
        this.container = container;
        this.model = model;

        ClassLoader cl = container.getClassLoader();
        String clname = model.getComponentClass();
        Class<?> cls;
        try {
            cls = cl.loadClass(clname);
        } catch (ClassNotFoundException ex) {
            throw new ServletException(Resources._T("ERR_CLASS_NOT_FOUND", clname));
        } catch (NoClassDefFoundError ex) {
            throw new ServletException(Resources._T("ERR_CLASS_NOT_FOUND", clname));
        }
        if(!preferredClass.isAssignableFrom(cls))
        	throw new ServletException(Resources._T("ERR_NOT_PERFERRED_CLASS", clname, preferredClass.getName()) );
        
        // The cast is backed by the isAssignableFrom check above.
        this.componentClass = (Class<? extends ComponentType>)cls;
        if (SingleThreadModel.class.isAssignableFrom(cls)) {
            this.isSTM = true;
            this.freePool = new Pool<ComponentType>(POOL_SIZE);
        } else {
            this.isSTM = false;
        }
    }

    public WebContainer getContainer()  {
        return container;
    }

    public WebComponentModel getModel() {
        return model;
    }

    public String getName() {
        return model.getName();
    }

    public String getInitParameter(String name) {
        return model.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        return model.getInitParameterNames();
    }

    public Class<? extends ComponentType> getComponentClass() {
        return componentClass;
    }

    public boolean isSingleThreadModel() {
        return isSTM;
    }

    public ComponentType getComponent() throws ServletException {
        if (!isSTM) {
            if (singleton == null) {
                synchronized (this) {
                    if (singleton == null) {
                        singleton = create();
                    }
                }
            }
            return singleton;
        } else {
        	// Instances taken from the pool are not shared while in use; each caller must hand its
        	// instance back through releaseComponent.
        	ComponentType obj = freePool.get();
            if (obj == null) {
                obj = create();
            }
            return obj;
        }
    }

    public void releaseComponent(ComponentType obj) {
        if (isSTM) {
            // Does nothing for a shared instance. A pooled instance is destroyed instead if
            // destroy has run or if put returns false.
            if (destroyed || !freePool.put(obj)) {
                destroy(obj);
            }
        }
    }

    public void checkAvailable() throws UnavailableException {
        if (unavailable) {
            if (unavailPermanent) {
                throw new UnavailableException(unavailMessage);
            }
            // Example: set unavailable at second 1000 with seconds 0, so 60 is used. A check at
            // 1030 throws with 60, and a check at 1060 clears the flag. Permanent unavailability
            // is never cleared here.
            int now = (int)(System.currentTimeMillis() / 1000);
            int elapse = now - unavailOccurred;
            if (elapse < unavailSeconds) {
                throw new UnavailableException(unavailMessage,
                                               unavailSeconds);
            } else {
                unavailable = false;
            }
        }
    }

    public void setUnavailable(String message, boolean permanent, int seconds) {
        unavailable = true;
        unavailMessage = message;
        unavailPermanent = permanent;
        unavailSeconds =
            (seconds > 0) ? seconds : DEFAULT_UNAVAILABLE_SECONDS;
        unavailOccurred = (int)(System.currentTimeMillis() / 1000);
        // Discards current instances, then resets the flag so that instances can be created again
        // once the period ends.
        destroy(); 
        destroyed = false;
    }

    public void init() throws ServletException {
        // Creates an instance eagerly so that failures surface at startup; a pooled instance goes
        // straight back to the pool.
        ComponentType obj = getComponent();
        releaseComponent(obj);
    }

    public void destroy() {
        destroyed = true;
        if (!isSTM) {
            synchronized (this) {
                if (singleton != null) {
                    destroy(singleton);
                    singleton = null;
                }
            }
        } else {
        	ComponentType obj = null;
            while ((obj = freePool.get()) != null) {
                destroy(obj);
            }
        }
    }
    
    public boolean isDestroyed() {
        return destroyed;
    }

    private ComponentType create() throws ServletException {
        // Fails fast while unavailable, before any context is entered.
        checkAvailable();
        try {
            InvocationContext.enter(new ServletInvocation(container, this, null, null));
            ComponentType component = (ComponentType)model.getInstance();
            // Injection and POST_CONSTRUCT run only when the model has supplied no instance.
            if (component == null) {
                component = componentClass.newInstance();
                container.getEnvContext().injectResources(component, this);
                // the bean manager that Weld's listener gave the context injects the CDI fields
                BeanManager bm = (BeanManager) container.getAttribute(BeanManager.class.getName());
                if (bm != null)
                    bm.createInjectionTarget(bm.createAnnotatedType((Class) componentClass)).inject(component, bm.createCreationalContext(null));
                container.invokeCallbackMethods(component, Callback.POST_CONSTRUCT);
            }
            initializeComponent(component);
            return component;
        } catch (UnavailableException ue) {
            // An UnavailableException from initialization records the unavailability, which also
            // destroys existing instances, before it is rethrown.
            setUnavailable(ue.getMessage(), ue.isPermanent(), ue.getUnavailableSeconds());
            throw ue;
        } catch (ServletException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ServletException(ex);
        } finally {
            // An error reported by leave throws from finally, which replaces any exception raised
            // above.
            Throwable error = InvocationContext.leave(null);
            if (error != null) {
                throw new ServletException(error);
            }
        }
    }

    private void destroy(ComponentType component) {
        try {
            InvocationContext.enter(new ServletInvocation(container, this, null, null));
            container.invokeCallbackMethods(component, Callback.PRE_DESTROY);
            destroyComponent(component);
        } catch(Throwable ex) {
            container.log("Destroy component failed.", ex);
        } finally {
            Throwable error = InvocationContext.leave(null);
            if (error != null) {
                container.log("Destroy component failed when leave.", error);
            }
        }
    }
    
    protected abstract void initializeComponent(ComponentType component) throws Throwable;

    protected abstract void destroyComponent(ComponentType component);
}
