package com.fensalor.transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fensalor.server.ServerProcess;

/**
 * Runs TxScenario in a server JVM of its own, on a copy of domains/default with free ports.
 */
class TxTestServer {
    final File domain;
    /** The Muxer port of the domain copy (IIOP is served there). */
    int port;
    final List<String> output = new ArrayList<String>();
    int exitCode;
    private final ServerProcess server;
    private Process process;
    private Thread reader;

    /**
     * @param txAttributes name/value pairs set on the TransactionService entry
     */
    TxTestServer(String... txAttributes) throws IOException {
        server = ServerProcess.scenario("tx-domain");
        domain = server.domain;
        port = server.muxPort;
        File conf = server.conf();
        String text = server.confText();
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
        String text = server.confText().replaceFirst("<SERVICE\\s+CLASS=\"" + Pattern.quote(className) + "\">(?s:.*?)</SERVICE>", "");
        Files.write(server.conf().toPath(), text.getBytes("UTF-8"));
    }

    /** Runs TxScenario with the arguments, waits for its end and keeps its output. */
    TxTestServer run(String... args) throws Exception {
        start(args);
        return waitFor();
    }

    /** Starts TxScenario with the arguments; its output is collected as it comes. */
    TxTestServer start(String... args) throws Exception {
        List<String> cmd = server.command(TxScenario.class.getName(), new ArrayList<String>(), args);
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
            return ServerProcess.result(output, key);
        }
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
