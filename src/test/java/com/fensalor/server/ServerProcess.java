package com.fensalor.server;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A server started as the README's start command does, in a JVM of its own, on a copy of
 * domains/default whose ports are free ones. Its console output goes to a file; its console
 * input is a pipe.
 */
class ServerProcess {
    final File domain;
    final File output;
    final int jmxPort;
    /** Whether the JVM's JMX agent listens on jmxPort (a child JVM would take the same port). */
    boolean withJmx = true;
    Process process;
    private JMXConnector connector;

    /**
     * Copies domains/default (from the install home, the working directory) into dir.
     */
    ServerProcess(File dir) throws IOException {
        this.domain = new File(dir, "domain");
        this.output = new File(dir, "console.txt");
        copy(new File("domains/default").toPath(), domain.toPath());
        File conf = conf();
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")\\d+(\")").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, "$1" + freePort() + "$2");
        m.appendTail(sb);
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        this.jmxPort = freePort();
    }

    File conf() {
        return new File(domain, "config/fensalor.conf");
    }

    String confText() throws IOException {
        return new String(Files.readAllBytes(conf().toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Inserts SERVICE elements before the last one (ConsoleShutdown).
     */
    void insertServices(String services) throws IOException {
        String text = confText();
        int i = text.lastIndexOf("<SERVICE");
        Files.write(conf().toPath(), (text.substring(0, i) + services + "\n\n" + text.substring(i))
            .getBytes(StandardCharsets.UTF_8));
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

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts com.fensalor.server.Main with this JVM's options and class path.
     */
    ServerProcess start(String... props) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!a.startsWith("-agentlib:jdwp"))
                cmd.add(a);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dcom.fensalor.home=.");
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        if (withJmx) {
            cmd.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
            cmd.add("-Dcom.sun.management.jmxremote.authenticate=false");
            cmd.add("-Dcom.sun.management.jmxremote.ssl=false");
            cmd.add("-Djava.rmi.server.hostname=localhost");
            // The JMX agent starts java.util.logging before the server's main does: name the
            // server's log manager up front, as com.fensalor.logging.LogManager would.
            cmd.add("-Djava.util.logging.manager=com.fensalor.logging.manager.ServerLogManager");
        }
        cmd.addAll(Arrays.asList(props));
        cmd.add("com.fensalor.server.Main");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        pb.redirectOutput(output);
        process = pb.start();
        return this;
    }

    String console() throws IOException {
        return output.exists()
            ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits until the console shows the text; fails after the timeout.
     */
    String awaitConsole(String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            String s = console();
            if (s.contains(text))
                return s;
            if (!process.isAlive())
                break;
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" on the console:\n" + console());
    }

    void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    int waitFor(long seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS))
            throw new AssertionError("the server did not stop:\n" + console());
        return process.exitValue();
    }

    MBeanServerConnection jmx() throws IOException {
        if (connector == null) {
            // The RMI registry's own JNDI factory, whatever this JVM's default is.
            java.util.Map<String, Object> env = new java.util.HashMap<String, Object>();
            env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
            connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"), env);
        }
        return connector.getMBeanServerConnection();
    }

    /**
     * Stops what is left: the connector, the process and its children.
     */
    void destroy() {
        try {
            if (connector != null)
                connector.close();
        } catch (IOException e) {
        }
        if (process != null) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
