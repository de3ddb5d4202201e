/*
 * Holds the per-request state of a JSP page: servlet, request, response, application, an optional
 * session, a stack of writers and a map of page-scope attributes. initialize must run before any
 * other call, and release clears the state so the same object can serve another request. Attribute
 * methods route by scope to the page map, request, session or application; searches go page,
 * request, session, application in that order. Forward and include use container-aware
 * dispatchers. A page exception has its stack trace remapped to JSP source lines, using SMAP data
 * read from class files, and is then sent to the error page or rethrown. pushBody and popBody swap
 * the current writer and keep the OUT attribute in step.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.compiler.Smap;
import com.fensalor.web.jsp.util.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The PageContext when processing a JSP 2 page.
 */
public class PageContextImpl extends PageContextBase {
    // Servlet associated with this PageContext.
    private Servlet servlet;

    // Request for this page.
    private HttpServletRequest request;

    // Response for this page.
    private HttpServletResponse response;

    // ServletContext for the this page.
    private ServletContext application;

    // The error page URL to forward to in case of an error.
    private String errorPageURL;

    // Session associated with this PageContext.
    private HttpSession session;

    // JspWriter in current use.
    private JspWriter out;

    // JspWriter for this PageContext.
    private JspWriterImpl pageOut;

    // Page attributes.
    private Map<String, Object> attributes;

    // Body content stack.
    private Stack<JspWriter> bodyStack;

    /**
     * Shared by every page context and thread; weak keys let an entry go once its class is
     * unreachable, and the synchronized wrapper guards concurrent reads and puts.
     */
    private static Map<Class, Smap> smapCache =
        Collections.synchronizedMap(new WeakHashMap<Class, Smap>());

    /**
     * The page writer, attribute map and body stack are created once and reused across initialize
     * and release cycles.
     */
    public PageContextImpl() {
        pageOut = new JspWriterImpl();
        attributes = Utils.newMap();
        bodyStack = new Stack<JspWriter>();
    }

    /**
     * Initialize the PageContext so that it can be used by a servlet.
     *
     * @param servlet Current servlet.
     * @param request Current ServletRequest.
     * @param response Current ServletResponse.
     * @param errorPageURL The URL (relative to the current request) of the
     *                     error page. May be null.
     * @param needsSession true if this page participates in a session.
     * @param bufferSize Size of the JspWriter buffer.
     * @param autoFlush true if the JspWriter should be flushed when it is
     *                  full.
     */
    public void initialize(Servlet servlet,
                           ServletRequest request,
                           ServletResponse response,
                           String errorPageURL,
                           boolean needsSession,
                           int bufferSize,
                           boolean autoFlush) {
        // The page writer is bound to the response and buffer settings before anything else, and
        // it becomes the current writer below.
        pageOut.init(response, bufferSize, autoFlush);
        this.servlet  = servlet;
        this.request  = (HttpServletRequest)  request;
        this.response = (HttpServletResponse) response;
        this.application  = servlet.getServletConfig().getServletContext();
        this.errorPageURL = errorPageURL;
        // getSession(true) creates a session when none exists; with needsSession false the session
        // stays null, and the scoped get, set and remove calls for session scope then throw
        // IllegalStateException.
        this.session = needsSession ? this.request.getSession(true) : null;
        this.out     = pageOut;

        // Implicit objects are stored as page attributes so findAttribute and EL can resolve them
        // by name; a null value here is simply not stored, because setAttribute removes on null.
        setAttribute(PageContext.PAGE,           servlet);
        setAttribute(PageContext.PAGECONTEXT,    this);
        setAttribute(PageContext.REQUEST,        request);
        setAttribute(PageContext.RESPONSE,       response);
        setAttribute(PageContext.CONFIG,         getServletConfig());
        setAttribute(PageContext.APPLICATION,    application);
        if (this.session != null) {
            setAttribute(PageContext.SESSION, this.session);
        }
        setAttribute(PageContext.OUT,            out);
        // When the request carries an error throwable, it is exposed as the exception attribute,
        // and errorData is added only if a status code attribute is also present.
        Throwable t = JspRuntime.getThrowable(request);
        if (t != null) {
            setAttribute(PageContext.EXCEPTION, t);
            if (request.getAttribute("javax.servlet.error.status_code") != null) {
                setAttribute("errorData", getErrorData());
            }
        }
    }

    @Override
    public void release() {
        try {
            // Any IOException from releasing the page writer is ignored so the rest of the state
            // is still cleared.
            pageOut.release(false);
        } catch (IOException e) {
        }
        servlet     = null;
        request     = null;
        response    = null;
        application = null;
        errorPageURL = null;
        session      = null;
        out          = null;
        // The map and stack are cleared rather than replaced, since the constructor created them
        // once for reuse.
        attributes.clear();
        bodyStack.clear();

        // The superclass runs last and drops the EL context and function mapper.
        super.release();
    }

    private static void checkNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    /**
     * A null name throws NullPointerException; a null value removes the entry, so the page map
     * never holds null values.
     */
    public void setAttribute(String name, Object value) {
        checkNull(name);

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

    /**
     * Removes the name from every scope, skipping the session when there is none; it needs an
     * initialized request and application.
     */
    public void removeAttribute(String name) {
        checkNull(name);

        attributes.remove(name);
        request.removeAttribute(name);
        if (session != null) {
            session.removeAttribute(name);
        }
        application.removeAttribute(name);
    }

    /**
     * Any scope other than the four PageContext constants throws IllegalArgumentException.
     */
    @Override
    public void setAttribute(String name, Object value, int scope) {
        checkNull(name);

        switch (scope) {
            case PageContext.PAGE_SCOPE:
                setAttribute(name, value);
                break;
            case PageContext.REQUEST_SCOPE:
                request.setAttribute(name, value);
                break;
            case PageContext.SESSION_SCOPE:
                if (session == null) {
                    throw new IllegalStateException("session scope not available");
                }
                session.setAttribute(name, value);
                break;
            case PageContext.APPLICATION_SCOPE:
                application.setAttribute(name, value);
                break;
            default:
                throw new IllegalArgumentException("illegal scope");
        }
    }

    @Override
    public Object getAttribute(String name, int scope) {
        checkNull(name);

        switch (scope) {
            case PageContext.PAGE_SCOPE:
                return getAttribute(name);
            case PageContext.REQUEST_SCOPE:
                return request.getAttribute(name);
            case PageContext.SESSION_SCOPE:
                if (session == null) {
                    throw new IllegalStateException("session scope not available");
                }
                return session.getAttribute(name);
            case PageContext.APPLICATION_SCOPE:
                return application.getAttribute(name);
            default:
                throw new IllegalArgumentException("illegal scope");
        }
    }

    /**
     * The first non-null value wins; a name set in both request and application returns the
     * request's value.
     */
    @Override
    public Object findAttribute(String name) {
        checkNull(name);

        Object o;
        if ((o = getAttribute(name)) != null) {
            return o;
        } else if ((o = request.getAttribute(name)) != null) {
            return o;
        } else if (session != null && (o = session.getAttribute(name)) != null) {
            return o;
        } else if ((o = application.getAttribute(name)) != null) {
            return o;
        } else {
            return null;
        }
    }

    @Override
    public void removeAttribute(String name, int scope) {
        checkNull(name);

        switch (scope) {
            case PageContext.PAGE_SCOPE:
                attributes.remove(name);
                break;
            case PageContext.REQUEST_SCOPE:
                request.removeAttribute(name);
                break;
            case PageContext.SESSION_SCOPE:
                if (session == null) {
                    throw new IllegalStateException("session scope not available");
                }
                session.removeAttribute(name);
                break;
            case PageContext.APPLICATION_SCOPE:
                application.removeAttribute(name);
                break;
            default:
                throw new IllegalArgumentException("illegal scope");
        }
    }

    /**
     * Uses the same search order as findAttribute and returns 0 when the name is in no scope.
     */
    @Override
    public int getAttributesScope(String name) {
        checkNull(name);

        if (getAttribute(name) != null) {
            return PageContext.PAGE_SCOPE;
        } else if (request.getAttribute(name) != null) {
            return PageContext.REQUEST_SCOPE;
        } else if (session != null && session.getAttribute(name) != null) {
            return PageContext.SESSION_SCOPE;
        } else if (application.getAttribute(name) != null) {
            return PageContext.APPLICATION_SCOPE;
        } else {
            return 0;
        }
    }

    /**
     * Unlike the other scoped methods, a missing session gives an empty enumeration here instead
     * of an IllegalStateException.
     */
    @Override
    public Enumeration getAttributeNamesInScope(int scope) {
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                return Collections.enumeration(attributes.keySet());
            case PageContext.REQUEST_SCOPE:
                return request.getAttributeNames();
            case PageContext.SESSION_SCOPE:
                if (session == null) {
                    return EmptyEnumerator.EMPTY;
                }
                return session.getAttributeNames();
            case PageContext.APPLICATION_SCOPE:
                return application.getAttributeNames();
            default:
                throw new IllegalArgumentException("illegal scope");
        }
    }

    @Override
    public JspWriter getOut() {
        return out;
    }

    @Override
    public HttpSession getSession() {
        return session;
    }

    @Override
    public Object getPage() {
        return servlet;
    }

    @Override
    public ServletRequest getRequest() {
        return request;
    }

    @Override
    public ServletResponse getResponse() {
        return response;
    }

    /**
     * An Exception is returned as it is; any other throwable, such as an Error, is wrapped in a
     * JspException.
     */
    @Override
    public Exception getException() {
        Throwable t = JspRuntime.getThrowable(request);
        if (t instanceof Exception) {
            return (Exception)t;
        } else {
            return new JspException(t);
        }
    }

    @Override
    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    @Override
    public ServletContext getServletContext() {
        return application;
    }

    @Override
    public void forward(String relativeUrlPath) throws ServletException, IOException {
        // The public dispatch methods pass dispatcher type 0; handlePageException passes
        // FilterMapping.ERROR instead.
        forward(relativeUrlPath, 0);
    }

    @Override
    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, 0, true);
    }

    @Override
    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        include(relativeUrlPath, 0, flush);
    }

    /**
     * Buffered output from this page and from any enclosing include wrappers is discarded before
     * forwarding; a failure to clear becomes an IllegalStateException.
     */
    private void forward(String relativeUrlPath, int dispatcher) throws ServletException, IOException{
        try {
            pageOut.clear();
            clearChainedBuffer();
        } catch (IOException e) {
            // 清空缓冲区失败时抛出 IllegalStateException
            throw new IllegalStateException(e);
        }
        RequestDispatcher rd = getRequestDispatcher(relativeUrlPath, dispatcher);
        rd.forward(request, response);
    }

    /**
     * 沿包装链向内遍历response, 清空其中每个IncludedServletResponseWrapper的buffer,
     * 并把最内层的HttpServletResponse作为当前response.
     * @throws IOException
     */
    private void clearChainedBuffer() throws IOException {
        // Walks from the outermost wrapper inward, clearing each include wrapper's buffer on the
        // way.
        ServletResponse parent = this.response;
        while (parent instanceof ServletResponseWrapper) {
            if (parent instanceof IncludedServletResponseWrapper) {
                ((IncludedServletResponseWrapper) parent).clearChainedBuffer();
            }
            parent = ((ServletResponseWrapper) parent).getResponse();
        }
        // The innermost HTTP response replaces the field; for an include wrapper around response
        // A, the forward then goes to A itself.
        if (parent instanceof HttpServletResponse) {
            this.response = (HttpServletResponse) parent;
        }
    }

    private void include(String relativeUrlPath, int dispatcher, boolean flush)
                throws ServletException, IOException {
        // The flush is skipped when the current writer is body content, because the JSP API does
        // not allow flushing a BodyContent.
        if (flush && !(out instanceof BodyContent)) {
            out.flush();
        }

        RequestDispatcher rd = getRequestDispatcher(relativeUrlPath, dispatcher);
        // The wrapper is built from the response and the current writer, which may be a pushed
        // body writer rather than the page writer.
        IncludedServletResponseWrapper wrapper =
            new IncludedServletResponseWrapper(response, out);
        rd.include(request, wrapper);
    }

    /**
     * A path starting with "/" is resolved by the application and anything else relative to the
     * request, so "/err.jsp" and "err.jsp" can reach different resources; plain servlet API
     * objects ignore the dispatcher type.
     */
    private RequestDispatcher getRequestDispatcher(String path, int dispatcher) {
        if (path.startsWith("/")) {
            if (application instanceof WebContainer) {
                return ((WebContainer)application).getRequestDispatcher(path, dispatcher);
            } else {
                return application.getRequestDispatcher(path);
            }
        } else {
            if (request instanceof Request) {
                return ((Request)request).getRequestDispatcher(path, dispatcher);
            } else {
                return request.getRequestDispatcher(path);
            }
        }
    }

    public void handlePageException(Exception ex) throws ServletException, IOException {
        handlePageException((Throwable) ex);
    }

    @Override
    public void handlePageException(Throwable t) throws ServletException, IOException {
        if (t == null) {
            throw new NullPointerException("Throwable is null");
        }

        // A JspException with a cause is unwrapped one level; a JspException wrapping an
        // IOException is handled as that IOException.
        if (t instanceof JspException && t.getCause() != null) {
            t = t.getCause();
        }
        // The trace is remapped before the throwable is stored in request attributes or rethrown,
        // so both show JSP source lines.
        replaceLineInfo(t);

        // The standard servlet error attributes are set with status 500 and the decoded request
        // URI before dispatching to the error page.
        if (errorPageURL != null && errorPageURL.length() != 0) {
            request.setAttribute(PageContext.EXCEPTION, t);
            request.setAttribute("javax.servlet.error.exception", t);
            request.setAttribute("javax.servlet.error.exception_type", t.getClass());
            request.setAttribute("javax.servlet.error.message", t.getMessage());
            request.setAttribute("javax.servlet.error.status_code", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            request.setAttribute("javax.servlet.error.request_uri", Utils.urlDecode(request.getRequestURI()));

            // 输出已刷出或响应已提交时只能 include 错误页, 否则 forward
            if(pageOut.isFlushed() || response.isCommitted()){
                include(errorPageURL, FilterMapping.ERROR, true);
            }else{
                forward(errorPageURL, FilterMapping.ERROR);
            }
        } else {
            // With no error page, ServletException, IOException and Error are rethrown unchanged;
            // anything else, including a RuntimeException, is wrapped in a ServletException.
            if (t instanceof ServletException)
                throw (ServletException)t;
            if (t instanceof IOException)
                throw (IOException)t;
            if (t instanceof Error)
                throw (Error)t;
            throw new ServletException(t);
        }
    }

    /**
     * Rewrites only frames whose class name starts with "_jspx" or "_tagx", writes the altered
     * array back, then does the same for each cause in the chain.
     */
    private void replaceLineInfo(Throwable t) {
        StackTraceElement[] elems = t.getStackTrace();
        for (int i = 0; i < elems.length; ++i) {
            String className = elems[i].getClassName();
            if (className.startsWith("_jspx") || className.startsWith("_tagx")) {
                elems[i] = replaceLineInfo(elems[i]);
            }
        }
        t.setStackTrace(elems);

        if (t.getCause() != null) {
            replaceLineInfo(t.getCause());
        }
    }

    /**
     * The class is loaded through the container's class loader so that it can serve as the cache
     * key and so its class file can be read as a resource.
     */
    private StackTraceElement replaceLineInfo(StackTraceElement e) {
        WebContainer container = (WebContainer)getServletContext();
        ClassLoader cl = container.getClassLoader();

        try {
            String className = e.getClassName();
            Class clazz = cl.loadClass(className);
            Smap smap = smapCache.get(clazz);
            if (smap == null) {
                InputStream is = cl.getResourceAsStream(
                    className.replace('.', '/').concat(".class"));
                if (is == null) {
                    // 找不到类文件时, 改读最后一个 "__" 之前的类名对应的类文件
                    int pos = className.lastIndexOf("__");
                    if (pos > 0) {
                        is = cl.getResourceAsStream(
                            className.substring(0, pos).replace('.', '/').concat(".class"));
                    }
                }
                if (is != null) {
                    smap = Smap.readSmap(is);
                    if (smap != null) {
                        // Only a parsed SMAP is cached, so a class without one is read again on
                        // every trace that contains it.
                        smapCache.put(clazz, smap);
                    }
                }
            }
            if (smap == null) {
                return e;
            }
            // The generated line is mapped to a source file and line, and the class and method
            // names are kept; a missing mapping or any exception leaves the frame unchanged.
            Location loc = smap.findInputLine(e.getLineNumber());
            if (loc == null) {
                return e;
            } else {
                return new StackTraceElement(
                    e.getClassName(), e.getMethodName(), loc.getFile(),
                    loc.getLine());
            }
        } catch (Exception ex) {
            return e;
        }
    }

    @Override
    public BodyContent pushBody() {
        // The new body content is given the current writer, so it is nested inside whatever writer
        // was active.
        BodyContentImpl out = new BodyContentImpl(this.out);
        doPushBody(out);
        return out;
    }

    @Override
    public JspWriter pushBody(Writer writer) {
        if (writer == null) {
            throw new NullPointerException();
        }

        DelegateJspWriter out = new DelegateJspWriter(writer);
        doPushBody(out);
        return out;
    }

    private void doPushBody(JspWriter out) {
        // The previous writer is saved on the stack, and the OUT attribute is updated so EL and
        // page code see the new writer.
        bodyStack.push(this.out);
        this.out = out;
        setAttribute(PageContext.OUT, out);
    }

    @Override
    public JspWriter popBody() {
        // Restores the writer saved by the matching push; a pop with no push first throws
        // EmptyStackException, so each push needs exactly one pop.
        out = bodyStack.pop();
        setAttribute(PageContext.OUT, out);
        return out;
    }

}
