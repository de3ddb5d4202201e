/*
 * On a GET, looks up a JavaMail Session under the JNDI name mail/Session and builds a message to
 * one fixed address with the subject hello and the request's text parameter as its body. It sends
 * the message through Transport, and only then answers "sent" as plain text. Naming and messaging
 * failures are both wrapped in ServletException, so nothing is written when the send fails.
 */
package com.fensalor.deploy;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Looks up the mail session mail/Session and sends the text of the request's parameter to
 * user@fensalor.test.
 */
public class MailServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            Session session = (Session) new InitialContext().lookup("mail/Session");
            MimeMessage msg = new MimeMessage(session);
            // With no argument, setFrom takes the sender address from the session's properties.
            msg.setFrom();
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress("user@fensalor.test"));
            msg.setSubject("hello");
            msg.setText(req.getParameter("text"));
            Transport.send(msg);
        } catch (NamingException e) {
            throw new ServletException(e);
        } catch (MessagingException e) {
            throw new ServletException(e);
        }
        resp.setContentType("text/plain");
        resp.getWriter().print("sent");
    }
}
