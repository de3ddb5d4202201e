/*
 * Scans the compiled classes of an exploded web module for this package's Servlet, Filter and
 * Listener annotations and registers what they describe with the WebModule. visiteAnnotation walks
 * WEB-INF/classes recursively and turns each .class path into a class name. That name is loaded
 * through the module's class loader and passed to discoverClass, which checks for a servlet, then
 * a filter, then a listener, and handles only the first kind that matches. A servlet or filter
 * that already exists by name or by class, and a listener already listed, is not added again.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.deploy.runtime.annotation.InitParameter;
import com.fensalor.deploy.runtime.annotation.Listener;
import com.fensalor.xml.reader.ScanException;

import java.io.File;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;

/**
 * Servlet/Filter/Listener该注解处理器，可以处理实现了特定接口的注解.
 * 
 */
public class FensalorDefineAnnotationProcessor{

	/**
	 * 扫描WebModule中的注解
	 * @param mod
	 */
	void visiteAnnotation(WebModule mod){
		File f = mod.getSourceFile();
		// A module whose source is not a directory, such as a packed archive, is not scanned at
		// all.
		if(!f.isDirectory()) return;
		f = new File(f,"WEB-INF"+File.separator+"classes");
		if(f.isDirectory()){
			// The classes root path is passed unchanged through the recursion so that each name
			// keeps its full package path.
			loadWebModule(mod, f, f.getPath());
		}
	}
	
	private void loadWebModule(WebModule mod, File f, String rd){
		File[] fs = f.listFiles();
		if(fs == null) return;
		for (int i = 0; i < fs.length; i++) {
			File f1 = fs[i];
			if(f1.isDirectory()){
				loadWebModule(mod, f1, rd);
			} else {
				String fn = f1.getName();
				if (fn.endsWith(".class")) 
				{
					String s = f1.getPath();
					// For example, with rd "/app/WEB-INF/classes" and the file
					// "/app/WEB-INF/classes/com/x/A.class", the prefix and separator are cut,
					// ".class" (6 characters) is dropped, and "com/x/A" becomes "com.x.A".
					discoverClass(mod, s.substring(rd.length()+1,s.length()-6).replace(
							File.separatorChar, '.'));
				}
			}
		}
	}
	static void discoverClass(WebModule wm, String className)
	{
		Class cz;
		try
		{
			// Any failure to load, including linkage errors, is swallowed and the class is
			// skipped.
			cz = wm.getClassLoader().loadClass(className);
		} catch (Throwable e)
		{
			//Ignore
			return;
		}
		discoverClass(wm, cz);
	}
	
	/**
	 * 对于一个Class,检测是否有Servlet/Filter/Listener对于的注解.
	 * @param wm
	 * @param cz
	 */
	public static boolean discoverClass(WebModule wm,Class<?> cz){
		if(cz == null) return false;
		// A class that implements both Servlet and Filter is treated only as a servlet, and
		// listener interfaces are checked only when it is neither.
		if(isServlet(cz)){
			discoverServletAnnotation(wm, cz);
			return true;
		}
		if(isFilter(cz)){
			discoverFilterAnnotation(wm,cz);
			return true;
		}
		if(isListener(cz)){
			discoverListener(wm, cz);
			return true;
		}
		return false;
	}
	
	public static boolean isFilter(Class<?> cz){
		if(!Filter.class.isAssignableFrom(cz)) return false;
		return true;
	}
	
	public static boolean isServlet(Class<?> cz){
		if(!Servlet.class.isAssignableFrom(cz)) return false;
		return true;
	}
	
	private static void discoverListener(WebModule wm,Class<?> cz){
		Listener l = cz.getAnnotation(Listener.class);
		if(l == null) return;
		String lname = cz.getName();
		// Listeners are registered by class name, and only if that name is not already in the
		// module's list.
		if(!Arrays.asList(wm.getListeners()).contains(lname)){
			wm.addListener(lname);
		}
	}
	
	public static boolean isListener(Class<?> cz){
		if(ServletContextListener.class.isAssignableFrom(cz)) return true;
		if(ServletContextAttributeListener.class.isAssignableFrom(cz)) return true;
		if(HttpSessionListener.class.isAssignableFrom(cz)) return true;
		if(HttpSessionAttributeListener.class.isAssignableFrom(cz)) return true;
		if(HttpSessionBindingListener.class.isAssignableFrom(cz)) return true;
		if(HttpSessionActivationListener.class.isAssignableFrom(cz)) return true;
		if(ServletRequestListener.class.isAssignableFrom(cz)) return true;
		if(ServletRequestAttributeListener.class.isAssignableFrom(cz)) return true;
		return false;
	}
	
	/**
	 * 搜集 Filter 上的 @Filter 注解
	 * 
	 * @param wm
	 * @param cz
	 */
	private static void discoverFilterAnnotation(WebModule wm, Class<?> cz)
	{
		com.fensalor.deploy.runtime.annotation.Filter anno = cz
				.getAnnotation(com.fensalor.deploy.runtime.annotation.Filter.class);
		if (anno == null)
		{
			return;
		}
		String fname = anno.name();
		// A filter annotation without a name is ignored entirely.
		if (fname == null || fname.length() == 0)
		{
			return;
		}
		String fclass = cz.getName();
		if (wm.getFilter(fname) != null
				|| wm.getFilterByClassName(fclass) != null)
		{
			return;
		}
		FilterModel bean = new FilterModel(wm);
		bean.setFilterClass(fclass);
		bean.setName(fname);
		// An init parameter with an empty name returns before addFilter, so the whole filter is
		// dropped.
		for (InitParameter ip : anno.initParameters())
		{
			if (ip.name() == null || ip.name().length() == 0)
			{
				return;
			}
			bean.addInitParameter(ip.name(), ip.value());
		}
		// The filter is added before its mappings. An invalid URL pattern therefore returns with
		// the filter and its earlier pattern mappings kept, but skips the remaining patterns and
		// all servlet-name mappings.
		wm.addFilter(bean);
		// A single dispatcher value is shared by every mapping created from this annotation.
		int dps = anno.dispatcher();
		for (String up : anno.urlPatterns())
		{
			try
			{
				WebModule.validateUrlPattern(up);
			} catch (ScanException e)
			{
				return;
			}
			FilterMapping fmapping = new FilterMapping();
			fmapping.setFilterName(fname);
			fmapping.setUrlPattern(up);
			fmapping.setDispatcher(dps);
			wm.addFilterMapping(fmapping);
		}
		for (String sname : anno.servletNames())
		{
			FilterMapping fmapping = new FilterMapping();
			fmapping.setFilterName(fname);
			fmapping.setServletName(sname);
			fmapping.setDispatcher(dps);
			wm.addFilterMapping(fmapping);
		}
	}
	
	private static void discoverServletAnnotation(WebModule wm, Class<?> cz){
		com.fensalor.deploy.runtime.annotation.Servlet anno = 
			cz.getAnnotation(com.fensalor.deploy.runtime.annotation.Servlet.class);
		if(anno == null) return;
		String sname = anno.name();
		String urlPattern = anno.urlPattern();
		if(sname == null || sname.length()==0) return;
		// A servlet is registered only if it has both a name and its single URL pattern, and only
		// if that pattern passes validation.
		if(urlPattern == null || urlPattern.length()==0) return;
        try{
        	WebModule.validateUrlPattern(urlPattern);
        }catch(ScanException e){
        	return;
        }
        String sclass = cz.getName();
        if(wm.getServlet(sname) != null 
        		|| wm.getServletByClassName(sclass) != null)
        	return;
        ServletModel bean = new ServletModel(wm);
        bean.setServletClass(sclass);
        bean.setName(sname);
        bean.setLoadOnStartup(anno.loadOnStartup());
        for(InitParameter ip : anno.initParameters()){
        	// An empty init-parameter name returns before addServlet, so neither the servlet nor
        	// its mapping is registered.
        	if(ip.name() == null || ip.name().length()==0) return;
        	bean.addInitParameter(ip.name(), ip.value());
        }
        wm.addServlet(bean);
        // The mapping is added after the servlet so that it refers to a name the module now holds.
        wm.addServletMapping(sname, urlPattern);
	}

}
