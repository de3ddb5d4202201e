/*
 * Tests that a service-ref read from a descriptor keeps its name, type, service QName and
 * injection targets, and is bound as a naming Reference whose factory is
 * ServiceRef.ServiceObjectFactory. A server setting read afterwards adds the jndi-name to that
 * reference as its url address, and writeConfig writes back only the ref name and the jndi-name.
 * Two further tests obtain a Service, once by injection and once through the factory, and check
 * through its handler resolver that the descriptor's handler reaches a SOAP 1.1 port. H is the
 * handler class both of those tests name.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.naming.Reference;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A service-ref of a descriptor, and its server setting (jndi-name) of a fensalor-*.xml.
 */
public class ServiceRefTest {
    /**
     * Wraps literal XML as a reader; readXml is handed it before the root element and takes the
     * service-ref start tag itself.
     */
    private static XmlReader reader(String xml) throws Exception {
        return XmlReader.open(new InputSource(new StringReader(xml)));
    }

    @Test
    public void serviceRefReadBoundAndConfigured() throws Exception {
        ServiceRef ref = new ServiceRef();
        ref.readXml(reader(
              "<service-ref><description>d</description>"
            + "<service-ref-name>service/Hello</service-ref-name>"
            + "<service-interface>javax.xml.ws.Service</service-interface>"
            + "<service-ref-type>test.HelloPort</service-ref-type>"
            + "<wsdl-file>http://localhost/hello?wsdl</wsdl-file>"
            + "<service-qname>{urn:test}HelloService</service-qname>"
            + "<handler-chains><handler-chain><port-name-pattern>Hello*</port-name-pattern>"
            + "<handler><handler-name>h</handler-name><handler-class>test.H</handler-class>"
            + "<init-param><description>p</description><param-name>a</param-name>"
            + "<param-value>1</param-value></init-param></handler></handler-chain></handler-chains>"
            + "<injection-target><injection-target-class>test.Client</injection-target-class>"
            + "<injection-target-name>port</injection-target-name></injection-target>"
            + "</service-ref>"));
        assertEquals("service/Hello", ref.getName());
        assertEquals("test.HelloPort", ref.getType());
        assertEquals(new QName("urn:test", "HelloService"), ref.getServiceQName());
        // The single injection-target element yields one injection.
        assertEquals(1, ref.getInjections().length);

        // not configured: bound as a reference the service factory resolves on lookup
        Reference bound = (Reference)ref.getObject();
        // Without a jndi-name the bound object is a Reference that carries the WSDL location and
        // service QName as string addresses for its factory.
        assertEquals(ServiceRef.ServiceObjectFactory.class.getName(), bound.getFactoryClassName());
        assertEquals("http://localhost/hello?wsdl", bound.get("wsdl-location").getContent());
        assertEquals("{urn:test}HelloService", bound.get("service-qname").getContent());

        // readConfig reads only the children, so the caller takes the service-ref start and end
        // tags around it.
        XmlReader config = reader("<service-ref><jndi-name>ws/Hello</jndi-name></service-ref>");
        config.takeStart("service-ref");
        ref.readConfig(config);
        config.takeEnd("service-ref");
        // After configuration the reference also gains a url address holding the jndi-name
        // ws/Hello.
        assertEquals("ws/Hello", ((Reference)ref.getObject()).get("url").getContent());

        StringWriter out = new StringWriter();
        XmlWriter writer = new XmlWriter(out);
        ref.writeConfig(writer);
        writer.flush();
        assertEquals("<service-ref><service-ref-name>service/Hello</service-ref-name>"
                   + "<jndi-name>ws/Hello</jndi-name></service-ref>",
                     out.toString().replaceAll(">\\s+<", "><").trim());
    }

    /** A handler chain for the protocol-bindings alias ##SOAP11_HTTP serves a SOAP 1.1 port. */
    @Test
    public void handlerChainByBindingAlias() throws Exception {
        ServiceRef ref = new ServiceRef();
        ref.readXml(reader(
              "<service-ref><service-ref-name>service/Hello</service-ref-name>"
            + "<service-interface>javax.xml.ws.Service</service-interface>"
            + "<service-qname>{urn:test}HelloService</service-qname>"
            + "<handler-chains><handler-chain><protocol-bindings>##SOAP11_HTTP</protocol-bindings>"
            + "<handler><handler-name>h</handler-name><handler-class>" + H.class.getName()
            + "</handler-class></handler></handler-chain></handler-chains></service-ref>"));
        Service service = (Service)ref.getInjectedObject(null);
        // The binding ID is the SOAP 1.1 HTTP URI that the ##SOAP11_HTTP alias in the descriptor
        // has to match for the chain to apply.
        PortInfo port = new PortInfo() {
            public QName getServiceName() { return new QName("urn:test", "HelloService"); }
            public QName getPortName() { return new QName("urn:test", "HelloPort"); }
            public String getBindingID() { return SOAPBinding.SOAP11HTTP_BINDING; }
        };
        // A size of 1 means the chain's single handler h was chosen for this port.
        assertEquals(1, service.getHandlerResolver().getHandlerChain(port).size());
    }

    /** A service looked up through JNDI gets the handlers of its service-ref, as an injected one does. */
    @Test
    public void handlerChainOnLookup() throws Exception {
        ServiceRef ref = new ServiceRef();
        // The handler sits directly under service-ref, with no handler-chains or handler-chain
        // wrapper.
        ref.readXml(reader(
              "<service-ref><service-ref-name>service/Hello</service-ref-name>"
            + "<service-interface>javax.xml.ws.Service</service-interface>"
            + "<service-qname>{urn:test}HelloService</service-qname>"
            + "<handler><handler-name>h</handler-name><handler-class>" + H.class.getName()
            + "</handler-class></handler></service-ref>"));
        // Calls the factory with the bound Reference and null name, context and environment, as a
        // JNDI lookup of that reference would.
        Service service = (Service)new ServiceRef.ServiceObjectFactory().getObjectInstance(ref.getObject(), null, null, null);
        PortInfo port = new PortInfo() {
            public QName getServiceName() { return new QName("urn:test", "HelloService"); }
            public QName getPortName() { return new QName("urn:test", "HelloPort"); }
            public String getBindingID() { return SOAPBinding.SOAP11HTTP_BINDING; }
        };
        // Checked first so that a missing resolver fails here rather than with a
        // NullPointerException on the next line.
        assertNotNull(service.getHandlerResolver());
        assertEquals(1, service.getHandlerResolver().getHandlerChain(port).size());
    }

    /**
     * A public static handler that passes every message and fault on and does nothing on close; it
     * is named by class name in handler-class.
     */
    public static class H implements javax.xml.ws.handler.Handler<MessageContext> {
        public boolean handleMessage(MessageContext context) { return true; }
        public boolean handleFault(MessageContext context) { return true; }
        public void close(MessageContext context) {}
    }
}
