package com.fensalor.web.session;

import com.fensalor.web.container.ReloadableClassLoader;
import com.fensalor.web.container.WebContainer;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

/**
 * {@link ContextSession} represents the servlet context specific session
 * for each servlet in container's bounded {@link com.fensalor.web.container.WebContainer}.
 * 
 * <p>
 * Although, the same underlying session maintains in the container, caller
 * can operate impact of same session on different servlets.  
 */
public final class ContextSession extends Session {
    /**
     * Context session owner
     */
    private ServerSession owner;
    
    /**
     * Context session id
     */
    private String id;

    /**
     * Container which fires the events
     */
    private WebContainer context;

    /**
     * Creates a context session based on the given container.
     * 
     * @param owner The owner of context session
     * @param context The container in which the context is bound too.
     */
    ContextSession(ServerSession owner, WebContainer context) {
        // The initial timeout comes from the container's session timeout.
        super(context.getSessionTimeout());
        
        this.owner = owner;
        // The id is copied so getId still works after postInvalidate clears owner.
        this.id = owner.getId();
        this.context = context;
    }

    /*
     *  HttpSession API
     */
    
    /**
     * Returns the session identifier.
     * 
     * @return The session identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the owner of this context session.
     *
     * @return The owner of this context session
     */
    public ServerSession getServerSession() {
        return owner;
    }

    /*
     *  WebContainer API
     */
    
    /**
     * Returns the container of this context session.
     *
     * @return The context of this context session
     */
    public WebContainer getContext() {
        // context is never cleared in the code shown.
        if (context == null)
            throw new IllegalStateException(
                "Session no longer valid. Maybe the application had destroyed.");

        // After a redeploy the held container is invalid. The current one is looked up again by
        // context root and cached in place of the old one.
        if (!context.isValid()) {
            // in case context has revalidated and this accessed an old one
            context = context.getVirtualHost().getContext(context.getContextRoot());
            if (context == null || !context.isValid())
                throw new IllegalStateException(
                    "Session no longer valid. Maybe the application had destroyed.");
        }
        
        return context;
    }

    /**
     * Return the servlet context associated with this session.
     * @return the servlet context associated with this session
     */
    public ServletContext getServletContext() {
        return getContext();
    }
    
    @Override
    /**
     * Sets the max inactive interval of the session in seconds.
     * 
     * @param maxInactiveInterval The max inactive interval of the session in seconds.
     */
    public void setMaxInactiveInterval(int maxInactiveInterval) {
        if (isValid()) {
            super.setMaxInactiveInterval(maxInactiveInterval);
            // The owning server session is told to recompute its timeout. An invalid session
            // ignores the call.
            owner.setSessionTimeout();
        }
    }

    /**
     * Call before invalidating the context session. Fires the
     * session destroyed event broadcasting by servlet context.
     */
    protected void preInvalidate() {
        fireDestroyedEvent();
    }

    /**
     * Call after invalidating the context session. Removes the
     * context session from the server session.
     */
    protected void postInvalidate() {
        owner.removeContextSession(this);
        // After this the session has no owner, so setModified and setMaxInactiveInterval on it
        // would fail or be skipped.
        owner = null;
    }

 
    /**
     * A context session is modified, mark the server session also.
     */
    protected void setModified(boolean modified) {
        super.setModified(modified);
        // Only true is passed to the owner. Clearing this session's flag leaves the owner marked.
        if (modified) owner.setModified(modified);
    }
    
  /**
     * Return true if the session has any attribute loaded from a reloading class loader.
     */
    boolean checkForReload() {
        // Returns true as soon as any attribute's class came from a ReloadableClassLoader that is
        // no longer valid. Null attributes and other loaders are skipped.
        Enumeration e = getAttributeNames();
        while (e.hasMoreElements()) {
            Object o = getAttribute((String) e.nextElement());
            if (o == null)
                continue;

            ClassLoader cl = o.getClass().getClassLoader();
            if (cl instanceof ReloadableClassLoader) {
                ReloadableClassLoader rcl = (ReloadableClassLoader) cl;
                if (!rcl.isValid())
                    return true;
            }
        }
        return false;
    }

    /*
     * SessionListener SessionActivationListener APIs
     */

    
    /**
     * Fire a session created event.
     */
    protected void fireCreatedEvent() {
        getContext().getEventBroadcaster().fireSessionCreatedEvent(this);
    }
    
    /**
     * Fire a session destroyed event.
     */
    protected void fireDestroyedEvent() {
        // Errors are swallowed so listener failures cannot stop invalidation.
        try {
            getContext().getEventBroadcaster().fireSessionDestroyedEvent(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Fire an attribute addition event.
     * 
     * @param attrName the attribute name
     * @param attrValue the attribute value
     */
    protected void fireAttributeAddedEvent(String attrName, Object attrValue) {
        getContext().getEventBroadcaster().fireSessionAttributeAddedEvent(this, attrName,
                attrValue);
    }

    /**
     * Fire an attribute removal event.
     * 
     * @param attrName the attribute name
     * @param attrValue the attribute value
     */
    protected void fireAttributeRemovedEvent(String attrName, Object attrValue) {
        getContext().getEventBroadcaster().fireSessionAttributeRemovedEvent(this, attrName,
                attrValue);
    }

    /**
     * Fire an attribute replaced event.
     * 
     * @param attrName the attribute name
     * @param attrValue the attribute value
     */
    protected void fireAttributeReplacedEvent(String attrName, Object attrValue) {
        getContext().getEventBroadcaster().fireSessionAttributeReplacedEvent(this, attrName,
                attrValue);
    }
    
    /**
     * Fire a value bound event.
     */
    protected void fireValueBoundEvent(String attrName, Object attrValue) {
        // Only values that implement HttpSessionBindingListener are notified.
        if (attrValue instanceof HttpSessionBindingListener) {
            HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, attrName, attrValue);
            ((HttpSessionBindingListener)attrValue).valueBound(event);
        }
    }

    /**
     * Fire a value unbound event.
     */
    protected void fireValueUnboundEvent(String attrName, Object attrValue) {
        if (attrValue instanceof HttpSessionBindingListener) {
            HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, attrName, attrValue);
            ((HttpSessionBindingListener)attrValue).valueUnbound(event);
        }
    }

    /**
     * Fire a will passivate event.
     */
    protected void fireWillPassivateEvent() {
        // A single event is created on first need and shared by all activation listeners.
        HttpSessionEvent hse=null;
        Enumeration e = getAttributeNames();
        while (e.hasMoreElements()) {
            Object o = getAttribute((String) e.nextElement());
            if (o instanceof HttpSessionActivationListener) {
                if (hse == null)
                    hse = new HttpSessionEvent(this);
                ((HttpSessionActivationListener)o).sessionWillPassivate(hse);
            }
        }

        // Attribute listeners run before the container broadcast. Broadcast failures are swallowed
        // on passivation.
        try {
            getContext().getEventBroadcaster().fireSessionWillPassivateEvent(this);
        } catch (Throwable e1) {
        }
    }

    /**
     * Fire a did activate event.
     */
    protected void fireDidActivateEvent() {
        HttpSessionEvent hse=null;
        Enumeration e = getAttributeNames();
        while (e.hasMoreElements()) {
            Object o = getAttribute((String) e.nextElement());
            if (o instanceof HttpSessionActivationListener) {
                if (hse == null)
                    hse = new HttpSessionEvent(this);
                ((HttpSessionActivationListener)o).sessionDidActivate(hse);
            }
        }
        // Unlike passivation, failures here reach the caller.
        getContext().getEventBroadcaster().fireSessionDidActivateEvent(this);        
    }
}
