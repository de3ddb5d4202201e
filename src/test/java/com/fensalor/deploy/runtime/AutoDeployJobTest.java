package com.fensalor.deploy.runtime;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * A server on a copy of domains/default (free ports) deploys a WAR copied into
 * its deploy directory, redeploys it when a newer one replaces it, and undeploys it when it is
 * removed.
 */
public class AutoDeployJobTest {
    private int port;

    @Test
    public void warCopiedReplacedAndRemoved() throws Exception {
        File dir = Files.createTempDirectory("fensalor-autodeploy").toFile();
        ServerProcess server = null;
        try {
            server = new ServerProcess(new File(dir, "domain"), new File(dir, "console.txt"), ServerProcess.SERVICE, false);
            server.withJmx = false;
            port = server.httpPort;
            server.replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"200\"");
            server.start();

            File war = new File(server.domain, "deploy/hello.war");
            war(war, "first");
            await("first", server);

            war(war, "second");
            await("second", server);

            war.delete();
            await("404", server);
        } finally {
            if (server != null)
                server.shutdown();
            FileUtil.removeDir(dir);
        }
    }

    private void await(String expected, ServerProcess server) throws Exception {
        String got = null;
        long end = System.currentTimeMillis() + 120000;
        while (!expected.equals(got = get("/hello/index.html"))) {
            if (System.currentTimeMillis() > end || !server.process.isAlive())
                throw new AssertionError("expected " + expected + ", got " + got + ":\n" + server.console());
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
}
