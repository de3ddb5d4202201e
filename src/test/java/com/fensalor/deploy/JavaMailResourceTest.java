package com.fensalor.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.deploy.runtime.JavaMailResource;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Job 4 of [jca]: a mail session resource, as fensalor-application.xml's mail-session declares it,
 * is bound in JNDI, looked up as a javax.mail.Session and sends a message to an SMTP server on
 * this machine. (In deploy, not deploy.runtime, whose tests wait for the deployer to build.)
 */
public class JavaMailResourceTest {

    @Test
    public void sessionLookedUpInJndiSendsToSmtpServer() throws Exception {
        final List<String> received = new ArrayList<String>();
        SimpleMessageListener listener = new SimpleMessageListener() {
            public boolean accept(String from, String recipient) {
                return true;
            }
            public void deliver(String from, String recipient, InputStream data) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = data.read(buf)) > 0; )
                    out.write(buf, 0, n);
                synchronized (received) {
                    received.add(from + "|" + recipient + "|" + out.toString("US-ASCII"));
                }
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = freePort(loopback);
        SMTPServer smtp = SMTPServer.port(port).bindAddress(loopback)
            .simpleMessageListener(listener).build();
        smtp.start();
        try {
            Properties props = new Properties();
            props.put("mail.transport.protocol", "smtp");
            props.put("mail.smtp.host", loopback.getHostAddress());
            props.put("mail.smtp.port", String.valueOf(port));
            props.put("mail.from", "app@fensalor.test");
            JavaMailResource resource = new JavaMailResource("mail/Session", props);

            Context ctx = new TransientContext("", new LocalContextProvider(), null);
            ctx.bind(resource.getJndiName(), resource);
            Session session = (Session) ctx.lookup("mail/Session");

            MimeMessage msg = new MimeMessage(session);
            msg.setFrom();
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress("user@fensalor.test"));
            msg.setSubject("hello");
            msg.setText("sent through the mail session resource");
            Transport.send(msg);

            assertEquals(1, received.size());
            String mail = received.get(0);
            assertTrue(mail, mail.startsWith("app@fensalor.test|user@fensalor.test|"));
            assertTrue(mail, mail.contains("sent through the mail session resource"));
        } finally {
            smtp.stop();
        }
    }

    private static int freePort(InetAddress address) throws IOException {
        ServerSocket s = new ServerSocket(0, 1, address);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }
}
