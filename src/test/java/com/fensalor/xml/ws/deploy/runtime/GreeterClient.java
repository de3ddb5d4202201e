package com.fensalor.xml.ws.deploy.runtime;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

/**
 * The service class a client of Greeter's GreeterService holds, with the WSDL in its module.
 */
@WebServiceClient(name = "GreeterService", targetNamespace = "urn:fensalor:test",
                  wsdlLocation = "WEB-INF/wsdl/greeter.wsdl")
public class GreeterClient extends Service {

    public GreeterClient(URL wsdl, QName name) {
        super(wsdl, name);
    }
}
