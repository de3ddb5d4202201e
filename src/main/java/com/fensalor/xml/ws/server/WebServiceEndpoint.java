package com.fensalor.xml.ws.server;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceProvider;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

/**
 * One JAX-WS endpoint of a module: the annotated class, the URL pattern it is published under in
 * its web module, and how a call reaches the implementation (a POJO instance kept by the runtime,
 * or a given invoker, e.g. into an EJB container). The runtime endpoint is built from the
 * annotations on first use. Endpoints are registered under a key, which the servlet that serves
 * them gets as an init parameter.
 */
public class WebServiceEndpoint {

    private static final Map<String, WebServiceEndpoint> endpoints =
        new HashMap<String, WebServiceEndpoint>();

    /**
     * The container the runtime sees: it keeps the endpoints bound to an adapter (the Module the
     * servlet transport asks for).
     */
    private static class ModuleContainer extends Container {
        private final Module module = new Module() {
            private final List<BoundEndpoint> bound = new ArrayList<BoundEndpoint>();

            public List<BoundEndpoint> getBoundEndpoints() {
                return bound;
            }
        };

        public <S> S getSPI(Class<S> spiType) {
            if (spiType == Module.class)
                return spiType.cast(module);
            return super.getSPI(spiType);
        }
    }

    private final String key;
    private final Class implClass;
    private final String urlPattern;
    private final Invoker invoker;
    private final URL wsdl;
    private WSEndpoint endpoint;

    /**
     * invoker may be null: then the runtime keeps one instance of implClass and injects its
     * WebServiceContext. wsdl may be null: then the WSDL is generated from the annotations.
     */
    public WebServiceEndpoint(String key, Class implClass, String urlPattern, Invoker invoker, URL wsdl) {
        this.key = key;
        this.implClass = implClass;
        this.urlPattern = urlPattern;
        this.invoker = invoker;
        this.wsdl = wsdl;
    }

    public static void register(WebServiceEndpoint ep) {
        synchronized (endpoints) {
            endpoints.put(ep.getKey(), ep);
        }
    }

    public static WebServiceEndpoint lookup(String key) {
        synchronized (endpoints) {
            return endpoints.get(key);
        }
    }

    /**
     * The service name of an endpoint class: serviceName of its @WebService or
     * @WebServiceProvider, else the simple class name followed by "Service".
     */
    public static String getServiceName(Class clazz) {
        String name = null;
        WebService ws = (WebService)clazz.getAnnotation(WebService.class);
        if (ws != null) {
            name = ws.serviceName();
        } else {
            WebServiceProvider wsp = (WebServiceProvider)clazz.getAnnotation(WebServiceProvider.class);
            if (wsp != null)
                name = wsp.serviceName();
        }
        if (name == null || name.length() == 0)
            name = clazz.getSimpleName() + "Service";
        return name;
    }

    /**
     * The wsdlLocation of an endpoint class, or null when it names none.
     */
    public static String getWsdlLocation(Class clazz) {
        String location = null;
        WebService ws = (WebService)clazz.getAnnotation(WebService.class);
        if (ws != null) {
            location = ws.wsdlLocation();
        } else {
            WebServiceProvider wsp = (WebServiceProvider)clazz.getAnnotation(WebServiceProvider.class);
            if (wsp != null)
                location = wsp.wsdlLocation();
        }
        if (location == null || location.length() == 0)
            return null;
        return location;
    }

    public String getKey() {
        return key;
    }

    public Class getImplClass() {
        return implClass;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * Builds the runtime endpoint on the first call, with the implementation class's loader as
     * the thread's context loader.
     */
    @SuppressWarnings("unchecked")
    public synchronized WSEndpoint getEndpoint() {
        if (endpoint == null) {
            Thread t = Thread.currentThread();
            ClassLoader cl = t.getContextClassLoader();
            t.setContextClassLoader(implClass.getClassLoader());
            try {
                Invoker inv = invoker;
                if (inv == null)
                    inv = InstanceResolver.createDefault(implClass).createInvoker();
                WSBinding binding = BindingID.parse(implClass).createBinding();
                SDDocumentSource primary = null;
                if (wsdl != null)
                    primary = SDDocumentSource.create(wsdl);
                endpoint = WSEndpoint.create(implClass, true, inv, null, null,
                    new ModuleContainer(), binding, primary, null, null, false);
            } finally {
                t.setContextClassLoader(cl);
            }
        }
        return endpoint;
    }

    /**
     * An adapter serving this endpoint to servlet requests (SOAP calls, ?wsdl and the status
     * page) under the URL pattern.
     */
    public ServletAdapter createServletAdapter(ServletContext context) {
        ServletAdapterList list = new ServletAdapterList(context);
        return list.createAdapter(implClass.getName(), urlPattern, getEndpoint());
    }

    public synchronized void dispose() {
        if (endpoint != null) {
            endpoint.dispose();
            endpoint = null;
        }
    }
}
