/*
 * Runs each session store inside a real server, in a JVM of its own, on a temporary copy of the
 * default domain. startDomain swaps the file store block of fensalor.conf for another store's
 * block and drops a one-servlet war into deploy; set and read then drive that servlet over HTTP,
 * with the session cookie carrying the session between calls. The fields dir, server and memcached
 * are filled by startDomain and memcachedStoreService and released by cleanUp after every test.
 * Any config replace has to happen before server.start. Two tests call FileSessionStore and
 * SQLSessionStore directly and start no server.
 */
package com.fensalor.web.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Each HTTP session store, configured in fensalor.conf of a domain copy in
 * place of the file store, keeps a session over a server restart, and a session whose timeout
 * passes is gone after the restart. The sessions are those of the web container test's servlet.
 */
public class SessionStoreJobsTest {
    /**
     * This must match fensalor.conf character for character, including the newline and the
     * four-space indent, because DomainServer.replace throws AssertionError when the text is not
     * found; a change to the default domain's store block breaks every test that passes a store.
     */
    private static final String FILE_STORE = "CLASS=\"com.fensalor.web.session.FileSessionStoreService\">\n"
        + "    <ATTRIBUTE NAME=\"Directory\" VALUE=\"store/http_sessions\"/>";

    private File dir;
    private DomainServer server;
    private Process memcached;

    /**
     * Runs after every test, also after a failure or a skip; DomainServer.destroy accepts a null
     * server and dir, which is the case when assumeTrue skipped a test before startDomain ran.
     */
    @After
    public void cleanUp() throws Exception {
        DomainServer.destroy(server, dir);
        // waitFor after destroyForcibly makes sure the memcached process is gone before the next
        // test picks a free port.
        if (memcached != null)
            memcached.destroyForcibly().waitFor();
    }

    private void startDomain(String store) throws Exception {
        dir = Files.createTempDirectory("fensalor-sessions").toFile();
        server = new DomainServer(dir);
        // A null store keeps the default file store.
        if (store != null)
            server.replace(FILE_STORE, store);
        File deploy = new File(server.domain, "deploy");
        deploy.mkdirs();
        // The war holds only web.xml, which maps the servlet to /session; set and read send their
        // requests to /s/session.
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(deploy, "s.war")));
        z.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        z.write(("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
            + "<servlet><servlet-name>s</servlet-name>"
            + "<servlet-class>com.fensalor.web.container.JobServlets$Sessions</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/session</url-pattern></servlet-mapping>"
            + "</web-app>").getBytes(StandardCharsets.UTF_8));
        // Closing the stream writes the zip's central directory; without it the war cannot be read
        // when the deploy scanner finds it.
        z.close();
    }

    /** Sets a long-lived and a short-lived session, restarts the server and reads both again. */
    private void surviveRestartAndExpire() throws Exception {
        server.start();
        // The one-hour session has to come through the restart; the three-second one has to expire
        // after it.
        String kept = set("kept", 3600);
        String gone = set("gone", 3);
        // Reading gone before the stop shows that it was stored. Because the read also renews its
        // three seconds, expiry is measured only after it.
        assertEquals("v=gone", read(gone));
        long expiry = System.currentTimeMillis() + 3000;
        server.stop();

        server.start();
        assertEquals("v=kept", read(kept));
        // After the restart the test waits until at least three seconds have passed since gone was
        // last used, so its timeout has already run out.
        while (System.currentTimeMillis() < expiry)
            Thread.sleep(100);
        // The house keeper invalidates it within a second. A request before it does finds the
        // session and makes it live 3 s more: ask again only after a longer wait.
        String v = null;
        // Reads at most four times: the first after 2.5 s, then after 5 s each, which is 17.5 s in
        // all. Each early read renews gone for 3 s, and the 5 s gap outlasts that renewal together
        // with the one-second check interval.
        for (int i = 0; i < 4 && !"v=null".equals(v); i++) {
            Thread.sleep(i == 0 ? 2500 : 5000);
            v = read(gone);
        }
        assertEquals("v=null", v);
        // kept must still be there after gone expired, so the house keeper removed only the
        // expired session.
        assertEquals("v=kept", read(kept));
        server.stop();
    }

    /** The file store of the default domain. */
    @Test
    public void fileStore() throws Exception {
        startDomain(null);
        surviveRestartAndExpire();
        // list() returns the session files that the stop wrote; an empty directory fails the test.
        assertEquals(true, new File(server.domain, "store/http_sessions").list().length > 0);
    }

    /** Berkeley DB JE, with config/je_session.properties. */
    @Test
    public void berkeleyDbStore() throws Exception {
        startDomain("CLASS=\"com.fensalor.web.session.DBSessionStoreService\">\n"
            + "    <ATTRIBUTE NAME=\"Directory\" VALUE=\"store/http_sessions\"/>\n"
            + "    <ATTRIBUTE NAME=\"ConfigPath\" VALUE=\"config/je_session.properties\"/>");
        surviveRestartAndExpire();
        // Berkeley DB JE writes its log as numbered .jdb files, so 00000000.jdb shows that the
        // environment was created in the configured directory.
        assertEquals(true, new File(server.domain, "store/http_sessions/00000000.jdb").isFile());
    }

    /** PostgreSQL of .ci/jdbc-services.sh through a data source, with a CREATE statement of its own. */
    @Test
    public void sqlStoreOnPostgreSQL() throws Exception {
        // services is null when the properties of jdbc-services are absent, and the test is then
        // skipped instead of failing.
        Properties services = DomainServer.services("jdbc-services");
        String url = services == null ? null : services.getProperty("pg.url");
        assumeTrue("no PostgreSQL of .ci/jdbc-services.sh", url != null);
        Connection c = DriverManager.getConnection(url, services.getProperty("pg.user"), services.getProperty("pg.password"));
        try {
            // Dropping the table makes sure that the store's own CreateTableSQL runs, and not an
            // older table's layout.
            c.createStatement().execute("DROP TABLE IF EXISTS t_websession");
        } finally {
            c.close();
        }
        startDomain("CLASS=\"com.fensalor.web.session.SQLSessionStoreService\">\n"
            + "    <ATTRIBUTE NAME=\"DataSourceName\" VALUE=\"java:/jdbc/fensalor\"/>\n"
            + "    <ATTRIBUTE NAME=\"TableName\" VALUE=\"t_websession\"/>\n"
            + "    <ATTRIBUTE NAME=\"CreateTableSQL\" VALUE=\"CREATE TABLE t_websession (f_id VARCHAR(255) NOT NULL,"
            + " f_timestamp BIGINT NOT NULL, f_session BYTEA, CONSTRAINT PK_websession PRIMARY KEY(f_id))\"/>");
        // Written after startDomain, because server.domain exists only from then on; the jndi-name
        // has to equal the store's DataSourceName.
        Files.write(new File(server.domain, "config/datasources.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\""
            + " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n<datasources>\n"
            + " <datasource name=\"fensalor\" jndi-name=\"java:/jdbc/fensalor\" driver-class=\"org.postgresql.Driver\""
            + " url=\"" + url + "\">\n"
            + "  <property name=\"user\" value=\"" + services.getProperty("pg.user") + "\"/>\n"
            + "  <property name=\"password\" value=\"" + services.getProperty("pg.password") + "\"/>\n"
            + " </datasource>\n</datasources>\n").getBytes(StandardCharsets.UTF_8));
        surviveRestartAndExpire();
    }

    /**
     * The store's part: a second store of an id replaces its row (the restart test's second
     * stop does so unchecked); the load balancer's removal of expired rows leaves the others.
     */
    @Test
    public void sqlStoreReplacesARowAndRemovesExpiredOnes() throws Exception {
        Properties services = DomainServer.services("jdbc-services");
        assumeTrue("no PostgreSQL of .ci/jdbc-services.sh", services != null && services.getProperty("pg.url") != null);
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL(services.getProperty("pg.url"));
        ds.setUser(services.getProperty("pg.user"));
        ds.setPassword(services.getProperty("pg.password"));
        Connection c = ds.getConnection();
        try {
            c.createStatement().execute("DROP TABLE IF EXISTS t_sessionstore_test");
            c.createStatement().execute("CREATE TABLE t_sessionstore_test (f_id VARCHAR(255) NOT NULL,"
                + " f_timestamp BIGINT NOT NULL, f_session BYTEA, PRIMARY KEY(f_id))");
        } finally {
            c.close();
        }
        // The store is used without a server, through a plain PostgreSQL data source and a table
        // of its own.
        SQLSessionStore store = new SQLSessionStore(ds, "t_sessionstore_test");
        long now = System.currentTimeMillis();
        store.storeSessionData("live", now + 60000, new byte[] {1});
        // A second store of "live" must replace the first row and not add a new one; the primary
        // key on f_id would reject an insert.
        store.storeSessionData("live", now + 60000, new byte[] {2, 3});
        // The long argument serves as the expiry time here: "old" ends 1000 ms before now and
        // "live" 60000 ms after it.
        store.storeSessionData("old", now - 1000, new byte[] {9});
        store.removeExpiredSessions();
        assertNull(store.loadSessionData("old"));
        assertArrayEquals(new byte[] {2, 3}, store.loadSessionData("live"));
    }

    /** memcached (Debian package), started here on a free loopback port. */
    @Test
    public void memcachedStore() throws Exception {
        startDomain(memcachedStoreService());
        surviveRestartAndExpire();
    }

    private String memcachedStoreService() throws IOException {
        File bin = new File("/usr/bin/memcached");
        // Skips the test when no memcached binary is there.
        assumeTrue("no " + bin, bin.canExecute());
        int port = DomainServer.freePort();
        // The flags make memcached listen only on loopback at the free port, with UDP off (-U 0),
        // 16 MB of memory (-m 16) and the current user (-u). Its output is discarded, and the
        // Process is kept in the field so that cleanUp can kill it.
        memcached = new ProcessBuilder(bin.getPath(), "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0",
            "-m", "16", "-u", System.getProperty("user.name")).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return "CLASS=\"com.fensalor.web.session.CacheSessionStoreService\">\n"
            + "    <ATTRIBUTE NAME=\"ServerAddress\" VALUE=\"127.0.0.1:" + port + "\"/>";
    }

    /** A 2 s session made after a 30-minute one expires; the older one lives on. */
    @Test
    public void shorterTimeoutExpires() throws Exception {
        startDomain(null);
        server.start();
        String kept = set("kept", 1800);
        String brief = set("brief", 2);
        // 4500 ms covers the 2 s timeout, up to 1 s until the next expiry check, and some margin.
        Thread.sleep(4500);
        assertEquals("v=null", read(brief));
        assertEquals("v=kept", read(kept));
    }

    /** A session used after a restart lives past its stored deadline, then expires. */
    @Test
    public void restoredSessionLivesWhileUsed() throws Exception {
        startDomain(null);
        server.start();
        String used = set("used", 10);
        // The stored deadline is 10 s after set; the loop reads on until 5 s after it, so the
        // session outlives that deadline only because it is used.
        long deadline = System.currentTimeMillis() + 10000;
        server.stop();
        server.start();
        while (System.currentTimeMillis() < deadline + 5000) {
            assertEquals("v=used", read(used));
            // Reads every 2 s, well inside the 10 s timeout, so each read renews the session
            // before it can lapse.
            Thread.sleep(2000);
        }
        // 12.5 s without use is longer than the 10 s timeout plus the one-second check interval.
        Thread.sleep(12500);
        assertEquals("v=null", read(used));
    }

    /**
     * With a negative DefaultSessionTimeout sessions never time out, in the cache, when
     * swapped out to the file store (a cache of one session), and with the memcached store.
     */
    @Test
    public void negativeDefaultTimeoutNeverExpires() throws Exception {
        startDomain(null);
        neverExpire();
    }

    @Test
    public void negativeDefaultTimeoutNeverExpiresWithMemcached() throws Exception {
        startDomain(memcachedStoreService());
        neverExpire();
    }

    private void neverExpire() throws Exception {
        // MaxSessionsInCache 1 means that, of the three sessions below, only one fits in the cache
        // and the others have to be swapped out to the store and loaded back.
        server.replace("\"DefaultSessionTimeout\" VALUE=\"3600\"/>",
            "\"DefaultSessionTimeout\" VALUE=\"-1\"/>\n    <ATTRIBUTE NAME=\"MaxSessionsInCache\" VALUE=\"1\"/>");
        server.start();
        // A null timeout leaves out the timeout parameter, so each session gets the negative
        // default.
        String a = set("a", null);
        String b = set("b", null);
        String c = set("c", null);
        // 3.5 s spans several one-second expiry checks, so any timeout that applied would have
        // been seen.
        Thread.sleep(3500);
        assertEquals("v=a", read(a));
        assertEquals("v=b", read(b));
        assertEquals("v=c", read(c));
    }

    /** A rebuild size of 2048 MB or more does not wrap, so a small file is not compacted. */
    @Test
    public void largeCleanMaxFileSizeKeepsSmallStore() throws Exception {
        dir = Files.createTempDirectory("fensalor-sessions").toFile();
        FileSessionStore store = new FileSessionStore(dir, "t");
        store.storeSessionData("s", System.currentTimeMillis() + 60000, new byte[100]);
        // The second store of the same id leaves room in t.db that a compaction could reclaim.
        store.storeSessionData("s", System.currentTimeMillis() + 60000, new byte[100]);
        File file = new File(dir, "t.db");
        long length = file.length();
        // 2048 MB is 2048 × 1048576 = 2147483648 bytes, one more than Integer.MAX_VALUE. The
        // length check afterwards shows that refresh did not compact the file.
        store.setCleanMaxFileSize(2048);
        store.refresh();
        store.close();
        assertEquals(length, file.length());
    }

    /**
     * Returns the first Set-Cookie header cut at its first ';', so only NAME=value remains,
     * without Path and the other attributes. This is the form that read sends back in the Cookie
     * header.
     */
    private String set(String value, Integer timeout) throws IOException {
        HttpURLConnection c = open("/s/session?set=" + value + (timeout == null ? "" : "&timeout=" + timeout), null);
        String body = body(c);
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        // The response body is the failure message, so a missing cookie shows what the server
        // answered instead.
        assertNotNull(body, cookies);
        return cookies.get(0).split(";")[0];
    }

    private String read(String cookie) throws IOException {
        return body(open("/s/session", cookie));
    }

    private HttpURLConnection open(String path, String cookie) throws IOException {
        // the application is deployed shortly after the server runs
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.httpPort + path).openConnection();
            if (cookie != null)
                c.setRequestProperty("Cookie", cookie);
            if (c.getResponseCode() != 404 || System.currentTimeMillis() > end)
                return c;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private static String body(HttpURLConnection c) throws IOException {
        // For a status of 400 or more the body comes from getErrorStream, which may be null; the
        // loop then reads nothing and the text is empty.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;)
            b.write(buf, 0, n);
        String text = new String(b.toByteArray(), StandardCharsets.UTF_8);
        // Any status other than 200 is put in front of the text, so the assertEquals calls against
        // "v=..." fail with the status shown.
        return c.getResponseCode() == 200 ? text : c.getResponseCode() + " " + text;
    }
}
