package com.fensalor.security;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A server of the tests: a copy of the default domain whose Muxer listens on free ports, run in a
 * JVM of its own with the options of the test JVM. The test JVM is the client.
 */
class ServerProcess {
    final File domain;
    int port;
    private final Properties props;
    private Process process;

    ServerProcess(Properties props) throws IOException {
        this.props = props;
        domain = Files.createTempDirectory("fensalor-security").toFile();
        copy(new File("domains/default").toPath(), domain.toPath());
        choosePorts();
    }

    /**
     * Gives every port of the domain (the attributes named *Port) a new free one, the same new port
     * where the old one was the same. The Muxer's Port is the server's address: a client then
     * reaches it at a new address, with an ORB of its own.
     */
    void choosePorts() throws IOException {
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Map<String, String> ports = new HashMap<String, String>();
        Matcher m = Pattern.compile("(NAME=\"\\w*Port\" VALUE=\")(\\d+)\"").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String p = ports.get(m.group(2));
            if (p == null) {
                p = String.valueOf(freePort());
                ports.put(m.group(2), p);
            }
            m.appendReplacement(sb, m.group(1) + p + "\"");
        }
        m.appendTail(sb);
        text = sb.toString();
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Matcher muxer = Pattern.compile("com\\.fensalor\\.net\\.Muxer\"[^<]*<ATTRIBUTE NAME=\"Port\" VALUE=\"(\\d+)\"")
            .matcher(text);
        if (!muxer.find())
            throw new IllegalStateException("no Muxer Port in " + conf);
        port = Integer.parseInt(muxer.group(1));
    }

    /**
     * Replaces the attributes of the security service in the domain's fensalor.conf.
     */
    void securityAttributes(String[][] attrs) throws IOException {
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        int service = text.indexOf("com.fensalor.security.SecurityService");
        int start = text.indexOf(">", service) + 1;
        int end = text.indexOf("</SERVICE>", service);
        StringBuilder sb = new StringBuilder("\n");
        for (String[] a : attrs)
            sb.append("    <ATTRIBUTE NAME=\"").append(a[0]).append("\" VALUE=\"").append(a[1]).append("\"/>\n");
        text = text.substring(0, start) + sb + text.substring(end);
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String url() {
        return "iiop://127.0.0.1:" + port;
    }

    /**
     * Starts the server and waits until it says it is running: every service of the domain has
     * started (a client's JNDI login also needs the NameService, which starts after "auth").
     */
    void start() throws Exception {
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
        for (String name : props.stringPropertyNames())
            cmd.add("-D" + name + "=" + props.getProperty(name));
        cmd.add("com.fensalor.server.Main");
        File log = new File(domain, "server.out");
        long offset = log.length();
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            if (!process.isAlive())
                throw new IllegalStateException("server ended; see " + log);
            byte[] out = Files.readAllBytes(log.toPath());
            if (new String(out, (int) offset, out.length - (int) offset, StandardCharsets.UTF_8)
                    .contains(" is running ("))
                return;
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("server did not start; see " + log);
            Thread.sleep(250);
        }
    }

    /**
     * Stops the server through its console ("exit"), or ends the JVM if that takes too long.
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
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroy();
            process.waitFor();
        }
        process = null;
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        Stream<Path> paths = Files.walk(from);
        try {
            for (Object o : paths.toArray()) {
                Path p = (Path) o;
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            paths.close();
        }
    }
}
