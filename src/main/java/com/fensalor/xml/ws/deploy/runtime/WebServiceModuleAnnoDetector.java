package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.deploy.runtime.AbstractWebModuleDetector;

/**
 * Collects the classes of a web module annotated as JAX-WS endpoints. WebServiceModule.loadWeb
 * reads them back through the module's searcher.
 */
public class WebServiceModuleAnnoDetector extends AbstractWebModuleDetector {

    @Override
    public String[] interestedAnnotations() {
        return new String[] {"javax.jws.WebService", "javax.xml.ws.WebServiceProvider"};
    }
}
