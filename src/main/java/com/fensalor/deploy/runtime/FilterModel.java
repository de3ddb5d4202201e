/*
 * Web component model for servlet filters. The filter-class accessors read and write the component
 * class, and getJ2eeType reports "Filter".
 */
package com.fensalor.deploy.runtime;

import javax.servlet.Filter;

public class FilterModel extends WebComponentModel<Filter> implements FilterModelMBean {
	public FilterModel(WebModule owner) {
		super(owner);
	}
	
	public FilterModel(WebModule owner, FilterModel fm) {
		super(owner, fm);
	}
	
	public FilterModel(WebModule owner, String name, String className) {
		super(owner, name, className);
	}
	
	public String getJ2eeType() {
		return "Filter";
	}
	
	public String getFilterClass() {
		return getComponentClass();
	}
	
	public void setFilterClass(String filterClass) {
		setComponentClass(filterClass);
	}
}
