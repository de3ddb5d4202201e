/*
 * Dispatches to a servlet looked up by name. Both forward and include load the component from the
 * container and invoke it with a null path and the FORWARD or INCLUDE dispatcher type, which
 * decides which filters FilterMapper applies. forward needs an uncommitted response, clears its
 * buffer and closes the output afterwards. include limits nesting through the response's
 * include-depth counter.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.web.resources.Resources;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

final class NamedDispatcherImpl implements RequestDispatcher {
	private WebContainer context;
	private String servletName;

	NamedDispatcherImpl(WebContainer context, String servletName) {
		this.context = context;
		this.servletName = servletName;
	}

	public void forward(ServletRequest request, ServletResponse response)throws ServletException, IOException {
		// The commit check and buffer reset act on the response returned by
		// Response.getRealResponse, not on the argument directly.
		Response realResponse = Response.getRealResponse(response);
		if (realResponse.isCommitted()) {
			throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
		}

		ServletComponent comp = context.loadServlet(servletName);
		if (comp == null) {
			throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));
		}

		// Output the caller had already buffered is discarded before the target servlet writes.
		realResponse.resetBuffer();
		context.invoke(comp, servletName, null, request, response, FilterMapping.FORWARD);// forward分发
		// For a wrapped response the writer is closed; an IllegalStateException means the output
		// stream was used instead, so that is closed, and other failures are ignored.
		if (!(response instanceof Response)) {
			try {
				response.getWriter().close();
			} 
			catch (IllegalStateException ex) {
				try {
					response.getOutputStream().close();
				} 
				catch (Exception ex2) {
				}
			} 
			catch (Exception ex) {
			}
		} 
		else {
			realResponse.close();
		}
	}

	public void include(ServletRequest request, ServletResponse response)throws ServletException, IOException {
		Response realResponse = Response.getRealResponse(response);
		// The limit is checked before the increment, so a depth equal to MAX_INCLUDE_DEPTH is
		// already rejected.
		if (realResponse.getIncludeDepth() >= WebContainer.MAX_INCLUDE_DEPTH) {
			throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));
		}

		ServletComponent comp = context.loadServlet(servletName);
		if (comp == null) {
			throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));
		}
		try {
			// The finally block restores the depth even when invoke throws, so later includes see
			// the correct count.
			realResponse.incrIncludeDepth();
			context.invoke(comp, servletName, null, request, response, FilterMapping.INCLUDE);// include分发
		} 
		finally {
			realResponse.decrIncludeDepth();
		}
	}
}
