package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertEquals;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Issue 13, job 1: a server on a copy of domains/default (free ports) deploys a WAR copied into
 * its deploy directory, redeploys it when a newer one replaces it, and undeploys it when it is
 * removed.
 */
public class AutoDeployJobTest {
    private int port;

    @Test
    public void warCopiedReplacedAndRemoved() throws Exception {
        File dir = Files.createTempDirectory("fensalor-autodeploy").toFile();
        File domain = new File(dir, "domain");
        Process server = null;
        try {
            copy(new File("domains/default").toPath(), domain.toPath());
            File conf = new File(domain, "config/fensalor.conf");
            String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            for (String service : text.split("(?=<SERVICE)")) {
                int free = freePort();
                if (service.contains("web.http.tcp.TCPEndpoint"))
                    port = free;
                sb.append(service.replaceAll("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")\\d+(\")", "$1" + free + "$2"));
            }
            text = sb.toString().replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"200\"");
            Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));

            List<String> cmd = new ArrayList<String>();
            cmd.add(System.getProperty("java.home") + "/bin/java");
            for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
                if (!a.startsWith("-agentlib:jdwp"))
                    cmd.add(a);
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("-Dcom.fensalor.home=.");
            cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
            cmd.add("com.fensalor.server.Main");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            File console = new File(dir, "console.txt");
            pb.redirectOutput(console);
            server = pb.start();

            File war = new File(domain, "deploy/hello.war");
            war(war, "first");
            await("first", server, console);

            war(war, "second");
            await("second", server, console);

            war.delete();
            await("404", server, console);
        } finally {
            if (server != null) {
                server.getOutputStream().write("exit\n".getBytes(StandardCharsets.UTF_8));
                server.getOutputStream().flush();
                if (!server.waitFor(60, TimeUnit.SECONDS)) {
                    server.descendants().forEach(ProcessHandle::destroyForcibly);
                    server.destroyForcibly();
                }
            }
            FileUtil.removeDir(dir);
        }
    }

    private void await(String expected, Process server, File console) throws Exception {
        String got = null;
        long end = System.currentTimeMillis() + 120000;
        while (!expected.equals(got = get("/hello/index.html"))) {
            if (System.currentTimeMillis() > end || !server.isAlive())
                throw new AssertionError("expected " + expected + ", got " + got + ":\n"
                    + new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8));
            Thread.sleep(200);
        }
    }

    /** The page's text, or the status when it is not 200 ("-1" while nothing listens). */
    private String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200)
                return "" + c.getResponseCode();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "-1";
        }
    }

    /**
     * Written beside the deploy directory, dated later than the file it replaces, and moved in, so
     * that a scan never sees it half-written.
     */
    private static void war(File file, String page) throws IOException {
        File tmp = new File(file.getParentFile().getParentFile(), file.getName() + ".tmp");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp));
        z.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        z.write("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"/>".getBytes(StandardCharsets.UTF_8));
        z.putNextEntry(new ZipEntry("index.html"));
        z.write(page.getBytes(StandardCharsets.UTF_8));
        z.close();
        tmp.setLastModified(Math.max(System.currentTimeMillis(), file.lastModified() + 2000));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else if (!p.toString().contains(File.separator + "logs" + File.separator))
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
