/*
 * Keeps the old class name working: it extends the relocated image map servlet and, on init, logs
 * a notice to the servlet context before the parent initialises.
 */
package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 *
 * Perform server side image maps.
 *
 * {@link com.fensalor.web.servlet.ImagemapServlet}
 * @Deprecated
 */
@Deprecated
public class ImagemapServlet extends com.fensalor.web.servlet.ImagemapServlet{

	@Override
	public void init(ServletConfig config) throws ServletException {
		config.getServletContext().log("This class is deprecated, use com.fensalor."
				+ "web.servlet.ImagemapServlet instead.");
		super.init(config);
	}
}
