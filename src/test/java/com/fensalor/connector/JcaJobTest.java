package com.fensalor.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Jobs 1, 2, 3 and 5 of [jca], with ActiveMQ's resource adapter (its broker embedded, vm://, no
 * port): the RAR deploys and its connection factory, looked up in JNDI, sends a message; a
 * message-driven bean activated on the adapter receives a message in a transaction; work
 * given to the work manager runs and the pool's statistics show through JCAResource's MBean;
 * undeploying unbinds the factory and removes the resource. Skips while JCAService is left out of
 * the build.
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
        try {
            Class.forName("com.fensalor.connector.JCAService");
        } catch (ClassNotFoundException e) {
            assumeNoException("JCAService is still left out of the build", e);
        }
        File[] rars = new File("server/target/test-rars").listFiles();
        assumeTrue("no ActiveMQ RAR in server/target/test-rars", rars != null && rars.length == 1);

        File domain = copyDomain();
        File rar = new File(domain, "activemq.rar");
        addConfig(rars[0], rar);

        writeMdbJar(new File(domain, "mdb.jar"));

        List<String> out = runScenario(domain, rar);
        assertEquals(out.toString(), "true", result(out, "started"));
        assertEquals(out.toString(), null, result(out, "error"));
        assertEquals("hello adapter", result(out, "received"));
        assertEquals("true", result(out, "workRan"));
        assertEquals("1", result(out, "createCount"));
        assertEquals("1", result(out, "useCount"));
        assertEquals("hello bean", result(out, "mdbReceived"));
        assertEquals("true", result(out, "mdbInTransaction"));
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
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                copy(in, out, buf);
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry("META-INF/fensalor-ra.xml"));
            out.write(FENSALOR_RA.getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            in.close();
            out.close();
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out, byte[] buf) throws IOException {
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }

    private static List<String> runScenario(File domain, File rar) throws Exception {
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
        cmd.add(JcaScenario.class.getName());
        cmd.add(rar.getAbsolutePath());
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
        File domain = Files.createTempDirectory("jca-domain").toFile();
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
        Files.write(conf.toPath(), sb.toString().getBytes("UTF-8"));
        return domain;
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
