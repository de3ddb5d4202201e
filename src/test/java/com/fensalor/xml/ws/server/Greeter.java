package com.fensalor.xml.ws.server;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

/**
 * A POJO endpoint as a WAR would hold it; it answers with the caller's principal.
 */
@WebService(serviceName = "GreeterService", targetNamespace = "urn:fensalor:test")
public class Greeter {

    @Resource
    private WebServiceContext context;

    public String greet(String name) {
        if (name.length() == 0)
            throw new IllegalArgumentException("no name");
        String caller = context.getUserPrincipal() == null
            ? "anonymous" : context.getUserPrincipal().getName();
        return "Hello " + name + " from " + caller;
    }
}
