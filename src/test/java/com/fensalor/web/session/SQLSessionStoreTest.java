package com.fensalor.web.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Issue 21, job 3, the store's part: sessions in a PostgreSQL table (the PostgreSQL of
 * .ci/security-services.sh; skipped without it) are updated in place, listed and removed when their
 * expiry has passed, and removed by id.
 */
public class SQLSessionStoreTest {
    private static PGSimpleDataSource ds;

    @BeforeClass
    public static void table() throws Exception {
        File file = new File(System.getProperty("fensalor.securityServices",
            "target/security-services/services.properties"));
        assumeTrue("no " + file + " (.ci/security-services.sh)", file.isFile());
        Properties pg = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            pg.load(in);
        } finally {
            in.close();
        }
        assumeTrue("no PostgreSQL in " + file, pg.getProperty("pg.url") != null);
        ds = new PGSimpleDataSource();
        ds.setURL(pg.getProperty("pg.url"));
        ds.setUser(pg.getProperty("pg.user"));
        ds.setPassword(pg.getProperty("pg.password"));
        Connection c = ds.getConnection();
        try {
            Statement s = c.createStatement();
            s.execute("DROP TABLE IF EXISTS t_sessionstore_test");
            // the CREATE statement fensalor.conf shows for PostgreSQL
            s.execute("CREATE TABLE t_sessionstore_test (f_id VARCHAR(255) NOT NULL, f_timestamp BIGINT NOT NULL, "
                + "f_session BYTEA, PRIMARY KEY(f_id))");
        } finally {
            c.close();
        }
    }

    @Test
    public void storeUpdatesExpiresAndRemoves() throws Exception {
        SQLSessionStore store = new SQLSessionStore(ds, "t_sessionstore_test");
        long now = System.currentTimeMillis();
        store.storeSessionData("live", now + 60000, new byte[] {1, 2});
        // a second store of the same id replaces the row instead of failing on the key
        store.storeSessionData("live", now + 60000, new byte[] {3, 4, 5});
        store.storeSessionData("old", now - 1000, new byte[] {9});
        assertArrayEquals(new byte[] {3, 4, 5}, store.loadSessionData("live"));
        assertNull(store.loadSessionData("none"));

        assertEquals(Arrays.asList("old"), store.computeExpiredSessions());
        store.removeExpiredSessions();
        assertNull(store.loadSessionData("old"));
        assertArrayEquals(new byte[] {3, 4, 5}, store.loadSessionData("live"));

        store.removeSessionData("live");
        assertNull(store.loadSessionData("live"));
    }
}
