package com.fensalor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WARs made here
 * are deployed on a server in a JVM of its own (without the test classes on its class path) and
 * requested over HTTP. The JPA application runs on the PostgreSQL of .ci/jdbc-services.sh, as data
 * source jdbc/pg of the domain's datasources.xml; without it, those two tests are skipped.
 */
public class WebComponentJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String EJB = "WEB-INF/classes/com/fensalor/ejb/web/";
    private static final String CDI = "WEB-INF/classes/com/fensalor/cdi/web/";
    private static EjbServer server;
    private static Properties pg;

    @BeforeClass
    public static void deploy() throws Exception {
        server = new EjbServer(tmp.getRoot());
        server.archive("shop.war", EJB + "Adder.class", null, EJB + "AdderBean.class", null,
            EJB + "AddServlet.class", null, EJB + "Multiplier.class", null, EJB + "MulServlet.class", null);
        for (String war : new String[] { "cdi.war", "cdi2.war" })
            server.archive(war, "WEB-INF/beans.xml", "<beans/>", CDI + "Counter.class", null,
                CDI + "Visit.class", null, CDI + "CdiServlet.class", null);
        pg = EjbServer.services("jdbc-services");
        if (pg != null && pg.getProperty("pg.url") == null)
            pg = null;
        if (pg != null) {
            Connection con = connect();
            con.createStatement().execute("DROP TABLE IF EXISTS JPA_NOTE");
            con.createStatement().execute("CREATE TABLE JPA_NOTE (ID INT PRIMARY KEY, TEXT VARCHAR(40))");
            con.close();
            Files.write(new File(server.domain, "config/datasources.xml").toPath(), ("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\""
                + " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n<datasources>\n"
                + " <datasource name=\"pg\" jndi-name=\"jdbc/pg\" driver-class=\"org.postgresql.Driver\" url=\""
                + pg.getProperty("pg.url") + "\" min-spare-connections=\"0\">\n"
                + "  <property name=\"user\" value=\"" + pg.getProperty("pg.user") + "\"/>\n"
                + "  <property name=\"password\" value=\"" + pg.getProperty("pg.password") + "\"/>\n"
                + " </datasource>\n</datasources>\n").getBytes(StandardCharsets.UTF_8));
            server.archive("jpa.war", "WEB-INF/classes/META-INF/persistence.xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"1.0\">\n"
                + " <persistence-unit name=\"notes\">\n  <jta-data-source>jdbc/pg</jta-data-source>\n"
                + "  <class>com.fensalor.ejb.web.Note</class>\n"
                + "  <properties><property name=\"toplink.weaving\" value=\"false\"/></properties>\n"
                + " </persistence-unit>\n</persistence>\n",
                EJB + "Note.class", null, EJB + "NoteStore.class", null, EJB + "NoteStoreBean.class", null,
                EJB + "NoteServlet.class", null, EJB + "UnitServlet.class", null);
        }
        server.start("test-classes");
        server.await("[fensalor.application.shop.war] Service started.");
        server.await("[fensalor.application.cdi.war] Service started.");
        server.await("[fensalor.application.cdi2.war] Service started.");
        if (pg != null)
            server.await("[fensalor.application.jpa.war] Service started.");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null)
            server.kill();
    }

    /** The servlet's @EJB field holds the local business view of the WAR's stateless bean. */
    @Test
    public void localBeanInjectedIntoServlet() throws Exception {
        assertEquals("sum=5", server.get("/shop/add?a=2&b=3"));
    }

    /** The servlet's @EJB field holds the no-interface view of the WAR's stateless bean. */
    @Test
    public void noInterfaceBeanInjectedIntoServlet() throws Exception {
        assertEquals("product=6", server.get("/shop/mul?a=2&b=3"));
    }

    /**
     * The bean's @PersistenceContext entity manager persists, finds and queries
     * in container-managed transactions; the call that throws after persisting leaves no row.
     */
    @Test
    public void persistenceContextInStatelessBean() throws Exception {
        assumeTrue("no PostgreSQL (.ci/jdbc-services.sh)", pg != null);
        assertEquals("found=n10 count=1 failed=yes after=null", server.get("/jpa/notes?id=10"));
        List<Integer> ids = ids();
        assertTrue(ids.toString(), ids.contains(10) && !ids.contains(11));
    }

    /** An application-managed entity manager of the servlet's @PersistenceUnit factory. */
    @Test
    public void persistenceUnitInServlet() throws Exception {
        assumeTrue("no PostgreSQL (.ci/jdbc-services.sh)", pg != null);
        assertEquals("found=unit", server.get("/jpa/unit?id=20"));
        assertTrue(ids().contains(20));
    }

    /**
     * The servlet's @Inject fields of a WAR with beans.xml: one application-scoped
     * counter for all requests, one request-scoped visit for each request. cdi2.war keeps
     * a Weld container of its own, which a refused CDI WAR and the removal of cdi2.war leave alone.
     */
    @Test
    public void cdiBeansInjectedIntoServlet() throws Exception {
        assertEquals("1/1/2", server.get("/cdi/count"));
        assertEquals("2/1/2", server.get("/cdi/count"));
        assertEquals("1/1/2", server.get("/cdi2/count"));
        server.archive("lost.war", "WEB-INF/beans.xml", "<beans/>", CDI + "Lost.class", null);
        server.await("Deploying application lost.war failed: WELD-001408");
        assertEquals("3/1/2", server.get("/cdi/count"));
        assertEquals("2/1/2", server.get("/cdi2/count"));
        new File(server.domain, "deploy/cdi2.war").delete();
        server.await("[fensalor.application.cdi2.war] Service stopped.");
        assertEquals("4/1/2", server.get("/cdi/count"));
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(pg.getProperty("pg.url"), pg.getProperty("pg.user"),
            pg.getProperty("pg.password"));
    }

    private static List<Integer> ids() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        Connection con = connect();
        ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM JPA_NOTE");
        while (rs.next())
            ids.add(rs.getInt(1));
        con.close();
        return ids;
    }
}
