/*
 * Declares the operations a servlet class loader hands off to a delegate: setup against a parent
 * loader, a grandparent loader and a web module, adding URLs, files and class bytes, class,
 * package and resource lookup, reload checks and recreation, invalidation, and access to the JSP
 * loader.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public interface IServletClassLoaderDelegate {

    DynamicClassLoader getClassesLoader(); 
    
    void initialize(ServletClassLoader parent, ClassLoader gparent, WebModule wm, URL url) throws IOException;

	void addURL(URL url);

	void addFile(File file);

	/**
	 * The two addClass overloads differ only in whether a ProtectionDomain goes with the class
	 * bytes.
	 */
	Class<?> addClass(String name, byte[] b);

	Class<?> addClass(String name, byte[] b, ProtectionDomain pd);

	String getClassPath();

	File[] getJarFiles();

	Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException;

	Class<?> loadClass(String name) throws ClassNotFoundException;

	URL getResource(String name);

	Enumeration<URL> getResources(String name) throws IOException;

	boolean shouldReload();

	void recreate();

	void setBasePath(File f);

	boolean isLoadedClass(Class<?> c);

	ReloadableClassLoader getJspLoader();

	void invalidate();

	void setPreferWar(boolean b);

	void setId(String id);

	Package getPackage(String name);

	URL[] getURLs();
}
