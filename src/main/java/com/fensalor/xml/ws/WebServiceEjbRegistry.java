package com.fensalor.xml.ws;

import java.util.List;

import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.Utils;
import com.fensalor.xml.ws.server.WebServiceEndpoint;
import com.fensalor.xml.ws.transport.http.WebServiceServlet;

/**
 * The web module that serves the endpoints of stateless beans deployed in EJB modules: the WAR
 * whose display name is "public_html". Endpoints registered before that module is known wait
 * here and are put into it when it is set.
 */
public class WebServiceEjbRegistry {

    private static final WebServiceEjbRegistry registry = new WebServiceEjbRegistry();

    private WebModule webModule;
    private List<WebServiceEndpoint> pending = Utils.newList();

    public static WebServiceEjbRegistry getRegistry() {
        return registry;
    }

    public synchronized void setWebModule(WebModule module) {
        this.webModule = module;
        for (WebServiceEndpoint ep : pending)
            addServlet(module, ep);
        pending.clear();
    }

    /**
     * Serves ep from the root web module, now or as soon as it is set.
     */
    public synchronized void addEndpoint(WebServiceEndpoint ep) {
        if (webModule != null)
            addServlet(webModule, ep);
        else
            pending.add(ep);
    }

    /**
     * Adds to module a WebServiceServlet for ep, named by the endpoint class and mapped to the
     * endpoint's URL pattern.
     */
    public static void addServlet(WebModule module, WebServiceEndpoint ep) {
        String name = ep.getImplClass().getName();
        ServletModel sm = new ServletModel(module, name,
            WebServiceServlet.class.getName(), name);
        sm.addInitParameter(WebServiceServlet.ENDPOINT_KEY, ep.getKey());
        module.addServlet(sm);
        module.addServletMapping(name, ep.getUrlPattern());
    }
}
