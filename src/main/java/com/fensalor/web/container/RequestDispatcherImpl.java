/*
 * Carries a request to one named servlet in three ways: forward, include and async dispatch. Each
 * way loads the servlet from the WebContainer, builds a URI from the escaped context root and
 * target path, records the request attributes for that kind of dispatch, and calls invoke between
 * req.preDispatch and req.postDispatch. Forward and async dispatch rewrite the request URI, query,
 * servlet path and path info, and push the target onto a per-request DispatchTargetStack. Include
 * only sets include attributes and restores them afterwards, and forward also closes the response
 * unless async processing continues.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Dispatches to one servlet for a fixed path. A dispatcher value of 0 means none was given, and
 * then forward uses FilterMapping.FORWARD, include FilterMapping.INCLUDE and async dispatch
 * FilterMapping.ASYNC.
 */
final class RequestDispatcherImpl
    implements RequestDispatcher
{
    /**
     * Request attribute key under which the DispatchTargetStack is kept; pushLastDispatchedTarget
     * creates the stack on first use.
     */
    static final String LAST_DISPATCHED_TARGET = "com.fensalor.RequestDispatcher.lastDispatchedTarget";
    private WebContainer context;
    private int dispatcher;
    /**
     * Target path relative to the context root. It may carry a query string, which is merged with
     * the request's own.
     */
    private String path;
    private String servletName;
    private String servletPath;
    private String pathInfo;

    RequestDispatcherImpl(WebContainer context, int dispatcher, 
                          String path, String servletName, 
                          String servletPath, String pathInfo)
    {
        this.context = context;
        this.dispatcher = dispatcher;
        this.path = path;
        this.servletName = servletName;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
    }

    // RequestDispatcher interface
    public void forward(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        // Both are unwrapped to the container's own objects, while invoke still receives the
        // caller's request and response.
        Request req = Request.getRealRequest(request);
        Response res = Response.getRealResponse(response);

        // Forwarding needs an uncommitted response so that buffered output can still be discarded.
        if (response.isCommitted())
        {
            throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
        }

        // Reset any output that has been buffered, but keep headers/cookies
        response.resetBuffer();

        ServletComponent servlet = this.context.loadServlet(this.servletName);
        if (servlet == null)
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

        // The URI is built from escaped strings, but getPath decodes, so the length of the
        // unescaped context root is cut off: "/app" plus "/x/y.jsp" gives encPath "/x/y.jsp".
        String contextRoot = HttpProtocol.escapeURI(this.context.getContextRoot());
        String encPath = HttpProtocol.escapeURI(this.path);

        URI parts;
        try
        {
            parts = new URI(contextRoot + encPath);
            encPath = parts.getPath().substring(this.context.getContextRoot().length());
        }
        catch (URISyntaxException e)
        {
            throw new MalformedURLException(encPath);
        }

        // Record the original servlet paths if not recorded yet
        if (req.getAttribute("javax.servlet.forward.request_uri") == null)
        {
            // Only the first forward in a chain records these, so later forwards keep the values
            // of the client's original request.
            req.setAttribute("javax.servlet.forward.request_uri", 
                             Utils.urlDecode(req.getRequestURI()));
            req.setAttribute("javax.servlet.forward.context_path", 
                             req.getContextPath());
            req.setAttribute("javax.servlet.forward.servlet_path", 
                             req.getServletPath());
            req.setAttribute("javax.servlet.forward.path_info", 
                             req.getPathInfo());
            req.setAttribute("javax.servlet.forward.query_string", 
                             req.getQueryString());
        }

        // Clear include attributes if any
        req.removeAttribute("javax.servlet.include.request_uri");
        req.removeAttribute("javax.servlet.include.context_path");
        req.removeAttribute("javax.servlet.include.servlet_path");
        req.removeAttribute("javax.servlet.include.path_info");
        req.removeAttribute("javax.servlet.include.query_string");

        // Get the query string from the request and the URI
        String uriQueryStr = req.getQueryString();
        // If either query is blank, the other is used as is, possibly null. Otherwise every
        // occurrence of the shorter is removed from the longer and the shorter is appended after
        // '&', with a tie putting the target's query first. Example: target "b=2" and request
        // "a=1" give "b=2&a=1".
        String qstr = parts.getRawQuery();
        String query = "";
        if (uriQueryStr == null || uriQueryStr.trim().length() == 0) {
            query = qstr;
        } else if (qstr == null || qstr.trim().length() == 0) {
            query = uriQueryStr;
        } else {
            // @todo: check the priority of parameters
            int len1 = qstr.length();
            int len2 = uriQueryStr.length();
            if (len1 >= len2) {
                query = qstr.replace(uriQueryStr, "");
                query = query.concat("&").concat(uriQueryStr);
            } else {
                query = uriQueryStr.replace(qstr, "");
                query = query.concat("&").concat(qstr);
            }
        }

        // The new URI carries the raw path and the merged query, while servlet path and path info
        // come from the mapping fixed at construction.
        req.setRequestURI(parts.getRawPath(), query);
        req.setServletPath(this.servletPath);
        req.setPathInfo(this.pathInfo);

        int disp = this.dispatcher;
        if (disp == 0)
            disp = FilterMapping.FORWARD;

        // Records servletPath plus pathInfo as the latest target before invoking, and the entry
        // stays pushed whether or not invoke succeeds.
        pushLastDispatchedTarget(req, getDispatchedTargetPath(), false);
        try
        {
            // postDispatch runs in finally so it always pairs with preDispatch, even when invoke
            // throws.
            req.preDispatch(parts.getRawQuery());
            this.context.invoke(servlet, this.servletName, 
                                encPath, request, response, disp);
        }
        finally
        {
            req.postDispatch();
        }

        // The response is finished here only when the target neither started async processing nor
        // has an async dispatch running.
        if (!req.isAsyncStarted()) {
            AsyncContextImpl ac = (AsyncContextImpl)
                req.getAsyncContextAnyway();
            if (ac == null || !ac.isDispatchInProgress()) {
                // A wrapped response is closed through the wrapper's writer. getWriter throws
                // IllegalStateException once getOutputStream has been used, so the stream is
                // closed instead, and any other failure is ignored.
                if (!(response instanceof Response)) {
                    /*
                     * Finish the request. 
                     */
                    try 
                    {
                        response.getWriter().close();
                    }
                    catch (IllegalStateException e) 
                    {
                    	try
                    	{
                            response.getOutputStream().close();
                    	} catch (Exception ee) {}
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    // An unwrapped container response is closed directly.
                    res.close();
                }
            }
        }
    }

    public void include(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        Request req = Request.getRealRequest(request);
	Response res = Response.getRealResponse(response);

        // Support only 50 levels of includes to avoid unlikely loops
        if (res.getIncludeDepth() >= WebContainer.MAX_INCLUDE_DEPTH) {
            throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));
        }

        ServletComponent servlet = this.context.loadServlet(this.servletName);
        if (servlet == null)
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

	// Save the previous information, so it can be restored after 
        // the call
        String old_request_uri = 
            (String)req.getAttribute("javax.servlet.include.request_uri");
        // These saved values, null on the outermost include, are written back in finally so an
        // enclosing include sees its own attributes again after a nested one returns.
        String old_context_path = 
            (String)req.getAttribute("javax.servlet.include.context_path");
        String old_servlet_path = 
            (String)req.getAttribute("javax.servlet.include.servlet_path");
        String old_path_info = 
            (String)req.getAttribute("javax.servlet.include.path_info");
        String old_query_string = 
            (String)req.getAttribute("javax.servlet.include.query_string");

        // Unlike forward, include leaves the request URI, servlet path and path info unchanged, so
        // the target learns its own paths only from the include attributes set below.
        String contextRoot = HttpProtocol.escapeURI(this.context.getContextRoot());
        String encPath = HttpProtocol.escapeURI(this.path);

        URI parts;
        try
        {
            parts = new URI(contextRoot + encPath);
            encPath = parts.getPath().substring(this.context.getContextRoot().length());
        }
        catch (URISyntaxException e)
        {
            throw new MalformedURLException(encPath);
        }

	// Set the servlet/JSP specific attributes  (overwrite if called ever before)
	req.setAttribute("javax.servlet.include.request_uri", parts.getPath());
	// context_path receives the escaped root, while request_uri and query_string receive the
	// decoded forms from the URI.
	req.setAttribute("javax.servlet.include.context_path", contextRoot);
	req.setAttribute("javax.servlet.include.servlet_path", this.servletPath);
	req.setAttribute("javax.servlet.include.path_info", this.pathInfo);
	req.setAttribute("javax.servlet.include.query_string", parts.getQuery());
        
        int disp = this.dispatcher;
        if (disp == 0)
            disp = FilterMapping.INCLUDE;
        try 
        {
            // Depth is raised before preDispatch and lowered in finally, so every return or
            // exception restores the count checked at the top.
            res.incrIncludeDepth();
            req.preDispatch(parts.getRawQuery());
            this.context.invoke(servlet, this.servletName, 
                                encPath, request, response, disp);
        }
        finally
        {
            req.postDispatch();
            res.decrIncludeDepth();

            req.setAttribute("javax.servlet.include.request_uri", old_request_uri);
            req.setAttribute("javax.servlet.include.context_path", old_context_path);
            req.setAttribute("javax.servlet.include.servlet_path", old_servlet_path);
            req.setAttribute("javax.servlet.include.path_info", old_path_info);
            req.setAttribute("javax.servlet.include.query_string", old_query_string);
        }
    }

    /**
     * Runs dispatchWithException and rethrows its checked exceptions wrapped in RuntimeException,
     * so callers of async dispatch deal only with unchecked ones.
     */
    void asyncDispatch(ServletRequest request, ServletResponse response)  {
        try {
            dispatchWithException(request, response);
        } catch (ServletException e) {
            throw new RuntimeException(e);
        } catch (IOException e) { 
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as forward, using the javax.servlet.async attributes and the ASYNC
     * default. It has no commit check, buffer reset or closing of the response afterwards, and a
     * malformed path surfaces as a RuntimeException wrapping MalformedURLException.
     */
    private void dispatchWithException(ServletRequest request, ServletResponse
                                       response) throws ServletException, IOException {
        Request req = Request.getRealRequest(request);
        ServletComponent servlet = this.context.loadServlet(this.servletName);
        if (servlet == null)
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

        String contextRoot = HttpProtocol.escapeURI(this.context.getContextRoot());
        String encPath = HttpProtocol.escapeURI(this.path);

        URI parts;
        try
        {
            parts = new URI(contextRoot + encPath);
            encPath = parts.getPath().substring(this.context.getContextRoot().length());
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(new MalformedURLException(encPath));
        }

        // Record the original servlet paths if not recorded yet
        if (req.getAttribute("javax.servlet.async.request_uri") == null) {
            // Set only once per request, so repeated async dispatches keep the values from before
            // the first one.
            req.setAttribute("javax.servlet.async.request_uri", 
                             Utils.urlDecode(req.getRequestURI()));
            req.setAttribute("javax.servlet.async.context_path", 
                             req.getContextPath());
            req.setAttribute("javax.servlet.async.servlet_path", 
                             req.getServletPath());
            req.setAttribute("javax.servlet.async.path_info", 
                             req.getPathInfo());
            req.setAttribute("javax.servlet.async.query_string", 
                             req.getQueryString());
        }

        /*
         * Compute final query string by combining any query string that
         * might have been provided to the original request URI string with
         * any query string that was included in the "path" passed to this
         * method. We need to provide these to the request instance (ALSO
         * setting them as a query string in the request URI) so that the
         * originally request parameters as well as these new ones get
         * combined correctly.
         */
        String uriQueryStr = req.getQueryString();
        String qstr = parts.getRawQuery();

        String query = "";
        if (uriQueryStr == null || uriQueryStr.trim().length() == 0) {
            query = qstr;
        } else if (qstr == null || qstr.trim().length() == 0) {
            query = uriQueryStr;
        } else {
            // @todo: check the priority of parameters
            int len1 = qstr.length();
            int len2 = uriQueryStr.length();
            if (len1 >= len2) {
                query = qstr.replace(uriQueryStr, "");
                query = query.concat("&").concat(uriQueryStr);
            } else {
                query = uriQueryStr.replace(qstr, "");
                query = query.concat("&").concat(qstr);
            }
        }

        req.setRequestURI(parts.getRawPath(), query);
        req.setServletPath(this.servletPath);
        req.setPathInfo(this.pathInfo);

        int disp = this.dispatcher;
        if (disp == 0)
            disp = FilterMapping.ASYNC;

        pushLastDispatchedTarget(req, getDispatchedTargetPath(), false);
        try {
            req.preDispatch(parts.getRawQuery());
            this.context.invoke(servlet, this.servletName, 
                                encPath, request, response, disp);
        } finally {
            req.postDispatch();
        }
    }
    
    // push the target of current dispatcher to request attribute.
    void pushLastDispatchedTarget(Request request, String targetPath, Boolean newTarget) {
        // push the last dispatched target path on the request attribute
        DispatchTargetStack targetStack = (DispatchTargetStack)request
                .getAttribute(LAST_DISPATCHED_TARGET);
        // The stack lives on the request, so nested dispatches of one request share it, and it is
        // created lazily on the first push. targetPath may be null when no servlet path was given.
        if (targetStack == null) {
            targetStack = new DispatchTargetStack();
            request.setAttribute(LAST_DISPATCHED_TARGET, targetStack);
        }

        targetStack.pushDispatchTarget(targetPath, newTarget);
    }

    // the dispatched target is servletPath+pathInfo
    private String getDispatchedTargetPath() {
        // Example: servletPath "/s" with pathInfo "/x" gives "/s/x"; with no servletPath the
        // result is null, which is still pushed.
        if (servletPath == null) {
            return null;
        }

        if (pathInfo == null) {
            return servletPath;
        } 
        return servletPath + pathInfo;
    }

}
