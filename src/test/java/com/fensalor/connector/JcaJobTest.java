/*
 * Runs the JCA scenario in a server JVM of its own. The test copies the single RAR found in
 * server/target/test-rars into the scenario domain, adds a fensalor-ra.xml to it, and writes
 * mdb.jar beside it. It then runs JcaScenario with the RAR's path and checks each "RESULT key
 * value" line that the scenario prints.
 */
package com.fensalor.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * With ActiveMQ's resource adapter (its broker embedded, vm://, no
 * port): the RAR deploys and its connection factory, looked up in JNDI, sends a message; a
 * message-driven bean activated on the adapter receives a message in a transaction; work
 * given to the work manager runs and the pool's statistics show through JCAResource's MBean;
 * undeploying unbinds the factory and removes the resource.
 */
public class JcaJobTest {

    private static final String FENSALOR_RA =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<fensalor-ra>\n" +
        " <connector>\n" +
        "  <property name=\"ServerUrl\" value=\"vm://fensalor?broker.persistent=false&amp;broker.useJmx=false\"/>\n" +
        "  <resourceadapter connectionfactory-interface=\"javax.jms.ConnectionFactory\" max-pool-size=\"4\">\n" +
        "   <jndi-name>jms/ConnectionFactory</jndi-name>\n" +
        "  </resourceadapter>\n" +
        " </connector>\n" +
        "</fensalor-ra>\n";

    /**
     * RecordingMDB listens on queue fensalor.mdb. Container transactions with Required on every
     * method are what make mdbInTransaction true.
     */
    private static final String EJB_JAR =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\"" +
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
        " xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/ejb-jar_3_0.xsd\"" +
        " version=\"3.0\">\n" +
        " <enterprise-beans>\n" +
        "  <message-driven>\n" +
        "   <ejb-name>RecordingMDB</ejb-name>\n" +
        "   <ejb-class>" + RecordingMDB.class.getName() + "</ejb-class>\n" +
        "   <messaging-type>javax.jms.MessageListener</messaging-type>\n" +
        "   <transaction-type>Container</transaction-type>\n" +
        "   <activation-config>\n" +
        "    <activation-config-property><activation-config-property-name>destination</activation-config-property-name>" +
        "<activation-config-property-value>fensalor.mdb</activation-config-property-value></activation-config-property>\n" +
        "    <activation-config-property><activation-config-property-name>destinationType</activation-config-property-name>" +
        "<activation-config-property-value>javax.jms.Queue</activation-config-property-value></activation-config-property>\n" +
        "   </activation-config>\n" +
        "  </message-driven>\n" +
        " </enterprise-beans>\n" +
        " <assembly-descriptor>\n" +
        "  <container-transaction>\n" +
        "   <method><ejb-name>RecordingMDB</ejb-name><method-name>*</method-name></method>\n" +
        "   <trans-attribute>Required</trans-attribute>\n" +
        "  </container-transaction>\n" +
        " </assembly-descriptor>\n" +
        "</ejb-jar>\n";

    @Test
    public void adapterDeploysSendsDeliversRunsWorkAndUndeploys() throws Exception {
        File[] rars = new File("server/target/test-rars").listFiles();
        // listFiles returns null when the folder is missing. Either that or any count other than
        // one skips the test rather than failing it.
        assumeTrue("no ActiveMQ RAR in server/target/test-rars", rars != null && rars.length == 1);

        ServerProcess server = ServerProcess.scenario("jca-domain");
        File domain = server.domain;
        File rar = new File(domain, "activemq.rar");
        // mdb.jar has to sit in the same folder, because JcaScenario looks for it in the RAR's
        // parent.
        addConfig(rars[0], rar);

        writeMdbJar(new File(domain, "mdb.jar"));

        // The absolute path becomes args[0] of JcaScenario.main.
        List<String> out = server.run(JcaScenario.class.getName(), rar.getAbsolutePath());
        // The whole output is the message, so a failure shows every line the server printed.
        assertEquals(out.toString(), "true", result(out, "started"));
        // The scenario prints an error line only when run throws.
        assertEquals(out.toString(), null, result(out, "error"));
        assertEquals("hello adapter", result(out, "received"));
        assertEquals("true", result(out, "workRan"));
        // Both counts come from the JCAResource MBean, read after the one connection of the
        // sending step was closed.
        assertEquals("1", result(out, "createCount"));
        assertEquals("1", result(out, "useCount"));
        assertEquals("hello bean", result(out, "mdbReceived"));
        assertEquals("true", result(out, "mdbInTransaction"));
        // "null" is the text the scenario prints when no JCAResource MBean matches any more.
        assertEquals("null", result(out, "resourceAfterUndeploy"));
        assertEquals("false", result(out, "boundAfterUndeploy"));
    }

    /** An EJB jar of RecordingMDB (its class comes from the server's class path). */
    private static void writeMdbJar(File jar) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
            out.write(EJB_JAR.getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            out.close();
        }
    }

    /** Copies the RAR and adds META-INF/fensalor-ra.xml. */
    private static void addConfig(File from, File to) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(from));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to));
        try {
            byte[] buf = new byte[8192];
            // Each entry is copied by name only. Sizes and times are computed anew, and the data
            // is streamed through copy.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                copy(in, out, buf);
                out.closeEntry();
            }
            // Added after all copied entries. A RAR that already holds this name would make
            // putNextEntry throw a ZipException for a duplicate entry.
            out.putNextEntry(new ZipEntry("META-INF/fensalor-ra.xml"));
            out.write(FENSALOR_RA.getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            in.close();
            out.close();
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out, byte[] buf) throws IOException {
        // read returns -1 at the end of the current entry, which ends the loop for that entry
        // only.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }

    private static String result(List<String> out, String key) {
        return ServerProcess.result(out, key);
    }
}
