/*
 * Asks the module's EJB module to build an EJB model for each class carrying @Stateless, @Stateful
 * or @Singleton, and adds every non-null result to the web module.
 */
package com.fensalor.deploy.runtime;

/**
 * 探测并解析EJB的注解。
 */
public class WebEjbDetector extends AbstractWebModuleDetector {

	@Override
	public String[] interestedAnnotations() {
		return new String[] {"javax.ejb.Stateless", "javax.ejb.Stateful", "javax.ejb.Singleton"};
	}

	public void discover(WebModule module) {
    	for (Class<?> clazz : getSatisfactoryClasses()) {
    		EJBModel ejb = module.getEJBModule().discoverEJB(clazz);
    		if (ejb != null)
    			module.addEjb(ejb);
    	}
	}

}
