/*
 * Management view of a filter model that adds its class name.
 */
package com.fensalor.deploy.runtime;

public interface FilterModelMBean extends WebComponentModelMBean {
	String getFilterClass();
}
