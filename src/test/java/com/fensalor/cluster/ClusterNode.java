package com.fensalor.cluster;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fensalor.server.ServerProcess;

/**
 * A member of the cluster tests: a copy of domains/default in a folder named after the member (the
 * server's name), with the cluster services of its config taken out of their comment and free
 * ports, started with the README's command in a JVM of its own.
 */
class ClusterNode extends ServerProcess {
    final String name;
    final int clusterPort;
    /** The port of the load balancer's TCP endpoint (when it is on). */
    int balancerPort;

    ClusterNode(File dir, String name) throws IOException {
        super(new File(dir, name), new File(dir, name + ".out"), KEEP, true);
        this.name = name;
        this.clusterPort = freePort();
        withJmx = false;
        append = true;
    }

    /**
     * Turns clustering on in the copy's config: the member joins clusterName through its own
     * port and those of the members given, and answers discovery on groupPort. HTTP sessions are
     * replicated, and the deploy folder is scanned every half second.
     */
    void configure(String clusterName, int groupPort, ClusterNode... members) throws IOException {
        String text = uncomment(read(), "<!-- Clustering is off.");

        StringBuilder hosts = new StringBuilder();
        for (ClusterNode m : members)
            hosts.append(hosts.length() == 0 ? "" : ",").append("127.0.0.1[" + m.clusterPort + "]");
        text = set(text, "ClusterName", clusterName);
        text = set(text, "BindPort", String.valueOf(clusterPort));
        text = set(text, "InitialHosts", hosts.toString());
        text = set(text, "GroupPort", String.valueOf(groupPort));
        text = set(text, "ScanInterval", "500");
        text = text.replace("<ATTRIBUTE NAME=\"PassivateSessionTime\" VALUE=\"1800\"/>",
            "<ATTRIBUTE NAME=\"PassivateSessionTime\" VALUE=\"1800\"/>\n"
            + "    <ATTRIBUTE NAME=\"Distributable\" VALUE=\"true\"/>\n"
            + "    <ATTRIBUTE NAME=\"Replicable\" VALUE=\"true\"/>");
        // every other port of the domain: a free one
        StringBuilder sb = new StringBuilder();
        for (String service : text.split("(?=<SERVICE)")) {
            Matcher m = Pattern.compile("NAME=\"(\\w*Port)\"(\\s+)VALUE=\"\\d+\"").matcher(service);
            StringBuffer s = new StringBuffer();
            while (m.find()) {
                String attr = m.group(1);
                if (attr.equals("BindPort") || attr.equals("GroupPort"))
                    continue;
                int port = freePort();
                if (attr.equals("Port") && service.contains("CLASS=\"com.fensalor.net.Muxer\""))
                    muxPort = port;
                else if (service.contains("NAME=\"Endpoint:type=tcp,service=WebService\""))
                    httpPort = port;
                else if (service.contains("NAME=\"Endpoint:type=tcp,service=LoadBalancer\""))
                    balancerPort = port;
                m.appendReplacement(s, "NAME=\"" + attr + "\"" + m.group(2) + "VALUE=\"" + port + "\"");
            }
            m.appendTail(s);
            sb.append(s);
        }
        write(sb.toString());
    }

    /**
     * Turns the load balancer on (after configure): it forwards the requests of its endpoint to
     * the Muxers of the back ends given.
     */
    void loadBalancer(ClusterNode... backends) throws IOException {
        StringBuilder list = new StringBuilder();
        for (ClusterNode n : backends)
            list.append(list.length() == 0 ? "" : ",").append("127.0.0.1:" + n.muxPort);
        write(set(uncomment(read(), "<!-- The load balancer is off."), "BackendServers", list.toString()));
    }

    /** Puts an application into the deploy folder. */
    void deploy(String name, byte[] archive) throws IOException {
        Files.write(new File(domain, "deploy/" + name).toPath(), archive);
    }

    private String read() throws IOException {
        return confText();
    }

    private void write(String text) throws IOException {
        Files.write(new File(domain, "config/fensalor.conf").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes the services of the comment that begins with the text out of the comment. */
    private static String uncomment(String text, String comment) {
        int open = text.indexOf(comment);
        int first = text.indexOf("<SERVICE", open);
        int close = text.indexOf("-->", first);
        return text.substring(0, open) + text.substring(first, close) + text.substring(close + 3);
    }

    private static String set(String text, String attr, String value) {
        return text.replaceFirst("NAME=\"" + attr + "\" VALUE=\"[^\"]*\"",
                                 Matcher.quoteReplacement("NAME=\"" + attr + "\" VALUE=\"" + value + "\""));
    }

    boolean isRunning() {
        return process != null && process.isAlive();
    }

    /** The length of the console so far, for {@link #awaitConsole(int, String, long)}. */
    int consoleLength() throws IOException {
        return console().length();
    }

    /** Waits until the console shows the text after the given length. */
    void awaitConsole(int from, String text, long seconds) throws Exception {
        awaitFrom(from, seconds, text);
    }

    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
