package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Parse the given file in server side include SSI format.
 *
 * {@link com.fensalor.web.servlet.SSIServlet}
 *
 * @Deprecated 
 */
@Deprecated
public class SSIServlet extends com.fensalor.web.servlet.SSIServlet{
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.SSIServlet instead.");
		super.init(config);
	}
}
