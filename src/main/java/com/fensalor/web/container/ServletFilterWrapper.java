package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * ServletFilterWrapper class is a wrapper filter chain for servlet. The web
 * container uses this filter chain to make actual request to servlet component.
 */
final class ServletFilterWrapper implements FilterChain {

    /**
     * Make actual request to servlet component.
     *
     * @param request servlet request
     * @param response servlet response
     * @exception ServletException while calling service of servlet
     * @exception IOException I/O error
     */
    public void doFilter(ServletRequest request, ServletResponse response)
	throws ServletException, IOException {
	// The last link of the filter chain: the current invocation must be a ServletInvocation whose
	// component is a ServletComponent, or the casts throw ClassCastException.
	ServletInvocation invocation = 
	    (ServletInvocation)InvocationContext.currentInvocation();
	ServletComponent servlet = 
	    (ServletComponent)invocation.getComponent();
	servlet.service(request, response);
    }
}
