/*
 * Implements the servlet FilterRegistration on top of a FilterModel and the container's web
 * module. Each add method calls checkContextInitialized, rejects null or empty input, and builds
 * one FilterMapping per servlet name or URL pattern. The get methods scan all of the module's
 * mappings for this filter's name.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

public class FilterRegistrationImpl extends RegistrationImpl implements FilterRegistration {
	protected FilterModel filterModel;

	public FilterRegistrationImpl(FilterModel model, WebContainer webContainer) {
		super(model, webContainer);
		this.filterModel = model;
	}

	public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... servletNames) {
		webContainer.checkContextInitialized();
		// Duplicate names are not filtered; each one becomes its own mapping.
		if (servletNames == null || servletNames.length == 0)
			throw new IllegalArgumentException("servletNames is null or empty");
		for (String servletName : servletNames) {
			FilterMapping fm = new FilterMapping();
			fm.setServletName(servletName);
			addMapping(fm, dispatcherTypes, isMatchAfter);
		}
	}

	public Collection<String> getServletNameMappings() {
		List<String> mappings = Utils.newList();
		String filterName = getName();
		for (FilterMapping fm : webContainer.getWebModule().getAllFilterMappings()) {
			// Mappings keyed by servlet name are separated from URL-pattern mappings by which of
			// the two fields is non-null.
			if (fm.getFilterName().equals(filterName) && fm.getServletName() != null)
				mappings.add(fm.getServletName());
		}
		return mappings;
	}

	public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns) {
		webContainer.checkContextInitialized();
		if (urlPatterns == null || urlPatterns.length == 0)
			throw new IllegalArgumentException("urlPatterns is null or empty");
		for (String urlPattern : urlPatterns) {
			FilterMapping fm = new FilterMapping();
			fm.setUrlPattern(urlPattern);
			addMapping(fm, dispatcherTypes, isMatchAfter);
		}
	}

	public Collection<String> getUrlPatternMappings() {
		List<String> mappings = Utils.newList();
		String filterName = getName();
		for (FilterMapping fm : webContainer.getWebModule().getAllFilterMappings()) {
			if (fm.getFilterName().equals(filterName) && fm.getUrlPattern() != null)
				mappings.add(fm.getUrlPattern());
		}
		return mappings;
	}

	private void addMapping(FilterMapping fm, EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter) {
		fm.setFilterName(getName());
		// A null dispatcher set means REQUEST only. If the conversion yields 0, setDispatcher also
		// turns it into REQUEST.
		if (dispatcherTypes == null)
			dispatcherTypes = EnumSet.of(DispatcherType.REQUEST);
		int dispatcher = DispatcherTypeEnumUtil.enumSet2int(dispatcherTypes);
		fm.setDispatcher(dispatcher);
		// isMatchAfter chooses which of the module's two mapping lists gets the mapping: after or
		// before.
		if (isMatchAfter)
			webContainer.getWebModule().addAfterFilterMapping(fm);
		else
			webContainer.getWebModule().addBeforeFilterMapping(fm);
	}
}
