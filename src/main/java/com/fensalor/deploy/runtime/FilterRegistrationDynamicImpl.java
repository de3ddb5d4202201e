/*
 * Adds setAsyncSupported to a filter registration; like the other mutators, it first calls
 * checkContextInitialized and then stores the flag on the model.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.web.container.WebContainer;

import javax.servlet.FilterRegistration;

public class FilterRegistrationDynamicImpl extends FilterRegistrationImpl implements FilterRegistration.Dynamic {
	public FilterRegistrationDynamicImpl(FilterModel model, WebContainer webContainer) {
		super(model, webContainer);
	}

	public void setAsyncSupported(boolean isAsyncSupported) {
		webContainer.checkContextInitialized();
		model.setAsyncSupported(isAsyncSupported);
	}
}
