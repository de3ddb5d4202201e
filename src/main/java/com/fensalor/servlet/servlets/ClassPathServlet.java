package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet serving resources found on the class path.
 *
 * {@link com.fensalor.web.servlet.ClassPathServlet}
 * @Deprecated
 */
@Deprecated
public class ClassPathServlet extends com.fensalor.web.servlet.ClassPathServlet{
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.ClassPathServlet instead.");
		super.init(config);
	}
}
