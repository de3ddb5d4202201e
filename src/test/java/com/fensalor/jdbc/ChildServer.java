package com.fensalor.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A server started as the README's start command does (com.fensalor.server.Main), in a JVM of
 * its own with this JVM's options and class path, on a copy of domains/default in dir whose
 * ports are free ones; its console goes to a file. Used by the tests of the remote data source,
 * the mail session and the web services.
 */
public class ChildServer {
    public final File domain;
    /** The Muxer's port (IIOP) and the TCP endpoint's (HTTP). */
    public int iiopPort, httpPort;
    private final File console;
    private Process process;

    public ChildServer(File dir) throws IOException {
        domain = new File(dir, "domain");
        console = new File(dir, "console.txt");
        Path from = new File("domains/default").toPath();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = domain.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else if (!p.toString().contains(File.separator + "logs" + File.separator))
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // every port a free one, the same new port where the old one was the same
        File conf = new File(domain, "config/fensalor.conf");
        Map<String, String> ports = new HashMap<String, String>();
        Matcher m = Pattern.compile("(NAME=\"\\w*Port\"\\s+VALUE=\")(\\d+)\"").matcher(read(conf));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            if (!ports.containsKey(m.group(2)))
                ports.put(m.group(2), String.valueOf(freePort()));
            m.appendReplacement(sb, m.group(1) + ports.get(m.group(2)) + "\"");
        }
        m.appendTail(sb);
        // applications put into deploy/ come up within half a second
        Files.write(conf.toPath(), sb.toString().replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"500\"")
            .getBytes(StandardCharsets.UTF_8));
        for (String service : sb.toString().split("(?=<SERVICE)")) {
            Matcher port = Pattern.compile("NAME=\"Port\"\\s+VALUE=\"(\\d+)\"").matcher(service);
            if (service.contains("com.fensalor.net.Muxer\"") && port.find())
                iiopPort = Integer.parseInt(port.group(1));
            else if (service.contains("web.http.tcp.TCPEndpoint\"") && port.find())
                httpPort = Integer.parseInt(port.group(1));
        }
    }

    public ChildServer start() throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (a.startsWith("-Xbootclasspath") || a.startsWith("--add-"))
                cmd.add(a);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add("-Dcom.fensalor.home=" + new File(".").getAbsolutePath());
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getAbsolutePath());
        cmd.add("com.fensalor.server.Main");
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console).start();
        return this;
    }

    public String console() throws IOException {
        return console.exists() ? read(console) : "";
    }

    /** Waits until the console shows every text; fails after a minute. */
    public void await(String... texts) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            String s = console();
            boolean all = true;
            for (String t : texts)
                all &= s.contains(t);
            if (all)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("the server did not show " + java.util.Arrays.toString(texts) + ":\n" + console());
    }

    /** Stops the server and removes its folder. */
    public void destroy() throws Exception {
        if (process != null) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
        try (Stream<Path> s = Files.walk(domain.getParentFile().toPath())) {
            s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Writes a zip of (name, String or byte[] content) pairs. */
    public static void zip(File file, Object... entries) throws IOException {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file));
        try {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object o = entries[i + 1];
                z.write(o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        } finally {
            z.close();
        }
    }

    /** The bytes of a class (or other resource) of the test class path. */
    public static byte[] resource(String name) throws IOException {
        try (java.io.InputStream in = ChildServer.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
