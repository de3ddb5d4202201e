/*
 * Runs an end-to-end test that a mail session declared in a WAR's fensalor-application.xml
 * delivers mail to an SMTP server on loopback. The test starts that SMTP server on a free port and
 * points the session's host and port properties at it. It then writes the WAR into a child
 * server's deploy directory, starts the server and calls the servlet over HTTP. Finally it checks
 * the servlet's reply and the one message the listener recorded. The finally block shuts down both
 * servers whether the assertions pass or fail.
 */
package com.fensalor.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.jdbc.ChildServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A WAR's fensalor-application.xml declares a mail session; deployed in a server
 * (a JVM of its own), the session is bound in JNDI, and the WAR's MailServlet looks it up and
 * sends a message to an SMTP server on this machine (run by this test), which receives it.
 */
public class JavaMailResourceTest {

    @Test
    public void servletSendsThroughTheMailSessionToSmtpServer() throws Exception {
        // SMTP server threads add to this list while the test thread reads it, so every access
        // locks on the list itself.
        final List<String> received = new ArrayList<String>();
        SimpleMessageListener listener = new SimpleMessageListener() {
            public boolean accept(String from, String recipient) {
                // Accepting every sender and recipient lets the later assertions decide what is
                // correct.
                return true;
            }
            public void deliver(String from, String recipient, InputStream data) throws IOException {
                synchronized (received) {
                    // Joining sender, recipient and body with "|" lets one string carry all three
                    // into the prefix and contains checks below.
                    received.add(from + "|" + recipient + "|" + read(data));
                }
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = freePort(loopback);
        // Binding to the same loopback address that goes into mail.smtp.host keeps the exchange on
        // this machine.
        SMTPServer smtp = SMTPServer.port(port).bindAddress(loopback)
            .simpleMessageListener(listener).build();
        smtp.start();
        ChildServer server = new ChildServer(Files.createTempDirectory("fensalor-mail").toFile());
        try {
            // The arguments after the target file alternate between an entry name and that entry's
            // content.
            ChildServer.zip(new File(server.domain, "deploy/mail.war"),
                "WEB-INF/web.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
                    + "<servlet><servlet-name>send</servlet-name><servlet-class>" + MailServlet.class.getName()
                    + "</servlet-class></servlet><servlet-mapping><servlet-name>send</servlet-name>"
                    + "<url-pattern>/send</url-pattern></servlet-mapping>\n</web-app>\n",
                "META-INF/fensalor-application.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE fensalor-application PUBLIC \"-//Fensalor//DTD Fensalor Application 4.0//EN\""
                    + " \"http://dtd.vendor.example/dtds/app-config_4_0.dtd\">\n<fensalor-application>\n"
                    + " <mail-session>\n  <jndi-name>mail/Session</jndi-name>\n"
                    + "  <property name=\"mail.transport.protocol\" value=\"smtp\"/>\n"
                    + "  <property name=\"mail.smtp.host\" value=\"" + loopback.getHostAddress() + "\"/>\n"
                    + "  <property name=\"mail.smtp.port\" value=\"" + port + "\"/>\n"
                    + "  <property name=\"mail.from\" value=\"app@fensalor.test\"/>\n"
                    + " </mail-session>\n</fensalor-application>\n",
                "WEB-INF/classes/com/fensalor/deploy/MailServlet.class",
                ChildServer.resource("com/fensalor/deploy/MailServlet.class"));
            // Waiting for this console line ensures the WAR is deployed before the request, which
            // would otherwise get no servlet.
            server.start().await("[fensalor.application.mail.war] Service started.");

            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.httpPort
                + "/mail/send?text=sent+through+the+mail+session+resource").openConnection();
            // Caps the wait at 30 seconds while the servlet talks to the SMTP server.
            c.setReadTimeout(30000);
            assertEquals(200, c.getResponseCode());
            assertEquals("sent", read(c.getInputStream()));

            // Locking here matches deliver, so this thread sees the message the listener thread
            // added.
            synchronized (received) {
                assertEquals(1, received.size());
                String mail = received.get(0);
                // The sender must be the mail.from value of the session declared above.
                assertTrue(mail, mail.startsWith("app@fensalor.test|user@fensalor.test|"));
                assertTrue(mail, mail.contains("sent through the mail session resource"));
            }
        } finally {
            // Stops the child JVM before the SMTP server.
            server.destroy();
            smtp.stop();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        // Decodes as US-ASCII, which suits "sent" and the plain message text checked above.
        return out.toString("US-ASCII");
    }

    private static int freePort(InetAddress address) throws IOException {
        // Port 0 lets the system choose a free port, which is released on close so the SMTP server
        // can bind it.
        ServerSocket s = new ServerSocket(0, 1, address);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }
}
