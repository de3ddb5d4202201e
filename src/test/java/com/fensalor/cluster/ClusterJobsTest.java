package com.fensalor.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fensalor.cluster.apps.SessionServlet;
import com.fensalor.cluster.apps.Where;
import com.fensalor.net.Discovery;
import com.fensalor.net.Endpoint;
import com.fensalor.server.ServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * Two servers on this machine, started with the README's command on two copies of the default
 * domain with clustering turned on, joining one cluster on loopback. Both deploy a WAR and a jar
 * of a clustered stateless bean made here; nodeB runs the load balancer in front of both. A test
 * that stops a server leaves it to the next test's start (the tests that stop one run last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterJobsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static ClusterNode a;
    private static ClusterNode b;
    private static String cluster;
    private static int groupPort;

    private static final String APPS = "com/fensalor/cluster/apps/";

    @BeforeClass
    public static void configureBoth() throws Exception {
        cluster = "TestCluster" + System.nanoTime();
        groupPort = ClusterNode.freeUdpPort();
        a = new ClusterNode(dir.getRoot(), "nodeA");
        b = new ClusterNode(dir.getRoot(), "nodeB");
        a.configure(cluster, groupPort, a, b);
        b.configure(cluster, groupPort, a, b);
        b.loadBalancer(a, b);
        for (ClusterNode n : new ClusterNode[] { a, b }) {
            n.deploy("sess.war", war());
            n.deploy("where.jar", beanJar());
        }
    }

    /** Starts what is not running, and waits until both members have paired and deployed. */
    @Before
    public void startBoth() throws Exception {
        for (ClusterNode n : new ClusterNode[] { a, b }) {
            if (n.isRunning())
                continue;
            ClusterNode other = n == a ? b : a;
            int mark = other.consoleLength();
            n.start();
            n.awaitConsole(" is running", 120);
            n.awaitConsole("[fensalor.application.sess.war] Service started.", 60);
            n.awaitConsole("[fensalor.application.where.jar] Service started.", 60);
            // and its web server answers
            long end = System.currentTimeMillis() + 60000;
            String[] r;
            while ((r = get(n.httpPort, "/sess/s", null))[0] == null) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError(n.name + ": /sess/s " + r[2] + "\n" + n.console());
                Thread.sleep(200);
            }
            if (other.isRunning()) {
                other.awaitConsole(mark, "Member " + n.name + " joined the cluster", 60);
                other.awaitConsole(mark, "Member " + other.name + " is paired with member " + n.name, 60);
                n.awaitConsole("Member " + n.name + " is paired with member " + other.name, 60);
            }
        }
    }

    @AfterClass
    public static void stopBoth() throws Exception {
        if (b != null)
            b.shutdown();
        if (a != null)
            a.shutdown();
    }

    /** Both servers log each other; stopping one is seen by the other. */
    @Test
    public void membersLogEachOtherAndSeeAStop() throws Exception {
        a.awaitConsole("Member nodeB joined the cluster", 30);
        a.awaitConsole("Member nodeA is paired with member nodeB", 30);
        b.awaitConsole("Member nodeB is paired with member nodeA", 30);
        int mark = a.consoleLength();
        b.shutdown();
        a.awaitConsole(mark, "Member nodeB left the cluster", 30);
    }

    /** A name bound in cluster naming on one server resolves on the other. */
    @Test
    public void clusterNamingBindOnAResolvesOnB() throws Exception {
        String name = "greeting" + System.nanoTime();
        clusterNaming(a).bind(name, "hello from nodeA");
        assertEquals("hello from nodeA", clusterNaming(b).lookup(name));
    }

    /**
     * A context of nodeA's own naming service, bound as a context in cluster naming, still
     * resolves the names in it on nodeB after nodeB restarts and takes the cluster's state.
     */
    @Test
    public void clusterNamingContextBoundOnAResolvesOnBAfterBRestarts() throws Exception {
        String name = "local" + System.nanoTime();
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + a.muxPort);
        Context local = new InitialContext(env);
        local.createSubcontext(name);
        local.bind(name + "/greeting", "hello from nodeA");

        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        ORB orb = ORB.init(new String[0], props);
        try {
            String at = "corbaloc:iiop:1.2@127.0.0.1:" + a.muxPort + "/";
            NameComponent[] n = { new NameComponent(name, "") };
            NamingContext ctx = NamingContextHelper.narrow(
                NamingContextHelper.narrow(orb.string_to_object(at + "NameService")).resolve(n));
            NamingContextHelper.narrow(orb.string_to_object(at + "ClusterNameService")).bind_context(n, ctx);
        } finally {
            orb.destroy();
        }

        b.shutdown();
        startBoth();
        assertEquals("hello from nodeA", clusterNaming(b).lookup(name + "/greeting"));
    }

    /** An HTTP session made on one server is read on the other after the first stops. */
    @Test
    public void sessionCreatedOnAIsReadOnBAfterAStops() throws Exception {
        String[] made = get(a.httpPort, "/sess/s?v=apple", null);
        assertEquals(made[2] + "\n" + a.console(), "nodeA apple", made[0]);
        a.shutdown();
        String body = null;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !"nodeB apple".equals(body)) {
            body = get(b.httpPort, "/sess/s", made[1])[0];
            Thread.sleep(100);
        }
        assertEquals("nodeB apple", body);
    }

    /**
     * Calls of a clustered stateless bean, looked up on nodeA, are spread over both
     * servers (round robin), and go on when nodeA stops.
     */
    @Test
    public void statelessBeanIsSpreadAndFailsOver() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + a.muxPort);
        Where bean = (Where) new InitialContext(env).lookup("com.fensalor.cluster.apps.WhereBean");
        Set<String> seen = new HashSet<String>();
        long end = System.currentTimeMillis() + 30000;
        while (seen.size() < 2 && System.currentTimeMillis() < end)
            seen.add(bean.where());
        assertEquals(new HashSet<String>(Arrays.asList("nodeA", "nodeB")), seen);
        // round robin: no server answers twice in a row
        String last = bean.where();
        for (int i = 0; i < 6; i++) {
            String next = bean.where();
            assertNotEquals(last, next);
            last = next;
        }

        int mark = b.consoleLength();
        a.shutdown();
        b.awaitConsole(mark, "Member nodeA left the cluster", 30);
        for (int i = 0; i < 4; i++)
            assertEquals("nodeB", bean.where());
    }

    /**
     * The load balancer on nodeB forwards requests to both back ends; a session stays on
     * the back end that made it.
     */
    @Test
    public void loadBalancerSpreadsRequestsAndKeepsASessionOnItsBackend() throws Exception {
        Set<String> seen = new HashSet<String>();
        long end = System.currentTimeMillis() + 30000;
        while (seen.size() < 2 && System.currentTimeMillis() < end) {
            String[] r = get(b.balancerPort, "/sess/s", null);
            if (r[0] != null)
                seen.add(r[0]);
            else
                Thread.sleep(200);
        }
        assertEquals(new HashSet<String>(Arrays.asList("nodeA -", "nodeB -")), seen);

        String[] made = get(b.balancerPort, "/sess/s?v=pear", null);
        String node = made[0].split(" ")[0];
        for (int i = 0; i < 4; i++)
            assertEquals(node + " pear", get(b.balancerPort, "/sess/s", made[1])[0]);
    }

    /** The load balancer forwards the query still escaped, so a value holding "&" arrives whole. */
    @Test
    public void loadBalancerForwardsTheQueryEscaped() throws Exception {
        String[] r = get(b.balancerPort, "/sess/s?v=salt%26pepper", null);
        long end = System.currentTimeMillis() + 30000;
        while (r[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            r = get(b.balancerPort, "/sess/s?v=salt%26pepper", null);
        }
        assertEquals(r[2], "salt&pepper", r[0] == null ? null : r[0].substring(r[0].indexOf(' ') + 1));
    }

    /** Discovery of the cluster lists both servers (their Muxer endpoints). */
    @Test
    public void discoveryListsBothServers() throws Exception {
        Endpoint[] found = Discovery.discover(Discovery.DEFAULT_GROUP_ADDRESS, groupPort, cluster, 5000);
        Set<Integer> ports = new HashSet<Integer>();
        for (Endpoint e : found)
            ports.add(e.getPort());
        assertEquals(2, found.length);
        assertEquals(new HashSet<Integer>(Arrays.asList(a.muxPort, b.muxPort)), ports);
    }

    /** The servers answer only discovery requests that name their cluster. */
    @Test
    public void discoveryOfAnotherClusterFindsNone() throws Exception {
        assertEquals(0, Discovery.discover(Discovery.DEFAULT_GROUP_ADDRESS, groupPort,
                                           "Other" + cluster, 1000).length);
    }

    private static Context clusterNaming(ClusterNode n) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "corbaname:iiop:1.2@127.0.0.1:" + n.muxPort + "/ClusterNameService");
        return new InitialContext(env);
    }

    /**
     * GET with the cookie given: the body of a 200 answer (else null), the session cookie (the
     * one given unless the answer sets another), and the status or error.
     */
    private static String[] get(int port, String path, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        String[] answer = { null, cookie, null };
        try {
            answer[2] = "status " + c.getResponseCode();
            if (c.getResponseCode() == 200) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1;)
                    body.write(buf, 0, n);
                in.close();
                answer[0] = new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            answer[2] = e.toString();
            return answer;
        }
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        if (set != null)
            for (String s : set)
                if (s.startsWith("JSESSIONID="))
                    answer[1] = s.split(";")[0];
        return answer;
    }

    /** The WAR: the session servlet at /s. */
    private static byte[] war() throws IOException {
        String web = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + " <distributable/>\n"
            + " <servlet><servlet-name>s</servlet-name><servlet-class>" + SessionServlet.class.getName()
            + "</servlet-class></servlet>\n"
            + " <servlet-mapping><servlet-name>s</servlet-name><url-pattern>/s</url-pattern></servlet-mapping>\n"
            + "</web-app>\n";
        return ServerProcess.zip("WEB-INF/web.xml", web.getBytes(StandardCharsets.UTF_8));
    }

    /** The bean jar: WhereBean, clustered with the round-robin policy. */
    private static byte[] beanJar() throws IOException {
        String config = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<fensalor-ejb-jar>\n <ejb>\n  <session ejb-name=\"WhereBean\">\n   <cluster-config>\n"
            + "    <clustered>true</clustered>\n"
            + "    <home-load-balance-policy>ROUND_ROBIN</home-load-balance-policy>\n"
            + "    <object-load-balance-policy>ROUND_ROBIN</object-load-balance-policy>\n"
            + "   </cluster-config>\n  </session>\n </ejb>\n</fensalor-ejb-jar>\n";
        List<Object> entries = new ArrayList<Object>();
        entries.add("META-INF/fensalor-ejb-jar.xml");
        entries.add(config.getBytes(StandardCharsets.UTF_8));
        for (String n : new String[] { "Where", "WhereBean" }) {
            entries.add(APPS + n + ".class");
            entries.add(read(ClusterJobsTest.class.getClassLoader().getResourceAsStream(APPS + n + ".class")));
        }
        return ServerProcess.zip(entries.toArray());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
