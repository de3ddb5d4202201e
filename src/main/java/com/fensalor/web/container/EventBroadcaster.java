/*
 * Builds a web module's event listeners once and sends each context, session and request lifecycle
 * event to the listeners that implement the matching interface. The constructor creates listeners
 * from the configured class names and from the container's added-listener set. It keeps all of
 * them in listeners for the destroy callback and sorts them into one typed array per listener
 * interface, so a listener that implements several interfaces lands in each matching array. Each
 * fire method walks one array in order, and a null array means there is no listener of that kind.
 * Listeners registered later through addListener are appended to the same arrays.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;
import com.fensalor.web.resources.Resources;

import java.util.EventListener;
import java.util.LinkedHashSet;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class EventBroadcaster {
    private WebContainer container;
    private Logger log;
    private ClassLoader loader;
    private EnvContext env;
    /**
     * Every listener slot from construction plus later additions, in order;
     * fireContextDestroyedEvent runs PRE_DESTROY over it. A slot built in the constructor is null
     * when loading or instantiating its class failed.
     */
    private Object[] listeners;
    /**
     * Typed views of listeners, one per interface. Each stays null until at least one listener of
     * that kind exists, and the fire methods test that null to skip all work.
     */
    private ServletContextListener[] l_context;
    private ServletContextAttributeListener[] l_context_attribute;
    private ServletRequestListener[] l_request;
    private ServletRequestAttributeListener[] l_request_attribute;
    private HttpSessionListener[] l_session;
    private HttpSessionAttributeListener[] l_session_attribute;
    private HttpSessionBindingListener[] l_session_binding;
    private HttpSessionActivationListener[] l_session_activation;

    /**
     * lstnrs holds class names loaded through the container's class loader, and entries of the
     * container's added-listener set follow them, so listeners has lstnrs.length plus that set's
     * size slots. For example, two names and one added entry give three slots, with index 2
     * reading helpobj[0].
     */
    public EventBroadcaster(WebContainer con, 
                            String[] lstnrs) {
        int n_context = 0;
        int n_context_attribute = 0;
        int n_session = 0;
        int n_session_attribute = 0;
        int n_session_binding = 0;
        int n_session_activation = 0;
        int n_request = 0;
        int n_request_attribute = 0;
        int inx = 0;
        LinkedHashSet tmpLists = null;
        container = con;
        log = con.getLogger();
        loader = con.getClassLoader();
        env = con.getEnvContext();
        tmpLists = con.getAddedListenerSet();
        // inx first holds the added set's size; inside the loop it is reused as the index into
        // helpobj.
        inx =  (tmpLists == null? 0 : tmpLists.size());
        listeners = new Object[lstnrs.length + inx];
        Object helpobj[] = null;
        // helpobj is only read once index passes lstnrs.length, which can happen only when inx was
        // positive, so it is never read while null.
        if(inx > 0)   
            helpobj = tmpLists.toArray();            
        for (int index = 0; index < listeners.length; index++) {
            String lstnr = null;
            Class listenerclass = null;
            Object listener = null;
            boolean addFlg = false;
            // set when an already constructed listener instance was added
            boolean instanceFlg = false;
            if (index < lstnrs.length) {
                lstnr = lstnrs[index];
            } else {
                addFlg = true;
                inx = index-lstnrs.length;
                // An added entry may be a class name, a Class or an already built listener object;
                // each form fills a different local so the try block starts at the right step.
                if(helpobj[inx] instanceof String)
                    lstnr = (String)helpobj[inx];
                else if(helpobj[inx] instanceof Class)
                    listenerclass = (Class)helpobj[inx];
                else {
                    listener = helpobj[inx];
                    instanceFlg = true;
                }
            }
            try {
                // Only a name or a Class needs instantiating, and a name is loaded first. Any
                // failure here, including a missing class, is logged and leaves listener null, so
                // that slot counts for no interface.
                if(listener == null) {
                    if(listenerclass == null)
                        listenerclass = loader.loadClass(lstnr);
                    listener = listenerclass.newInstance();
                }
                // Only entries from the added set get their class name registered with the web
                // module here; for a supplied instance the name comes from its runtime class.
                if(addFlg) {
                    WebModule module = con.getWebModule();
                    if (listenerclass == null) {
                        listenerclass = listener.getClass();
                    }
                    module.addListener(listenerclass.getName());
                }
                // A supplied instance is used as given; only listeners created here get resource
                // injection and the init callback.
                if(!instanceFlg) {
                    env.injectResources(listener, con);
                    con.invokeCallbackMethods(listener, Callback.POST_CONSTRUCT);
                }
            } catch(Throwable t) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INIT_FAILED"), t);
            }
            // A listener whose injection or init callback threw is still non-null and is counted
            // and dispatched like any other. This first pass only counts, so each typed array can
            // be sized exactly; the checks are independent ifs, so one object can count toward
            // several types.
            if (listener instanceof ServletContextListener)
                n_context++;
            if (listener instanceof ServletContextAttributeListener)
                n_context_attribute++;
            if (listener instanceof HttpSessionListener)
                n_session++;
            if (listener instanceof HttpSessionAttributeListener)
                n_session_attribute++;
            if (listener instanceof HttpSessionBindingListener)
                n_session_binding++;
            if (listener instanceof HttpSessionActivationListener)
                n_session_activation++;
            if (listener instanceof ServletRequestListener)
                n_request++;
            if (listener instanceof ServletRequestAttributeListener)
                n_request_attribute++;
            listeners[index] = listener;
        }
        // Both sources have been read into listeners at this point, so the container's added set
        // is emptied.
        con.clearAddedListenerSet();
        // Each counter is reset to zero after sizing so the second pass can reuse it as the next
        // write position; a kind with a count of zero keeps its array null.
        if (n_context > 0) {
            l_context = new ServletContextListener[n_context];
            n_context = 0;
        }
        if (n_context_attribute > 0) {
            l_context_attribute = 
                new ServletContextAttributeListener[n_context_attribute];
            n_context_attribute = 0;
        }
        if (n_session > 0) {
            l_session = new HttpSessionListener[n_session];
            n_session = 0;
        }
        if (n_session_attribute > 0) {
            l_session_attribute = 
                new HttpSessionAttributeListener[n_session_attribute];
            n_session_attribute = 0;
        }
        if (n_session_binding > 0) {
            l_session_binding = 
                new HttpSessionBindingListener[n_session_binding];
            n_session_binding = 0;
        }
        if (n_session_activation > 0) {
            l_session_activation = 
                new HttpSessionActivationListener[n_session_activation];
            n_session_activation = 0;
        }
        if (n_request > 0) {
            l_request = 
                new ServletRequestListener[n_request];
            n_request = 0;
        }
        if (n_request_attribute > 0) {
            l_request_attribute = 
                new ServletRequestAttributeListener[n_request_attribute];
            n_request_attribute = 0;
        }
        // The second pass fills the arrays in listeners order: declared names first, then added
        // entries. Null slots match no instanceof and are skipped, so the counts from the first
        // pass always match.
        for (Object listener : listeners) {
            if (listener instanceof ServletContextListener)
                l_context[n_context++] = (ServletContextListener) listener;
            if (listener instanceof ServletContextAttributeListener)
                l_context_attribute[n_context_attribute++] = 
                    (ServletContextAttributeListener) listener;
            if (listener instanceof HttpSessionListener)
                l_session[n_session++] = (HttpSessionListener) listener;
            if (listener instanceof HttpSessionAttributeListener)
                l_session_attribute[n_session_attribute++] = 
                    (HttpSessionAttributeListener) listener;
            if (listener instanceof HttpSessionBindingListener)
                l_session_binding[n_session_binding++] = 
                    (HttpSessionBindingListener) listener; 
            if (listener instanceof HttpSessionActivationListener)
                l_session_activation[n_session_activation++] = 
                    (HttpSessionActivationListener) listener;
            if (listener instanceof ServletRequestListener)
                l_request[n_request++] = (ServletRequestListener) listener;
            if (listener instanceof ServletRequestAttributeListener)
                l_request_attribute[n_request_attribute++] = 
                    (ServletRequestAttributeListener) listener;
        }
    }

    /**
     * Listeners run inside a servlet invocation context that is left in finally. The catch wraps
     * the whole loop, so an exception from one listener is logged and the listeners after it are
     * not called.
     */
    public void fireContextInitializedEvent() {
        if (l_context != null) {
            try {
                InvocationContext.enter(new ServletInvocation(container));
                ServletContextEvent e = new ServletContextEvent(container);
                for (ServletContextListener li : l_context) {
                    li.contextInitialized(e);
                }
            } catch (Exception e) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INVOKE_FAILED"), e);
            } finally {
                InvocationContext.leave(null);
            }
        }
    }

    /**
     * Notifies context listeners first, then runs the destroy callback on every entry in
     * listeners.
     */
    public void fireContextDestroyedEvent() {
        // Uses the same enter, leave and stop-at-first-exception handling as context
        // initialization.
        if (l_context != null) {
            try {
                InvocationContext.enter(new ServletInvocation(container));
                ServletContextEvent e = new ServletContextEvent(container);
                for (ServletContextListener li : l_context) {
                    li.contextDestroyed(e);
                }
            } catch (Exception e) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INVOKE_FAILED"), e);
            } finally {
                InvocationContext.leave(null);
            }
        }
        // PRE_DESTROY runs only after the context listeners have been notified, and each call has
        // its own try, so one failing listener does not stop the rest from getting their callback.
        // This covers listeners added through addListener too, since they are appended to
        // listeners.
        if (listeners != null) {
            for (Object listener : listeners) {
                try {
                    container.invokeCallbackMethods(listener, Callback.PRE_DESTROY);
                } catch (Throwable t) {
                    log.error(Resources._T("ERR_EVENT_LISTENER_DESTROY_FAILED"), t);
                }
            }
        }
    }

    /**
     * Context attribute events run with no invocation context and no catch, so a listener's
     * exception reaches the caller and skips the listeners after it. All listeners share one event
     * object.
     */
    public void fireContextAttributeAddedEvent(String name, Object value) {
        if (l_context_attribute != null) {
            ServletContextAttributeEvent e = 
                new ServletContextAttributeEvent(container, name, value);
            for (ServletContextAttributeListener li : l_context_attribute) {
                li.attributeAdded(e);
            }
        }
    }

    public void fireContextAttributeRemovedEvent(String name, Object value) {
        if (l_context_attribute != null) {
            ServletContextAttributeEvent e = 
                new ServletContextAttributeEvent(container, name, value);
            for (ServletContextAttributeListener li : l_context_attribute) {
                li.attributeRemoved(e);
            }
        }
    }

    public void fireContextAttributeReplacedEvent(String name, Object value) {
        if (l_context_attribute != null) {
            ServletContextAttributeEvent e = 
                new ServletContextAttributeEvent(container, name, value);
            for (ServletContextAttributeListener li : l_context_attribute) {
                li.attributeReplaced(e);
            }
        }
    }

    /**
     * Stats are updated before the null check, so session counts move even when no session
     * listener is registered.
     */
    public void fireSessionCreatedEvent(HttpSession session) {
        WebModuleStats stats = container.getStats();
        stats.addSessionCreateCount();
        stats.addSessionCount();
        if (l_session != null) {
            HttpSessionEvent e = new HttpSessionEvent(session);
            for (HttpSessionListener li : l_session) {
                li.sessionCreated(e);
            }
        }
    }

    /**
     * The invalidate count and the live count are adjusted first. Unlike creation, the listeners
     * here run in an invocation context, and their exceptions are logged rather than thrown.
     */
    public void fireSessionDestroyedEvent(HttpSession session) {
        WebModuleStats stats = container.getStats();
        stats.addSessionInvalidateCount();
        stats.removeSessionCount();
        if (l_session != null) {
            try {
                InvocationContext.enter(new ServletInvocation(container));
                HttpSessionEvent e = new HttpSessionEvent(session);
                for (HttpSessionListener li : l_session) {
                    li.sessionDestroyed(e);
                }
            } catch (Exception e) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INVOKE_FAILED"), e);
            } finally {
                InvocationContext.leave(null);
            }
        }
    }

    /**
     * Session attribute events pack the session, name and value into one binding event shared by
     * every listener; exceptions propagate to the caller.
     */
    public void fireSessionAttributeAddedEvent(HttpSession session, String name, Object value) {
        if (l_session_attribute != null) {
            HttpSessionBindingEvent e = 
                new HttpSessionBindingEvent(session, name, value);
            for (HttpSessionAttributeListener li : l_session_attribute) {
                li.attributeAdded(e);
            }
        }
    }

    public void fireSessionAttributeRemovedEvent(HttpSession session, String name, Object value) {
        if (l_session_attribute != null) {
            HttpSessionBindingEvent e = 
                new HttpSessionBindingEvent(session, name, value);
            for (HttpSessionAttributeListener li : l_session_attribute) {
                li.attributeRemoved(e);
            }
        }
    }

    public void fireSessionAttributeReplacedEvent(HttpSession session, String name, Object value) {
        if (l_session_attribute != null) {
            HttpSessionBindingEvent e = 
                new HttpSessionBindingEvent(session, name, value);
            for (HttpSessionAttributeListener li : l_session_attribute) {
                li.attributeReplaced(e);
            }
        }
    }

    /**
     * Every registered binding listener is called for each bind, whatever the bound value is.
     */
    public void fireSessionValueBoundEvent(HttpSession session, String name, Object value) {       
        if (l_session_binding != null) {
            HttpSessionBindingEvent e = 
                new HttpSessionBindingEvent(session, name, value);
            for (HttpSessionBindingListener li : l_session_binding) {
                li.valueBound(e);
            }
        }
    }

    public void fireSessionValueUnboundEvent(HttpSession session, String name, Object value) {
        if (l_session_binding != null) {
            HttpSessionBindingEvent e = 
                new HttpSessionBindingEvent(session, name, value);
            for (HttpSessionBindingListener li : l_session_binding) {
                li.valueUnbound(e);
            }
        }
    }

    /**
     * Passivation and activation use the session-only event with no invocation context, and
     * listener exceptions propagate.
     */
    public void fireSessionWillPassivateEvent(HttpSession session) {
        if (l_session_activation != null) {
            HttpSessionEvent e = new HttpSessionEvent(session);
            for (HttpSessionActivationListener li : l_session_activation) {
                li.sessionWillPassivate(e);
            }
        }
    }

    public void fireSessionDidActivateEvent(HttpSession session) {
        if (l_session_activation != null) {
            HttpSessionEvent e = new HttpSessionEvent(session);
            for (HttpSessionActivationListener li : l_session_activation) {
                li.sessionDidActivate(e);
            }
        }
    }

    /**
     * Request start and end run listeners in an invocation context with the same log-and-stop
     * handling as the context events.
     */
    public void fireRequestInitializedEvent(ServletRequest req) {
        if (l_request != null) {
            try {
                InvocationContext.enter(new ServletInvocation(container));
                ServletRequestEvent e = new ServletRequestEvent(container, req);
                for (ServletRequestListener li : l_request) {
                    li.requestInitialized(e);
                }
            } catch (Exception e) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INVOKE_FAILED"), e);
            } finally {
                InvocationContext.leave(null);
            }
        }
    }

    public void fireRequestDestroyedEvent(ServletRequest req) {
        if (l_request != null) {
            try {
                InvocationContext.enter(new ServletInvocation(container));
                ServletRequestEvent e = new ServletRequestEvent(container, req);
                for (ServletRequestListener li : l_request) {
                    li.requestDestroyed(e);
                }
            } catch (Exception e) {
                log.error(Resources._T("ERR_EVENT_LISTENER_INVOKE_FAILED"), e);
            } finally {
                InvocationContext.leave(null);
            }
        }
    }

    /**
     * Request attribute events carry the container, the request, the name and the value; with no
     * catch, listener exceptions reach the caller.
     */
    public void fireRequestAttributeAddedEvent(ServletRequest req, String name, Object value) {
        if (l_request_attribute != null) {
            ServletRequestAttributeEvent e = 
                new ServletRequestAttributeEvent(container, req, name, value);
            for (ServletRequestAttributeListener li : l_request_attribute) {
                li.attributeAdded(e);
            }
        }
    }

    public void fireRequestAttributeRemovedEvent(ServletRequest req, String name, Object value) {
        if (l_request_attribute != null) {
            ServletRequestAttributeEvent e = 
                new ServletRequestAttributeEvent(container, req, name, value);
            for (ServletRequestAttributeListener li : l_request_attribute) {
                li.attributeRemoved(e);
            }
        }
    }

    public void fireRequestAttributeReplacedEvent(ServletRequest req, String name, Object value) {
        if (l_request_attribute != null) {
            ServletRequestAttributeEvent e = 
                new ServletRequestAttributeEvent(container, req, name, value);
            for (ServletRequestAttributeListener li : l_request_attribute) {
                li.attributeReplaced(e);
            }
        }
    }

    /**
     * Instantiates c through its no-argument constructor, then injects resources with this
     * broadcaster as the second argument and runs POST_CONSTRUCT. Every failure, including the
     * EventListener check, is rethrown as an IllegalArgumentException with the init-failed
     * message, so the detailed type message only survives as the cause.
     */
    void addListener(Class c) {
        String className = c.getName();
        Object listener;
        try {
            listener = c.newInstance();
            if(!(listener instanceof EventListener))
                throw new IllegalArgumentException("Unable to add listener of type: " +
                                               className +
                                               ", it MUST implement one " +
                                               "or more of the following interfaces: " +
                                               "ServletContextAttributeListener, " +
                                               "ServletRequestListener, " +
                                               "ServletRequestAttributeListener, " +
                                               "HttpSessionListener, " +
                                               "HttpSessionAttributeListener, " +
                                               "HttpSessionBindingListener, " + 
                                               "or HttpSessionActivationListener.");
            env.injectResources(listener, this);
            container.invokeCallbackMethods(listener, Callback.POST_CONSTRUCT);
        } catch(Throwable t) {
            throw new IllegalArgumentException(Resources._T("ERR_EVENT_LISTENER_INIT_FAILED"), t);
        }
        // This is reached only after construction and init succeeded; the generic overload may
        // still reject the object by its type.
        addListener((EventListener)listener);
    }

    <T extends EventListener> void addListener(T t) {
        // Unlike the constructor, this else-if chain stores the listener only in the first
        // matching array in this order. For example, an object implementing both
        // HttpSessionListener and ServletRequestListener goes only into l_session. Any
        // ServletContextListener is rejected before the other checks run, even one that also
        // implements other interfaces.
        String className = t.getClass().getName();
        boolean ok = false;
        if (t instanceof ServletContextListener) {
            throw new
                IllegalArgumentException("Unable to add listener of " +
                                         "type \"ServletContextListener" + "\" " +
                                         "when in " +
                                         "ServletContextListener.contextInitialized() " +
                                         "method.");
        } else if (t instanceof ServletContextAttributeListener) {
            // A null array is first replaced by an empty one, and the field is then reassigned to
            // the array that Utils.addToList returns; every branch below follows the same steps.
            if (l_context_attribute == null)
                l_context_attribute = new ServletContextAttributeListener[0];
            l_context_attribute =
                Utils.addToList(l_context_attribute, 
                                (ServletContextAttributeListener) t);
            ok = true;
        } else if (t instanceof HttpSessionListener) {
            if (l_session == null)
                l_session = new HttpSessionListener[0];
            l_session =
                Utils.addToList(l_session, (HttpSessionListener) t);
            ok = true;
        } else if (t instanceof HttpSessionAttributeListener) {
            if (l_session_attribute == null)
                l_session_attribute = new HttpSessionAttributeListener[0];
            l_session_attribute =
                Utils.addToList(l_session_attribute, 
                                (HttpSessionAttributeListener) t);
            ok = true;
        } else if (t instanceof HttpSessionBindingListener) {
            if (l_session_binding == null)
                l_session_binding = new HttpSessionBindingListener[0];
            l_session_binding =
                Utils.addToList(l_session_binding, 
                                (HttpSessionBindingListener) t);
            ok = true;
        } else if (t instanceof HttpSessionActivationListener) {
            if (l_session_activation == null) 
                l_session_activation = new HttpSessionActivationListener[0];
            l_session_activation =
                Utils.addToList(l_session_activation,
                                (HttpSessionActivationListener) t);
            ok = true;
        } else if (t instanceof ServletRequestListener) {
            if (l_request == null) 
                l_request = new ServletRequestListener[0];
            l_request =
                Utils.addToList(l_request,(ServletRequestListener) t);
            ok = true;
        } else if (t instanceof ServletRequestAttributeListener) {            
            if (l_request_attribute == null)
                l_request_attribute = new ServletRequestAttributeListener[0];
            l_request_attribute =
                Utils.addToList(l_request_attribute,
                                (ServletRequestAttributeListener) t);
            ok = true;
        } else {
            throw new IllegalArgumentException("Unable to add listener of " +
                                               "type: " +
                                               className +
                                               ", it MUST implement one or " +
                                               "more of the following interfaces: " +
                                               "ServletContextAttributeListener, " +
                                               "ServletRequestListener, " +
                                               "ServletRequestAttributeListener, " +
                                               "HttpSessionListener, " +
                                               "HttpSessionAttributeListener, " +
                                               "HttpSessionBindingListener, " +
                                               "or HttpSessionActivationListener.");
        }
        // ok is true on every path that gets here, since the other branches throw. The listener
        // joins listeners so fireContextDestroyedEvent runs PRE_DESTROY on it, and its class name
        // is registered with the web module.
        if (ok) {
            listeners = Utils.addToList(listeners, t);
            container.getWebModule().addListener(className);
        }
    }
}
