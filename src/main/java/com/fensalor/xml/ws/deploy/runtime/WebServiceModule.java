package com.fensalor.xml.ws.deploy.runtime;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.ws.WebServiceProvider;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ServletMapping;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebModuleSearcher;
import com.fensalor.util.StringManager;
import com.fensalor.xml.ws.WebServiceEjbRegistry;
import com.fensalor.xml.ws.invocation.EjbInvoker;
import com.fensalor.xml.ws.invocation.WebServiceContextImpl;
import com.fensalor.xml.ws.server.WebServiceEndpoint;
import com.fensalor.xml.ws.transport.http.WebServiceServlet;

/**
 * Publishes the JAX-WS endpoints of one module. In a web module, each class annotated
 * @WebService or @WebServiceProvider is served by a WebServiceServlet: a servlet of web.xml whose
 * class is the endpoint keeps its name and mappings, any other endpoint class is mapped to
 * /serviceName. Stateless beans so annotated are marked as web service beans (the EJB generator
 * then makes their web service view), get a WebServiceContextImpl and are called through the
 * container: those of a WAR are served by the WAR, those of an EJB module by the root web module
 * of WebServiceEjbRegistry.
 */
public class WebServiceModule {

    private static StringManager sm = StringManager.getManager();

    private final File moduleFile;
    private final J2EEModule module;

    /**
     * type tells which of loadWeb and loadEjb the caller goes on with.
     */
    public WebServiceModule(File moduleFile, WebServiceModuleType type, J2EEModule module) {
        this.moduleFile = moduleFile;
        this.module = module;
    }

    public void loadWeb(WebModule wm) {
        boolean hasEjb = false;
        Set<String> done = new HashSet<String>();

        // servlets of web.xml that name an endpoint class
        for (ServletModel model : wm.getServletList()) {
            Class clazz = loadClass(wm, model.getServletClass());
            if (clazz == null || !isEndpoint(clazz))
                continue;
            String urlPattern = "/" + WebServiceEndpoint.getServiceName(clazz);
            ServletMapping mapping = wm.getServletMapping(model.getName());
            if (mapping != null)
                urlPattern = mapping.getUrlPattern();
            else
                wm.addServletMapping(model.getName(), urlPattern);
            WebServiceEndpoint ep = new WebServiceEndpoint(getKey(clazz), clazz, urlPattern, null,
                getWsdl(clazz));
            WebServiceEndpoint.register(ep);
            model.setServletClass(WebServiceServlet.class.getName());
            model.setWSEndpointImpl(clazz.getName());
            model.addInitParameter(WebServiceServlet.ENDPOINT_KEY, ep.getKey());
            done.add(clazz.getName());
        }

        // annotated classes found by the scan
        WebModuleSearcher searcher = wm.getWebModuleSearcher();
        if (searcher != null) {
            WebServiceModuleAnnoDetector detector = (WebServiceModuleAnnoDetector)
                searcher.getDetector(WebServiceModuleAnnoDetector.class.getName());
            Set<Class<?>> classes = detector == null ? null : detector.getSatisfactoryClasses();
            if (classes != null) {
                for (Class<?> clazz : classes) {
                    if (!isEndpoint(clazz) || done.contains(clazz.getName()))
                        continue;
                    if (isEjb(clazz)) {
                        hasEjb = true;
                        continue;
                    }
                    WebServiceEndpoint ep = new WebServiceEndpoint(getKey(clazz), clazz,
                        "/" + WebServiceEndpoint.getServiceName(clazz), null, getWsdl(clazz));
                    WebServiceEndpoint.register(ep);
                    WebServiceEjbRegistry.addServlet(wm, ep);
                }
            }
        }

        // stateless beans of the WAR, served by the WAR itself
        if (hasEjb) {
            for (EJBModel model : wm.getEjbList()) {
                WebServiceEndpoint ep = createEjbEndpoint(model);
                if (ep != null)
                    WebServiceEjbRegistry.addServlet(wm, ep);
            }
        }
    }

    public void loadEjb(EJBModule em) {
        for (EJBModel model : em.getEjbList()) {
            WebServiceEndpoint ep = createEjbEndpoint(model);
            if (ep != null)
                WebServiceEjbRegistry.getRegistry().addEndpoint(ep);
        }
    }

    /**
     * For a stateless bean whose class is an endpoint: marks it as a web service bean, gives it
     * its WebServiceContext and registers an endpoint calling it through the container. Returns
     * null for any other bean.
     */
    private WebServiceEndpoint createEjbEndpoint(EJBModel model) {
        if (!model.isSession() || !((SessionBeanModel)model).isStateless())
            return null;
        Class clazz = model.getEjbClass();
        if (clazz == null || !isEndpoint(clazz))
            return null;
        model.setWebServiceEJB(true);
        WebServiceContextImpl ctx = new WebServiceContextImpl();
        model.setWebServiceContext(ctx);
        WebServiceEndpoint ep = new WebServiceEndpoint(getKey(clazz), clazz,
            "/" + WebServiceEndpoint.getServiceName(clazz), new EjbInvoker(model, ctx),
            getWsdl(clazz));
        WebServiceEndpoint.register(ep);
        return ep;
    }

    private String getKey(Class clazz) {
        return moduleFile.getPath() + "!" + clazz.getName();
    }

    /**
     * The WSDL named by wsdlLocation, looked up in the module directory and then through the
     * class's loader; null when none is named or found (the WSDL is then generated).
     */
    private URL getWsdl(Class clazz) {
        String location = WebServiceEndpoint.getWsdlLocation(clazz);
        if (location == null)
            return null;
        File f = new File(moduleFile, location);
        if (f.isFile()) {
            try {
                return f.toURI().toURL();
            } catch (MalformedURLException ex) {
                // falls through to the class loader
            }
        }
        URL url = clazz.getClassLoader().getResource(location);
        if (url == null && module.getApplication() != null)
            module.getApplication().getLogger().warning(sm.get("WSDL_NOT_FOUND", location, clazz.getName()));
        return url;
    }

    private static boolean isEndpoint(Class clazz) {
        if (clazz.isInterface() || java.lang.reflect.Modifier.isAbstract(clazz.getModifiers()))
            return false;
        return clazz.isAnnotationPresent(WebService.class)
            || clazz.isAnnotationPresent(WebServiceProvider.class);
    }

    private static boolean isEjb(Class clazz) {
        return clazz.isAnnotationPresent(javax.ejb.Stateless.class)
            || clazz.isAnnotationPresent(javax.ejb.Stateful.class)
            || clazz.isAnnotationPresent(javax.ejb.Singleton.class);
    }

    private static Class loadClass(WebModule wm, String className) {
        if (className == null || wm.getClassLoader() == null)
            return null;
        try {
            return wm.getClassLoader().loadClass(className);
        } catch (Throwable t) {
            return null;
        }
    }
}
