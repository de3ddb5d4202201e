package com.fensalor.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A server of the tests: a copy of the default domain whose Muxer listens on free ports, run in a
 * JVM of its own with the options of the test JVM. The test JVM is the client.
 */
class ServerProcess extends com.fensalor.server.ServerProcess {
    private final Properties props;

    ServerProcess(Properties props) throws IOException {
        this(props, Files.createTempDirectory("fensalor-security").toFile());
    }

    private ServerProcess(Properties props, File domain) throws IOException {
        super(domain, new File(domain, "server.out"), SAME, true);
        this.props = props;
        withJmx = false;
        append = true;
    }

    /**
     * Gives every port of the domain (the attributes named *Port) a new free one, the same new port
     * where the old one was the same. The Muxer's Port is the server's address: a client then
     * reaches it at a new address, with an ORB of its own.
     */
    void choosePorts() throws IOException {
        choosePorts(SAME);
    }

    /**
     * Replaces the attributes of the security service in the domain's fensalor.conf.
     */
    void securityAttributes(String[][] attrs) throws IOException {
        String text = confText();
        int service = text.indexOf("com.fensalor.security.SecurityService");
        int start = text.indexOf(">", service) + 1;
        int end = text.indexOf("</SERVICE>", service);
        StringBuilder sb = new StringBuilder("\n");
        for (String[] a : attrs)
            sb.append("    <ATTRIBUTE NAME=\"").append(a[0]).append("\" VALUE=\"").append(a[1]).append("\"/>\n");
        text = text.substring(0, start) + sb + text.substring(end);
        Files.write(conf().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String url() {
        return "iiop://127.0.0.1:" + muxPort;
    }

    /**
     * Starts the server and waits until it says it is running: every service of the domain has
     * started (a client's JNDI login also needs the NameService, which starts after "auth").
     */
    public com.fensalor.server.ServerProcess start(String... more) throws IOException {
        List<String> d = new ArrayList<String>();
        for (String name : props.stringPropertyNames())
            d.add("-D" + name + "=" + props.getProperty(name));
        super.start(d.toArray(new String[d.size()]));
        try {
            awaitConsole(" is running (", 120);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return this;
    }
}
