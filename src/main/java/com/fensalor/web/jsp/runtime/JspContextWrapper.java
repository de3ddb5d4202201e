/*
 * Gives code a private page scope held in its own map, while request, session and application
 * scopes, output, body stacking, forwarding, includes and error handling are delegated to the
 * PageContext it wraps. Lookups search the local map first, then the wrapped context's request,
 * session and application scopes in that order. The session scope is touched only when the wrapped
 * context reports a session.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class JspContextWrapper extends PageContextBase {
    
    private PageContext invokingContext;
    
    /**
     * Page-scope attributes of this wrapper; the scoped set, get and remove methods never touch
     * the wrapped context's page scope.
     */
    private Map<String, Object> attributes;
    
    public JspContextWrapper(JspContext context) {
        // The given JspContext must actually be a PageContext, otherwise this cast throws
        // ClassCastException.
        this.invokingContext = (PageContext) context;
        this.attributes = new HashMap<String, Object>();
    }
    
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
                           String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
        assert(false);
    }
    
    public void setAttribute(String name, Object value) {
        checkNull(name);
        // A null value removes the name, so the map never stores null and the containsKey check in
        // getAttributesScope matches only real values.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
    
    public Object getAttribute(String name) {
        checkNull(name);
        return attributes.get(name);
    }
    
    public void removeAttribute(String name) {
        checkNull(name);
        // Removing without a scope clears the name from the local page map and from the wrapped
        // context's request, session (only if one exists) and application scopes. The wrapped page
        // scope is left as it is.
        attributes.remove(name);
        invokingContext.removeAttribute(name, REQUEST_SCOPE);
        if (getSession() != null) {
            invokingContext.removeAttribute(name, SESSION_SCOPE);
        }
        invokingContext.removeAttribute(name, APPLICATION_SCOPE);
    }
    
    /**
     * Non-page scopes are passed on unchanged, so a null value there follows the wrapped context's
     * rules rather than the local remove-on-null rule.
     */
    public void setAttribute(String name, Object value, int scope) {
        checkNull(name);
        if (scope == PAGE_SCOPE) {
            setAttribute(name, value);
        } else {
            invokingContext.setAttribute(name, value, scope);
        }
    }
    
    public Object getAttribute(String name, int scope) {
        checkNull(name);
        if (scope == PAGE_SCOPE) {
            return attributes.get(name);
        } else {
            return invokingContext.getAttribute(name, scope);
        }
    }
    
    public Object findAttribute(String name) {
        checkNull(name);
        Object o = attributes.get(name);
        if (o != null) {
            return o;
        }
        // Example: with no local value and a request attribute set, the request value is returned
        // and the session and application scopes are not consulted.
        o = invokingContext.getAttribute(name, REQUEST_SCOPE);
        if (o != null) return o;
        if (getSession() != null) {
            o = invokingContext.getAttribute(name, SESSION_SCOPE);
            if (o != null) return o;
        }
        o = invokingContext.getAttribute(name, APPLICATION_SCOPE);
        if (o != null) return o;
        return null;
    }
    
    public void removeAttribute(String name, int scope) {
        checkNull(name);
        if (scope == PAGE_SCOPE) {
            attributes.remove(name);
        } else {
            invokingContext.removeAttribute(name, scope);
        }
    }
    
    /**
     * A local entry reports PAGE_SCOPE; otherwise the answer comes entirely from the wrapped
     * context.
     */
    public int getAttributesScope(String name) {
        checkNull(name);
        if (attributes.containsKey(name)) {
            return PAGE_SCOPE;
        } else {
            return invokingContext.getAttributesScope(name);
        }
    }
    
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        if (scope == PAGE_SCOPE) {
            return Collections.enumeration(attributes.keySet());
        } else {
            return invokingContext.getAttributeNamesInScope(scope);
        }
    }
    
    public JspWriter getOut() {
        return invokingContext.getOut();
    }
    
    public HttpSession getSession() {
        return invokingContext.getSession();
    }
    
    public Object getPage() {
        return invokingContext.getPage();
    }
    
    public ServletRequest getRequest() {
        return invokingContext.getRequest();
    }
    
    public ServletResponse getResponse() {
        return invokingContext.getResponse();
    }
    
    public Exception getException() {
        return invokingContext.getException();
    }
    
    public ServletConfig getServletConfig() {
        return invokingContext.getServletConfig();
    }
    
    public ServletContext getServletContext() {
        return invokingContext.getServletContext();
    }
    
    public void forward(String path) throws ServletException, IOException {
        invokingContext.forward(path);
    }
    
    public void include(String relativeUrlPath) throws ServletException, IOException {
        invokingContext.include(relativeUrlPath);
    }
    
    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        invokingContext.include(relativeUrlPath, flush);
    }
    
    public BodyContent pushBody() {
        return invokingContext.pushBody();
    }
    
    public JspWriter pushBody(Writer writer) {
        return invokingContext.pushBody(writer);
    }
    
    public JspWriter popBody() {
        return invokingContext.popBody();
    }
    
    public void handlePageException(Exception e) throws ServletException, IOException {
        invokingContext.handlePageException(e);
    }
    
    public void handlePageException(Throwable t) throws ServletException, IOException {
        invokingContext.handlePageException(t);
    }
    
    /**
     * Applied to every name argument; getAttributeNamesInScope takes no name and skips it.
     */
    private static void checkNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
    
}
