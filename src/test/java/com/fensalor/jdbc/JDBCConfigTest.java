/*
 * Tests JDBCConfig, which reads a datasources file, validated against the DTD its DOCTYPE names,
 * into DataSourceConfig objects. Each test writes a document to a temporary file with write and
 * builds a JDBCConfig from it, or reads the file shipped under domains/default. The first test
 * checks the attributes, properties and remote ACL entries given, and the defaults for omitted
 * settings. The other tests check that the shipped file has no data sources and that an attribute
 * outside the DTD raises a ScanException naming it.
 */
package com.fensalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.security.GroupImpl;
import com.fensalor.xml.reader.ScanException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * config/datasources.xml is read against the bundled
 * datasources_1_0.dtd into the settings each JDBCResource starts from.
 */
public class JDBCConfigTest {

    /**
     * Prefixed to each test document so the reader validates it against the datasources DTD.
     */
    private static final String DOCTYPE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\"" +
        " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dataSourceIsReadWithDefaultsForOmittedSettings() throws Exception {
        JDBCConfig config = new JDBCConfig(write(DOCTYPE +
            "<datasources>\n" +
            " <datasource name=\"pg\" jndi-name=\"jdbc/pg\" driver-class=\"org.postgresql.Driver\"\n" +
            "             url=\"jdbc:postgresql://127.0.0.1:7450/fensalor\" max-connections=\"4\"\n" +
            "             idle-timeout=\"10\" statement-driver-pooling=\"true\">\n" +
            "  <description>orders</description>\n" +
            "  <property name=\"user\" value=\"fensalor\"/>\n" +
            "  <property name=\"test-command\" value=\"SELECT 1\"/>\n" +
            "  <remote-acl><user>alice</user><group>staff</group></remote-acl>\n" +
            " </datasource>\n" +
            "</datasources>\n"));

        assertEquals(1, config.getDataSources().length);
        DataSourceConfig ds = config.getDataSource("pg");
        assertEquals("jdbc/pg", ds.getJndiName());
        assertEquals("org.postgresql.Driver", ds.getDriverClassName());
        assertEquals("jdbc:postgresql://127.0.0.1:7450/fensalor", ds.getConnectionURL());
        assertEquals("orders", ds.getDescription());
        assertEquals(4, ds.getMaxPoolSize());
        assertEquals(10, ds.getIdleTimeout());
        assertTrue(ds.getStatementDriverPooling());
        // The document sets neither a wait time nor a minimum free pool size, so 60 and 5 are the
        // defaults.
        assertEquals(60, ds.getMaxWaitTime());
        assertEquals(5, ds.getMinFreePoolSize());
        assertEquals("fensalor", ds.getConnectionProperty("user"));
        assertEquals("SELECT 1", ds.getConnectionProperty("test-command"));
        // Each user or group element becomes one entry in document order: the user first as a
        // plain principal, then the group as a GroupImpl.
        assertEquals(2, ds.getRemoteACL().length);
        assertEquals("alice", ds.getRemoteACL()[0].getName());
        assertFalse(ds.getRemoteACL()[0] instanceof GroupImpl);
        assertTrue(ds.getRemoteACL()[1] instanceof GroupImpl);
    }

    @Test
    public void shippedConfigIsValidAndEmpty() throws Exception {
        // A relative path, so the test must run with the project root as its working directory.
        File shipped = new File("domains/default/config/datasources.xml");
        assertEquals(0, new JDBCConfig(shipped).getDataSources().length);
    }

    @Test
    public void unknownAttributeIsRejected() throws Exception {
        try {
            new JDBCConfig(write(DOCTYPE +
                "<datasources><datasource name=\"pg\" max-conections=\"4\"/></datasources>\n"));
            fail("a misspelt attribute was accepted");
        } catch (ScanException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("max-conections"));
        }
    }

    private File write(String text) throws IOException {
        // newFile throws if the file already exists, so write can be called only once per test.
        File f = tmp.newFile("datasources.xml");
        // Writes UTF-8, matching the encoding the XML declaration states.
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            w.write(text);
        } finally {
            w.close();
        }
        return f;
    }
}
