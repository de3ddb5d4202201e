/*
 * Describes one filter mapping: the filter name, a URL pattern or a servlet name, and a bitmask of
 * dispatcher flags.
 */
package com.fensalor.deploy.runtime;

public class FilterMapping {
	/**
	 * Flags are distinct bits that are ORed together; for example, FORWARD|INCLUDE is 0x5.
	 */
	public static final int FORWARD = 0x1;
	public static final int REQUEST = 0x2;
	public static final int INCLUDE = 0x4;
	public static final int ERROR = 0x8;
	public static final int ASYNC = 0x10;
	
	private String filterName;
	private String urlPattern;
	private String servletName;
	private int dispatcher = REQUEST;

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public int getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(int dispatchers) {
		// A mask of 0 is turned into REQUEST, so a mapping always has at least one dispatcher.
		if (dispatchers == 0)
			dispatchers = REQUEST;
		this.dispatcher = dispatchers;
	}
	
	/**
	 * Compares filter name, URL pattern and servlet name, treating null patterns and null servlet
	 * names as equal to each other; the dispatcher mask is not compared. filterName must be set on
	 * this object.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FilterMapping))
			return false;
		FilterMapping fm = (FilterMapping) obj;
		if (!filterName.equals(fm.filterName))
			return false;
		if (urlPattern == null) {
			if (fm.urlPattern != null)
				return false;
		} else if (!urlPattern.equals(fm.urlPattern))
			return false;
		if (servletName == null) {
			if (fm.servletName != null)
				return false;
		} else if (!servletName.equals(fm.servletName))
			return false;
		return true;
	}
}
