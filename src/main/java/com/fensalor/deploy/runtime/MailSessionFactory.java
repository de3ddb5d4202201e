/*
 * JNDI object factory that turns a Reference into a JavaMail Session, copying each address of the
 * reference into the session properties.
 */
package com.fensalor.deploy.runtime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This factory is used to create the mail sessions.
 */
public class MailSessionFactory implements ObjectFactory {

  /**
   * The constructor.
   */
  public MailSessionFactory() {
  }

  /**
   * Create the mail sessions.
   */
  public Object getObjectInstance(Object obj, Name name, Context ctx, 
      Hashtable env) throws Exception {
    Reference ref = (Reference) obj;
    Properties props = new Properties();
    // Each RefAddr type becomes a property key and its content the value, which must be a String;
    // a repeated type keeps the last value.
    for(Enumeration e=ref.getAll(); e.hasMoreElements();) {
      RefAddr addr = (RefAddr) e.nextElement();
      props.put(addr.getType(), (String) addr.getContent());
    }
    return Session.getInstance(props, null);
  }
}
