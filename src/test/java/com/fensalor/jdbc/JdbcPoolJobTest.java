package com.fensalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Jobs 1-5 of [jdbc], with the data sources configured in config/datasources.xml as a user would:
 * a data source with PostgreSQL's Driver class is bound in JNDI at start; code in the server JVM
 * gets connections, runs SQL, the pool reuses the connection and its MBean counts the uses; with
 * the maximum in use a further request waits max-wait-time and fails; a free connection is closed
 * after the idle timeout; a broken one is found by the test command and replaced; two
 * PGXADataSource data sources commit and roll back together; MariaDB's data source class works;
 * JDBCTracerService notifies each statement of the data source a JDBCNotificationFilter names.
 * Needs the PostgreSQL of .ci/jdbc-services.sh (skips without it) and the jdbc classes in the
 * build (skips while JDBCService is left out).
 */
public class JdbcPoolJobTest {

    @Test
    public void dataSourcesFromTheConfigWork() throws Exception {
        try {
            Class.forName("com.fensalor.jdbc.JDBCService");
        } catch (ClassNotFoundException e) {
            assumeNoException("JDBCService is still left out of the build", e);
        }
        File props = new File("target/jdbc-services/services.properties");
        assumeTrue("no " + props + " (.ci/jdbc-services.sh)", props.isFile());
        Properties services = new Properties();
        FileInputStream in = new FileInputStream(props);
        try {
            services.load(in);
        } finally {
            in.close();
        }
        assumeTrue("PostgreSQL not started", services.getProperty("pg.url") != null);

        File domain = copyDomain();
        String pgUser = "  <property name=\"user\" value=\"" + services.getProperty("pg.user") + "\"/>\n" +
            "  <property name=\"password\" value=\"" + services.getProperty("pg.password") + "\"/>\n";
        String pgXa = "  <property name=\"url\" value=\"" + services.getProperty("pg.url") + "\"/>\n" + pgUser;
        boolean maria = services.getProperty("mariadb.url") != null;
        write(new File(domain, "config/datasources.xml"),
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\"" +
            " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n" +
            "<datasources>\n" +
            " <datasource name=\"pg\" jndi-name=\"jdbc/pg\" driver-class=\"org.postgresql.Driver\"\n" +
            "             url=\"" + services.getProperty("pg.url") + "\" min-spare-connections=\"0\" idle-timeout=\"2\"\n" +
            "             max-spare-connections=\"2\" max-connections=\"2\" min-wait-time=\"1\" max-wait-time=\"2\">\n" +
            pgUser +
            " </datasource>\n" +
            " <datasource name=\"pgcheck\" jndi-name=\"jdbc/pgcheck\" driver-class=\"org.postgresql.Driver\"\n" +
            "             url=\"" + services.getProperty("pg.url") + "\" min-spare-connections=\"0\">\n" +
            pgUser +
            "  <property name=\"test-before-reused\" value=\"true\"/>\n" +
            "  <property name=\"test-command\" value=\"SELECT 1\"/>\n" +
            " </datasource>\n" +
            " <datasource name=\"pgxa1\" jndi-name=\"jdbc/pgxa1\" driver-class=\"org.postgresql.xa.PGXADataSource\"" +
            " min-spare-connections=\"0\">\n" + pgXa + " </datasource>\n" +
            " <datasource name=\"pgxa2\" jndi-name=\"jdbc/pgxa2\" driver-class=\"org.postgresql.xa.PGXADataSource\"" +
            " min-spare-connections=\"0\">\n" + pgXa + " </datasource>\n" +
            (maria ?
            " <datasource name=\"maria\" jndi-name=\"jdbc/maria\" driver-class=\"org.mariadb.jdbc.MariaDbDataSource\"" +
            " min-spare-connections=\"0\">\n" +
            "  <property name=\"url\" value=\"" + services.getProperty("mariadb.url") + "\"/>\n" +
            "  <property name=\"user\" value=\"" + services.getProperty("mariadb.user") + "\"/>\n" +
            "  <property name=\"password\" value=\"" + services.getProperty("mariadb.password") + "\"/>\n" +
            " </datasource>\n" : "") +
            "</datasources>\n");

        List<String> out = runScenario(domain, maria ? "maria" : "-");
        assertEquals(out.toString(), "true", result(out, "started"));
        assertEquals(out.toString(), null, result(out, "error"));
        assertEquals("9", result(out, "sum"));
        assertEquals("3", result(out, "useCount"));
        assertEquals("1", result(out, "createCount"));
        assertEquals("refused", result(out, "third"));
        assertTrue(out.toString(), Long.parseLong(result(out, "waited")) >= 1500);
        assertEquals("3", result(out, "tracedExecutes"));
        assertEquals("true", result(out, "replaced"));
        assertEquals("0", result(out, "idleConnections"));
        assertEquals("2", result(out, "xaCommitted"));
        assertEquals("2", result(out, "xaRolledBack"));
        if (maria)
            assertEquals("true", result(out, "mariaVersion"));
    }

    private static List<String> runScenario(File domain, String option) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Xbootclasspath") || arg.startsWith("--add-exports"))
                cmd.add(arg);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add("-Dcom.fensalor.home=" + new File(".").getAbsolutePath());
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getAbsolutePath());
        cmd.add(JdbcScenario.class.getName());
        cmd.add(option);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null; )
            lines.add(line);
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        return lines;
    }

    private static String result(List<String> out, String key) {
        for (String line : out) {
            if (line.startsWith("RESULT " + key + " "))
                return line.substring(8 + key.length());
        }
        return null;
    }

    /** A copy of domains/default whose ports are free ones. */
    private static File copyDomain() throws IOException {
        File domain = Files.createTempDirectory("jdbc-domain").toFile();
        final Path from = new File("domains/default").toPath();
        final Path to = domain.toPath();
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
        Matcher m = Pattern.compile("(<ATTRIBUTE\\s+NAME=\"\\w*Port\"\\s+VALUE=\")(\\d+)(\")").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, "$1" + freePort() + "$3");
        m.appendTail(sb);
        write(conf, sb.toString().replace("<ATTRIBUTE NAME=\"TraceAllow\" VALUE=\"false\"/>",
                                          "<ATTRIBUTE NAME=\"TraceAllow\" VALUE=\"true\"/>"));
        return domain;
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }
}
