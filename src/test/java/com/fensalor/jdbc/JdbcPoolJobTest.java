package com.fensalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * With the data sources configured in config/datasources.xml as a user would:
 * a data source with PostgreSQL's Driver class is bound in JNDI at start; code in the server JVM
 * gets connections, runs SQL, the pool reuses the connection and its MBean counts the uses; with
 * the maximum in use a further request waits max-wait-time and fails; a free connection is closed
 * after the idle timeout; a broken one is found by the test command and replaced; two
 * PGXADataSource data sources commit and roll back together; MariaDB's data source class works;
 * JDBCTracerService notifies each statement of the data source a JDBCNotificationFilter names; a
 * connection closed after the end of the invocation that took it reports closed.
 * Needs the PostgreSQL of .ci/jdbc-services.sh (skips without it).
 */
public class JdbcPoolJobTest {

    @Test
    public void dataSourcesFromTheConfigWork() throws Exception {
        Properties services = ServerProcess.services("jdbc-services");
        assumeTrue("no target/jdbc-services (.ci/jdbc-services.sh)", services != null);
        assumeTrue("PostgreSQL not started", services.getProperty("pg.url") != null);

        ServerProcess server = ServerProcess.scenario("jdbc-domain");
        server.replace("<ATTRIBUTE NAME=\"TraceAllow\" VALUE=\"false\"/>", "<ATTRIBUTE NAME=\"TraceAllow\" VALUE=\"true\"/>");
        File domain = server.domain;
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

        List<String> out = server.run(JdbcScenario.class.getName(), maria ? "maria" : "-");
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
        assertEquals("true", result(out, "nullTimestamp"));
        assertEquals("true", result(out, "closedAfterRelease"));
        if (maria)
            assertEquals("true", result(out, "mariaVersion"));
    }

    private static String result(List<String> out, String key) {
        return ServerProcess.result(out, key);
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
