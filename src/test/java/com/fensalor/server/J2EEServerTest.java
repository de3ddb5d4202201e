/*
 * Starts the server as its own JVM through ServerProcess on a copy of the default domain in a
 * temporary folder. Each test waits for the "is running" line on the console file and then checks
 * the console, log files, JMX attributes or the rewritten configuration. Tests can insert services
 * into the configuration or add system properties before start. The process, its children and the
 * JMX connector are destroyed after every test, whether it passed or not.
 */
package com.fensalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server started with the README's start command (com.fensalor.server.Main) on a copy of
 * the default domain.
 */
public class J2EEServerTest {
    /**
     * Every test waits for this console text before touching the server; awaitConsole fails if the
     * process dies first.
     */
    private static final String RUNNING = "is running";

    /**
     * A new folder per test, so each run gets its own domain copy and console file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerProcess server;

    @After
    public void tearDown() {
        // Kills the process tree and closes the JMX connector even when a test stops the server
        // itself or fails midway.
        if (server != null)
            server.destroy();
    }

    /** The server starts, logs each service and answers over JMX. */
    @Test
    public void startsAndAnswersOverJmx() throws Exception {
        // The copy gets free ports for every *Port attribute and a fresh JMX port.
        server = new ServerProcess(tmp.getRoot()).start();
        String console = server.awaitConsole(RUNNING, 60);
        assertTrue(console, console.contains("[fensalor.service.ThreadPool.default] Service started."));
        assertTrue(console, console.contains("[fensalor.service.ConsoleShutdown] Service started."));

        MBeanServerConnection mbs = server.jmx();
        ObjectName j2eeServer = new ObjectName("j2ee:j2eeType=J2EEServer,name=domain");
        assertEquals(1, mbs.getAttribute(j2eeServer, "State"));
        assertEquals(Version.VERSION, mbs.getAttribute(j2eeServer, "ServerVersion"));
        // The server must list exactly one JVM, whose object name is then queried for heap and
        // thread figures.
        String[] vms = (String[]) mbs.getAttribute(j2eeServer, "JavaVMs");
        assertEquals(1, vms.length);
        ObjectName jvm = new ObjectName(vms[0]);
        assertTrue((Long) mbs.getAttribute(jvm, "TotalHeapSize") > 0);
        assertTrue((Long) mbs.getAttribute(jvm, "CurrentHeapSize") > 0);
        assertTrue((Integer) mbs.getAttribute(jvm, "ActiveThreadCount") > 1);

        // The domain copy starts without logs, so exactly one log file with this prefix must come
        // from this run.
        File[] logs = new File(server.domain, "logs").listFiles((d, n) -> n.startsWith("fensalor_"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[fensalor.service.ThreadPool.default] Service started."));
        assertTrue(log, log.contains(RUNNING));
    }

    /** "exit" on the console stops the services in reverse order; the exit code is 0. */
    @Test
    public void exitOnTheConsoleStopsTheServer() throws Exception {
        server = new ServerProcess(tmp.getRoot()).start();
        server.awaitConsole(RUNNING, 60);
        server.type("exit");
        assertEquals(0, server.waitFor(60));
        String console = server.console();
        int console1 = console.indexOf("[fensalor.service.ConsoleShutdown] Service stopped.");
        int pool = console.indexOf("[fensalor.service.ThreadPool.default] Service stopped.");
        // Stopping in reverse order means ConsoleShutdown, the last service started, stops before
        // the thread pool; "is stopped" comes after both.
        assertTrue(console, console1 > 0 && pool > console1);
        assertTrue(console, console.indexOf("is stopped") > pool);
    }

    /** SIGTERM stops the server through the shutdown hook. */
    @Test
    public void sigtermStopsTheServerThroughTheHook() throws Exception {
        server = new ServerProcess(tmp.getRoot()).start();
        server.awaitConsole(RUNNING, 60);
        // destroy() sends the JVM SIGTERM, and a JVM ending on that signal exits with 128 + 15 =
        // 143.
        server.process.destroy();
        assertEquals(143, server.waitFor(60));
        String console = server.console();
        assertTrue(console, console.contains("[fensalor.service.ThreadPool.default] Service stopped."));
        assertTrue(console, console.contains("is stopped"));
    }

    /** A service whose class does not exist is logged; the others start. */
    @Test
    public void aMissingServiceClassIsLoggedAndTheOthersStart() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        // Inserted before the last SERVICE element of the configuration.
        server.insertServices("<SERVICE CLASS=\"com.fensalor.NoSuchService\"/>");
        server.start();
        String console = server.awaitConsole(RUNNING, 60);
        assertTrue(console, console.contains(
            "A service could not be loaded: java.lang.ClassNotFoundException: com.fensalor.NoSuchService"));
        assertTrue(console, console.contains("[fensalor.service.ConsoleShutdown] Service started."));
        assertEquals(1, server.jmx().getAttribute(
            new ObjectName("j2ee:j2eeType=J2EEServer,name=domain"), "State"));
    }

    /**
     * With -Dfensalor.interval= the launcher runs the server in a child JVM with the same
     * class path and properties, pumps its output and exits with the child's exit code.
     */
    @Test
    public void intervalRunsTheServerInAChildJvm() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        // Parent and child would both take the same JMX port, so the agent is left off.
        server.withJmx = false;
        server.start("-Dfensalor.interval=", "-Dboot.test.marker=child");
        server.awaitConsole(RUNNING, 60);

        List<ProcessHandle> children = server.process.children().collect(Collectors.toList());
        assertEquals(1, children.size());
        ProcessHandle child = children.get(0);
        // /proc/<pid>/cmdline holds the child's arguments separated by NUL bytes, which ties this
        // test to Linux.
        List<String> args = java.util.Arrays.asList(new String(Files.readAllBytes(
            new File("/proc/" + child.pid() + "/cmdline").toPath()), StandardCharsets.UTF_8).split("\0"));
        assertTrue(args.toString(), args.contains("com.fensalor.server.J2EEServer"));
        assertTrue(args.toString(), args.contains("-Dboot.test.marker=child"));
        // The class path follows the "-classpath" flag, so that flag must be in the child's
        // command line.
        assertEquals(System.getProperty("java.class.path"),
                     args.get(args.indexOf("-classpath") + 1));
        assertEquals("false", args.get(args.size() - 1));

        // Ending only the child must make the launcher exit with the child's exit code, 143.
        child.destroy();
        assertEquals(143, server.waitFor(60));
        assertTrue(server.console(), server.console().contains("is stopped"));
    }

    /**
     * An attribute set over JMX is written back to fensalor.conf by the updater; an entry
     * that failed to load stays in the file.
     */
    @Test
    public void aChangedAttributeIsSavedToTheConfiguration() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        String missing = "CLASS=\"com.fensalor.NoSuchService\"";
        // The missing service carries an attribute to show the updater keeps entries it could not
        // load, not just their class.
        server.insertServices("<SERVICE " + missing + "><ATTRIBUTE NAME=\"Size\" VALUE=\"3\"/></SERVICE>");
        server.start();
        server.awaitConsole(RUNNING, 60);
        ObjectName pool = new ObjectName("fensalor:service=ThreadPool,name=default");
        server.jmx().setAttribute(pool, new Attribute("MaxThreads", 123));

        // Polls every half second for up to 90 seconds; the failure message is the configuration
        // as it then stands.
        long end = System.currentTimeMillis() + 90000;
        while (!saved(server, "<ATTRIBUTE NAME=\"MaxThreads\" VALUE=\"123\"/>")) {
            assertTrue(server.confText(), System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        String conf = server.confText();
        // The rewrite keeps the service order: the thread pool entry stays before ConsoleShutdown.
        assertTrue(conf, conf.indexOf("ThreadPoolService") < conf.indexOf("ConsoleShutdown"));
        int entry = conf.indexOf(missing);
        assertTrue(conf, entry > 0 && conf.indexOf("<ATTRIBUTE NAME=\"Size\" VALUE=\"3\"/>") > entry);
        server.type("exit");
        assertEquals(0, server.waitFor(60));
    }

    /**
     * A read failure counts as not yet saved so the polling loop retries.
     */
    private static boolean saved(ServerProcess server, String text) {
        try {
            return server.confText().contains(text);
        } catch (java.io.IOException e) {
            // The file is being replaced.
            return false;
        }
    }
}
