package com.fensalor.tools.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fensalor.server.ServerProcess;

/**
 * The domain wizard, answered on standard input, creates a domain with its own port; the server
 * started on it answers on that port; the wizard removes it again.
 */
public class DomainWizardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createdDomainAnswersOnItsPortAndIsRemoved() throws Exception {
        // An install home of its own: the domain list and the basic template of the build.
        File home = tmp.newFolder("home");
        new File(home, "templates").mkdirs();
        new File(home, "domains").mkdirs();
        Files.copy(new File("domains.xml").toPath(), new File(home, "domains.xml").toPath());
        Files.copy(new File("templates/basic.jar").toPath(), new File(home, "templates/basic.jar").toPath());

        int port = freePort();
        String out = wizard(home, "1", "", "", "", "", "test", "" + port, "" + freePort(), "");
        assertTrue(out, out.contains("Done."));
        File domain = new File(home, "domains/test");
        String setenv = read(new File(domain, "bin/setenv"));
        assertTrue(setenv, setenv.contains("DOMAIN_NAME=test") && setenv.contains("DOMAIN_HOME=" + domain.getAbsolutePath()));
        assertTrue(read(new File(home, "domains.xml")).contains("VALUE=\"domains/test\""));

        // The template's other listeners move to free ports too: other servers run on this machine.
        File conf = new File(domain, "config/fensalor.conf");
        Matcher m = Pattern.compile("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")(\\d+)(\")").matcher(read(conf));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = m.group(2);
            if (!value.equals("" + port)) {
                value = "" + freePort();
            }
            m.appendReplacement(sb, "$1" + value + "$3");
        }
        m.appendTail(sb);
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));

        // The README's start command, pointed at the domain.
        ServerProcess server = new ServerProcess(domain, new File(tmp.getRoot(), "console.txt"));
        server.withJmx = false;
        server.start();
        try {
            String ping = ping(port, server.process, server.output);
            assertTrue(ping, ping.startsWith("+OK") && ping.contains("Port: " + port) && ping.contains("Running"));
            // the first start: every service starts (the security service's store/ comes with the template)
            assertFalse(server.console(), server.console().contains("The service failed"));
            server.type("exit");
            assertTrue(server.process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            server.process.destroyForcibly();
        }

        // The list shows default, then test.
        out = wizard(home, "2", "", "2");
        assertTrue(out, out.contains("2- test"));
        assertFalse(domain.exists());
        assertFalse(read(new File(home, "domains.xml")).contains("test"));
    }

    @Test
    public void templateBuiltFromDomainKeepsItsDataSource() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "templates").mkdirs();
        new File(home, "domains").mkdirs();
        Files.copy(new File("domains.xml").toPath(), new File(home, "domains.xml").toPath());
        Files.copy(new File("templates/basic.jar").toPath(), new File(home, "templates/basic.jar").toPath());

        // A domain with a data source (the advanced options), then a template from it.
        wizard(home, "1", "", "", "", "", "d1", "" + freePort(), "" + freePort(), "y",
               "y", "ds1", "jdbc/ds1", "org.postgresql.Driver", "jdbc:postgresql://localhost/x", "u", "p", "", "n",
               "n");
        String out = wizard(home, "3", "", "", "2", "", "t1");
        assertTrue(out, out.contains("Done."));
        File unpacked = tmp.newFolder("t1");
        com.fensalor.util.FileUtil.unpackJarFile(new File(home, "templates/t1.jar"), unpacked);
        String ds = read(new File(unpacked, "config/datasources.xml"));
        assertTrue(ds, ds.contains("jndi-name=\"jdbc/ds1\"") && ds.contains("name=\"user\" value=\"u\""));
        assertTrue(read(new File(unpacked, "bin/setenv")).contains("DOMAIN_NAME=d1"));
    }

    @Test(timeout = 30000)
    public void endOfInputEndsTheWizard() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "domains").mkdirs();
        Files.copy(new File("domains.xml").toPath(), new File(home, "domains.xml").toPath());
        // The answers stop after the first prompts: the wizard gives up instead of reading for ever.
        wizard(home, "1", "");
        assertEquals(0, new File(home, "domains").list().length);
    }

    /** A domain in a folder whose path holds a space gets its scripts made executable. */
    @Test
    public void domainPathWithSpaceGetsExecutableScripts() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "templates").mkdirs();
        new File(home, "domains").mkdirs();
        Files.copy(new File("domains.xml").toPath(), new File(home, "domains.xml").toPath());
        Files.copy(new File("templates/basic.jar").toPath(), new File(home, "templates/basic.jar").toPath());
        File root = tmp.newFolder("my domains");

        String out = wizard(home, "1", "", "", "", root.getAbsolutePath(), "d1", "" + freePort(), "" + freePort(), "");
        assertTrue(out, out.contains("Done."));
        assertTrue(new File(root, "d1/bin/setenv").canExecute());
        // chmod of a missing folder fails, and says so
        assertFalse(DomainUtil.changePermission("+x", new File(root, "none").getPath()));
    }

    /** A domain in a sibling folder whose name begins with the home's name keeps its path. */
    @Test
    public void siblingDomainPathKept() throws Exception {
        File home = tmp.newFolder("home");
        File root = new File(tmp.getRoot(), "home2/d1");
        Files.write(new File(home, "domains.xml").toPath(), ("<CONFIG><DOMAINS><DOMAIN NAME=\"d1\"><ATTRIBUTE NAME=\"PATH\""
            + " VALUE=\"" + root.getAbsolutePath() + "\"/></DOMAIN></DOMAINS></CONFIG>").getBytes(StandardCharsets.UTF_8));
        DomainManager manager = new DomainManager();
        manager.initialize(home.getAbsolutePath());
        manager.loadDomain();
        manager.saveDomain();
        manager = new DomainManager();
        manager.initialize(home.getAbsolutePath());
        manager.loadDomain();
        assertEquals(root.getAbsolutePath(), manager.getDomains().get(0).getRoot());
    }

    /**
     * Runs the wizard in this JVM with the answers typed one by one: nothing is pending when it
     * drops what was typed ahead.
     */
    private static String wizard(File home, String... answers) throws Exception {
        StringBuilder typed = new StringBuilder();
        for (String a : answers) {
            typed.append(a).append('\n');
        }
        InputStream in = new ByteArrayInputStream(typed.toString().getBytes(StandardCharsets.UTF_8)) {
            public synchronized int available() {
                return 0;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        System.setIn(in);
        System.setOut(new PrintStream(out, true));
        System.setProperty("com.fensalor.home", home.getAbsolutePath());
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return out.toString("UTF-8");
    }

    private static String ping(int port, Process server, File console) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && server.isAlive()) {
            try {
                Socket s = new Socket("localhost", port);
                try {
                    s.setSoTimeout(10000);
                    s.getOutputStream().write("MUX ping\r\n".getBytes(StandardCharsets.US_ASCII));
                    InputStreamReader r = new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII);
                    StringBuilder sb = new StringBuilder();
                    for (int c; (c = r.read()) != -1;) {
                        sb.append((char) c);
                    }
                    // The Muxer answers while the later services still start.
                    if (!sb.toString().contains("State: Starting")) {
                        return sb.toString();
                    }
                } finally {
                    s.close();
                }
            } catch (java.net.ConnectException e) {
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the server did not answer on port " + port + ":\n" + read(console));
    }

    private static int freePort() throws Exception {
        return ServerProcess.freePort();
    }

    private static String read(File f) throws Exception {
        return ServerProcess.read(f);
    }
}
