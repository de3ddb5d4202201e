package com.fensalor.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.fensalor.management.J2EEManagedObject;

/**
 * A server started as the README's start command does, in a JVM of its own, on a copy of
 * domains/default whose ports are free ones. Its console output goes to a file; its console
 * input is a pipe. The tests that need a server in a JVM of its own use this one.
 */
public class ServerProcess {
    /**
     * How the *Port attributes get free ports: each a new one, the same new one where the old one
     * was the same, or one for all of a service's; or they are kept.
     */
    public static final int EACH = 0, SAME = 1, SERVICE = 2, KEEP = 3;
    private static final Pattern PORT = Pattern.compile("(NAME=\"\\w*Port\"\\s+VALUE=\")(\\d+)(\")");

    public final File domain;
    public File output;
    public final int jmxPort;
    /** Whether the JVM's JMX agent listens on jmxPort (a child JVM would take the same port). */
    public boolean withJmx = true;
    /** The Muxer's Port (IIOP) and the port of WebService's TCP endpoint (HTTP). */
    public int muxPort, httpPort;
    /** The options of this JVM that the server gets: those that begin so (the README's). */
    public String[] jvmOptions = {"-Xbootclasspath", "--add-"};
    public String classPath = System.getProperty("java.class.path");
    public String home = System.getProperty("user.dir");
    /** Whether a start appends to the console file; the console of the current run begins at mark. */
    public boolean append;
    public Process process;
    private int mark;
    private JMXConnector connector;

    /**
     * Copies domains/default (from the install home, the working directory) into dir.
     */
    public ServerProcess(File dir) throws IOException {
        this(new File(dir, "domain"), new File(dir, "console.txt"), EACH, false);
    }

    /** A server on a domain that is there already (its ports as they are). */
    public ServerProcess(File domain, File output) throws IOException {
        this.domain = domain;
        this.output = output;
        this.jmxPort = freePort();
    }

    /**
     * Copies domains/default into domain (its logs too when logs is set) and gives its ports free
     * ones as ports says (EACH, SAME or SERVICE); the console goes to output.
     */
    public ServerProcess(File domain, File output, int ports, boolean logs) throws IOException {
        this.domain = domain;
        this.output = output;
        copy(new File("domains/default").toPath(), domain.toPath(), logs);
        if (ports != KEEP)
            choosePorts(ports);
        this.jmxPort = freePort();
    }

    /**
     * Gives every *Port attribute of config/fensalor.conf a free port as ports says (EACH, SAME
     * or SERVICE), and notes the Muxer's and the HTTP one.
     */
    public void choosePorts(int ports) throws IOException {
        Map<String, String> same = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();
        for (String service : confText().split("(?=<SERVICE)")) {
            Matcher m = PORT.matcher(service);
            String free = ports == SERVICE ? String.valueOf(freePort()) : null;
            while (m.find()) {
                String port = free;
                if (ports == SAME) {
                    if (!same.containsKey(m.group(2)))
                        same.put(m.group(2), String.valueOf(freePort()));
                    port = same.get(m.group(2));
                } else if (ports == EACH)
                    port = String.valueOf(freePort());
                if (service.contains("com.fensalor.net.Muxer\"") && m.group(1).startsWith("NAME=\"Port\""))
                    muxPort = Integer.parseInt(port);
                if (service.contains("web.http.tcp.TCPEndpoint\"") && m.group(1).startsWith("NAME=\"Port\""))
                    httpPort = Integer.parseInt(port);
                m.appendReplacement(sb, "$1" + port + "$3");
            }
            m.appendTail(sb);
        }
        Files.write(conf().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The value of the attribute in the first SERVICE of config/fensalor.conf whose text has service. */
    public int port(String service, String attr) throws IOException {
        for (String s : confText().split("(?=<SERVICE)")) {
            Matcher m = Pattern.compile("NAME=\"" + attr + "\"\\s+VALUE=\"(\\d+)\"").matcher(s);
            if (s.contains(service) && m.find())
                return Integer.parseInt(m.group(1));
        }
        throw new AssertionError("no " + attr + " of " + service + " in " + conf());
    }

    public File conf() {
        return new File(domain, "config/fensalor.conf");
    }

    public String confText() throws IOException {
        return read(conf());
    }

    /** Replaces pairs of texts in config/fensalor.conf. */
    public void replace(String... pairs) throws IOException {
        String text = confText();
        for (int i = 0; i < pairs.length; i += 2)
            text = text.replace(pairs[i], pairs[i + 1]);
        Files.write(conf().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts SERVICE elements before the last one (ConsoleShutdown).
     */
    public void insertServices(String services) throws IOException {
        String text = confText();
        int i = text.lastIndexOf("<SERVICE");
        Files.write(conf().toPath(), (text.substring(0, i) + services + "\n\n" + text.substring(i))
            .getBytes(StandardCharsets.UTF_8));
    }

    /** Copies a folder; files in a logs folder only when logs is set. */
    public static void copy(Path from, Path to, boolean logs) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else if (logs || !p.toString().contains(File.separator + "logs" + File.separator))
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Deletes a folder and all in it. */
    public static void delete(File dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static final Set<Integer> GIVEN = new HashSet<Integer>();
    private static final Random RANDOM = new Random();

    /**
     * A port nothing listens on, below the ephemeral range (32768 on) where the outgoing
     * connections of a starting server could take it first, and never the same one twice.
     */
    public static synchronized int freePort() throws IOException {
        while (true) {
            int port = 20000 + RANDOM.nextInt(12000);
            if (GIVEN.add(port)) {
                try (ServerSocket s = new ServerSocket(port)) {
                    return port;
                } catch (IOException busy) {
                    // taken: another one
                }
            }
        }
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * What .ci/name.sh wrote of the outside servers it started (target/name/services.properties),
     * or null when it is not there.
     */
    public static Properties services(String name) throws IOException {
        File file = new File("target/" + name + "/services.properties");
        if (!file.isFile())
            return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /** This JVM's class path without the entries named as in names (test-classes, say). */
    public static String classPathWithout(String... names) {
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            boolean keep = true;
            for (String s : names)
                keep &= !new File(entry).getName().equals(s);
            if (keep)
                cp.append(cp.length() > 0 ? File.pathSeparator : "").append(entry);
        }
        return cp.toString();
    }

    /** Writes a zip of (name, String or byte[] content) pairs. */
    public static void zip(File file, Object... entries) throws IOException {
        Files.write(file.toPath(), zip(entries));
    }

    /** A zip of (name, String or byte[] content) pairs. */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry((String) entries[i]));
            Object o = entries[i + 1];
            z.write(o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        z.close();
        return bytes.toByteArray();
    }

    /** The bytes of a class (or other resource) of the test class path. */
    public static byte[] resource(String name) throws IOException {
        try (InputStream in = ServerProcess.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * A copy of domains/default (with its logs, each port a free one) in a new temporary folder, for
     * a scenario class run in a JVM of its own with this JVM's boot class path and exports and the
     * test class path.
     */
    public static ServerProcess scenario(String prefix) throws IOException {
        ServerProcess p = new ServerProcess(Files.createTempDirectory(prefix).toFile(), null, EACH, true);
        p.withJmx = false;
        return p;
    }

    /** Runs main with the arguments and returns the lines of its output; it may take two minutes. */
    public List<String> run(String main, String... args) throws Exception {
        Process p = new ProcessBuilder(command(main, new ArrayList<String>(), args)).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null; )
            lines.add(line);
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        return lines;
    }

    /**
     * For the main class of a scenario: starts the server in this JVM and waits up to a minute
     * until it runs; whether it does.
     */
    public static boolean boot() throws InterruptedException {
        final J2EEServer server = new J2EEServer();
        Thread boot = new Thread("boot") {
            public void run() {
                server.startup(new String[0]);
            }
        };
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 60000;
        while (server.getState() != J2EEManagedObject.RUNNING && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return server.getState() == J2EEManagedObject.RUNNING;
    }

    /** The value of a "RESULT key value" line of a scenario's output, or null. */
    public static String result(List<String> out, String key) {
        for (String line : out) {
            if (line.startsWith("RESULT " + key + " "))
                return line.substring(8 + key.length());
        }
        return null;
    }

    /**
     * The java command that runs main with this JVM's options, classPath and the domain, then the
     * system properties (with JMX's when withJmx is set) and the arguments.
     */
    public List<String> command(String main, List<String> props, String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            boolean keep = false;
            for (String o : jvmOptions)
                keep |= a.startsWith(o);
            if (keep)
                cmd.add(a);
        }
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add("-Dcom.fensalor.home=" + home);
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
        cmd.addAll(props);
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /**
     * Starts com.fensalor.server.Main with the system properties given.
     */
    public ServerProcess start(String... props) throws IOException {
        mark = append ? console().length() : 0;
        ProcessBuilder pb = new ProcessBuilder(command("com.fensalor.server.Main", Arrays.asList(props)));
        pb.redirectErrorStream(true);
        pb.redirectOutput(append ? ProcessBuilder.Redirect.appendTo(output) : ProcessBuilder.Redirect.to(output));
        process = pb.start();
        return this;
    }

    public String console() throws IOException {
        return output.exists() ? read(output) : "";
    }

    /**
     * Waits until the console of the current run shows the text; fails after the timeout.
     */
    public String awaitConsole(String text, long seconds) throws IOException, InterruptedException {
        return awaitAll(seconds, text);
    }

    /** Waits until the console of the current run shows every text; fails after the timeout. */
    public String awaitAll(long seconds, String... texts) throws IOException, InterruptedException {
        return awaitFrom(mark, seconds, texts);
    }

    /** Waits until the console shows every text after the given length; fails after the timeout. */
    public String awaitFrom(int from, long seconds, String... texts) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            String s = console();
            boolean all = true;
            for (String t : texts)
                all &= s.indexOf(t, from) >= 0;
            if (all)
                return s;
            if (process == null || !process.isAlive())
                break;
            Thread.sleep(100);
        }
        throw new AssertionError(domain.getName() + ": no " + Arrays.toString(texts) + " on the console:\n"
            + console().substring(from));
    }

    public void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public int waitFor(long seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS))
            throw new AssertionError("the server did not stop:\n" + console());
        return process.exitValue();
    }

    /** Types "exit" (when the console still reads) and waits; whether the server stopped in time. */
    public boolean exit(long seconds) throws InterruptedException {
        try {
            type("exit");
        } catch (IOException e) {
        }
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    /** Types "exit" and waits a minute; kills what is left when the server did not stop. */
    public void shutdown() throws InterruptedException {
        if (process != null && !exit(60)) {
            destroy();
            process.waitFor();
        }
        process = null;
    }

    /** The body of a GET on the TCP endpoint; an answer other than 200 fails with the console. */
    public String get(String path) throws Exception {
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

    public MBeanServerConnection jmx() throws IOException {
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
    public void destroy() {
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
