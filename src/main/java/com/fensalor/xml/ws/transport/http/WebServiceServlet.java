package com.fensalor.xml.ws.transport.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fensalor.util.StringManager;
import com.fensalor.xml.ws.server.WebServiceEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

/**
 * The servlet that WebServiceModule puts in a web module for each endpoint. Its init parameter
 * ENDPOINT_KEY names the registered WebServiceEndpoint; every request goes to the runtime's
 * adapter of that endpoint (SOAP over POST, ?wsdl and ?xsd over GET).
 */
public class WebServiceServlet extends HttpServlet {

    public static final String ENDPOINT_KEY = "com.fensalor.xml.ws.endpoint";

    private static StringManager sm = StringManager.getManager();

    private WebServiceEndpoint ep;
    private ServletAdapter adapter;

    public void init() throws ServletException {
        String key = getInitParameter(ENDPOINT_KEY);
        ep = WebServiceEndpoint.lookup(key);
        if (ep == null)
            throw new ServletException(sm.get("NO_ENDPOINT", key));
        adapter = ep.createServletAdapter(getServletContext());
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        adapter.handle(getServletContext(), req, resp);
    }

    /**
     * Releases the runtime endpoint; a servlet started again builds a new one.
     */
    public void destroy() {
        if (ep != null)
            ep.dispose();
    }
}
