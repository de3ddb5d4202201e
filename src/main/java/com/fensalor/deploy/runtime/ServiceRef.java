/*
 * Builds a web service reference from a service-ref element (readXml) and from server settings
 * (readConfig, writeConfig, override), then turns it into an object in one of two ways. When
 * isResolved() holds, getObject binds a Reference that carries the JNDI name, and
 * getInjectedObject defers to the superclass. Otherwise getObject binds a Reference for
 * ServiceObjectFactory, and both that factory and getInjectedObject call createService with the
 * interface, ref type, WSDL URL, QName and handler chains. createService attaches a ChainResolver,
 * which filters the chains for each port and creates new handler instances. The wsdlOverride set
 * by readConfig or override takes precedence over the descriptor's wsdl-file in every WSDL lookup.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.http.HTTPBinding;
import javax.xml.ws.soap.SOAPBinding;

/**
 * A web service reference (service-ref, or @WebServiceRef). Unless a JNDI name is configured for
 * it, the reference stands for a JAX-WS service (or port) that is created from the service
 * interface, the WSDL file and the service QName when it is looked up or injected.
 */
public class ServiceRef extends NamedObject
{
    /**
     * Class name that createService loads; when it is null and the reference is not resolved,
     * getObject returns null.
     */
    private String serviceInterface;
    /**
     * When set, it also becomes the reference type (see readXml); a value other than
     * serviceInterface that is not a Service subtype makes createService return a port.
     */
    private String serviceRefType;
    private String wsdlFileName;
    /**
     * Set only by readConfig or override; getWsdlURL prefers it to wsdlFileName, and writeConfig
     * writes it back.
     */
    private String wsdlOverride;
    private QName serviceQName;
    /**
     * Filled by readXml; getObject exposes this list itself through a non-string RefAddr, not a
     * text form.
     */
    private List<HandlerChain> handlerChains = Utils.newList();

    public ServiceRef() {}

    public ServiceRef(String name, String type) {
        super(name, type);
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceRefType() {
        return serviceRefType;
    }

    public void setServiceRefType(String serviceRefType) {
        this.serviceRefType = serviceRefType;
    }

    public String getWsdlFileName() {
        return wsdlFileName;
    }

    public void setWsdlFileName(String wsdlFileName) {
        this.wsdlFileName = wsdlFileName;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public void setServiceQName(QName serviceQName) {
        this.serviceQName = serviceQName;
    }

    /**
     * A configured JNDI name binds a reference to that name. Otherwise the service is created on
     * lookup by {@link ServiceObjectFactory} in the context class loader.
     */
    public Object getObject() {
        // The JNDI name goes into a "url" address handled by RefObjectFactory; none of the service
        // data is bound in this case.
        if (isResolved()) {
            return new Reference(getType(),
                                 new StringRefAddr("url", getJndiName()),
                                 RefObjectFactory.class.getName(), null);
        }
        if (serviceInterface == null)
            return null;
        // Each optional value is added only when present; ServiceObjectFactory.content reads an
        // absent address as null.
        Reference ref = new Reference(getType(), ServiceObjectFactory.class.getName(), null);
        ref.add(new StringRefAddr("service-interface", serviceInterface));
        if (serviceRefType != null)
            ref.add(new StringRefAddr("service-ref-type", serviceRefType));
        // The WSDL location is resolved against the module at bind time and stored as text;
        // ServiceObjectFactory parses it again with new URL.
        URL wsdl = getWsdlURL();
        if (wsdl != null)
            ref.add(new StringRefAddr("wsdl-location", wsdl.toString()));
        if (serviceQName != null)
            ref.add(new StringRefAddr("service-qname", serviceQName.toString()));
        if (!handlerChains.isEmpty())
            ref.add(new RefAddr("handler-chains") {
                public Object getContent() { return handlerChains; }
            });
        return ref;
    }

    public Object getInjectedObject(Object instance) throws Exception {
        if (isResolved())
            return super.getInjectedObject(instance);
        // The owner module's class loader is used for loading the interface and handlers, with the
        // context class loader as a fallback when there is no owner or it has none.
        ClassLoader loader = (owner != null) ? owner.getClassLoader() : null;
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        // Injection does not go through JNDI: it builds the service directly with the same
        // createService that the factory uses.
        return createService(loader, serviceInterface, serviceRefType, getWsdlURL(),
                             serviceQName, handlerChains);
    }

    /**
     * The WSDL location: the configured override, else the wsdl-file of the descriptor, taken
     * as a URL or as a path in the module.
     */
    private URL getWsdlURL() {
        // An empty string counts as no location, so null is returned and the service is created
        // without a WSDL.
        String location = (wsdlOverride != null) ? wsdlOverride : wsdlFileName;
        if (location == null || location.length() == 0)
            return null;
        try {
            // A location with a scheme, such as "file:/x.wsdl", is used as it stands; one without,
            // such as "META-INF/wsdl/a.wsdl", throws MalformedURLException and falls through to
            // the module lookup.
            return new URL(location);
        } catch (MalformedURLException e) {
            // a path in the module
        }
        if (owner == null)
            return null;
        try {
            // One leading slash is removed and then put back only for a web module:
            // "/META-INF/wsdl/a.wsdl" is looked up as "META-INF/wsdl/a.wsdl" in other modules,
            // while "WEB-INF/wsdl/a.wsdl" becomes "/WEB-INF/wsdl/a.wsdl" in a web module.
            String path = location.startsWith("/") ? location.substring(1) : location;
            // a web module's resource paths start with "/"
            return owner.getResource(owner instanceof WebModule ? "/" + path : path);
        } catch (MalformedURLException e) {
            // A resource path that cannot form a URL is treated the same as having no WSDL.
            return null;
        }
    }

    /**
     * Creates the service: a generated service class is instantiated, the plain Service
     * interface is created through Service.create. A service-ref-type other than the service
     * interface asks for a port of that type.
     */
    static Object createService(ClassLoader loader, String serviceInterface,
                                String serviceRefType, URL wsdl, QName qname,
                                List<HandlerChain> chains) throws Exception {
        // The class is loaded and initialized through the given loader; a ClassNotFoundException
        // reaches the caller.
        Class<?> si = Class.forName(serviceInterface, true, loader);
        Service service;
        // For a Service subclass the (URL, QName) constructor is used only when both values are
        // known, else the no-argument one; Service itself, or a class that is not a Service
        // subtype, goes to Service.create.
        if (si != Service.class && Service.class.isAssignableFrom(si)) {
            if (wsdl != null && qname != null) {
                Constructor<?> c = si.getConstructor(URL.class, QName.class);
                service = (Service)c.newInstance(wsdl, qname);
            } else {
                service = (Service)si.newInstance();
            }
        } else {
            service = Service.create(wsdl, qname);
        }
        // A resolver is installed only when there is at least one chain, so an empty list leaves
        // the service's default resolver in place.
        if (chains != null && !chains.isEmpty())
            service.setHandlerResolver(new ChainResolver(chains, loader));
        // For example, interface "a.FooService" with ref type "a.FooPort" yields getPort(FooPort);
        // a ref type equal to the interface, or one that is itself a Service subtype, yields the
        // service.
        if (serviceRefType != null && !serviceRefType.equals(serviceInterface)) {
            Class<?> portType = Class.forName(serviceRefType, true, loader);
            if (!Service.class.isAssignableFrom(portType))
                return service.getPort(portType);
        }
        return service;
    }

    public void override(NamedObject ref) {
        super.override(ref);
        // An existing wsdlOverride is replaced only by a non-null one; a ref without an override
        // keeps the current value.
        if (ref instanceof ServiceRef && ((ServiceRef)ref).wsdlOverride != null)
            this.wsdlOverride = ((ServiceRef)ref).wsdlOverride;
    }

    public void readXml(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT service-ref (description*, display-name*, icon*, service-ref-name,
        //      service-interface, service-ref-type?, wsdl-file?, jaxrpc-mapping-file?,
        //      service-qname?, port-component-ref*, (handler* | handler-chains?),
        //      mapped-name?, injection-target*, lookup-name?)>
        xr.takeStart("service-ref");
        // The reads follow the element order of the DTD above; each peekLeaf handles an optional
        // element and yields null when it is absent.
        Descriptor.skipDesciptionGroup(xr);
        this.name = xr.takeLeaf("service-ref-name");
        this.serviceInterface = xr.takeLeaf("service-interface");
        this.serviceRefType = xr.peekLeaf("service-ref-type");
        // The type stored here is the class name used for the Reference that getObject builds.
        this.type = (serviceRefType != null) ? serviceRefType : serviceInterface;
        this.wsdlFileName = xr.peekLeaf("wsdl-file");
        // The mapping file is read only to move past it; its value is discarded.
        xr.peekLeaf("jaxrpc-mapping-file");
        String qname = xr.peekLeaf("service-qname");
        if (qname != null)
            this.serviceQName = QName.valueOf(qname);
        while (xr.atStart("port-component-ref"))
            xr.skipBranch();
        // Bare handler elements are gathered into a single chain with no filter, which
        // ChainResolver.matches applies to every port.
        if (xr.atStart("handler")) {
            HandlerChain chain = new HandlerChain();
            while (xr.atStart("handler"))
                chain.addHander(readHandler(xr));
            handlerChains.add(chain);
        } else if (xr.atStart("handler-chains")) {
            xr.takeStart("handler-chains");
            while (xr.atStart("handler-chain"))
                handlerChains.add(readHandlerChain(xr));
            xr.takeEnd("handler-chains");
        }
        readInjections(xr);
        xr.takeEnd("service-ref");
    }

    private static HandlerChain readHandlerChain(XmlReader xr)
        throws IOException, ScanException
    {
        // <!ELEMENT handler-chain ((service-name-pattern | port-name-pattern |
        //      protocol-bindings)?, handler+)>
        HandlerChain chain = new HandlerChain();
        xr.takeStart("handler-chain");
        // At most one filter element is read; a chain with none matches all ports.
        if (xr.atStart("service-name-pattern")) {
            chain.setFilterType(HandlerChain.FILTER.SERVICE_NAME_PATTERN);
            chain.setFilter(xr.takeLeaf("service-name-pattern"));
        } else if (xr.atStart("port-name-pattern")) {
            chain.setFilterType(HandlerChain.FILTER.PORT_NAME_PATTERN);
            chain.setFilter(xr.takeLeaf("port-name-pattern"));
        } else if (xr.atStart("protocol-bindings")) {
            chain.setFilterType(HandlerChain.FILTER.PROTOCOL_BINDINGS);
            chain.setFilter(xr.takeLeaf("protocol-bindings"));
        }
        while (xr.atStart("handler"))
            chain.addHander(readHandler(xr));
        xr.takeEnd("handler-chain");
        return chain;
    }

    private static Handler readHandler(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT handler (description*, display-name*, icon*, handler-name, handler-class,
        //      init-param*, soap-header*, soap-role*, port-name*)>
        Handler handler = new Handler();
        xr.takeStart("handler");
        Descriptor.skipDesciptionGroup(xr);
        handler.setHandlerName(xr.takeLeaf("handler-name"));
        handler.setHandlerClass(xr.takeLeaf("handler-class"));
        while (xr.atStart("init-param")) {
            xr.takeStart("init-param");
            Descriptor.skipDescription(xr);
            String pname = xr.takeLeaf("param-name");
            String pvalue = xr.takeLeaf("param-value");
            handler.addInitParameter(pname, pvalue);
            xr.takeEnd("init-param");
        }
        // Each header is parsed with QName.valueOf, so "{ns}local" gives a namespace and a plain
        // "local" does not.
        while (xr.atStart("soap-header"))
            handler.addSoapHeader(QName.valueOf(xr.takeLeaf("soap-header")));
        while (xr.atStart("soap-role"))
            handler.addSoapRole(xr.takeLeaf("soap-role"));
        // These port names later restrict the handler to ports whose local name is listed.
        while (xr.atStart("port-name"))
            handler.addPortName(xr.takeLeaf("port-name"));
        xr.takeEnd("handler");
        return handler;
    }

    /**
     * Reads the server settings that follow service-ref-name in a fensalor-*.xml:
     * jndi-name? and wsdl-override?.
     */
    public void readConfig(XmlReader xr) throws IOException, ScanException
    {
        // jndi-name must come before wsdl-override; either may be absent, and an absent one leaves
        // the current value unchanged.
        String jndi = xr.peekLeaf("jndi-name");
        if (jndi != null)
            setJndiName(jndi);
        String wsdl = xr.peekLeaf("wsdl-override");
        if (wsdl != null)
            this.wsdlOverride = wsdl;
    }

    public void writeConfig(XmlWriter writer) throws IOException
    {
        // A reference with neither a JNDI name nor a WSDL override is left out of the written
        // config.
        if (!isResolved() && wsdlOverride == null)
            return;
        writer.writeStartTag("service-ref");
        writer.writeTaggedText("service-ref-name", getName());
        if (isResolved())
            writer.writeTaggedText("jndi-name", jndiName);
        if (wsdlOverride != null)
            writer.writeTaggedText("wsdl-override", wsdlOverride);
        writer.writeEndTag("service-ref");
    }

    /**
     * Creates the service of a reference bound by {@link ServiceRef#getObject()}.
     */
    public static class ServiceObjectFactory implements ObjectFactory
    {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                        Hashtable<?,?> environment) throws Exception {
            if (!(obj instanceof Reference))
                return null;
            Reference ref = (Reference)obj;
            String wsdl = content(ref, "wsdl-location");
            String qname = content(ref, "service-qname");
            // The chains arrive as the list object from getObject; the interface and handlers are
            // loaded here through the context class loader of the looking-up thread, not the
            // owner's.
            RefAddr chains = ref.get("handler-chains");
            return createService(Thread.currentThread().getContextClassLoader(),
                                 content(ref, "service-interface"),
                                 content(ref, "service-ref-type"),
                                 (wsdl != null) ? new URL(wsdl) : null,
                                 (qname != null) ? QName.valueOf(qname) : null,
                                 (chains != null) ? (List<HandlerChain>)chains.getContent() : null);
        }

        /**
         * A missing address gives null; the content of any present address is cast to String.
         */
        private static String content(Reference ref, String type) {
            RefAddr addr = ref.get(type);
            return (addr != null) ? (String)addr.getContent() : null;
        }
    }

    /**
     * Gives each port the handlers of the chains whose filter matches it, in order.
     */
    private static class ChainResolver implements HandlerResolver
    {
        private List<HandlerChain> chains;
        private ClassLoader loader;

        ChainResolver(List<HandlerChain> chains, ClassLoader loader) {
            this.chains = chains;
            this.loader = loader;
        }

        @SuppressWarnings("unchecked")
        public List<javax.xml.ws.handler.Handler> getHandlerChain(PortInfo info) {
            // A new list with new handler instances is built on every call.
            List<javax.xml.ws.handler.Handler> list = Utils.newList();
            for (HandlerChain chain : chains) {
                if (!matches(chain, info))
                    continue;
                for (Handler h : chain.getHandlers()) {
                    // A handler with port names is skipped for a port whose local name is not
                    // among them; one without port names, or a port with no name, keeps it. For
                    // example, names ["EchoPort"] and port "{ns}OtherPort" skip it.
                    if (!h.getPortNames().isEmpty() && info.getPortName() != null &&
                            !h.getPortNames().contains(info.getPortName().getLocalPart()))
                        continue;
                    try {
                        Class<?> c = Class.forName(h.getHandlerClass(), true, loader);
                        list.add((javax.xml.ws.handler.Handler)c.newInstance());
                    } catch (Exception e) {
                        // Any failure to load, instantiate or cast a handler class aborts the
                        // whole chain lookup.
                        throw new javax.xml.ws.WebServiceException(
                                "Cannot create handler " + h.getHandlerClass(), e);
                    }
                }
            }
            return list;
        }

        private static boolean matches(HandlerChain chain, PortInfo info) {
            // A chain missing either a filter type or a filter matches every port.
            if (chain.getFilterType() == null || chain.getFilter() == null)
                return true;
            switch (chain.getFilterType()) {
            case SERVICE_NAME_PATTERN:
                return matches(chain.getFilter(), info.getServiceName());
            case PORT_NAME_PATTERN:
                return matches(chain.getFilter(), info.getPortName());
            // The remaining case is protocol-bindings: the filter is split on whitespace, and each
            // token is mapped and compared with the port's binding ID; for example, "##SOAP11_HTTP
            // ##XML_HTTP" matches either binding.
            default:
                String binding = info.getBindingID();
                for (String b : chain.getFilter().trim().split("\\s+")) {
                    // A port with a null binding ID matches no token, because equals(null) is
                    // false.
                    if (bindingURI(b).equals(binding))
                        return true;
                }
                return false;
            }
        }

        /**
         * Maps a standard binding alias token to its binding URI; other values are returned as is.
         */
        private static String bindingURI(String token) {
            if (token.equals("##SOAP11_HTTP"))
                return SOAPBinding.SOAP11HTTP_BINDING;
            if (token.equals("##SOAP11_HTTP_MTOM"))
                return SOAPBinding.SOAP11HTTP_MTOM_BINDING;
            if (token.equals("##SOAP12_HTTP"))
                return SOAPBinding.SOAP12HTTP_BINDING;
            if (token.equals("##SOAP12_HTTP_MTOM"))
                return SOAPBinding.SOAP12HTTP_MTOM_BINDING;
            if (token.equals("##XML_HTTP"))
                return HTTPBinding.HTTP_BINDING;
            return token;
        }

        /**
         * A pattern is a QName whose local part may end with '*', or '*' alone.
         */
        private static boolean matches(String pattern, QName name) {
            pattern = pattern.trim();
            // "*" alone matches even a null name; any other pattern needs a name.
            if (pattern.equals("*"))
                return true;
            if (name == null)
                return false;
            String local = pattern;
            // Only the text after the first colon is compared, with the name's local part, so the
            // prefix and namespace are ignored: "ns1:Echo*" matches local "EchoPort", and
            // "ns1:Echo" matches only "Echo".
            int colon = pattern.indexOf(':');
            if (colon >= 0)
                local = pattern.substring(colon + 1);
            if (local.endsWith("*"))
                return name.getLocalPart().startsWith(local.substring(0, local.length() - 1));
            return name.getLocalPart().equals(local);
        }
    }
}
