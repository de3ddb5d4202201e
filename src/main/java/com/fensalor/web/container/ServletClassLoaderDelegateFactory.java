/*
 * Chooses and instantiates the class-loader delegate for a web module. The name comes from the
 * module's init parameter, else the system property of the same key, else the composite default;
 * short names are expanded into the container package. Failing to load, type-check or construct
 * the class logs a warning and falls back to a new CompositeLoaderDelegate.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;

/**
 * Servlet Class Loader Delegate Factory.
 *
 */
public class ServletClassLoaderDelegateFactory { 

    private static final String SERVLET_CLASS_LOADER_DELEGATE 
	= "com.fensalor.web.ServletClassLoaderDelegate";

    private static final String DEFAULT_DELEGATE 
	= "com.fensalor.web.container.CompositeLoaderDelegate";

    private static Logger log = Logger.getLogger("com.fensalor.web.container.ServletClassLoaderDelegateFactory");

    public static IServletClassLoaderDelegate createDelegate(WebModule webModule)
    {
	String clazzName = 
	    webModule.getInitParameter(SERVLET_CLASS_LOADER_DELEGATE);

	// An empty init parameter counts as absent, while only a null system property leads to the
	// default.
	if (clazzName == null || clazzName.length() == 0) {
	    clazzName = 
		System.getProperty(SERVLET_CLASS_LOADER_DELEGATE);
	}
	
	if (clazzName == null) {
	    clazzName = DEFAULT_DELEGATE;
	}

	// Short names are expanded, so "Composite" becomes
	// "com.fensalor.web.container.CompositeLoaderDelegate".
	if (!clazzName.startsWith("com.fensalor")) {
	    clazzName = "com.fensalor.web.container." + clazzName
		+ "LoaderDelegate";
	}

	// Any name containing "IntegrateLoaderDelegate" is replaced by the default, whether given in
	// short or full form.
	if (clazzName.indexOf("IntegrateLoaderDelegate") >= 0) {
	    clazzName = DEFAULT_DELEGATE;
	}

	Class clazz = null;
	try {
	    clazz = Class.forName(clazzName);
	} catch (ClassNotFoundException e) {
	    log.warning("error occured, use default delegate insted", e);
	    return new CompositeLoaderDelegate();
	}

	if (!IServletClassLoaderDelegate.class.isAssignableFrom(clazz)) {
	    log.warning("the clazz " + clazz.getName() + " is not a instance of IServletClassLoaderDelegate, " +
		"use default delegate insted");

	    return new CompositeLoaderDelegate();
	}
	
	try {
	    // newInstance needs an accessible no-argument constructor; otherwise the exceptions below
	    // lead to the fallback.
	    return (IServletClassLoaderDelegate)clazz.newInstance();
	} catch (InstantiationException e) {
	    log.warning("error occured, use default delegate insted", e);
	} catch (IllegalAccessException e) {
	    log.warning("error occured, use default delegate insted", e);
	}
	
	return new CompositeLoaderDelegate();
    } 
}
