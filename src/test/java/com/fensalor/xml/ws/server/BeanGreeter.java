package com.fensalor.xml.ws.server;

import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

/**
 * An endpoint called through a ContextInvoker, as a stateless bean is: its WebServiceContext is
 * set from outside, as the container's injection sets the bean's.
 */
@WebService(serviceName = "BeanGreeterService", targetNamespace = "urn:fensalor:test")
public class BeanGreeter {

    WebServiceContext context;

    public String greet(String name) {
        return "Hello " + name + " from " + context.getUserPrincipal().getName();
    }
}
