package com.fensalor.servlet.jsp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet handling JSP page invocations.
 *
 * @see com.fensalor.web.jsp.JspServlet
 * @Deprecated please use the new name in com.fensalor.web.jsp
 */
@Deprecated
public class JspServlet extends com.fensalor.web.jsp.JspServlet{
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.jsp.JspServlet instead.");
		super.init(config);
	}
}
