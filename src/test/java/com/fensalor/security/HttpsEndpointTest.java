/*
 * Starts a server domain with default properties and reads the SSLEndpoint port from its generated
 * fensalor.conf. It then runs JdkTlsClient twice in child JVMs against that port: once offering
 * TLSv1 with a 3DES suite and once offering TLSv1.2 only. Each run is judged only by its printed
 * text. The @After hook shuts down whatever server the test started.
 */
package com.fensalor.security;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The domain's SSLEndpoint serves pages over the provider's own TLS 1.0 stack to a
 * JDK client that enables TLS 1.0 (3DES), and refuses a client that offers only TLS 1.2.
 */
public class HttpsEndpointTest {
    private ServerProcess server;

    @After
    public void stop() throws Exception {
        if (server != null)
            server.shutdown();
    }

    @Test
    public void sslEndpointServesTls10AndRefusesTls12Only() throws Exception {
        server = new ServerProcess(new Properties());
        server.start();
        String conf = new String(Files.readAllBytes(new File(server.domain, "config/fensalor.conf").toPath()),
                                 StandardCharsets.UTF_8);
        // The `[^<]*` gap lets any text except '<' sit between the SSLEndpoint name and the tag,
        // so the Port attribute must be the first tag after that name; group 1 captures its
        // digits.
        Matcher m = Pattern.compile("SSLEndpoint\"[^<]*<ATTRIBUTE NAME=\"Port\" VALUE=\"(\\d+)\"").matcher(conf);
        assertTrue(m.find());
        String port = m.group(1);
        String keystore = new File(server.domain, "config/keystore.p12").getPath();

        String tls10 = client(port, "TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", keystore, "legacy");
        assertTrue(tls10, tls10.startsWith("TLSv1 SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
        assertTrue(tls10, tls10.contains("HTTP/1.0 404") && tls10.contains("Fensalor"));

        // Passing "-" as the suite leaves the client's defaults; the run passes only when it
        // prints FAILED and names handshake_failure.
        String tls12 = client(port, "TLSv1.2", "-", keystore, "default");
        assertTrue(tls12, tls12.startsWith("FAILED") && tls12.contains("handshake_failure"));
    }

    private static String client(String port, String protocols, String suite, String keystore, String mode)
            throws Exception {
        // The child uses the java binary under this JVM's java.home and the same class path;
        // stderr is merged into stdout so a client stack trace lands in the returned text.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.fensalor.security.ssl.JdkTlsClient",
            "localhost", port, protocols, suite, keystore, mode, "-").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe;
        // the exit code is never checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }
}
