package com.fensalor.cluster;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A member of the cluster tests: a copy of domains/default in a folder named after the member (the
 * server's name), with the cluster services of its config taken out of their comment and free
 * ports, started with the README's command in a JVM of its own.
 */
class ClusterNode {
    final String name;
    final File domain;
    final int clusterPort;
    int muxerPort;
    private final File output;
    private Process process;

    ClusterNode(File dir, String name) throws IOException {
        this.name = name;
        this.domain = new File(dir, name);
        this.output = new File(dir, name + ".out");
        this.clusterPort = freePort();
        Path from = new File("domains/default").toPath();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = domain.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Turns clustering on in the copy's config: the member joins clusterName through its own
     * port and those of the members given, and answers discovery on groupPort.
     */
    void configure(String clusterName, int groupPort, ClusterNode... members) throws IOException {
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        int open = text.indexOf("<!-- Clustering is off.");
        int first = text.indexOf("<SERVICE", open);
        int close = text.indexOf("-->", first);
        text = text.substring(0, open) + text.substring(first, close) + text.substring(close + 3);

        StringBuilder hosts = new StringBuilder();
        for (ClusterNode m : members)
            hosts.append(hosts.length() == 0 ? "" : ",").append("127.0.0.1[" + m.clusterPort + "]");
        text = set(text, "ClusterName", clusterName);
        text = set(text, "BindPort", String.valueOf(clusterPort));
        text = set(text, "InitialHosts", hosts.toString());
        text = set(text, "GroupPort", String.valueOf(groupPort));
        // every other port of the domain: a free one (the Muxer's comes first)
        Matcher m = Pattern.compile("NAME=\"(\\w*Port)\"(\\s+)VALUE=\"\\d+\"").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String attr = m.group(1);
            if (attr.equals("BindPort") || attr.equals("GroupPort"))
                continue;
            int port = freePort();
            if (muxerPort == 0)
                muxerPort = port;
            m.appendReplacement(sb, "NAME=\"" + attr + "\"" + m.group(2) + "VALUE=\"" + port + "\"");
        }
        m.appendTail(sb);
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String set(String text, String attr, String value) {
        return text.replaceFirst("NAME=\"" + attr + "\" VALUE=\"[^\"]*\"",
                                 Matcher.quoteReplacement("NAME=\"" + attr + "\" VALUE=\"" + value + "\""));
    }

    void start() throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Xbootclasspath") || arg.startsWith("--add-"))
                cmd.add(arg);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dcom.fensalor.home=" + new File(".").getCanonicalPath());
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        cmd.add("com.fensalor.server.Main");
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(output)).start();
    }

    String console() throws IOException {
        return output.exists()
            ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits until the console shows the text; fails after the timeout or when the server ended.
     */
    void awaitConsole(String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (console().contains(text))
                return;
            if (process == null || !process.isAlive())
                break;
            Thread.sleep(200);
        }
        throw new AssertionError(name + ": no \"" + text + "\" on the console:\n" + console());
    }

    /**
     * Stops the server through its console ("exit"), or ends its JVM if that takes too long.
     */
    void stop() throws Exception {
        if (process == null)
            return;
        try {
            OutputStream in = process.getOutputStream();
            in.write("exit\n".getBytes());
            in.flush();
        } catch (IOException e) {
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor();
        }
        process = null;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
