package com.fensalor.xml.ws.deploy.runtime;

/**
 * The kind of module whose web service endpoints a WebServiceModule publishes.
 */
public enum WebServiceModuleType {
    EJB, WEB
}
