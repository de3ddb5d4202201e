package com.fensalor.web.servlet;

import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.WebContainer;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Invoker servlet handles direct invocation of servlets by class name
 * or servlet name given in the path info.
 */
public class InvokerServlet extends HttpServlet {

    @Override
    public void service(HttpServletRequest request,
			HttpServletResponse response)
			    throws ServletException, IOException {

	String servletPath, path;
	String servletClass;  // Name of servlet class
	String servletSubPath;// Subpath corresponding to servletClass

	// The URI needs to be rewritten for included servlets since the
	// InvokerServlet's servlet mapping will be translated to a different
	// one for included servlets.
	servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
	if (servletPath != null) {
	    path = (String) request.getAttribute("javax.servlet.include.path_info");
	} else {
	    servletPath = request.getServletPath();
	    path = request.getPathInfo();
	}

	// Ensure that path is valid
	if (path == null || path.length() == 0) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}

	servletClass = findServletClass(path);

	if (servletClass != null) {
	    servletSubPath = "/" +
	    		servletClass.replace('.', '/');
	    servletPath = servletPath + servletSubPath;
	    path = path.substring(servletClass.length() + 1);
	} else {
            servletClass = path.substring(1);
	    if (servletClass.startsWith("*/")) {
		servletClass = servletClass.substring(2);
		if (servletClass == null || servletClass.indexOf("*") != -1) {
		    servletClass = path.substring(1);
		}
	    }
	    ServletModel servlet = ((WebContainer)getServletContext()).getWebModule().getServlet(servletClass);
	    if (servlet != null) {
	    	servletClass = servlet.getComponentClass();
   		servletPath = servletPath + path;
		path = null;
	    } else {
	    	servletClass = null;
	    }
	}

	if (servletClass == null) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}

	((WebContainer)getServletContext()).invoke(servletClass, servletClass, request,
			   response, servletPath, path, false);
    }

    /**
     * Finds the servlet class named by the leading segments of the given
     * path info, e.g. "/pkg/MyServlet/foo/bar" yields "pkg.MyServlet".
     * Returns null if no loadable servlet class is found.
     */
    private String findServletClass(String path) {
        String servletClass = path.substring(1).replace('/', '.');
        ClassLoader loader = ((WebContainer)getServletContext()).getClassLoader();
	// Strip trailing segments until a class can be loaded.
	while (true) {
	    Class clazz;
            try {
                clazz = loader.loadClass(servletClass);
                if (isServletClass(loader, clazz))
                    return servletClass;
                return null;
	    } catch (ClassNotFoundException e) {
	        int index = servletClass.lastIndexOf('.');
	    	if (index == -1)
	    	    return null;
	    	servletClass = servletClass.substring(0, index);
	    }
	}
    }

    private boolean isServletClass(ClassLoader loader, Class clazz) {
        if (!Servlet.class.isAssignableFrom(clazz))
            return false;
    	if (loader instanceof ServletClassLoader) {
    	    return ((ServletClassLoader)loader).isLoadedClass(clazz);
    	} else {
    	    return (clazz.getClassLoader() == loader);
    	}
    }
}
