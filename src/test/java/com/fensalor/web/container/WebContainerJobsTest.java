/*
 * Starts one server process before all tests, writes the WARs and folders they need into its
 * deploy directory, and waits until every application answers. After the last test it shuts the
 * process down and deletes its directory. Tests talk HTTP to the server's port through request,
 * which folds status, body and headers into an Answer. Where the exchange on one connection
 * matters, a test uses a raw socket instead. The login test also uses the IIOP port to add users.
 * The tests share one server, and a test that adds a WAR or rewrites an existing page polls until
 * the change is served.
 */
package com.fensalor.web.container;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.SecurityAdmin;
import com.fensalor.security.SecurityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * A server in a JVM of its own, on a copy of domains/default with free ports,
 * auto-deploys the WARs that the test writes into the domain's deploy directory and answers
 * HTTP requests to them on its TCP endpoint. The same server serves static files
 * over HTTP/1.1 and a JSP in an unpacked WAR folder, recompiled when it changes;
 * tags, a JSP document and a page that does not compile in tags.war.
 */
public class WebContainerJobsTest {
    /**
     * Binary-name prefix of the nested classes in JobServlets. The dollar separator is what class
     * loading expects for a nested class, so servlet-class and listener-class entries built with
     * it can be loaded.
     */
    private static final String P = "com.fensalor.web.container.JobServlets$";
    /**
     * Set once in startServer and read by every test and helper afterwards.
     */
    private static File dir;
    private static ServerProcess server;
    private static int port;
    /**
     * Serves as the IIOP provider URL in the login test, where users and groups are added.
     */
    private static int muxerPort;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("fensalor-web").toFile();
        // every port a free one (one for all of a service's); the TCP endpoint's is the one the test talks to
        server = new ServerProcess(new File(dir, "domain"), new File(dir, "console.txt"), ServerProcess.SERVICE, false);
        // No test in this class uses JMX.
        server.withJmx = false;
        File domain = server.domain;
        port = server.httpPort;
        muxerPort = server.muxPort;
        // expired sessions are looked for every second
        server.replace("\"SessionInvalidateCheckInterval\" VALUE=\"60\"", "\"SessionInvalidateCheckInterval\" VALUE=\"1\"");

        File deploy = new File(domain, "deploy");
        deploy.mkdirs();
        jobsWar(new File(deploy, "jobs.war"));
        // listed.war turns directoryListing off, so a directory request to it is expected to
        // answer 403. jobs.war, which sets nothing, is expected to list its static folder.
        ServerProcess.zip(new File(deploy, "listed.war"), "WEB-INF/web.xml", webXml(
            "<context-param><param-name>directoryListing</param-name><param-value>false</param-value></context-param>"),
            "d/a.txt", "a");
        // jsp.war is a plain folder rather than a zip, so tests can add and rewrite pages in place
        // while the server runs.
        File jsp = new File(deploy, "jsp.war");
        new File(jsp, "WEB-INF").mkdirs();
        Files.write(new File(jsp, "WEB-INF/web.xml").toPath(), webXml("").getBytes(StandardCharsets.UTF_8));
        // Prints its parameter n and creates no session. Several pages include it with different
        // values of n.
        Files.write(new File(jsp, "inc.jsp").toPath(), "<%@ page session=\"false\" %>inc ${param.n}".getBytes(StandardCharsets.UTF_8));
        writePage("v1");
        // A folder with a space in its name, used to check that a redirect to it keeps the escape
        // %20.
        new File(jsp, "two words").mkdirs();
        Files.write(new File(jsp, "two words/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(jsp, "range.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // a file time with milliseconds, which Last-Modified rounds down to the second
        new File(jsp, "range.txt").setLastModified(1500000000123L);
        // Both secure WARs share one web.xml body and differ only in their login-config.
        secureWar(new File(deploy, "basic.war"), "<auth-method>BASIC</auth-method><realm-name>default</realm-name>");
        secureWar(new File(deploy, "form.war"), "<auth-method>FORM</auth-method><form-login-config><form-login-page>"
            + "/login.html</form-login-page><form-error-page>/denied.html</form-error-page></form-login-config>");
        // nochars.war holds the same pages as tags.war but sets jsp.useCharArray to false, so the
        // tag tests run under both settings.
        tagsWar(new File(deploy, "tags.war"), "");
        tagsWar(new File(deploy, "nochars.war"),
            "<context-param><param-name>jsp.useCharArray</param-name><param-value>false</param-value></context-param>");
        // guard.jar holds nothing but a services entry naming Guard, so Guard runs through
        // discovery of the jar in WEB-INF/lib.
        ByteArrayOutputStream guard = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(guard);
        z.putNextEntry(new ZipEntry("META-INF/services/javax.servlet.ServletContainerInitializer"));
        z.write((P + "Guard\n").getBytes(StandardCharsets.UTF_8));
        z.close();
        // The servlet gone names JobServlets$Gone, which JobServlets does not define. The WAR
        // therefore deploys with one servlet class missing, and the security test checks that
        // Closed's annotation still holds.
        ServerProcess.zip(new File(deploy, "guard.war"), "WEB-INF/web.xml", webXml(servlet("gone", "Gone", "/gone", "")
            + servlet("closed", "Closed", "/closed", "") + servlet("open", "Open", "/open", "")),
            "WEB-INF/lib/guard.jar", guard.toByteArray());

        server.start();

        // Polls one resource of each application every half second, for up to two minutes in all.
        // A dead process or a passed deadline fails with the console output attached.
        long end = System.currentTimeMillis() + 120000;
        // The chain stops at the first answer that is not 200, so later applications are asked
        // only once earlier ones are up. A refused connection gives status -1, which simply keeps
        // the loop going.
        while (get("/listed/d/a.txt", null).status != 200 || get("/jobs/echo", null).status != 200
            || get("/jsp/inc.jsp", null).status != 200 || get("/basic/login.html", null).status != 200
            || get("/form/login.html", null).status != 200 || get("/tags/up.txt", null).status != 200
            || get("/nochars/up.txt", null).status != 200
            || get("/guard/open", null).status != 200) {
            if (System.currentTimeMillis() > end || !server.process.isAlive())
                throw new AssertionError("the applications did not come up:\n" + server.console());
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Either field may still be null when startServer failed early, so each step is guarded.
        if (server != null)
            server.shutdown();
        if (dir != null)
            ServerProcess.delete(dir);
    }

    /**
     * Rewrites jsp.war/index.jsp, marked with version. The page sets a session attribute, includes
     * inc.jsp with n=1, sets a Date bean's time to 0 and prints EL values. It then prints the
     * identity hash of its own class and invalidates the session. The recompile test expects that
     * hash to change once a new class serves the page.
     */
    private static void writePage(String version) throws IOException {
        File page = new File(dir, "domain/deploy/jsp.war/index.jsp");
        // lastModified returns 0 while the file does not exist yet, which happens on the first
        // call, so no time is forced then. For example, if before was T and the rewrite leaves the
        // time at T, the page is set to T plus 1000 ms.
        long before = page.lastModified();
        Files.write(page.toPath(), ("<%@ page contentType=\"text/plain; charset=UTF-8\" pageEncoding=\"UTF-8\" %>"
            + "<% session.setAttribute(\"who\", \"Ann\"); int n = 6 * 7; %>n=<%= n %> \u00e9 "
            + "<jsp:include page=\"inc.jsp\"><jsp:param name=\"n\" value=\"1\"/></jsp:include> "
            + "<jsp:useBean id=\"d\" class=\"java.util.Date\"/><jsp:setProperty name=\"d\" property=\"time\" value=\"0\"/>"
            + "t=${d.time} x=${param.x} who=${sessionScope.who} " + version
            + " c=<%= System.identityHashCode(getClass()) %><% session.invalidate(); %>").getBytes(StandardCharsets.UTF_8));
        // a changed page has a changed time, even within the file system's time granularity
        if (before > 0)
            page.setLastModified(Math.max(page.lastModified(), before + 1000));
    }

    /**
     * Wraps the given elements in a Servlet 3.0 web-app root. An empty body gives a descriptor
     * with no components.
     */
    private static String webXml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + body + "\n</web-app>\n";
    }

    /**
     * extra goes inside the servlet element after the class, for example async-supported or
     * multipart-config. Each servlet gets one url-pattern. servlet("echo", "Echo", "/echo", "")
     * maps JobServlets$Echo at /echo.
     */
    private static String servlet(String name, String cls, String url, String extra) {
        return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + P + cls + "</servlet-class>" + extra
            + "</servlet><servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + url
            + "</url-pattern></servlet-mapping>\n";
    }

    /**
     * sci.jar carries the services file that names Initializer, plus a file under
     * META-INF/resources. The container is expected to serve that file from the context root as
     * /from-jar.txt.
     */
    private static void jobsWar(File war) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(jar);
        z.putNextEntry(new ZipEntry("META-INF/services/javax.servlet.ServletContainerInitializer"));
        z.write((P + "Initializer\n").getBytes(StandardCharsets.UTF_8));
        z.putNextEntry(new ZipEntry("META-INF/resources/from-jar.txt"));
        z.write("from a jar".getBytes(StandardCharsets.UTF_8));
        z.close();
        // The filter is mapped by servlet name, so only Echo's answers carry X-Filtered. A 404
        // goes to the static notfound.html, and an IllegalStateException goes to Error at /error.
        String web = webXml("<listener><listener-class>" + P + "Listeners</listener-class></listener>\n"
            + "<filter><filter-name>mark</filter-name><filter-class>" + P + "Mark</filter-class></filter>\n"
            + "<filter-mapping><filter-name>mark</filter-name><servlet-name>echo</servlet-name></filter-mapping>\n"
            + servlet("echo", "Echo", "/echo", "")
            + servlet("session", "Sessions", "/session", "")
            + servlet("dispatch", "Dispatch", "/dispatch", "")
            + servlet("target", "Target", "/target", "")
            + servlet("throw", "Throw", "/throw", "")
            + servlet("error", "Error", "/error", "")
            + servlet("async", "Async", "/async", "<async-supported>true</async-supported>")
            + servlet("redispatch", "Redispatch", "/redispatch", "<async-supported>true</async-supported>")
            + servlet("redirect", "Redirect", "/redirect/*", "")
            + servlet("upload", "Upload", "/upload", "<multipart-config/>")
            + servlet("env", "Env", "/env", "")
            + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
            + "<env-entry-value>hello env</env-entry-value></env-entry>\n"
            + "<error-page><error-code>404</error-code><location>/notfound.html</location></error-page>\n"
            + "<error-page><exception-type>java.lang.IllegalStateException</exception-type><location>/error</location></error-page>");
        // ServerProcess.zip is called with the target file, then pairs of entry name and content,
        // the content given as a string or as bytes.
        ServerProcess.zip(war, "WEB-INF/web.xml", web, "WEB-INF/lib/sci.jar", jar.toByteArray(), "notfound.html", "custom 404",
            "static/hello.txt", "hello static");
    }

    /**
     * /secure/* is for the role manager, which the application's role mapping gives the
     * group staff, and so is a GET of /get/who; the servlet's role reference boss links to manager.
     */
    private static void secureWar(File war, String loginConfig) throws IOException {
        // The /get/who constraint lists only GET, so other methods on that path carry no
        // constraint. The group staff is mapped to manager in the application descriptor under
        // META-INF, not in web.xml. login.html and denied.html are the form pages whose bodies the
        // form test compares.
        String web = webXml("<servlet><servlet-name>who</servlet-name><servlet-class>" + P + "Who</servlet-class>"
            + "<security-role-ref><role-name>boss</role-name><role-link>manager</role-link></security-role-ref></servlet>"
            + "<servlet-mapping><servlet-name>who</servlet-name><url-pattern>/secure/who</url-pattern>"
            + "<url-pattern>/get/who</url-pattern></servlet-mapping>\n"
            + "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
            + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>\n"
            + "<security-constraint><web-resource-collection><web-resource-name>g</web-resource-name>"
            + "<url-pattern>/get/who</url-pattern><http-method>GET</http-method></web-resource-collection>"
            + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>\n"
            + "<login-config>" + loginConfig + "</login-config>\n"
            + "<security-role><role-name>manager</role-name></security-role>"
            + "<security-role><role-name>other</role-name></security-role>");
        ServerProcess.zip(war, "WEB-INF/web.xml", web, "META-INF/fensalor-application.xml", "<?xml version=\"1.0\"?>\n"
            + "<fensalor-application><security-role><role-name>manager</role-name><group>staff</group></security-role>"
            + "</fensalor-application>\n", "login.html", "login form", "denied.html", "login failed");
    }

    /** A TLD with a classic and a simple tag and a function, a tag file, a JSP document, a bad page. */
    private static void tagsWar(File war, String params) throws IOException {
        // The tld declares no jsp-config mapping, so the pages find it by its uri element, which
        // is the same value their taglib directives use. times and prefix accept runtime
        // expressions, so ${1 + 2} and EL bodies are evaluated before the tags get them.
        String tld = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" "
            + "version=\"2.1\"><tlib-version>1.0</tlib-version><short-name>t</short-name><uri>http://fensalor.test/t</uri>\n"
            + "<tag><name>repeat</name><tag-class>" + JobRepeatTag.class.getName() + "</tag-class><body-content>JSP</body-content>"
            + "<attribute><name>times</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute></tag>\n"
            + "<tag><name>upper</name><tag-class>" + JobUpperTag.class.getName() + "</tag-class><body-content>scriptless"
            + "</body-content><attribute><name>prefix</name><required>true</required><rtexprvalue>true</rtexprvalue>"
            + "</attribute></tag>\n<function><name>reverse</name><function-class>" + JobUpperTag.class.getName()
            + "</function-class><function-signature>java.lang.String reverse(java.lang.String)</function-signature>"
            + "</function>\n</taglib>\n";
        // sendErrorToClient is true in both WARs, and the compile-error test expects the file and
        // line in the 500 body. bad.jsp puts its broken scriptlet on the page's third line, after
        // two lines of text, hence bad.jsp:3. clear.jsp fills its 1 kb buffer exactly, while
        // clear0.jsp has no buffer at all.
        ServerProcess.zip(war, "WEB-INF/web.xml", webXml("<context-param><param-name>sendErrorToClient</param-name>"
            + "<param-value>true</param-value></context-param>" + params), "WEB-INF/t.tld", tld, "up.txt", "up",
            "WEB-INF/tags/greet.tag", "<%@ tag body-content=\"scriptless\" %><%@ attribute name=\"who\" required=\"true\" %>"
                + "[hello ${who}: <jsp:doBody/>]",
            "tags.jsp", "<%@ page contentType=\"text/plain\" session=\"false\" %>"
                + "<%@ taglib prefix=\"t\" uri=\"http://fensalor.test/t\" %><%@ taglib prefix=\"g\" tagdir=\"/WEB-INF/tags\" %>"
                + "<t:repeat times=\"${1 + 2}\">r</t:repeat> <t:upper prefix=\"p:\">up ${param.x}</t:upper> "
                + "<g:greet who=\"${param.x}\">body</g:greet> ${t:reverse(param.x)}",
            "doc.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:t=\"http://fensalor.test/t\" version=\"2.1\">\n"
                + "<jsp:directive.page contentType=\"text/plain\" session=\"false\"/>\n<jsp:scriptlet>int n = 6 * 7;</jsp:scriptlet>\n"
                + "<jsp:text>doc n=</jsp:text><jsp:expression>n</jsp:expression><jsp:text> x=${param.x} </jsp:text>"
                + "<t:upper prefix=\"d:\">xml</t:upper>\n</jsp:root>\n",
            "fn.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:t=\"http://fensalor.test/t\" version=\"2.1\">"
                + "<jsp:directive.page contentType=\"text/plain\" session=\"false\"/>fn ${t:reverse('xml')}</jsp:root>\n",
            "bad.jsp", "<%@ page contentType=\"text/plain\" session=\"false\" %>line 1\nline 2\n<% int n = ; %>\n",
            "script.jsp", "<%@ page contentType=\"text/plain\" session=\"false\" %>a<jsp:scriptlet/>b<jsp:expression/>c "
                + "<jsp:scriptlet><![CDATA[int[] i = {1}; int[] v = {5, 7}; if (v[i[0]] > 6) out.print(\"big\");]]></jsp:scriptlet>",
            "clear.jsp", "<%@ page contentType=\"text/plain\" session=\"false\" buffer=\"1kb\" %><% char[] c = new char[1024];"
                + " java.util.Arrays.fill(c, 'x'); out.write(c, 0, c.length);"
                + " try { out.clear(); out.print(\" cleared\"); } catch (java.io.IOException e) { out.print(\" refused\"); } %>",
            "clear0.jsp", "<%@ page contentType=\"text/plain\" session=\"false\" buffer=\"none\" %><% out.print(\"x\");"
                + " try { out.clear(); out.print(\" cleared\"); } catch (java.io.IOException e) { out.print(\" refused\"); } %>");
    }

    /**
     * Holds the result of one request. status is -1 when an IOException occurred, body stays empty
     * when no stream came back, and headers are the map that HttpURLConnection reports.
     */
    static class Answer {
        int status;
        String body = "";
        Map<String, List<String>> headers;

        /**
         * Returns the value of the first Set-Cookie header that starts with name and an equals
         * sign, cut at the first semicolon. For example, JSESSIONID=ABC; Path=/jobs gives ABC.
         * Null when there is no such header or the headers were never read.
         */
        String cookie(String name) {
            List<String> set = headers == null ? null : headers.get("Set-Cookie");
            if (set != null)
                for (String c : set)
                    if (c.startsWith(name + "="))
                        return c.substring(name.length() + 1).split(";")[0];
            return null;
        }
    }

    private static Answer get(String path, String cookie) {
        return request("GET", path, cookie, null, null);
    }

    private static Answer request(String method, String path, String cookie, String type, byte[] body) {
        return request(method, path, cookie, type, body, null);
    }

    /**
     * Turns any IOException into status -1, which the startup poll treats as not up yet. Redirects
     * are not followed, so tests see the 302 and its Location. user is sent as Basic credentials
     * in the form name:password, for example ann:ann-pw.
     */
    private static Answer request(String method, String path, String cookie, String type, byte[] body, String user) {
        Answer a = new Answer();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            c.setRequestMethod(method);
            c.setInstanceFollowRedirects(false);
            // Sent on every request. Echo reads this header and prints it back.
            c.setRequestProperty("X-Test", "header-value");
            if (cookie != null)
                c.setRequestProperty("Cookie", cookie);
            if (user != null)
                c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            a.status = c.getResponseCode();
            a.headers = c.getHeaderFields();
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read then. The error stream can be null when the answer has no body.
            InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;)
                    b.write(buf, 0, n);
                in.close();
                a.body = new String(b.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            a.status = -1;
        }
        return a;
    }

    @Test
    public void servletFilterListenersAndInitializer() {
        // a is sent percent-encoded in the query, and b in the urlencoded body. Both decode as
        // UTF-8: C3 A9 is é and E2 82 AC is €.
        Answer a = request("POST", "/jobs/echo?a=%C3%A9t%C3%A9", "c=cookie-value",
            "application/x-www-form-urlencoded", "b=%E2%82%AC".getBytes(StandardCharsets.UTF_8));
        assertEquals(a.body, 200, a.status);
        // sci=ran shows that Initializer was found through sci.jar, ctx=initialized that Listeners
        // started, and requests=true that the request listener counted this request.
        assertEquals("a=\u00e9t\u00e9 b=\u20ac h=header-value c=cookie-value sci=ran ctx=initialized requests=true", a.body);
        assertEquals("1", a.cookie("set"));
        assertEquals("yes", a.headers.get("X-Filtered").get(0));
    }

    @Test
    public void sessionByCookieAndUrlThenInvalidatedAndTimedOut() throws Exception {
        // set=one creates the session, so the answer carries JSESSIONID in Set-Cookie and the
        // encoded URL in its body.
        Answer set = get("/jobs/session?set=one", null);
        String id = set.cookie("JSESSIONID");
        assertTrue(set.headers.toString(), id != null);
        assertEquals("v=one", get("/jobs/session", "JSESSIONID=" + id).body);
        // the encoded URL carries the id without the cookie
        String url = set.body.substring("url=".length());
        assertTrue(url, url.contains(";jsessionid="));
        // The URL taken from the body is sent without a cookie, so only the id in its path
        // parameter can find the session.
        assertEquals("v=one", get(url, null).body);
        get("/jobs/session?invalidate=1", "JSESSIONID=" + id);
        assertEquals("v=null", get("/jobs/session", "JSESSIONID=" + id).body);

        // timeout=1 lets the session expire after one idle second. Invalidation is checked every
        // second, so 4 seconds leave room for both.
        String id2 = get("/jobs/session?set=two&timeout=1", null).cookie("JSESSIONID");
        assertEquals("v=two", get("/jobs/session", "JSESSIONID=" + id2).body);
        Thread.sleep(4000);
        assertEquals("v=null", get("/jobs/session", "JSESSIONID=" + id2).body);
    }

    /** new InitialContext() in a servlet resolves java:comp/env of the component. */
    @Test
    public void componentEnvironmentThroughJavaComp() {
        Answer a = get("/jobs/env", null);
        assertEquals(a.body, 200, a.status);
        assertEquals("greeting=hello env", a.body);
    }

    @Test
    public void dispatchAndErrorPages() {
        assertEquals("target x=1 path=/target", get("/jobs/dispatch?how=forward", null).body);
        assertEquals("before target x=2 path=/dispatch after", get("/jobs/dispatch?how=include", null).body);
        assertEquals("target x=null path=/dispatch", get("/jobs/dispatch?how=named", null).body);
        // No mapping matches this path, so the 404 error page notfound.html answers and the status
        // stays 404.
        Answer missing = get("/jobs/nothing-here", null);
        assertEquals(404, missing.status);
        assertEquals("custom 404", missing.body);
        // Throw's exception is routed to /error. The status stays 500 while Error writes the body.
        Answer thrown = get("/jobs/throw", null);
        assertEquals(500, thrown.status);
        assertEquals("error page: boom", thrown.body);
    }

    @Test
    public void staticFilesAndDirectoryListing() {
        assertEquals("hello static", get("/jobs/static/hello.txt", null).body);
        // A directory path with a trailing slash: jobs.war is expected to list it, and listed.war
        // to refuse it with 403.
        Answer listed = get("/jobs/static/", null);
        assertEquals(200, listed.status);
        assertTrue(listed.body, listed.body.contains("hello.txt"));
        assertEquals(403, get("/listed/d/", null).status);
    }

    @Test
    public void asyncServletCompletedFromAnotherThread() {
        Answer a = get("/jobs/async", null);
        assertEquals(200, a.status);
        assertEquals("async done", a.body);
    }

    /** A dispatch refused because no async cycle is started leaves nothing pending: the request ends. */
    @Test(timeout = 60000)
    public void asyncDispatchRefusedOutsideACycleStillCompletes() {
        Answer a = get("/jobs/redispatch", null);
        assertEquals(200, a.status);
        assertEquals("refused", a.body);
    }

    /** Without a cookie, a relative redirect URL carries the session id on any port, and keeps an encoded path encoded. */
    @Test
    public void redirectUrlOfARelativePath() {
        // From the request URI /jobs/redirect/x, next resolves to /jobs/redirect/next. No cookie
        // is sent, so the id goes into a path parameter.
        Answer a = get("/jobs/redirect/x", null);
        assertEquals(a.body, 200, a.status);
        assertTrue(a.body, a.body.startsWith("/jobs/redirect/next;jsessionid="));
        // The escaped space must stay %20 in the result rather than be decoded into a space.
        Answer space = get("/jobs/redirect/a%20b/x", null);
        assertEquals(space.body, 200, space.status);
        assertTrue(space.body, space.body.startsWith("/jobs/redirect/a%20b/next;jsessionid="));
    }

    /** Static files of META-INF/resources in a jar of WEB-INF/lib. */
    @Test
    public void staticFileOfALibraryJar() {
        Answer a = get("/jobs/from-jar.txt", null);
        assertEquals(a.body, 200, a.status);
        assertEquals("from a jar", a.body);
    }

    /**
     * A constraint on PUT and one that omits GET on the same pattern: the application deploys, GET
     * is served on plain HTTP and the other methods are not.
     */
    @Test
    public void constraintsNamingAndOmittingMethods() throws Exception {
        // PUT is for managers; every method but GET wants a confidential transport
        ServerProcess.zip(new File(dir, "domain/deploy/omit.war"), "WEB-INF/web.xml", webXml(servlet("open", "Open", "/open", "")
            + "<security-constraint><web-resource-collection><web-resource-name>p</web-resource-name>"
            + "<url-pattern>/open</url-pattern><http-method>PUT</http-method></web-resource-collection>"
            + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>\n"
            + "<security-constraint><web-resource-collection><web-resource-name>o</web-resource-name>"
            + "<url-pattern>/open</url-pattern><http-method-omission>GET</http-method-omission></web-resource-collection>"
            + "<user-data-constraint><transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint>"
            + "</security-constraint>\n<security-role><role-name>manager</role-name></security-role>"));
        // The WAR was only just written into the deploy directory, so GET is polled for up to a
        // minute until the application is deployed.
        long end = System.currentTimeMillis() + 60000;
        Answer a = get("/omit/open", null);
        while (a.status != 200 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            a = get("/omit/open", null);
        }
        assertEquals(a.body, 200, a.status);
        assertEquals("open", a.body);
        // POST is neither PUT nor GET, so it falls under the omission constraint. Any answer other
        // than the servlet's own passes.
        Answer post = request("POST", "/omit/open", null, null, null);
        assertTrue(post.status + " " + post.body, post.status != 200 && !post.body.equals("open"));
    }

    @Test
    public void multipartPartsReachTheServlet() {
        String b = "----fensalorboundary";
        // Parts are separated by two dashes and the boundary, and each part has its headers, a
        // blank line and then its content. The closing boundary has two more dashes. Upload prints
        // only each part's name and content, not the Content-Type sent for the file.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\nhello part\r\n--" + b + "--\r\n";
        Answer a = request("POST", "/jobs/upload", null, "multipart/form-data; boundary=" + b,
            body.getBytes(StandardCharsets.UTF_8));
        assertEquals(a.body, 200, a.status);
        assertEquals("field=value;file=hello part;", a.body);
    }

    /** GET and HEAD of a static file on one kept-alive connection, 304 and 404. */
    @Test
    public void staticFileGetHeadKeepAliveNotModifiedAndNotFound() throws Exception {
        // A raw socket lets the test send two requests over one connection and read each answer
        // exactly.
        Socket s = new Socket("localhost", port);
        try {
            OutputStream out = s.getOutputStream();
            InputStream in = new BufferedInputStream(s.getInputStream());
            // HTTP/1.1 without Connection: close keeps the connection open. The body is exactly
            // Content-Length bytes, 12 for hello static, and must be read fully before the next
            // response can be parsed.
            out.write("GET /jobs/static/hello.txt HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Map<String, String> get = readHead(in);
            assertEquals("HTTP/1.1 200 OK", get.get(""));
            assertEquals("12", get.get("content-length"));
            byte[] body = new byte[12];
            new DataInputStream(in).readFully(body);
            assertEquals("hello static", new String(body, StandardCharsets.US_ASCII));
            // the same connection serves the next request
            out.write("HEAD /jobs/static/hello.txt HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A HEAD answer has headers only, so readHead stops at the blank line and no body is
            // read.
            Map<String, String> head = readHead(in);
            assertEquals("HTTP/1.1 200 OK", head.get(""));
            assertEquals("12", head.get("content-length"));
            assertEquals(get.get("last-modified"), head.get("last-modified"));
            assertTrue(get.toString(), get.get("last-modified") != null);

            // A separate connection sends If-Modified-Since with the file's own Last-Modified
            // value, so 304 is expected.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/jobs/static/hello.txt").openConnection();
            c.setRequestProperty("If-Modified-Since", get.get("last-modified"));
            assertEquals(304, c.getResponseCode());
            c.disconnect();
        } finally {
            s.close();
        }
        // listed.war defines no 404 page, so the default page is expected to name both the status
        // and the path.
        Answer missing = get("/listed/missing.txt", null);
        assertEquals(404, missing.status);
        assertTrue(missing.body, missing.body.contains("404 Not Found") && missing.body.contains("/listed/missing.txt"));
    }

    /**
     * A directory named without its slash is redirected with its name still escaped, and
     * a range is sent when If-Range repeats the Last-Modified date of the file.
     */
    @Test
    public void directoryRedirectStaysEscapedAndIfRangeDateMatches() throws Exception {
        // Redirects are not followed by request, so the 302 and the absolute Location with the
        // escape kept are both visible.
        Answer dir = get("/jsp/two%20words", null);
        assertEquals(302, dir.status);
        assertEquals("http://localhost:" + port + "/jsp/two%20words/", dir.headers.get("Location").get(0));

        // If-Range repeats the exact Last-Modified value, so only bytes 0 to 3 of range.txt, which
        // read 0123, are expected back with status 206. The file's time has milliseconds, and the
        // whole-second header value still has to match.
        String lastModified = get("/jsp/range.txt", null).headers.get("Last-Modified").get(0);
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/jsp/range.txt").openConnection();
        c.setRequestProperty("Range", "bytes=0-3");
        c.setRequestProperty("If-Range", lastModified);
        assertEquals(206, c.getResponseCode());
        byte[] body = new byte[4];
        new DataInputStream(c.getInputStream()).readFully(body);
        assertEquals("0123", new String(body, StandardCharsets.US_ASCII));
        c.disconnect();
    }

    /**
     * Reads one byte at a time, so it never takes anything past the blank line that ends the head
     * and leaves the body for the caller. The first line goes under the empty key, header names
     * are lowercased, and trim removes the \r. A repeated header keeps only its last value. End of
     * stream before the blank line returns what was read so far.
     */
    private static Map<String, String> readHead(InputStream in) throws IOException {
        Map<String, String> head = new HashMap<String, String>();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1;) {
            if (c == '\n') {
                String l = line.toString().trim();
                line.setLength(0);
                if (l.length() == 0)
                    break;
                if (!head.containsKey(""))
                    head.put("", l);
                else
                    head.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            } else {
                line.append((char) c);
            }
        }
        return head;
    }

    /** A JSP compiles on the first request, keeps its class, and is recompiled after it changes. */
    @Test
    public void jspCompiledReusedAndRecompiled() throws Exception {
        // The first request compiles the page. n=42 comes from 6*7, é from the UTF-8 page
        // encoding, inc 1 from the include, t=0 from the bean and who=Ann from the session
        // attribute the page sets.
        Answer first = get("/jsp/index.jsp?x=5", null);
        assertEquals(first.body, 200, first.status);
        // Spaces are removed, so the check does not depend on whether the server writes a space
        // after the semicolon.
        assertEquals("text/plain;charset=UTF-8", first.headers.get("Content-Type").get(0).replace(" ", ""));
        assertTrue(first.body, first.body.startsWith("n=42 \u00e9 inc 1 t=0 x=5 who=Ann v1 c="));
        // A second request answers identically, down to the class hash, so the compiled class was
        // reused.
        assertEquals(first.body, get("/jsp/index.jsp?x=5", null).body);

        writePage("v2");
        // The rewrite changes the page's time, and the loop waits up to 30 seconds for v2 to be
        // served.
        long end = System.currentTimeMillis() + 30000;
        Answer changed = get("/jsp/index.jsp?x=6", null);
        while (!changed.body.contains(" v2 ") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            changed = get("/jsp/index.jsp?x=6", null);
        }
        assertTrue(changed.body, changed.body.startsWith("n=42 \u00e9 inc 1 t=0 x=6 who=Ann v2 c="));
        // The c= suffix is the identity hash of the page class. It must differ from the first
        // answer, which shows that a new class was loaded.
        assertTrue(changed.body, !changed.body.endsWith(first.body.substring(first.body.indexOf(" c="))));
    }

    /** A scriptlet with a lambda compiles with the page's line numbers (jsp.sourceLineNumbers is on by default). */
    @Test
    public void jspWithALambdaCompiles() throws Exception {
        Files.write(new File(dir, "domain/deploy/jsp.war/lambda.jsp").toPath(), ("<%@ page contentType=\"text/plain\" session=\"false\" %>"
            + "<% java.util.concurrent.Callable<String> c = () -> \"from a lambda\"; %><%= c.call() %>").getBytes(StandardCharsets.UTF_8));
        // The page is new, so this first request is what compiles it.
        Answer a = get("/jsp/lambda.jsp", null);
        assertEquals(a.body, 200, a.status);
        assertEquals("from a lambda", a.body.trim());
    }

    /** Text after the last expression of an attribute, and a quote in a jsp:param value, reach the included page. */
    @Test
    public void jspAttributeValuesKeepTheirText() throws Exception {
        // The first include's page attribute has an expression followed by the text b, so inc.jsp
        // receives n=42b. The second passes a value with double quotes inside single quotes.
        Files.write(new File(dir, "domain/deploy/jsp.war/values.jsp").toPath(), ("<%@ page contentType=\"text/plain\" session=\"false\" %>"
            + "<jsp:include page=\"inc.jsp?n=<%= 6 * 7 %>b\"/> <jsp:include page=\"inc.jsp\"><jsp:param name=\"n\" value='say \"hi\"'/>"
            + "</jsp:include>").getBytes(StandardCharsets.UTF_8));
        Answer a = get("/jsp/values.jsp", null);
        assertEquals(a.body, 200, a.status);
        assertEquals("inc 42b inc say \"hi\"", a.body.trim());
    }

    /**
     * Users of the file realm, added by the administrator over RMI-IIOP, log in by
     * BASIC and by FORM; the role mapping gives ann, of the group staff, the role manager, and not bob.
     */
    @Test
    public void basicAndFormLoginAndRolesByTheRoleMapping() throws Exception {
        // The context is not kept, and only its creation with the admin credentials comes before
        // the admin calls. The later logout goes through the same controller.
        String url = "iiop://localhost:" + muxerPort;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, "admin");
        env.put(Context.SECURITY_CREDENTIALS, "admin");
        new InitialContext(env);
        SecurityAdmin sa = (SecurityAdmin) ORBManager.getSecurityController(ORBManager.getORB(url));
        // ann joins staff, which the secure WARs map to manager. bob joins no group.
        sa.addUser("ann", "ann-pw");
        sa.addUser("bob", "bob-pw");
        sa.addGroup("staff");
        sa.addUserToGroup("ann", "staff");
        ((SecurityController) sa).logout();

        // boss is true through the role link and other is false, since no mapping grants it.
        String who = "user=ann type=BASIC boss=true manager=true other=false";
        assertEquals(who, request("GET", "/basic/secure/who", null, null, null, "ann:ann-pw").body);
        // No credentials or a wrong password gives 401. bob authenticates but lacks manager, which
        // gives 403.
        assertEquals(401, get("/basic/secure/who", null).status);
        assertEquals(401, request("GET", "/basic/secure/who", null, null, null, "ann:wrong").status);
        assertEquals(403, request("GET", "/basic/secure/who", null, null, null, "bob:bob-pw").status);
        // a constraint on GET leaves the other methods open
        assertEquals(403, request("GET", "/basic/get/who", null, null, null, "bob:bob-pw").status);
        // POST to /get/who is outside the GET-only constraint, so it is served without a login and
        // the user is null.
        Answer post = request("POST", "/basic/get/who", null, null, null, null);
        assertEquals(post.body, 200, post.status);
        assertTrue(post.body, post.body.startsWith("user=null "));

        assertEquals(who.replace("BASIC", "FORM"), formLogin("ann", "ann-pw").body);
        assertEquals("login failed", formLogin("ann", "wrong").body);
        // bob's login succeeds, but the protected page then answers 403 for lack of the role.
        assertEquals(403, formLogin("bob", "bob-pw").status);
    }

    /**
     * A servlet's @ServletSecurity holds though an earlier servlet's class is missing, and so does
     * the security a ServletContainerInitializer sets on the servlet it adds.
     */
    @Test
    public void servletSecurityByAnnotationAndByRegistration() {
        assertEquals("open", get("/guard/open", null).body);
        for (String path : new String[] { "/guard/closed", "/guard/guarded" }) {
            Answer a = get(path, null);
            // not served (a plain HTTP request goes to the secure port)
            assertTrue(path + " " + a.status + " " + a.body, a.status != 200 && !a.body.equals("open"));
        }
    }

    /** The protected page, the login form it sends to, j_security_check, and the protected page again. */
    private static Answer formLogin(String user, String password) {
        // The first GET opens a session and redirects to the login page. The same session cookie
        // goes to j_security_check and to the final GET, because FORM login ties the user to that
        // session. Even a wrong password is expected to redirect back to the protected page, and
        // the final GET then gives the error page, a 403 or the servlet's answer.
        Answer first = get("/form/secure/who", null);
        assertEquals(302, first.status);
        assertTrue(first.headers.toString(), first.headers.get("Location").get(0).contains("/form/login.html"));
        String session = "JSESSIONID=" + first.cookie("JSESSIONID");
        Answer check = request("POST", "/form/j_security_check", session, "application/x-www-form-urlencoded",
            ("j_username=" + user + "&j_password=" + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, check.status);
        assertTrue(check.headers.toString(), check.headers.get("Location").get(0).endsWith("/form/secure/who"));
        return get("/form/secure/who", session);
    }

    /** A classic and a simple tag with attributes and bodies, a tag file and an EL function. */
    @Test
    public void customTagsTagFileAndFunction() {
        Answer a = get("/tags/tags.jsp?x=ann", null);
        assertEquals(a.body, 200, a.status);
        // repeat gets times 3 from ${1 + 2} and buffers r three times, giving <rrr>. upper gives
        // p: plus UP ANN, and greet wraps its body as [hello ann: body]. reverse of ann gives nna.
        assertEquals("<rrr> p:UP ANN [hello ann: body] nna", a.body.trim());
    }

    /** The same page with jsp.useCharArray false: the method of a classic tag writes its text as strings. */
    @Test
    public void customTagsWithoutCharArray() {
        Answer a = get("/nochars/tags.jsp?x=ann", null);
        assertEquals(a.body, 200, a.status);
        assertEquals("<rrr> p:UP ANN [hello ann: body] nna", a.body.trim());
    }

    /** A JSP document in XML syntax; one using only a function of a tag library. */
    @Test
    public void jspDocumentInXmlSyntax() {
        Answer a = get("/tags/doc.jspx?x=5", null);
        assertEquals(a.body, 200, a.status);
        // The scriptlet sets n to 42, jsp:text keeps its literal text, EL in that text gives x=5,
        // and upper gives d:XML.
        assertEquals("doc n=42 x=5 d:XML", a.body.trim());
        // a function of a tag library whose tags the page does not use
        assertEquals("fn lmx", get("/tags/fn.jspx", null).body.trim());
    }

    /** Empty scripting elements take no text after them; "]]" then "x>" inside CDATA does not end it. */
    @Test
    public void emptyScriptingElementsAndCdataInAScriptlet() {
        Answer a = get("/tags/script.jsp", null);
        assertEquals(a.body, 200, a.status);
        // The empty scripting elements add nothing between a, b and c. In the CDATA scriptlet,
        // v[i[0]] is v[1], which is 7 and above 6, so it prints big.
        assertEquals("abc big", a.body.trim());
    }

    /** Once output went past the buffer to the response, clear() fails. */
    @Test
    public void clearFailsAfterOutputReachedTheResponse() {
        // clear.jsp writes exactly 1024 x characters into its 1 kb buffer, and clear is then
        // expected to throw, so the answer ends with x refused. clear0.jsp has no buffer, so its
        // single x has already gone out when clear is called.
        Answer a = get("/tags/clear.jsp", null);
        assertEquals(a.body, 200, a.status);
        assertTrue(a.body, a.body.endsWith("x refused"));
        assertEquals("x refused", get("/tags/clear0.jsp", null).body);
    }

    /** A page that does not compile answers 500 with the file and line of the error. */
    @Test
    public void compileErrorAnswersWithFileAndLine() {
        Answer a = get("/tags/bad.jsp", null);
        assertEquals(500, a.status);
        assertTrue(a.body, a.body.contains("bad.jsp:3: error:"));
    }
}
