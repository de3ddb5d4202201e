/*
 * Hands out PageContextImpl objects for JSP pages, taking them from a shared pool when one is
 * available and returning them to it after release. Also maps a servlet context to its JSP
 * application context.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.util.Pool;
import com.fensalor.web.container.WebContainer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JspFactoryImpl extends JspFactory {
    
    private Pool<PageContextImpl> pool;
    
    public JspFactoryImpl() {
        this.pool = new Pool<PageContextImpl>(20);
    }
    
    public PageContext getPageContext(Servlet servlet, ServletRequest request,
                                      ServletResponse response, String errorPageURL,
                                      boolean needsSession, int bufferSize, boolean autoFlush) {
        PageContextImpl ctx = pool.get();
        // When the pool returns null a fresh context is built; either way, initialize prepares it
        // for this request.
        if (ctx == null) {
            ctx = new PageContextImpl();
        }
        ctx.initialize(servlet, request, response, errorPageURL,
                       needsSession, bufferSize, autoFlush);
        return ctx;
    }
    
    public void releasePageContext(PageContext pc) {
        // release runs before the context goes back into the pool, so the next getPageContext
        // starts from a released object. A PageContext of any other type fails the cast.
        pc.release();
        pool.put((PageContextImpl)pc);
    }
    
    public JspEngineInfo getEngineInfo() {
        return new JspEngineInfo() {
            public String getSpecificationVersion() {
                return "2.1";
            }
        };
    }
    
    @Override
    public JspApplicationContext getJspApplicationContext(ServletContext ctx) {
        // Contexts that are not a WebContainer get null.
        if (ctx instanceof WebContainer) {
            return ((WebContainer)ctx).getJspApplicationContext();
        } else {
            return null;
        }
    }

}
