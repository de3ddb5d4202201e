/*
 * Filters the classes this detector has collected, passing to WebModule.discoverClass only those
 * that implement a servlet, JSP tag, filter or listener type, are not already declared in the
 * module under their class name, and carry none of the WebServlet, WebFilter or WebListener
 * annotations.
 */
package com.fensalor.deploy.runtime;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;
import javax.servlet.jsp.tagext.JspTag;

public class GeneralWebModuleDetector extends AbstractWebModuleDetector {

    /**
     * The four names are EJB, resource and persistence injection annotations from the javax.ejb,
     * javax.annotation and javax.persistence packages.
     */
    public String[] interestedAnnotations() {
	return new String[] {
	    "javax.ejb.EJB",
	    "javax.annotation.Resource",
	    "javax.persistence.PersistenceContext",
	    "javax.persistence.PersistenceUnit"
	};
    }

    public void discover(WebModule wm) {
	for (Class cl : getSatisfactoryClasses()) {
	    if (wm.getServletByClassName(cl.getName()) != null ||
		wm.getFilterByClassName(cl.getName()) != null ||
		wm.hasListener(cl.getName()))
		continue;

	    if (cl.isAnnotationPresent(WebServlet.class) ||
		cl.isAnnotationPresent(WebFilter.class) ||
		cl.isAnnotationPresent(WebListener.class))
		continue;

	    // A class passes when it is assignable to at least one listed type; e.g. a plain helper
	    // class with only an injected field fails every test and is skipped.
	    if (!Servlet.class.isAssignableFrom(cl) &&
		!JspTag.class.isAssignableFrom(cl) &&
		!Filter.class.isAssignableFrom(cl) &&
		!ServletContextListener.class.isAssignableFrom(cl) &&
		!ServletContextAttributeListener.class.isAssignableFrom(cl) &&
		!HttpSessionListener.class.isAssignableFrom(cl) &&
		!HttpSessionAttributeListener.class.isAssignableFrom(cl) &&
		!HttpSessionBindingListener.class.isAssignableFrom(cl) &&
		!HttpSessionActivationListener.class.isAssignableFrom(cl) &&
		!ServletRequestListener.class.isAssignableFrom(cl) &&
		!ServletRequestAttributeListener.class.isAssignableFrom(cl))
		continue;

	    wm.discoverClass(cl);
	}
    }
}
