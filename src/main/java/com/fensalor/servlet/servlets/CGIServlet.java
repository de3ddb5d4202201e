package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet running external CGI scripts.
 *
 * {@link com.fensalor.web.servlet.CGIServlet}
 * @Deprecated please use the new name in com.fensalor.web.servlet
 */
@Deprecated
public class CGIServlet extends com.fensalor.web.servlet.CGIServlet{
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.CGIServlet instead.");
		super.init(config);
	}
}
