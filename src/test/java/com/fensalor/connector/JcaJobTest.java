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
 * Jobs 1, 3 and 5 of [jca], with ActiveMQ's resource adapter (its broker embedded, vm://, no
 * port): the RAR deploys and its connection factory, looked up in JNDI, sends a message; work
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

    @Test
    public void adapterDeploysSendsRunsWorkAndUndeploys() throws Exception {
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

        List<String> out = runScenario(domain, rar);
        assertEquals(out.toString(), "true", result(out, "started"));
        assertEquals(out.toString(), null, result(out, "error"));
        assertEquals("hello adapter", result(out, "received"));
        assertEquals("true", result(out, "workRan"));
        assertEquals("1", result(out, "createCount"));
        assertEquals("1", result(out, "useCount"));
        assertEquals("null", result(out, "resourceAfterUndeploy"));
        assertEquals("false", result(out, "boundAfterUndeploy"));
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
