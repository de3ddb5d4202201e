package com.fensalor.security.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A plain JDK (SunJSSE) HTTPS client, run in a JVM of its own by SSLStackTest.
 * Arguments: host port protocol[,protocol] suite|- keystore legacy|default keys|- (a client key from the
 * key store).
 * Prints the protocol, the suite and the response, or the failure.
 */
public class JdkTlsClient {
    public static void main(String[] args) throws Exception {
        if (args[5].equals("legacy")) {
            // TLS 1.0, RC4 and 3DES are disabled by default
            Security.setProperty("jdk.tls.disabledAlgorithms", "");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream ksIn = new FileInputStream(args[4]);
        ks.load(ksIn, "changeit".toCharArray());
        ksIn.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        KeyManager[] km = null;
        if (args[6].equals("keys")) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            km = kmf.getKeyManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tmf.getTrustManagers(), null);
        SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]));
        try {
            s.setSoTimeout(20000);
            s.setEnabledProtocols(args[2].split(","));
            if (!args[3].equals("-"))
                s.setEnabledCipherSuites(new String[] { args[3] });
            OutputStream out = s.getOutputStream();
            out.write("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
                sb.append((char)c);
            System.out.println(s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
            System.out.print(sb);
        } catch (Exception e) {
            System.out.println("FAILED " + e);
        } finally {
            s.close();
        }
    }
}
