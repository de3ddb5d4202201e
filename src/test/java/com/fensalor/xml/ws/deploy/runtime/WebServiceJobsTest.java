/*
 * Builds two archives into a fresh child server, starts it, and drives the deployed web services
 * over plain HTTP. deploy() writes ws.war (servlet, security constraint, role mapping, WSDL and
 * classes) and wsejb.ear (an EJB jar plus the public_html WAR) and waits until both report
 * started. All tests share the static server and read its httpPort. Each test goes through
 * request(), which sends one call with optional BASIC credentials and returns status and body as
 * strings; soap() builds the envelopes it posts.
 */
package com.fensalor.xml.ws.deploy.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.jdbc.ChildServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the server: a WAR with the @WebService POJO Greeter (its URL open to the
 * role "user", which the WAR's fensalor-application.xml gives admin, by BASIC login); an EAR
 * whose EJB module holds the stateless bean EchoBean, served by the EAR's WAR named public_html;
 * the WAR's CallerServlet calls Greeter through an injected @WebServiceRef service.
 */
public class WebServiceJobsTest {
    /**
     * Package path used twice for each class: to look the class file up as a resource and as its
     * entry name under WEB-INF/classes or in the jar, so the entries mirror the package layout.
     */
    private static final String P = "com/fensalor/xml/ws/";
    /**
     * The one %s takes the body of web-app, filled in by String.format for each WAR.
     */
    private static final String WEB =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n%s\n</web-app>\n";

    /**
     * Set once in deploy() and shared by every test and by stop().
     */
    private static ChildServer server;

    @BeforeClass
    public static void deploy() throws Exception {
        // A new temporary directory for each run, so the domain starts with no earlier
        // deployments.
        server = new ChildServer(Files.createTempDirectory("fensalor-ws").toFile());
        // The two top-level archives go into domain/deploy; the EAR's module archives are written
        // in the domain directory itself and only copied into the EAR.
        File deploy = new File(server.domain, "deploy");
        // ChildServer.zip takes the target file, then pairs of entry name and content. The
        // constraint covers only /GreeterService, so /call needs no login; the third test passes
        // credentials in the query instead.
        ChildServer.zip(new File(deploy, "ws.war"),
            "WEB-INF/web.xml", String.format(WEB,
                "<servlet><servlet-name>call</servlet-name><servlet-class>" + CallerServlet.class.getName()
                + "</servlet-class></servlet><servlet-mapping><servlet-name>call</servlet-name><url-pattern>/call</url-pattern></servlet-mapping>\n"
                + "<security-constraint><web-resource-collection><web-resource-name>greeter</web-resource-name>"
                + "<url-pattern>/GreeterService</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>user</role-name></auth-constraint></security-constraint>\n"
                + "<login-config><auth-method>BASIC</auth-method></login-config>"
                + "<security-role><role-name>user</role-name></security-role>"),
            "META-INF/fensalor-application.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE fensalor-application PUBLIC \"-//Fensalor//DTD Fensalor Application 4.0//EN\""
                + " \"http://dtd.vendor.example/dtds/app-config_4_0.dtd\">\n<fensalor-application><security-role>"
                + "<role-name>user</role-name><principal>admin</principal></security-role></fensalor-application>\n",
            "WEB-INF/wsdl/greeter.wsdl", ChildServer.resource(P + "deploy/runtime/greeter.wsdl"),
            "WEB-INF/classes/" + P + "server/Greeter.class", ChildServer.resource(P + "server/Greeter.class"),
            "WEB-INF/classes/" + P + "server/GreeterPort.class", ChildServer.resource(P + "server/GreeterPort.class"),
            "WEB-INF/classes/" + P + "deploy/runtime/CallerServlet.class", ChildServer.resource(P + "deploy/runtime/CallerServlet.class"),
            "WEB-INF/classes/" + P + "deploy/runtime/GreeterClient.class", ChildServer.resource(P + "deploy/runtime/GreeterClient.class"));

        // The jar and the WAR are first written as files, then read back as bytes into the EAR
        // entries below.
        File jar = new File(server.domain, "echo.jar");
        ChildServer.zip(jar, P + "deploy/runtime/EchoBean.class", ChildServer.resource(P + "deploy/runtime/EchoBean.class"));
        File war = new File(server.domain, "public_html.war");
        ChildServer.zip(war, "WEB-INF/web.xml", String.format(WEB, "<display-name>public_html</display-name>"));
        // application.xml lists echo.jar as the EJB module and public_html.war with context root
        // public_html, which is why EchoService is reached under /public_html.
        ChildServer.zip(new File(deploy, "wsejb.ear"),
            "META-INF/application.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<application xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"6\">\n"
                + "<module><ejb>echo.jar</ejb></module>\n<module><web><web-uri>public_html.war</web-uri>"
                + "<context-root>public_html</context-root></web></module>\n</application>\n",
            "echo.jar", Files.readAllBytes(jar.toPath()),
            "public_html.war", Files.readAllBytes(war.toPath()));

        // Waits for one message per archive; the bracketed names follow the archive file names
        // ws.war and wsejb.ear.
        server.start().await("[fensalor.application.ws.war] Service started.",
                             "[fensalor.application.wsejb.ear] Service started.");
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is still null if deploy() failed before the ChildServer was built.
        if (server != null)
            server.destroy();
    }

    /**
     * The WAR's POJO endpoint serves its WSDL, with its address in the module, and answers
     * a SOAP request; an exception of the endpoint comes back as a SOAP fault.
     */
    @Test
    public void pojoEndpointInWar() throws Exception {
        // "admin:admin" is user and password joined by a colon, which request() turns into a Basic
        // header.
        String[] wsdl = request("GET", "/ws/GreeterService?wsdl", "admin:admin", null);
        // The body is the assertion message, so a wrong status shows what the server answered.
        assertEquals(wsdl[1], "200", wsdl[0]);
        assertTrue(wsdl[1], wsdl[1].contains("name=\"GreeterService\""));
        // The WSDL address must carry the port the child server actually listens on.
        assertTrue(wsdl[1], wsdl[1].contains("location=\"http://localhost:" + server.httpPort + "/ws/GreeterService\""));
        String[] answer = request("POST", "/ws/GreeterService", "admin:admin", soap("greet", "Ann"));
        assertEquals(answer[1], "200", answer[0]);
        // "admin" is the principal of the BASIC login, which Greeter reads from its
        // WebServiceContext.
        assertTrue(answer[1], answer[1].contains("<return>Hello Ann from admin</return>"));
        // An empty name makes Greeter throw IllegalArgumentException("no name"); the fault comes
        // back with HTTP status 500 and that message as faultstring.
        answer = request("POST", "/ws/GreeterService", "admin:admin", soap("greet", ""));
        assertEquals(answer[1], "500", answer[0]);
        assertTrue(answer[1], answer[1].contains("<faultstring>no name</faultstring>"));
    }

    /**
     * The stateless bean of the EJB module answers SOAP, in a container transaction; its
     * WebServiceContext answers for the request.
     */
    @Test
    public void statelessBeanEndpoint() throws Exception {
        // No credentials: public_html's web.xml holds only a display-name and no security
        // constraint.
        String[] wsdl = request("GET", "/public_html/EchoService?wsdl", null, null);
        assertEquals(wsdl[1], "200", wsdl[0]);
        assertTrue(wsdl[1], wsdl[1].contains("name=\"EchoService\""));
        String[] answer = request("POST", "/public_html/EchoService", null, soap("echo", "Bob"));
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("<return>Bob tx=true POST</return>"));
    }

    /**
     * The servlet's injected service calls Greeter as the user of the request; Greeter's
     * WebServiceContext gives that principal. A user outside the role is not let through.
     */
    @Test
    public void webServiceRefCallsWithTheCallersPrincipal() throws Exception {
        // Sent without an Authorization header; CallerServlet gets user and password from the
        // query string.
        String[] answer = request("GET", "/ws/call?user=admin&password=admin", null, null);
        assertEquals(answer[1], "200", answer[0]);
        // The whole body is compared, so the servlet must write exactly what greet returned for
        // the name "caller".
        assertEquals("Hello caller from admin", answer[1]);
        // fensalor-application.xml maps only admin to role "user", so the call to Greeter's URL is
        // refused and the servlet answers 500.
        answer = request("GET", "/ws/call?user=j2ee&password=j2ee", null, null);
        assertEquals(answer[1], "500", answer[0]);
    }

    /**
     * For example, soap("greet", "Ann") wraps <t:greet
     * xmlns:t="urn:fensalor:test"><arg0>Ann</arg0></t:greet> in the SOAP 1.1 body; arg goes in as
     * is, so callers pass text without markup characters.
     */
    private static String soap(String op, String arg) {
        return "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><t:" + op
            + " xmlns:t=\"urn:fensalor:test\"><arg0>" + arg + "</arg0></t:" + op + "></S:Body></S:Envelope>";
    }

    /** The status and the body of a request to the server. */
    private static String[] request(String method, String path, String user, String body) throws Exception {
        // Each call opens a new connection to localhost on the child server's HTTP port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.httpPort + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // user is "name:password"; "admin:admin" encodes to "YWTjpR44URSnuQ5=".
        if (user != null)
            c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            // setDoOutput must come before getOutputStream, which otherwise throws.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 over HTTP needs a SOAPAction header; an empty quoted value names no action.
            c.setRequestProperty("SOAPAction", "\"\"");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request, body included, and reads the status line.
        int status = c.getResponseCode();
        // For status 400 and above getInputStream throws, so the body is read from the error
        // stream, which is null when there is no body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop stops only there.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
        }
        // The status is a string so tests compare it with "200" or "500"; the body is decoded as
        // UTF-8.
        return new String[] { String.valueOf(status), out.toString("UTF-8") };
    }
}
