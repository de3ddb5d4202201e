/*
 * Adapts Weld's servlet services to this application's deployment, so Weld can find the bean
 * archive behind a web request; cleanup holds no state and does nothing.
 */
package com.fensalor.cdi;

import com.fensalor.deploy.runtime.J2EEApplication;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.servlet.api.ServletServices;

public class ServletServicesImpl implements ServletServices {
    private J2EEApplication app = null;
    
    public ServletServicesImpl(J2EEApplication app) {
        this.app = app;
    }

    public BeanDeploymentArchive getBeanDeploymentArchive(ServletContext servletContext) {
        // every servlet context is served by the first archive of the application's deployment
        DeploymentImpl wd = app.getWeldDepolyment();
        // The servletContext argument is not consulted, and a deployment with no archives throws
        // IndexOutOfBoundsException here.
        return wd.getBeanDeploymentArchives().get(0);
    }

    public void cleanup() {
    }
}
