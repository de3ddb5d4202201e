package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Invoker servlet for running servlets on the server.
 *
 * {@link com.fensalor.web.servlet.InvokerServlet}
 * @Deprecated
 */
@Deprecated
public class InvokerServlet extends com.fensalor.web.servlet.InvokerServlet{

	
	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.InvokerServlet instead.");
		super.init(config);
	}
}
