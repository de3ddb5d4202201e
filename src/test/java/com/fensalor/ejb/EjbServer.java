package com.fensalor.ejb;

import java.io.ByteArrayOutputStream;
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
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A server in a JVM of its own on a copy of domains/default whose ports are all free ones; its
 * console goes to a file. The EJB and JPA/CDI job tests deploy what they make into its deploy/.
 */
class EjbServer {
    final File root;
    final File domain;
    /** The Muxer's port (IIOP) and the TCP endpoint's (HTTP). */
    int iiopPort;
    int httpPort;
    private Process process;
    private File console;

    /** Copies the domain; replacements are pairs of text to replace in its fensalor.conf. */
    EjbServer(File root, String... replacements) throws IOException {
        this.root = root;
        domain = new File(root, "domain");
        copy(new File("domains/default").toPath(), domain.toPath());
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (String service : text.split("(?=<SERVICE)")) {
            Matcher m = Pattern.compile("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")\\d+(\")").matcher(service);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                int port = freePort();
                if (service.contains("com.fensalor.net.Muxer") && iiopPort == 0)
                    iiopPort = port;
                if (service.contains("web.http.tcp.TCPEndpoint"))
                    httpPort = port;
                m.appendReplacement(sb, "$1" + port + "$2");
            }
            m.appendTail(sb);
            out.append(sb);
        }
        text = out.toString();
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replace(replacements[i], replacements[i + 1]);
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        new File(domain, "deploy").mkdirs();
    }

    /** Starts the server with the class path of this JVM, leaving out the entries named as in skip. */
    void start(String... skip) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!a.startsWith("-agentlib:jdwp"))
                cmd.add(a);
        }
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            boolean keep = true;
            for (String s : skip)
                keep &= !new File(entry).getName().equals(s);
            if (keep)
                cp.append(cp.length() > 0 ? File.pathSeparator : "").append(entry);
        }
        cmd.add("-cp");
        cmd.add(cp.toString());
        cmd.add("-Dcom.fensalor.home=.");
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        cmd.add("com.fensalor.server.Main");
        console = new File(root, "console-" + System.nanoTime() + ".txt");
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console).start();
    }

    /** SIGTERM: the server stops its services before it exits. */
    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    void kill() throws InterruptedException {
        if (process != null)
            process.destroyForcibly().waitFor();
    }

    String console() throws IOException {
        return new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8);
    }

    void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (console().contains(text))
                return;
            if (!process.isAlive())
                break;
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" on the console:\n" + console());
    }

    /** The body of a GET on the TCP endpoint; an answer other than 200 fails with the console. */
    String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
        c.setReadTimeout(30000);
        int status = c.getResponseCode();
        InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int k; in != null && (k = in.read(buf)) > 0; )
            body.write(buf, 0, k);
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        if (status != 200)
            throw new AssertionError(path + ": " + status + " " + text + "\n" + console());
        return text;
    }

    /**
     * Writes an archive into deploy/: entries are pairs of a name and its text, or of a name ending
     * in ".class" and null for that class file of the test class path.
     */
    File archive(String name, String... entries) throws IOException {
        File file = new File(domain, "deploy/" + name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            String entry = entries[i];
            out.putNextEntry(new JarEntry(entry));
            if (entries[i + 1] != null) {
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                continue;
            }
            String resource = entry.substring(entry.indexOf("com/fensalor/"));
            InputStream in = EjbServer.class.getClassLoader().getResourceAsStream(resource);
            byte[] buf = new byte[4096];
            for (int k; (k = in.read(buf)) > 0; )
                out.write(buf, 0, k);
            in.close();
        }
        out.close();
        return file;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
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
}
