/*
 * Starts one server for the whole class on a temporary domain and runs the tests in name order, so
 * zShutdownStopsTheServer runs last and the other tests see a running server. Remote access takes
 * three paths. One is JMXMP with SASL/PLAIN on the Muxer port, through
 * MuxSocketClientMessageConnection. Another is a JMXConnector looked up in JNDI or built from the
 * server's JMX service URL. The third is a separate JVM that runs the Shutdown tool. assertRunning
 * is the shared check that the J2EEServer MBean is reachable and reports State 1.
 */
package com.fensalor.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.domain.ServerConfig;
import com.fensalor.jmx.remote.jmxmp.mux.client.MuxSocketClientMessageConnection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fensalor.server.ServerProcess;

/**
 * Starts the server on a copy of domains/default with free ports and manages it remotely as
 * admin/admin: over JMXMP on the Muxer, through the RMI connector bound in JNDI, and with the
 * Shutdown tool (last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteManagementTest {
    /**
     * Shared by every test; it also builds the command line for the Shutdown JVMs.
     */
    private static ServerProcess server;
    private static File domain;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        domain = Files.createTempDirectory("jmx-domain").toFile();
        server = new ServerProcess(domain);
        // Every remote URL in the tests, jmxmp and iiop alike, uses this one port.
        port = server.muxPort;
        server.withJmx = false;
        // Blocks until the console shows the running line, giving up after the limit of 120.
        server.start().awaitConsole(" is running (", 120);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The null checks let cleanup run when startServer failed partway; shutdown is called even
        // though the last test may already have stopped the server.
        if (server != null)
            server.shutdown();
        if (domain != null)
            ServerProcess.delete(domain);
    }

    /** JMXMP on the Muxer port as admin lists the MBeans and reads the server state. */
    @Test
    public void jmxmpAsAdminReadsServerState() throws Exception {
        JMXConnector connector = jmxmp("admin", "admin");
        try {
            assertRunning(connector.getMBeanServerConnection());
        } finally {
            connector.close();
        }
        try {
            // A wrong password must fail at connect with SecurityException; close is reached only
            // if connect wrongly succeeds.
            jmxmp("admin", "not-the-password").close();
            fail("wrong password accepted");
        } catch (SecurityException expected) {
        }
    }

    /** Connections that reach the Muxer while the connector server is busy are not lost. */
    @Test
    public void jmxmpClientsConnectingAtOnceAllGetThrough() throws Exception {
        // Eight threads each open their own connection at about the same time, so connections
        // reach the Muxer while the connector server is still busy with others.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Integer>> counts = new ArrayList<Future<Integer>>();
            for (int i = 0; i < 8; i++) {
                counts.add(pool.submit(new Callable<Integer>() {
                    public Integer call() throws Exception {
                        JMXConnector connector = jmxmp("admin", "admin");
                        try {
                            return connector.getMBeanServerConnection().getMBeanCount();
                        } finally {
                            connector.close();
                        }
                    }
                }));
            }
            // Each future is awaited for at most 30 s; a lost connection surfaces as a
            // TimeoutException and a failed one as an ExecutionException.
            for (Future<Integer> count : counts)
                assertTrue(count.get(30, TimeUnit.SECONDS) > 0);
        } finally {
            // shutdownNow interrupts any task still running after a failure.
            pool.shutdownNow();
        }
    }

    /** The connector at jmx/rmi/RMIConnector, and the rmi service URL of a server. */
    @Test
    public void rmiConnectorFromJndiReadsServerState() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        InitialContext ic = new InitialContext(env);
        // The looked-up connector is not yet connected; connect sends the credentials.
        JMXConnector connector = (JMXConnector) ic.lookup("jmx/rmi/RMIConnector");
        connector.connect(credentials("admin", "admin"));
        try {
            assertRunning(connector.getMBeanServerConnection());
        } finally {
            connector.close();
        }
        // a closed connector can't connect again: a fresh one from JNDI
        connector = (JMXConnector) ic.lookup("jmx/rmi/RMIConnector");
        try {
            connector.connect(credentials("admin", "not-the-password"));
            fail("wrong password accepted");
        } catch (SecurityException expected) {
        }

        Map<String, Object> urlEnv = credentials("admin", "admin");
        // URL_PKG_PREFIXES names the package prefix where JNDI looks for URL context factories,
        // which resolving the naming part of the service URL needs.
        urlEnv.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        connector = JMXConnectorFactory.connect(
            new JMXServiceURL(ServerConfig.getJMXServiceURL("127.0.0.1", port)), urlEnv);
        try {
            assertRunning(connector.getMBeanServerConnection());
        } finally {
            connector.close();
        }
    }

    /** A JMXMP connection whose connect failed, the server being down, tries again. */
    @Test
    public void jmxmpConnectionConnectsAgainAfterAFailure() throws Exception {
        // Binding port 0 and closing the socket again yields a port with nothing listening, so
        // connect must fail with IOException.
        ServerSocket free = new ServerSocket(0);
        int down = free.getLocalPort();
        free.close();
        MuxSocketClientMessageConnection connection = new MuxSocketClientMessageConnection("127.0.0.1", down);
        // Two attempts on the same object: the second must try to connect again and fail the same
        // way.
        for (int i = 0; i < 2; i++) {
            try {
                connection.connect(null);
                fail("connected to a closed port");
            } catch (IOException expected) {
            }
        }
    }

    /** Shutdown with a wrong password is refused; as admin it stops the server. */
    @Test
    public void zShutdownStopsTheServer() throws Exception {
        String url = "iiop://127.0.0.1:" + port;
        // The output goes to a file in the domain; java merges stderr into it.
        Process refused = java("com.fensalor.server.Shutdown", "admin", "not-the-password", url)
            .redirectOutput(new File(domain, "refused.out")).start();
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
        // A nonzero exit and a server process that is still alive show that the refused shutdown
        // stopped nothing.
        assertTrue(refused.exitValue() != 0);
        assertTrue(server.process.isAlive());

        Process shutdown = java("com.fensalor.server.Shutdown", "admin", "admin", url)
            .redirectOutput(new File(domain, "shutdown.out")).start();
        assertTrue(shutdown.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, shutdown.exitValue());
        // After the successful Shutdown, the server process itself must end within 60 s.
        assertTrue(server.process.waitFor(60, TimeUnit.SECONDS));
    }

    private static void assertRunning(MBeanServerConnection mbs) throws Exception {
        assertTrue(mbs.getMBeanCount() > 0);
        // Takes the first J2EEServer name in any domain; its State must be 1.
        ObjectName name = mbs.queryNames(new ObjectName("*:j2eeType=J2EEServer,*"), null).iterator().next();
        assertEquals(1, mbs.getAttribute(name, "State"));
    }

    /**
     * The connector gets a ready-made message connection to the Muxer port, and the SASL/PLAIN
     * profile carries the user and password from credentials.
     */
    private static JMXConnector jmxmp(String user, String password) throws IOException {
        Map<String, Object> env = credentials(user, password);
        env.put("jmx.remote.message.connection", new MuxSocketClientMessageConnection("127.0.0.1", port));
        env.put("jmx.remote.profiles", "SASL/PLAIN");
        return JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", port), env);
    }

    /**
     * Returns a mutable HashMap so that callers can add further environment entries.
     */
    private static Map<String, Object> credentials(String user, String password) {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        return env;
    }

    /**
     * Builds the command from the server's own command line for the given main class, with an
     * empty list of extra options; stderr is merged into stdout.
     */
    private static ProcessBuilder java(String main, String... args) {
        return new ProcessBuilder(server.command(main, new ArrayList<String>(), args)).redirectErrorStream(true);
    }
}
