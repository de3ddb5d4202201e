package com.fensalor.xml.ws.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fensalor.xml.ws.invocation.ContextInvoker;
import com.fensalor.xml.ws.invocation.WebServiceContextImpl;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.server.HttpEndpoint;

/**
 * A @WebService POJO published through WebServiceEndpoint's endpoint building, served by the
 * runtime's HTTP adapter on a local HTTP server with basic authentication.
 */
public class WebServiceEndpointTest {

    private HttpServer server;
    private ExecutorService executor;
    private WebServiceEndpoint ep;
    private String address;

    @Before
    public void publish() throws Exception {
        ep = new WebServiceEndpoint("test!Greeter", Greeter.class,
            "/" + WebServiceEndpoint.getServiceName(Greeter.class), null, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(2);
        server.setExecutor(executor);
        HttpContext context = server.createContext(ep.getUrlPattern());
        context.setAuthenticator(authenticator);
        new HttpEndpoint(executor, HttpAdapter.createAlone(ep.getEndpoint())).publish(context);
        server.start();
        address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getAddress().getPort() + ep.getUrlPattern();
    }

    private final BasicAuthenticator authenticator = new BasicAuthenticator("test") {
        public Result authenticate(HttpExchange exchange) {
            // the WSDL and its schema are public
            if ("GET".equals(exchange.getRequestMethod()))
                return new Success(new HttpPrincipal("anonymous", "test"));
            return super.authenticate(exchange);
        }
        public boolean checkCredentials(String user, String password) {
            return "alice".equals(user) && "secret".equals(password);
        }
    };

    @After
    public void stop() {
        server.stop(0);
        executor.shutdown();
        ep.dispose();
    }

    @Test
    public void servesWsdlAndAnswersSoapWithTheCallersPrincipal() throws Exception {
        assertEquals("/GreeterService", ep.getUrlPattern());

        HttpURLConnection c = (HttpURLConnection)new URL(address + "?wsdl").openConnection();
        assertEquals(200, c.getResponseCode());
        String wsdl = read(c.getInputStream());
        assertTrue(wsdl, wsdl.contains("<service name=\"GreeterService\">"));
        assertTrue(wsdl, wsdl.contains("<soap:address location=\"http://"));

        String answer = post(address, "Bob");
        assertTrue(answer, answer.contains("<return>Hello Bob from test:alice</return>"));

        // a JAX-WS client, as a @WebServiceRef gets it, through the published WSDL
        Service service = Service.create(new URL(address + "?wsdl"),
            new QName("urn:fensalor:test", "GreeterService"));
        GreeterPort port = service.getPort(GreeterPort.class);
        ((BindingProvider)port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        ((BindingProvider)port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, "alice");
        ((BindingProvider)port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, "secret");
        assertEquals("Hello Carol from test:alice", port.greet("Carol"));

        // an exception of the endpoint comes back as a SOAP fault
        try {
            port.greet("");
            fail();
        } catch (SOAPFaultException ex) {
            assertEquals("no name", ex.getFault().getFaultString());
        }
    }

    @Test
    public void beanCalledThroughAContextInvokerSeesTheCallersPrincipal() throws Exception {
        final BeanGreeter bean = new BeanGreeter();
        WebServiceContextImpl ctx = new WebServiceContextImpl();
        bean.context = ctx;
        WebServiceEndpoint beanEp = new WebServiceEndpoint("test!BeanGreeter", BeanGreeter.class,
            "/BeanGreeterService", new ContextInvoker(ctx) {
                protected Object getTarget() {
                    return bean;
                }
            }, null);
        HttpContext context = server.createContext(beanEp.getUrlPattern());
        context.setAuthenticator(authenticator);
        new HttpEndpoint(executor, HttpAdapter.createAlone(beanEp.getEndpoint())).publish(context);
        try {
            String answer = post(address.replace("/GreeterService", "/BeanGreeterService"), "Bob");
            assertTrue(answer, answer.contains("<return>Hello Bob from test:alice</return>"));
        } finally {
            beanEp.dispose();
        }
        // outside a request the context has nothing to answer with
        try {
            ctx.getUserPrincipal();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private static String post(String address, String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("Authorization", "Basic YWxpY2U6c2VjcmV0");
        OutputStream out = c.getOutputStream();
        out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
            + "<t:greet xmlns:t=\"urn:fensalor:test\"><arg0>" + name + "</arg0></t:greet>"
            + "</S:Body></S:Envelope>").getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
