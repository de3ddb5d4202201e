/*
 * Turns the @WebServlet, @WebFilter and @WebListener annotations on the classes from
 * getSatisfactoryClasses into entries on a WebModule. Each class is routed by the type it
 * implements, and only then is the matching annotation read, so a class without that annotation is
 * ignored. When no component of the same name is registered, a new model is built from the
 * annotation alone. When one exists, the annotation only fills in values that are still null or
 * absent and adds mappings not yet present, so settings already on the module take precedence.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;

import java.util.Arrays;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;

/**
 * 探测并解析Servlet，Filter以及Listener的注解。
 */
public class WebComponentsAnnoDetector extends AbstractWebModuleDetector {

	@Override
	public String[] interestedAnnotations() {
		return new String[] {"javax.servlet.annotation.WebServlet", "javax.servlet.annotation.WebFilter", "javax.servlet.annotation.WebListener"};
	}

	public void discover(WebModule module) {
		for (Class<?> clazz : getSatisfactoryClasses()) {
    		if (isServlet(clazz)) {
    			discoverServletAnnotation(module, clazz);
    		} else if (isFilter(clazz)) {
    			discoverFilterAnnotation(module, clazz);
    		} else if (isListener(clazz)) {
    			discoverListener(module, clazz);
    		}
    	}
	}

	public static boolean isFilter(Class<?> clazz) {
		return Filter.class.isAssignableFrom(clazz);
	}

	public static boolean isServlet(Class<?> clazz) {
		return Servlet.class.isAssignableFrom(clazz);
	}

	/**
	 * A class counts as a listener if it implements any of these eight interfaces, directly or
	 * through a supertype.
	 */
	private static boolean isListener(Class<?> clazz) {
		return ServletContextListener.class.isAssignableFrom(clazz) ||
		ServletContextAttributeListener.class.isAssignableFrom(clazz) ||
		ServletRequestListener.class.isAssignableFrom(clazz) ||
		ServletRequestAttributeListener.class.isAssignableFrom(clazz) ||
		HttpSessionListener.class.isAssignableFrom(clazz) ||
		HttpSessionAttributeListener.class.isAssignableFrom(clazz) ||
		HttpSessionBindingListener.class.isAssignableFrom(clazz) ||
		HttpSessionActivationListener.class.isAssignableFrom(clazz);
	}

	private static void discoverListener(WebModule module, Class<?> clazz) {
		WebListener anno = clazz.getAnnotation(WebListener.class);
		if (anno == null)
			return;

		String listenerClass = clazz.getName();
		// Compares class names, so a listener already added under the same name is not added a
		// second time.
		boolean found = Arrays.asList(module.getListeners()).contains(listenerClass);
		if (!found)
			module.addListener(listenerClass);
	}

	private static void discoverFilterAnnotation(WebModule module, Class<?> clazz) {
    	WebFilter anno = clazz.getAnnotation(WebFilter.class);
		if (anno == null)
			return;
		
		// An empty filterName falls back to the fully qualified class name, which then becomes the
		// key for getFilter and for every mapping built below.
		String name = anno.filterName();
		String filterClass = clazz.getName();
		if (name == null || name.length() == 0)
			name = filterClass;
		String[] patterns;
		String[] value = anno.value();
		String[] urlPatterns = anno.urlPatterns();
		String[] servletNames = anno.servletNames();
		// At least one of the three attributes must be set, and value and urlPatterns may not both
		// be set, while servletNames may be combined with either; for example value {"/a"} with
		// servletNames {"s"} gives one URL mapping and one servlet-name mapping.
		if (value.length == 0 && urlPatterns.length == 0 && servletNames.length == 0)
			throw new IllegalStateException("The urlPatterns, servletNames or the value attribute on the WebFilter annotation MUST be present.");
		if (value.length > 0 && urlPatterns.length > 0)
			throw new IllegalStateException("It is illegal to have both value and urlPatterns attribute used together on the same WebFilter annotation");
		if (value.length > 0)
			patterns = value;
		else
			patterns = urlPatterns;
		FilterModel filter = module.getFilter(name);

		if (filter == null) {
			filter = new FilterModel(module);
			filter.setFilterClass(filterClass);
			filter.setName(name);
			for (WebInitParam initParam : anno.initParams()) {
				if (initParam.name() == null || initParam.name().length() == 0)
					return;
				filter.addInitParameter(initParam.name(), initParam.value());
			}
			filter.setAsyncSupported(anno.asyncSupported());
			module.addFilter(filter);

			// Every mapping created from this annotation shares one dispatcher value built from
			// its dispatcherTypes.
			int dispatches = DispatcherTypeEnumUtil.enums2int(anno.dispatcherTypes());
			for (String pattern : patterns) {
				try {
					// A ScanException from validation is rethrown unchecked, which ends the whole
					// discover pass.
					WebModule.validateUrlPattern(pattern);
				} catch (ScanException e) {
					throw new RuntimeException("WebFilter annotation format error", e);
				}
				FilterMapping mapping = new FilterMapping();
				mapping.setFilterName(name);
				mapping.setUrlPattern(pattern);
				mapping.setDispatcher(dispatches);
				module.addFilterMapping(mapping);
			}
			for (String servletName : servletNames) {
				FilterMapping mapping = new FilterMapping();
				mapping.setFilterName(name);
				mapping.setServletName(servletName);
				mapping.setDispatcher(dispatches);
				module.addFilterMapping(mapping);
			}
		} else {
			// Existing values win: the class, each init parameter and the async flag are taken
			// from the annotation only where the registered filter has none.
			if (filter.getFilterClass() == null)
				filter.setFilterClass(filterClass);
			for (WebInitParam initParam : anno.initParams()) {
				if (initParam.name() == null || initParam.name().length() == 0)
					return;
				if (filter.getInitParameter(initParam.name()) == null)
					filter.addInitParameter(initParam.name(), initParam.value());
			}
			if (filter.getAsyncSupported() == null)
				filter.setAsyncSupported(anno.asyncSupported());

			int dispatches = DispatcherTypeEnumUtil.enums2int(anno.dispatcherTypes());
			for (String pattern : patterns) {
				try {
					WebModule.validateUrlPattern(pattern);
				} catch (ScanException e) {
					throw new RuntimeException("WebFilter annotation format error", e);
				}
				FilterMapping mapping = new FilterMapping();
				mapping.setFilterName(name);
				mapping.setUrlPattern(pattern);
				mapping.setDispatcher(dispatches);
				boolean found = false; 
				// Linear scan using FilterMapping.equals, so a mapping equal to one already on the
				// module is not added again.
				for (FilterMapping fm : module.getFilterMappings()) {
					if (mapping.equals(fm)) {
						found = true;
						break;
					}
				}
				if (!found)
					module.addFilterMapping(mapping);
			}
			for (String servletName : servletNames) {
				FilterMapping mapping = new FilterMapping();
				mapping.setFilterName(name);
				mapping.setServletName(servletName);
				mapping.setDispatcher(dispatches);
				boolean found = false; 
				for (FilterMapping fm : module.getFilterMappings()) {
					if (mapping.equals(fm)) {
						found = true;
						break;
					}
				}
				if (!found)
					module.addFilterMapping(mapping);
			}
		}
	}

	private static void discoverServletAnnotation(WebModule module, Class<?> clazz) {
		WebServlet anno = clazz.getAnnotation(WebServlet.class);
		if (anno == null)
			return;

		String name = anno.name();
		String servletClass = clazz.getName();
		if (name == null || name.length() == 0)
			name = servletClass;
		String[] patterns;
		String[] value = anno.value();
		String[] urlPatterns = anno.urlPatterns();
		// Servlets have no servletNames alternative, so value or urlPatterns must be non-empty.
		if (value.length == 0 && urlPatterns.length == 0)
			throw new IllegalStateException("The urlPatterns or the value attribute on the WebServlet annotation MUST be present.");
		if (value.length > 0 && urlPatterns.length > 0)
			throw new IllegalStateException("It is illegal to have both value and urlPatterns attribute used together on the same WebServlet annotation");
		if (value.length > 0)
			patterns = value;
		else
			patterns = urlPatterns;
		ServletModel servlet = module.getServlet(name);

		if (servlet == null) {
			servlet = new ServletModel(module);
			servlet.setServletClass(servletClass);
			servlet.setName(name);
			servlet.setLoadOnStartup(anno.loadOnStartup());
			for (WebInitParam initParam : anno.initParams()) {
				if (initParam.name() == null || initParam.name().length() == 0)
					return;
				servlet.addInitParameter(initParam.name(), initParam.value());
			}
			servlet.setAsyncSupported(anno.asyncSupported());
			module.addServlet(servlet);
			
			// Patterns are validated and mapped one at a time, so if the second of two patterns
			// fails validation, the first is already mapped when the RuntimeException is thrown.
			try {
				for (String pattern : patterns) {
					WebModule.validateUrlPattern(pattern);
					module.addServletMapping(name, pattern);
				}
			} catch (ScanException e) {
				throw new RuntimeException("WebServlet annotation format error", e);
			}

		} else {
			// A null load-on-startup means none was set, so the annotation value is used; a value
			// that is already present is kept.
			if (servlet.getLoadOnStartup() == null)
				servlet.setLoadOnStartup(anno.loadOnStartup());
			for (WebInitParam initParam : anno.initParams()) {
				if (initParam.name() == null || initParam.name().length() == 0)
					return;
				if (servlet.getInitParameter(initParam.name()) == null)
					servlet.addInitParameter(initParam.name(), initParam.value());
			}
			if (servlet.getAsyncSupported() == null)
				servlet.setAsyncSupported(anno.asyncSupported());

			try {
				// Seeded with the URL patterns already mapped to this servlet and updated as
				// patterns are added, so a pattern that is already mapped, or that appears twice
				// in the annotation, produces only one mapping.
				Set<String> mapped = Utils.<String>newSet();
				for (ServletMapping mappingItem : module.getServletMappings(name))
					mapped.add(mappingItem.getUrlPattern());
				for (String pattern : patterns) {
					WebModule.validateUrlPattern(pattern);
					if (!mapped.contains(pattern)) {
						mapped.add(pattern);
						module.addServletMapping(name, pattern);
					}
				}
				
			} catch (ScanException e) {
				throw new RuntimeException("WebServlet annotation format error", e);
			}
		}
	}

}
