/*
 * Checks the provider's own TLS stack, got through SSLContext "TLS", from both ends over loopback.
 * A shared server socket is set up once before the tests and stopped after them. The tests connect
 * to it either with the stack's own client sockets or with JdkTlsClient run in a child JVM, whose
 * printed output is matched. Some tests build extra server sockets with client authentication or
 * DSA keys. Each extra socket gets its own acceptor thread and is closed and joined in a finally
 * block.
 */
package com.fensalor.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensalor.security.provider.Provider;

/**
 * The own TLS 1.0 stack, reached through the provider as SSLContext "TLS", serves a JDK client.
 */
public class SSLStackTest {
    /**
     * A relative path, so it resolves against the working directory; the same store is the
     * server's key store and, in several tests, the trust store.
     */
    private static final String KEYSTORE = "domains/default/config/keystore.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Kept after loading so the tests can build trust managers from it and read its "server"
     * certificate.
     */
    private static KeyStore keyStore;
    /**
     * Bound to an OS-chosen loopback port; every test that does not make its own socket connects
     * here, and stopServer closes it.
     */
    private static SSLServerSocket server;
    /**
     * Joined in stopServer so the acceptor has left accept() before the class finishes.
     */
    private static Thread acceptor;

    @BeforeClass
    public static void startServer() throws Exception {
        // Must come before SSLContext.getInstance, or the assertion below would see the JDK's
        // provider instead of this one.
        Provider.install();
        keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEYSTORE);
        keyStore.load(in, PASSWORD);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);

        SSLContext ctx = SSLContext.getInstance("TLS");
        assertEquals(Provider.NAME, ctx.getProvider().getName());
        // No trust managers are given, so this server does not ask clients for certificates;
        // needsClientCertificate builds its own socket for that.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port and the backlog is 10, so tests read the real port
        // back with getLocalPort.
        server = (SSLServerSocket)ctx.getServerSocketFactory()
            .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // TLS 1.0 only by default
        server.setEnabledProtocols(new String[] { "SSLv3", "TLSv1" });
        // the export suites are off by default; the own client's runs take two of them
        List<String> suites = new ArrayList<String>(Arrays.asList(server.getEnabledCipherSuites()));
        suites.add("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
        suites.add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        server.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
        // Started last, after protocols and suites are set, so no connection is served with the
        // defaults.
        acceptor = accept(server);
    }

    // Serves the connections of a server socket until it closes.
    private static Thread accept(final SSLServerSocket ss) {
        // Serves connections one after another on this single thread, so a slow client delays the
        // next one.
        Thread t = new Thread("ssl-test-acceptor") {
            public void run() {
                while (true) {
                    Socket s;
                    try {
                        s = ss.accept();
                    } catch (Exception e) {
                        // accept() throws once the server socket is closed, which ends the thread;
                        // any other accept failure ends it too.
                        return;
                    }
                    serve(s);
                }
            }
        };
        // A daemon thread, so a socket that is never closed cannot keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    // Answers one HTTP request line with a page.
    private static void serve(Socket s) {
        try {
            // ISO-8859-1 maps each byte to one char, so the header bytes are read without decoding
            // errors.
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String line = r.readLine();
            // Skips the request line and the headers up to the blank line or end of stream; the
            // body is never read. A missing or empty request line skips the loop.
            while (line != null && line.length() > 0) {
                String header = r.readLine();
                if (header == null || header.length() == 0)
                    break;
            }
            // Asking for the session after reading completes the handshake first, so a refused
            // client fails here or earlier and ends in the catch.
            SSLSession session = ((SSLSocket)s).getSession();
            String peer = "";
            try {
                // With a verified client certificate the page ends with " to " and its subject,
                // which needsClientCertificate matches; otherwise peer stays empty.
                peer = " to " + session.getPeerPrincipal().getName();
            } catch (SSLPeerUnverifiedException e) {
                // no client certificate
            }
            String body = "<html>hello over " + session.getCipherSuite() + peer + "</html>";
            OutputStream out = s.getOutputStream();
            // The body is ASCII, so body.length() is also its byte count for Content-Length.
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                      .getBytes("ISO-8859-1"));
            out.flush();
        } catch (Exception e) {
            // the refused clients end here
        } finally {
            try {
                // Closing after each reply is what lets clients read until end of stream.
                s.close();
            } catch (Exception e) {
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Closing makes the acceptor's accept() throw and return.
        server.close();
        // Waits at most five seconds, so a stuck serve() cannot hang the teardown.
        acceptor.join(5000);
    }

    // Runs JdkTlsClient in a JVM of its own, so that the client has the JDK providers only.
    private static String jdkClient(String protocol, String suite, String settings) throws Exception {
        // Uses the shared server and passes "-" for keys, the value needsClientCertificate uses
        // for its run that is expected to fail.
        return jdkClient(server, protocol, suite, settings, "-");
    }

    private static String jdkClient(SSLServerSocket ss, String protocol, String suite, String settings,
                                    String keys) throws Exception {
        return jdkClient(ss, protocol, suite, settings, keys, KEYSTORE);
    }

    private static String jdkClient(SSLServerSocket ss, String protocol, String suite, String settings,
                                    String keys, String keystore) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments are host, port, protocol, suite ("-" for null), keystore path, settings
        // and keys, in that order; the child gets this JVM's class path.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            JdkTlsClient.class.getName(), ss.getInetAddress().getHostAddress(),
            String.valueOf(ss.getLocalPort()), protocol, suite == null ? "-" : suite,
            keystore, settings, keys);
        // Merges stderr into stdout so that failures printed by the child are part of the matched
        // text.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        StringBuffer sb = new StringBuffer();
        int c;
        // Reads to end of stream before waitFor, so a child filling the pipe cannot block; the
        // exit code is not checked, only the output.
        while ((c = in.read()) != -1)
            sb.append((char)c);
        p.waitFor();
        return sb.toString();
    }

    /** Socket level: a JDK TLS 1.0 client gets a page over RC4 and over 3DES (RSA and DHE_RSA). */
    @Test
    public void servesJdkTls10Client() throws Exception {
        String[] suites = { "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                            "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA" };
        for (int i = 0; i < suites.length; i++) {
            String out = jdkClient("TLSv1", suites[i], "legacy");
            // The expected output is the negotiated protocol and suite on one line, then the raw
            // HTTP response served above.
            assertTrue(out, out.startsWith("TLSv1 " + suites[i] + "\nHTTP/1.0 200 OK\r\n"));
            assertTrue(out, out.endsWith("<html>hello over " + suites[i] + "</html>"));
        }
        // the ClientHello in the SSL 2.0 record format
        String out = jdkClient("SSLv2Hello,TLSv1", suites[1], "legacy");
        assertTrue(out, out.startsWith("TLSv1 " + suites[1] + "\nHTTP/1.0 200 OK\r\n"));
    }

    /** The stack's own client: SSL 3.0 and TLS 1.0, RSA, DHE_RSA and RSA export, a second connection resumes the session. */
    @Test
    public void ownClientResumesSession() throws Exception {
        // Trust managers from the server's own store, so the client accepts the server's
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // One context serves all runs, so sessions cached by the first connection of a run can be
        // offered by the second.
        ctx.init(null, tmf.getTrustManagers(), null);
        String[][] runs = { { "SSLv3", "SSL_RSA_WITH_RC4_128_MD5" }, { "TLSv1", "SSL_RSA_WITH_DES_CBC_SHA" },
                            { "SSLv3", "SSL_DHE_RSA_WITH_DES_CBC_SHA" },
                            { "TLSv1", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5" },
                            { "SSLv3", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA" },
                            { "TLSv1", "SSL_RSA_WITH_IDEA_CBC_SHA" } };
        // Each run pins one protocol and one suite; the export runs work only because startServer
        // enabled those two suites.
        for (int i = 0; i < runs.length; i++) {
            // Reset per run, so each run compares its second connection with its own first one,
            // not with an earlier run.
            byte[] first = null;
            for (int n = 0; n < 2; n++) {
                SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort());
                s.setEnabledProtocols(new String[] { runs[i][0] });
                s.setEnabledCipherSuites(new String[] { runs[i][1] });
                s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
                s.getOutputStream().flush();
                InputStream in = s.getInputStream();
                StringBuffer sb = new StringBuffer();
                int c;
                // Reading until -1 works because serve closes the socket after the reply.
                while ((c = in.read()) != -1)
                    sb.append((char)c);
                assertTrue(sb.toString(), sb.toString().endsWith("<html>hello over " + runs[i][1] + "</html>"));
                // The negotiated protocol must be the only one this socket enabled, e.g. "SSLv3"
                // for the first run.
                assertEquals(runs[i][0], s.getSession().getProtocol());
                if (first == null)
                    first = s.getSession().getId();
                else
                    assertTrue(Arrays.equals(first, s.getSession().getId()));
                s.close();
            }
        }
    }

    /** A server that needs client certificates takes the JDK's and its own client's, refuses none. */
    @Test
    public void needsClientCertificate() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Key and trust managers both come from the shared store, so the server trusts clients
        // holding the store's key and this context's own client can present it.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket ss = (SSLServerSocket)ctx.getServerSocketFactory()
            .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        ss.setEnabledProtocols(new String[] { "SSLv3", "TLSv1" });
        // Needing client certificates makes a handshake without one fail rather than carry on
        // without a peer.
        ss.setNeedClientAuth(true);
        Thread t = accept(ss);
        try {
            String suite = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
            // With "keys" the JDK client presents a certificate, and the page names its subject.
            String out = jdkClient(ss, "TLSv1", suite, "legacy", "keys");
            assertTrue(out, out.endsWith("<html>hello over " + suite + " to CN=localhost,O=Fensalor</html>"));
            out = jdkClient(ss, "TLSv1", suite, "legacy", "-");
            // the alert, or a reset when the server closes with the client's flight unread
            assertTrue(out, out.startsWith("FAILED "));

            // A client from the same context, so it holds the store's key and sends that
            // certificate on SSLv3.
            SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(ss.getInetAddress(), ss.getLocalPort());
            s.setEnabledProtocols(new String[] { "SSLv3" });
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
                sb.append((char)c);
            s.close();
            assertTrue(sb.toString(), sb.toString().endsWith(" to CN=localhost,O=Fensalor</html>"));
        } finally {
            ss.close();
            // Closing ss in the finally ends this test's acceptor even when an assertion fails;
            // the join waits up to five seconds.
            t.join(5000);
        }
    }

    /** A PKCS12 store with one DSA key pair for CN=cn, made by the JDK's keytool, and loaded. */
    private static KeyStore dsaStore(File store, String cn) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Uses the JDK's keytool in a child process with a 2048-bit DSA key valid for 30 days
        // under the alias "dss".
        Process kt = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dss", "-keyalg", "DSA",
            "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "30", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // The output is not needed; closing the stream before waitFor keeps keytool from writing
        // to a pipe nobody reads.
        kt.getInputStream().close();
        // A nonzero keytool exit fails the test before the store is loaded.
        assertEquals(0, kt.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        ks.load(in, PASSWORD);
        in.close();
        return ks;
    }

    /** A server with a DSA key agrees on a DHE_DSS suite with a JDK client. */
    @Test
    public void dheDssWithDsaKey() throws Exception {
        // createTempFile, delete and mkdir together give a new directory with a unique name.
        File dir = File.createTempFile("dsa", "");
        dir.delete();
        dir.mkdir();
        File store = new File(dir, "dsa.p12");
        SSLServerSocket ss = null;
        Thread t = null;
        try {
            KeyStore ks = dsaStore(store, "localhost");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // The DSA store gives the only key, so the server can sign only DSS suites, which is
            // what the DHE_DSS suite needs.
            ctx.init(kmf.getKeyManagers(), null, null);
            ss = (SSLServerSocket)ctx.getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
            t = accept(ss);
            String suite = "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
            // The client gets the DSA store as its keystore so it can check the server's
            // certificate.
            String out = jdkClient(ss, "TLSv1", suite, "legacy", "-", store.getPath());
            assertTrue(out, out.startsWith("TLSv1 " + suite + "\nHTTP/1.0 200 OK\r\n"));
        } finally {
            if (ss != null)
                ss.close();
            if (t != null)
                t.join(5000);
            store.delete();
            dir.delete();
        }
    }

    /** A server that needs client certificates takes a JDK client's DSA certificate (DSS CertificateVerify). */
    @Test
    public void needsClientCertificateTakesDsaKey() throws Exception {
        File dir = File.createTempFile("dsa", "");
        dir.delete();
        dir.mkdir();
        File store = new File(dir, "client.p12");
        SSLServerSocket ss = null;
        Thread t = null;
        try {
            KeyStore ks = dsaStore(store, "client");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The server's trust managers come from the DSA store, which holds the client's own
            // certificate.
            tmf.init(ks);
            // the client trusts the server's certificate
            ks.setCertificateEntry("server", keyStore.getCertificate("server"));
            OutputStream out = new FileOutputStream(store);
            ks.store(out, PASSWORD);
            out.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The server's key is the shared RSA one; only the client uses DSA.
            kmf.init(keyStore, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            ss = (SSLServerSocket)ctx.getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
            ss.setNeedClientAuth(true);
            t = accept(ss);
            String suite = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
            String res = jdkClient(ss, "TLSv1", suite, "legacy", "keys", store.getPath());
            assertTrue(res, res.endsWith("<html>hello over " + suite + " to CN=client</html>"));
        } finally {
            if (ss != null)
                ss.close();
            if (t != null)
                t.join(5000);
            store.delete();
            dir.delete();
        }
    }

    /** The export suites are supported, but a server enables none of them unless asked. */
    @Test
    public void exportSuitesOffByDefault() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers: the default suites of the server factory are read without any key.
        ctx.init(null, null, null);
        String[] suites = ctx.getServerSocketFactory().getDefaultCipherSuites();
        assertTrue(suites.length > 0);
        for (int i = 0; i < suites.length; i++)
            assertTrue(suites[i], suites[i].indexOf("EXPORT") < 0);
    }

    /** A client that offers only TLS 1.2 (with its default suites) is refused with an alert. */
    @Test
    public void refusesTls12OnlyClient() throws Exception {
        // null suite becomes "-" for the client; the shared server enables only SSLv3 and TLSv1,
        // so the handshake cannot agree.
        String out = jdkClient("TLSv1.2", null, "default");
        assertTrue(out, out.startsWith("FAILED javax.net.ssl.SSLHandshakeException: Received fatal alert: handshake_failure"));
    }
}
