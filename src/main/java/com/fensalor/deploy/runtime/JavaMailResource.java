/*
 * Managed JavaMail resource, registered under the J2EE server's object name with type
 * "JavaMailResource" and its JNDI name. getReference builds a JNDI Reference to javax.mail.Session
 * that names MailSessionFactory as the factory and carries every mail property as a string
 * address.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class JavaMailResource extends J2EEResource
    implements JavaMailResourceMBean, Referenceable {

    private String jndiName;
    private Properties mailProperties = new Properties();
    
    public JavaMailResource(String jndiName, Properties mailProperties) {
        super("JavaMailResource", jndiName, J2EEServer.OBJECT_NAME);
        this.jndiName = jndiName;
        // The caller's Properties object itself is kept, so later changes to it appear in
        // getReference.
        this.mailProperties = mailProperties;
    }

    public String getJndiName() {
        return jndiName;
    }

    public Properties getMailProperties() {
        return mailProperties;
    }

    public Reference getReference() throws NamingException {
        Reference ref = new Reference(Session.class.getName(),
                                      MailSessionFactory.class.getName(), null);
        Enumeration<?> e = mailProperties.keys();
        while (e.hasMoreElements()) {
            // Keys are cast to String, so a non-String key throws ClassCastException, and
            // getProperty gives null for a non-String value.
            String key = (String) e.nextElement();
            String value = mailProperties.getProperty(key);
            ref.add(new StringRefAddr(key, value));
        }
        return ref;
    }
}
