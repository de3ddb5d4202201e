package com.fensalor.web.session;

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

/**
 * A server started as the README's start command does, in a JVM of its own, on a copy of
 * domains/default whose ports are free ones (the Muxer's and the TCP endpoint's are kept).
 * Expired sessions are looked for every second and the deploy directory every half second.
 */
public class DomainServer {
    public final File domain;
    public int muxPort;
    public int httpPort;
    private final File output;
    private final File conf;
    private Process process;

    public DomainServer(File dir) throws IOException {
        domain = new File(dir, "domain");
        output = new File(dir, "console.txt");
        conf = new File(domain, "config/fensalor.conf");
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
        StringBuffer sb = new StringBuffer();
        for (String service : conf().split("(?=<SERVICE)")) {
            Matcher m = Pattern.compile("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")\\d+(\")").matcher(service);
            while (m.find()) {
                int free = freePort();
                if (service.contains("com.fensalor.net.Muxer") && m.group(1).contains("\"Port\""))
                    muxPort = free;
                if (service.contains("web.http.tcp.TCPEndpoint"))
                    httpPort = free;
                m.appendReplacement(sb, "$1" + free + "$2");
            }
            m.appendTail(sb);
        }
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        replace("\"SessionInvalidateCheckInterval\" VALUE=\"60\"", "\"SessionInvalidateCheckInterval\" VALUE=\"1\"");
        replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"500\"");
    }

    public String conf() throws IOException {
        return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
    }

    /** Replaces a piece of config/fensalor.conf, which must be there. */
    public void replace(String from, String to) throws IOException {
        String text = conf();
        if (!text.contains(from))
            throw new AssertionError("no " + from + " in " + conf);
        Files.write(conf.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts com.fensalor.server.Main and waits until the server runs. */
    public void start(String... props) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (!a.startsWith("-agentlib:jdwp"))
                cmd.add(a);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dcom.fensalor.home=.");
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        cmd.addAll(Arrays.asList(props));
        cmd.add("com.fensalor.server.Main");
        output.delete();
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        long end = System.currentTimeMillis() + 120000;
        while (!console().contains(" is running (started in ")) {
            if (System.currentTimeMillis() > end || !process.isAlive())
                throw new AssertionError("the server did not start:\n" + console());
            Thread.sleep(100);
        }
    }

    public String console() throws IOException {
        return output.exists() ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Stops the server from its console, as a user does. */
    public void stop() throws Exception {
        OutputStream in = process.getOutputStream();
        in.write("exit\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        if (!process.waitFor(60, TimeUnit.SECONDS))
            throw new AssertionError("the server did not stop:\n" + console());
    }

    /** Kills what is left and deletes dir. */
    public static void destroy(DomainServer server, File dir) throws IOException {
        if (server != null && server.process != null) {
            server.process.descendants().forEach(ProcessHandle::destroyForcibly);
            server.process.destroyForcibly();
        }
        if (dir != null)
            try (Stream<Path> s = Files.walk(dir.toPath())) {
                s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
    }
}
