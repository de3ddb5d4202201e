/*
 * Wraps a Filter as a container-managed component that is also the filter's own FilterConfig, so
 * init receives this object and getServletContext returns the owning container. doFilter gets the
 * instance from the base class and delegates to it. On UnavailableException it passes the
 * exception's message, permanence and seconds to setUnavailable and then rethrows. In
 * single-thread-model mode the borrowed instance is handed back in a finally block.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterModel;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

public class FilterComponent extends WebComponent<Filter> implements
		FilterConfig {
	

	FilterComponent(WebContainer wc, FilterModel fm)throws ServletException {
		super(wc, fm, Filter.class);
	}

	public String getFilterName() {
		return getName();
	}

	public ServletContext getServletContext() {
		return getContainer();
	}

	protected void initializeComponent(Filter instance)throws ServletException {
		instance.init(this);
	}

	protected void destroyComponent(Filter instance) {
		instance.destroy();
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws ServletException, IOException {
		// A single-thread-model instance is borrowed from getComponent, so it must reach
		// releaseComponent even when doFilter throws.
		if (isSingleThreadModel()) {
			Filter filter = getComponent();
			try {
				filter.doFilter(req, resp, chain);
			} 
			catch (UnavailableException ex) {
				// Records the failure on this component before rethrowing, so the caller still
				// sees the original exception.
				setUnavailable(ex.getMessage(), ex.isPermanent(), ex.getUnavailableSeconds());
				throw ex;
			} finally {
				releaseComponent(filter);
			}
		} 
		else {
			try {
				getComponent().doFilter(req, resp, chain);
			} 
			catch (UnavailableException ex) {
				setUnavailable(ex.getMessage(), ex.isPermanent(), ex.getUnavailableSeconds());
				throw ex;
			}
		}
	}
}
