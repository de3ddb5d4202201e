package com.fensalor.xml.ws.server;

import javax.jws.WebService;

/**
 * The client's view of Greeter.
 */
@WebService(name = "Greeter", targetNamespace = "urn:fensalor:test")
public interface GreeterPort {
    String greet(String name);
}
