/*
 * Starts a child server whose only data source, remote, names admin in its remote ACL, and then
 * acts as the IIOP client. Logged in as admin, it looks up jdbc/rmi and runs a query whose answer
 * must show the PostgreSQL user from the services file. It then logs out, logs in as j2ee, and
 * expects getConnection to fail with a SQLException. The server is destroyed in finally whatever
 * the outcome.
 */
package com.fensalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.fensalor.corba.ORBManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

/**
 * A data source of config/datasources.xml whose remote-acl names the user admin
 * is looked up over IIOP by this JVM, the client, logged in as admin; a query runs through it on
 * the server's pool. A user the ACL doesn't name gets no connection. Needs the PostgreSQL of
 * .ci/jdbc-services.sh (skips without it).
 */
public class RemoteDataSourceJobTest {
    /**
     * Created on a fresh temporary domain each time the test runs.
     */
    private ChildServer server;

    @Test
    public void remoteDataSourceLookedUpOverIiopRunsAQuery() throws Exception {
        Properties services = ChildServer.services("jdbc-services");
        // assumeTrue marks the test as skipped, not failed, when the services file or its pg.url
        // is missing.
        assumeTrue("no PostgreSQL of .ci/jdbc-services.sh", services != null && services.getProperty("pg.url") != null);

        server = new ChildServer(Files.createTempDirectory("jdbc-remote").toFile());
        // The file is written before start so that the server reads this data source when it
        // boots.
        Files.write(new File(server.domain, "config/datasources.xml").toPath(), (
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\"" +
            " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n" +
            "<datasources>\n" +
            " <datasource name=\"remote\" jndi-name=\"jdbc/rmi\" driver-class=\"org.postgresql.Driver\"\n" +
            "             url=\"" + services.getProperty("pg.url") + "\" min-spare-connections=\"0\">\n" +
            "  <property name=\"user\" value=\"" + services.getProperty("pg.user") + "\"/>\n" +
            "  <property name=\"password\" value=\"" + services.getProperty("pg.password") + "\"/>\n" +
            "  <remote-acl><user>admin</user></remote-acl>\n" +
            " </datasource>\n" +
            "</datasources>\n").getBytes("UTF-8"));
        try {
            // Blocks until the server console prints its running line, so the lookups below reach
            // a server that is listening.
            server.start().await(" is running (");

            DataSource ds = (DataSource) login("admin", "admin").lookup("jdbc/rmi");
            Connection c = ds.getConnection();
            try {
                // Joins the bound prefix with current_user, so the expected answer is remote:
                // followed by the pg.user value, showing that the query ran on the server's pool
                // as the configured database user.
                PreparedStatement ps = c.prepareStatement("SELECT ? || current_user");
                ps.setString(1, "remote:");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("remote:" + services.getProperty("pg.user"), rs.getString(1));
                rs.close();
                ps.close();
            } finally {
                c.close();
            }

            // another user
            ORBManager.getSecurityController(ORBManager.getORB(url())).logout();
            ds = (DataSource) login("j2ee", "j2ee").lookup("jdbc/rmi");
            try {
                // For j2ee the lookup itself succeeds; the refusal comes from getConnection and is
                // checked by its message.
                ds.getConnection().close();
                fail("a user outside the remote-acl got a connection");
            } catch (SQLException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("no permission for user j2ee"));
            }
        } finally {
            server.destroy();
        }
    }

    /**
     * Builds a new JNDI context over IIOP that carries user and password as principal and
     * credentials.
     */
    private Context login(String user, String password) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, url());
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialContext(env);
    }

    /**
     * The child server's Muxer port serves IIOP here.
     */
    private String url() {
        return "iiop://127.0.0.1:" + server.muxPort;
    }
}
