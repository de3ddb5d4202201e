package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/** 
 * Serves static files from the server's file system.
 *  
 * {@link com.fensalor.web.servlet.FileServlet}
 * @Deprecated
 */
@Deprecated
public class FileServlet extends com.fensalor.web.servlet.FileServlet{

	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.FileServlet instead.");
		super.init(config);
	}
}
