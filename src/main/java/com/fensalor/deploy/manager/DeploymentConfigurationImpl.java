/*
 * Holds the configuration for one deployable module. The module given to the constructor is
 * returned by getDeployableObject, and configuration bean roots are read and removed through a map
 * keyed by descriptor beans. Each stream-based save and restore method throws a
 * ConfigurationException instead of reading or writing data.
 */
package com.fensalor.deploy.manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.spi.DConfigBeanRoot;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.BeanNotFoundException;
import javax.enterprise.deploy.spi.exceptions.ConfigurationException;

public class DeploymentConfigurationImpl implements DeploymentConfiguration {

    private DeployableObject rootModule;
    /**
     * Keyed by DDBean, so lookups depend on the equals and hashCode of the descriptor bean
     * implementation passed in.
     */
    private Map<DDBean, DConfigBeanRoot> childBeans = new HashMap<DDBean, DConfigBeanRoot>();

    public DeploymentConfigurationImpl (DeployableObject m) {
	rootModule = m;
    }


    /**
     * Returns the root bean already mapped to ddBeanRoot, or null when the map has no entry for
     * it.
     */
    public DConfigBeanRoot getDConfigBeanRoot (DDBeanRoot ddBeanRoot)
    throws ConfigurationException {
	DConfigBeanRoot bean = childBeans.get(ddBeanRoot);
	if (bean != null)
	    return bean;

	if (bean != null)
	    childBeans.put(ddBeanRoot, bean);

	return bean;
    }

    
    public void removeDConfigBean(DConfigBeanRoot dcbr)
    throws BeanNotFoundException {
	// Removes by the bean's own DDBean, so a root whose DDBean is not a key is ignored without a
	// BeanNotFoundException.
	childBeans.remove(dcbr.getDDBean());
    }


    public DConfigBeanRoot restoreDConfigBean (InputStream inputStream,
	DDBeanRoot ddBeanRoot) throws ConfigurationException {
	throw new ConfigurationException ("NYI");
    }


    public void saveDConfigBean (OutputStream outputStream,
	DConfigBeanRoot dConfigBeanRoot) throws ConfigurationException {
	throw new ConfigurationException ("NYI");
    }
    
    public void restore (InputStream inputStream) throws ConfigurationException {
	throw new ConfigurationException ("NYI"); 
    }
    
    public void save (OutputStream outputStream) throws ConfigurationException {
	throw new ConfigurationException ("NYI"); 
    }
    
    public DeployableObject getDeployableObject () {
	return rootModule;
    }


}
