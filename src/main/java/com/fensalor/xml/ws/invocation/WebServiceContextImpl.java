package com.fensalor.xml.ws.invocation;

import java.security.Principal;

import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;

import com.fensalor.util.StringManager;

/**
 * The WebServiceContext injected into an endpoint bean. One instance serves every call of the
 * endpoint: the invoker enters the runtime's context of the request on the calling thread before
 * the bean runs and leaves it afterwards, and each method answers for the request of the thread
 * that asks.
 */
public class WebServiceContextImpl implements WebServiceContext {

    private static StringManager sm = StringManager.getManager();

    private final ThreadLocal<WebServiceContext> current = new ThreadLocal<WebServiceContext>();

    /**
     * Makes ctx the context of the request running on this thread. Returns the one it replaces,
     * to be handed back to leave.
     */
    public WebServiceContext enter(WebServiceContext ctx) {
        WebServiceContext previous = current.get();
        current.set(ctx);
        return previous;
    }

    public void leave(WebServiceContext previous) {
        if (previous == null)
            current.remove();
        else
            current.set(previous);
    }

    private WebServiceContext getCurrent() {
        WebServiceContext ctx = current.get();
        if (ctx == null)
            throw new IllegalStateException(sm.get("NO_REQUEST"));
        return ctx;
    }

    public MessageContext getMessageContext() {
        return getCurrent().getMessageContext();
    }

    public Principal getUserPrincipal() {
        return getCurrent().getUserPrincipal();
    }

    public boolean isUserInRole(String role) {
        return getCurrent().isUserInRole(role);
    }

    public EndpointReference getEndpointReference(Element... referenceParameters) {
        return getCurrent().getEndpointReference(referenceParameters);
    }

    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz,
            Element... referenceParameters) {
        return getCurrent().getEndpointReference(clazz, referenceParameters);
    }
}
