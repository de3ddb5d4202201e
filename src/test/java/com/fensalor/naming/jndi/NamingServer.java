package com.fensalor.naming.jndi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import com.fensalor.server.ServerProcess;

/**
 * A server for the naming and RMI-IIOP tests: a copy of the default domain whose Muxer listens on
 * free ports, with extra services of the tests, started with the README's command in a JVM of its
 * own. The test JVM is the client.
 */
public class NamingServer {
    public final int port;
    private final ServerProcess server;

    /**
     * @param services class names of services (of the test classes) added before ConsoleShutdown
     */
    public NamingServer(String... services) throws IOException {
        File domain = Files.createTempDirectory("fensalor-orb").toFile();
        server = new ServerProcess(domain, new File(domain, "server.out"), ServerProcess.EACH, true);
        server.withJmx = false;
        server.append = true;
        port = server.muxPort;
        StringBuilder extra = new StringBuilder();
        for (String s : services)
            extra.append("<SERVICE\n   CLASS=\"").append(s).append("\">\n</SERVICE>\n\n");
        if (services.length > 0)
            server.insertServices(extra.toString());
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
        server.start();
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            if (!server.process.isAlive())
                throw new IllegalStateException("server ended; see " + server.output);
            try {
                if (!server.console().contains(" is running"))
                    throw new NamingException("server not running yet");
                new InitialContext(env(CNContextFactory.class.getName(), url())).list("");
                return;
            } catch (NamingException e) {
                if (System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("naming did not answer; see " + server.output, e);
                Thread.sleep(500);
            }
        }
    }

    /**
     * Stops the server through its console ("exit"), or ends its JVM if that takes too long.
     */
    public void stop() throws Exception {
        server.shutdown();
    }
}
