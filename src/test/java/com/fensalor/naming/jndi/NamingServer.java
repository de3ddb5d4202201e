package com.fensalor.naming.jndi;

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
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A server for the naming and RMI-IIOP tests: a copy of the default domain whose Muxer listens on
 * free ports, with extra services of the tests, started with the README's command in a JVM of its
 * own. The test JVM is the client.
 */
public class NamingServer {
    public final int port;
    private final File domain;
    private Process process;

    /**
     * @param services class names of services (of the test classes) added before ConsoleShutdown
     */
    public NamingServer(String... services) throws IOException {
        domain = Files.createTempDirectory("fensalor-orb").toFile();
        Path from = new File("domains/default").toPath();
        Stream<Path> paths = Files.walk(from);
        try {
            for (Object o : paths.toArray()) {
                Path p = (Path) o;
                Path t = domain.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            paths.close();
        }
        port = freePort();
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // the Muxer's Port comes first; every other port of the domain gets a free one as well
        Matcher m = Pattern.compile("NAME=\"(\\w*Port)\" VALUE=\"\\d+\"").matcher(text);
        StringBuffer sb = new StringBuffer();
        for (boolean first = true; m.find(); first = false)
            m.appendReplacement(sb, "NAME=\"" + m.group(1) + "\" VALUE=\"" + (first ? port : freePort()) + "\"");
        m.appendTail(sb);
        text = sb.toString();
        StringBuilder extra = new StringBuilder();
        for (String s : services)
            extra.append("<SERVICE\n   CLASS=\"").append(s).append("\">\n</SERVICE>\n\n");
        int last = text.lastIndexOf("<SERVICE\n   CLASS=\"com.fensalor.server.ConsoleShutdown\"");
        text = text.substring(0, last) + extra + text.substring(last);
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String url() {
        return "iiop://127.0.0.1:" + port;
    }

    public Hashtable<String, String> env(String factory, String url) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.PROVIDER_URL, url);
        // the iiop:, iiopname:, corbaname: (and java:) URL contexts
        env.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        return env;
    }

    /**
     * Starts the server and waits until it has started all its services (its log says it is
     * running) and its naming service answers.
     */
    public void start() throws Exception {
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
        File log = new File(domain, "server.out");
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            if (!process.isAlive())
                throw new IllegalStateException("server ended; see " + log);
            try {
                String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                if (!out.contains(" is running"))
                    throw new NamingException("server not running yet");
                new InitialContext(env(CNContextFactory.class.getName(), url())).list("");
                return;
            } catch (NamingException e) {
                if (System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("naming did not answer; see " + log, e);
                Thread.sleep(500);
            }
        }
    }

    /**
     * Stops the server through its console ("exit"), or ends its JVM if that takes too long.
     */
    public void stop() throws Exception {
        if (process == null)
            return;
        try {
            OutputStream in = process.getOutputStream();
            in.write("exit\n".getBytes());
            in.flush();
        } catch (IOException e) {
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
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
}
