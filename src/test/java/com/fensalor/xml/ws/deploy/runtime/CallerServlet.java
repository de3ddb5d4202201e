/*
 * doGet gets a port from the GreeterClient that the container injects and points it at this
 * module's GreeterService. The address is built from the port and context path on which the
 * request arrived, so the call returns to the same server. The user and password request
 * parameters are passed on as the JAX-WS username and password properties of the call, and the
 * greeting for "caller" is written as plain text.
 */
package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.xml.ws.server.GreeterPort;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceRef;

/**
 * Calls the Greeter endpoint of its own web module through the service the container injects,
 * as the user that the request's parameters name.
 */
public class CallerServlet extends HttpServlet {

    @WebServiceRef
    private GreeterClient service;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The address set in the request context takes the place of the endpoint address that the
        // service would use otherwise.
        GreeterPort port = service.getPort(GreeterPort.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
            "http://localhost:" + req.getLocalPort() + req.getContextPath() + "/GreeterService");
        ((BindingProvider) port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, req.getParameter("user"));
        ((BindingProvider) port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, req.getParameter("password"));
        resp.setContentType("text/plain");
        resp.getWriter().print(port.greet("caller"));
    }
}
