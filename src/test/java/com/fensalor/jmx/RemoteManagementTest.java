package com.fensalor.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.domain.ServerConfig;
import com.fensalor.jmx.remote.jmxmp.mux.client.MuxSocketClientMessageConnection;
import com.fensalor.net.MuxSocket;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
import java.util.stream.Stream;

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

/**
 * Starts the server on a copy of domains/default with free ports and manages it remotely as
 * admin/admin: over JMXMP on the Muxer, through the RMI connector bound in JNDI, and with the
 * Shutdown tool (last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteManagementTest {
    private static Process server;
    private static File domain;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        domain = Files.createTempDirectory("jmx-domain").toFile();
        copy(new File("domains/default").toPath(), domain.toPath());
        File conf = new File(domain, "config/fensalor.conf");
        String s = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
        s = s.replace("\"Port\" VALUE=\"6888\"", "\"Port\" VALUE=\"" + port + "\"")
            .replace("\"SecurePort\" VALUE=\"6889\"", "\"SecurePort\" VALUE=\"" + freePort() + "\"")
            .replace("\"Port\" VALUE=\"8080\"", "\"Port\" VALUE=\"" + freePort() + "\"")
            .replace("\"ServerPort\" VALUE=\"8080\"", "\"ServerPort\" VALUE=\"" + freePort() + "\"")
            .replace("\"Port\" VALUE=\"8443\"", "\"Port\" VALUE=\"" + freePort() + "\"")
            .replace("\"Port\" VALUE=\"8009\"", "\"Port\" VALUE=\"" + freePort() + "\"")
            .replace("\"ListeningPort\" VALUE=\"8081\"", "\"ListeningPort\" VALUE=\"" + freePort() + "\"");
        Files.write(conf.toPath(), s.getBytes("UTF-8"));
        server = java("com.fensalor.server.Main").redirectOutput(new File(domain, "server.out")).start();

        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                new MuxSocket("127.0.0.1", port, "jmxmp").close();
                break;
            } catch (IOException ex) {
                if (System.currentTimeMillis() > end || !server.isAlive())
                    throw new AssertionError("server did not start: "
                        + new String(Files.readAllBytes(new File(domain, "server.out").toPath())));
                Thread.sleep(250);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        if (domain != null)
            delete(domain);
    }

    /** Job 2: JMXMP on the Muxer port as admin lists the MBeans and reads the server state. */
    @Test
    public void jmxmpAsAdminReadsServerState() throws Exception {
        JMXConnector connector = jmxmp("admin", "admin");
        try {
            assertRunning(connector.getMBeanServerConnection());
        } finally {
            connector.close();
        }
        try {
            jmxmp("admin", "not-the-password").close();
            fail("wrong password accepted");
        } catch (SecurityException expected) {
        }
    }

    /** Connections that reach the Muxer while the connector server is busy are not lost. */
    @Test
    public void jmxmpClientsConnectingAtOnceAllGetThrough() throws Exception {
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
            for (Future<Integer> count : counts)
                assertTrue(count.get(30, TimeUnit.SECONDS) > 0);
        } finally {
            pool.shutdownNow();
        }
    }

    /** Job 3: the connector at jmx/rmi/RMIConnector, and the rmi service URL of a server. */
    @Test
    public void rmiConnectorFromJndiReadsServerState() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        InitialContext ic = new InitialContext(env);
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
        urlEnv.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        connector = JMXConnectorFactory.connect(
            new JMXServiceURL(ServerConfig.getJMXServiceURL("127.0.0.1", port)), urlEnv);
        try {
            assertRunning(connector.getMBeanServerConnection());
        } finally {
            connector.close();
        }
    }

    /** Job 1: Shutdown with a wrong password is refused; as admin it stops the server. */
    @Test
    public void zShutdownStopsTheServer() throws Exception {
        String url = "iiop://127.0.0.1:" + port;
        Process refused = java("com.fensalor.server.Shutdown", "admin", "not-the-password", url)
            .redirectOutput(new File(domain, "refused.out")).start();
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
        assertTrue(refused.exitValue() != 0);
        assertTrue(server.isAlive());

        Process shutdown = java("com.fensalor.server.Shutdown", "admin", "admin", url)
            .redirectOutput(new File(domain, "shutdown.out")).start();
        assertTrue(shutdown.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, shutdown.exitValue());
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
    }

    private static void assertRunning(MBeanServerConnection mbs) throws Exception {
        assertTrue(mbs.getMBeanCount() > 0);
        ObjectName name = mbs.queryNames(new ObjectName("*:j2eeType=J2EEServer,*"), null).iterator().next();
        assertEquals(1, mbs.getAttribute(name, "State"));
    }

    private static JMXConnector jmxmp(String user, String password) throws IOException {
        Map<String, Object> env = credentials(user, password);
        env.put("jmx.remote.message.connection", new MuxSocketClientMessageConnection("127.0.0.1", port));
        env.put("jmx.remote.profiles", "SASL/PLAIN");
        return JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", port), env);
    }

    private static Map<String, Object> credentials(String user, String password) {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        return env;
    }

    private static ProcessBuilder java(String... mainAndArgs) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Xbootclasspath") || arg.startsWith("--add-"))
                cmd.add(arg);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dcom.fensalor.home=" + new File(".").getCanonicalPath());
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        for (String s : mainAndArgs)
            cmd.add(s);
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    private static void copy(final Path from, final Path to) throws IOException {
        Stream<Path> paths = Files.walk(from);
        try {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            paths.close();
        }
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }
}
