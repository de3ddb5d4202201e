/*
 * Adapts the servlet life cycle to the JSP page hooks: init keeps the config and calls jspInit,
 * destroy calls jspDestroy, and service casts the request and response to their HTTP types and
 * hands them to _jspService. These three methods are final, so a page subclass takes part only
 * through the hooks and _jspService.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * The default superclass of the generated JSP pages.
 */
public abstract class HttpJspPageImpl implements HttpJspPage {

    private ServletConfig config;

    public final void init(ServletConfig config) throws ServletException {
        // The config is stored before jspInit runs, so the hook can already call getServletConfig.
        this.config = config;
        jspInit();
    }

    public final void destroy() {
        jspDestroy();
    }

    public final void service(ServletRequest req, ServletResponse res)
        throws ServletException, IOException {
        _jspService((HttpServletRequest)req, (HttpServletResponse)res);
    }

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    public void jspInit() {
    }

    public void jspDestroy() {
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public String getServletInfo() {
        return "";
    }
}
