package com.fensalor.transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs TxScenario in a server JVM of its own, on a copy of domains/default with free ports.
 */
class TxTestServer {
    final File domain;
    /** The Muxer port of the domain copy (IIOP is served there). */
    int port;
    final List<String> output = new ArrayList<String>();
    int exitCode;
    private Process process;
    private Thread reader;

    /**
     * @param txAttributes name/value pairs set on the TransactionService entry
     */
    TxTestServer(String... txAttributes) throws IOException {
        domain = Files.createTempDirectory("tx-domain").toFile();
        final Path from = new File("domains/default").toPath();
        final Path to = domain.toPath();
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
        Matcher m = Pattern.compile("(<ATTRIBUTE\\s+NAME=\"\\w*Port\"\\s+VALUE=\")(\\d+)(\")").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, "$1" + freePort() + "$3");
        m.appendTail(sb);
        text = sb.toString();
        Matcher muxer = Pattern.compile("<ATTRIBUTE\\s+NAME=\"Port\"\\s+VALUE=\"(\\d+)\"").matcher(text);
        if (muxer.find(text.indexOf("com.fensalor.net.Muxer")))
            port = Integer.parseInt(muxer.group(1));
        int tx = text.indexOf("com.fensalor.transaction.TransactionService");
        for (int i = 0; i < txAttributes.length; i += 2) {
            Matcher a = Pattern.compile("(<ATTRIBUTE\\s+NAME=\"" + txAttributes[i] + "\"\\s+VALUE=\")[^\"]*(\")").matcher(text);
            if (!a.find(tx))
                throw new IllegalStateException("no attribute " + txAttributes[i]);
            text = text.substring(0, a.start()) + a.group(1) + txAttributes[i + 1] + a.group(2) + text.substring(a.end());
        }
        Files.write(conf.toPath(), text.getBytes("UTF-8"));
    }

    /** Drops the SERVICE entry of the class from the domain copy's fensalor.conf. */
    void removeService(String className) throws IOException {
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
        text = text.replaceFirst("<SERVICE\\s+CLASS=\"" + Pattern.quote(className) + "\">(?s:.*?)</SERVICE>", "");
        Files.write(conf.toPath(), text.getBytes("UTF-8"));
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** Runs TxScenario with the arguments, waits for its end and keeps its output. */
    TxTestServer run(String... args) throws Exception {
        start(args);
        return waitFor();
    }

    /** Starts TxScenario with the arguments; its output is collected as it comes. */
    TxTestServer start(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Xbootclasspath") || arg.startsWith("--add-exports"))
                cmd.add(arg);
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add("-Dcom.fensalor.home=" + new File(".").getAbsolutePath());
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getAbsolutePath());
        cmd.add(TxScenario.class.getName());
        for (String a : args)
            cmd.add(a);
        synchronized (output) {
            output.clear();
        }
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        synchronized (output) {
                            output.add(line);
                            output.notifyAll();
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Waits until the scenario has printed the result line of key; returns its value. */
    String await(String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        synchronized (output) {
            String value;
            while ((value = result(key)) == null && process.isAlive() && System.currentTimeMillis() < end)
                output.wait(100);
            return value;
        }
    }

    /** Waits for the end of the scenario. */
    TxTestServer waitFor() throws Exception {
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("scenario did not end: " + this);
        }
        exitCode = process.exitValue();
        reader.join(10000);
        return this;
    }

    /** The value of a "RESULT key value" line, or null. */
    String result(String key) {
        synchronized (output) {
            for (String line : output) {
                if (line.startsWith("RESULT " + key + " "))
                    return line.substring(8 + key.length());
            }
        }
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        synchronized (output) {
            for (String line : output)
                sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
