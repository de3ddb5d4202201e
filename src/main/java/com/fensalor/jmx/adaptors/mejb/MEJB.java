/*
 * Serves management calls as a session bean. Most business methods forward straight to the
 * MBeanServer taken from Config in ejbCreate. getListenerRegistry instead wraps the JMXConnector
 * looked up in JNDI in a ListenerRegistrationImpl. Attribute names given to the get and set
 * attribute methods are capitalized first, so heapSize and HeapSize both reach the server as
 * HeapSize. ejbCreate must run before any business method, and ejbRemove closes the connector and
 * clears both fields.
 */
package com.fensalor.jmx.adaptors.mejb;

import com.fensalor.server.Config;

import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnector;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MEJB implements SessionBean {
    private MBeanServer server;
    /**
     * The same connector object is handed to every registration this bean returns.
     */
    private JMXConnector connector;

    @Override
    public void setSessionContext(SessionContext context) {
    }

    public void ejbCreate() {
        try {
            server = Config.getMBeanServer();
            InitialContext context = new InitialContext();
            // A NamingException fails creation as an EJBException, while a bound object that is
            // not a JMXConnector fails the cast instead.
            connector = (JMXConnector) context.lookup("jmx/rmi/RMIConnector");
        } catch (NamingException ex) {
            throw new EJBException(ex);
        }
    }

    @Override
    public void ejbRemove() {
        // Close failures are ignored so that both fields are still cleared; this includes a
        // NullPointerException when ejbCreate never set the connector.
        try {
            connector.close();
        } catch (Exception ex) {
        }
        server = null;
        connector = null;
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public String getDefaultDomain() {
        return server.getDefaultDomain();
    }

    public Integer getMBeanCount() {
        return server.getMBeanCount();
    }

    public boolean isRegistered(ObjectName name) {
        return server.isRegistered(name);
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws IntrospectionException,
                   InstanceNotFoundException,
                   ReflectionException {
        return server.getMBeanInfo(name);
    }

    public Set queryNames(ObjectName pattern, QueryExp query) {
        return server.queryNames(pattern, query);
    }

    public Object getAttribute(ObjectName name, String attr)
            throws MBeanException,
                   AttributeNotFoundException,
                   InstanceNotFoundException,
                   ReflectionException {
        // Only the first letter changes, so state is read as State.
        return server.getAttribute(name, capitalize(attr));
    }

    public AttributeList getAttributes(ObjectName name, String[] attrs)
            throws InstanceNotFoundException,
                   ReflectionException {
        return server.getAttributes(name, capitalize(attrs));
    }

    public void setAttribute(ObjectName name, Attribute attr)
            throws InstanceNotFoundException,
                   AttributeNotFoundException,
                   InvalidAttributeValueException,
                   MBeanException,
                   ReflectionException {
        server.setAttribute(name, capitalize(attr));
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attrs)
            throws InstanceNotFoundException,
                   ReflectionException {
        return server.setAttributes(name, capitalize(attrs));
    }

    public Object invoke(ObjectName name, String method, Object[] args, String[] types)
            throws InstanceNotFoundException,
                   MBeanException,
                   ReflectionException {
        // Operation names and signatures are passed through without capitalizing.
        return server.invoke(name, method, args, types);
    }

    public ListenerRegistration getListenerRegistry() {
        return new ListenerRegistrationImpl(connector);
    }

    /**
     * Null and empty names are returned as given, and so are names that already start upper case.
     * Otherwise only the first character is raised, so heapSize becomes HeapSize and URL stays
     * URL.
     */
    private static String capitalize(String name) {
        if (name == null || name.length() == 0)
            return name;
        if (Character.isUpperCase(name.charAt(0)))
            return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String[] capitalize(String[] names) {
        // A new array of the same length is filled so the caller's array stays as it was; a null
        // array throws NullPointerException.
        String[] cap = new String[names.length];
        for (int i = 0; i < names.length; i++)
            cap[i] = capitalize(names[i]);
        return cap;
    }

    private static Attribute capitalize(Attribute attr) {
        // Builds a new Attribute with the same value rather than renaming the caller's.
        return new Attribute(capitalize(attr.getName()), attr.getValue());
    }

    private static AttributeList capitalize(AttributeList attrs) {
        AttributeList cap = new AttributeList(attrs.size());
        // AttributeList holds Objects, so the double cast lets the loop treat its elements as
        // Attribute; any other element throws ClassCastException.
        for (Attribute attr : (Iterable<Attribute>) (Iterable) attrs)
            cap.add(capitalize(attr));
        return cap;
    }
}
