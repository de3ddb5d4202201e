package com.fensalor.management;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * JSR-77被管理对象的基类, 也是所有服务的基类.
 * <p>
 * 对象在注册到<code>MBeanServer</code>时确定其对象名, 并运行<code>init</code>方法;
 * 注销时运行<code>destroy</code>方法.
 */
public abstract class J2EEManagedObject extends NotificationBroadcasterSupport
    implements J2EEManagedObjectMBean, MBeanRegistration {

    /** JSR-77 domain of the managed objects. */
    public static final String J2EE_DOMAIN = "j2ee";

    /**
     * JSR-77 states; each equals its index in Service.STATE_STRINGS.
     */
    public static final int STARTING = 0;
    public static final int RUNNING  = 1;
    public static final int STOPPING = 2;
    public static final int STOPPED  = 3;
    public static final int FAILED   = 4;

    /**
     * The notification types sent by a state manageable object.
     */
    public static final String STATE_MANAGEABLE_EVENT_TYPES[] = {
        "j2ee.state.starting",
        "j2ee.state.running",
        "j2ee.state.stopping",
        "j2ee.state.stopped",
        "j2ee.state.failed"
    };

    private String j2eeType;
    private String name;
    private ObjectName parent;

    private ObjectName objectName;
    private MBeanServer server;

    /**
     * Sequence number of the notifications sent by this object.
     */
    protected long sequenceNumber = 0;

    /**
     * Subclasses using this constructor override getJ2eeType, getName and getParent.
     */
    protected J2EEManagedObject() {
    }

    protected J2EEManagedObject(String j2eeType, String name, ObjectName parent) {
        this.j2eeType = j2eeType;
        this.name = name;
        this.parent = parent;
    }

    // ---------------------------------------------------------- Attributes

    public String getJ2eeType() {
        return j2eeType;
    }

    public String getName() {
        return name;
    }

    public ObjectName getParent() {
        return parent;
    }

    /**
     * The object name as a string, or null before registration.
     */
    public String getObjectName() {
        return (objectName == null) ? null : objectName.toString();
    }

    /**
     * The object name, or null before registration.
     */
    public ObjectName objectName() {
        return objectName;
    }

    public MBeanServer getMBeanServer() {
        return server;
    }

    public boolean isStateManageable() {
        return this instanceof com.fensalor.service.ServiceMBean;
    }

    public boolean isStatisticsProvider() {
        return this instanceof StatisticsProvider;
    }

    public boolean isEventProvider() {
        return true;
    }

    // ---------------------------------------------------------- Life cycle

    /**
     * Runs when this object is registered, after its object name is known.
     */
    protected void init() throws Exception {
    }

    /**
     * Runs when this object is unregistered.
     */
    protected void destroy() {
    }

    // ---------------------------------------------------------- Object name

    /**
     * Returns the name to register under. A given name is kept; otherwise the JSR-77 name
     * j2ee:j2eeType=type,name=name is built, with the keys of the parent's name except its
     * j2eeType and name, and parentType=parentName.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        if (name != null)
            return name;
        Hashtable<String, String> props = new Hashtable<String, String>();
        ObjectName p = getParent();
        if (p != null) {
            Hashtable<String, String> pprops = p.getKeyPropertyList();
            for (Map.Entry<String, String> e : pprops.entrySet()) {
                String key = e.getKey();
                if (!key.equals("j2eeType") && !key.equals("name"))
                    props.put(key, e.getValue());
            }
            String ptype = p.getKeyProperty("j2eeType");
            String pname = p.getKeyProperty("name");
            if (ptype != null && pname != null)
                props.put(ptype, pname);
        }
        props.put("j2eeType", quote(getJ2eeType()));
        props.put("name", quote(getName()));
        return new ObjectName(J2EE_DOMAIN, props);
    }

    private static String quote(String value) {
        for (int i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
            case ',': case '=': case ':': case '"': case '*': case '?': case '\n':
                return ObjectName.quote(value);
            }
        }
        return value;
    }

    /**
     * The names of the MBeans in the domain with the given key properties (and any others).
     */
    protected ObjectName[] findObjectNames(String domain, String keyProps) {
        MBeanServer mbs = getMBeanServer();
        if (mbs == null)
            return new ObjectName[0];
        try {
            Set<ObjectName> names = mbs.queryNames(
                new ObjectName(domain + ":" + keyProps + ",*"), null);
            return names.toArray(new ObjectName[names.size()]);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(keyProps + ": " + e);
        }
    }

    /**
     * The JSR-77 object names (as strings) with the given key properties.
     */
    protected String[] findNames(String keyProps) {
        ObjectName[] names = findObjectNames(J2EE_DOMAIN, keyProps);
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++)
            result[i] = names[i].toString();
        return result;
    }

    // ---------------------------------------------------------- Notifications

    public void sendNotification(Notification notification) {
        super.sendNotification(notification);
    }

    protected void sendAttributeChangeNotification(String attributeName, String attributeType,
                                                   Object oldValue, Object newValue) {
        Notification n = new AttributeChangeNotification(
            this, ++sequenceNumber, System.currentTimeMillis(),
            attributeName + " changed", attributeName, attributeType, oldValue, newValue);
        sendNotification(n);
    }

    // ---------------------------------------------------------- MBeanRegistration

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.server = server;
        ObjectName on = getObjectName(server, name);
        this.objectName = on;
        try {
            init();
        } catch (Exception e) {
            this.objectName = null;
            this.server = null;
            throw e;
        }
        return on;
    }

    public void postRegister(Boolean registrationDone) {
        if (!registrationDone.booleanValue()) {
            destroy();
            objectName = null;
        }
    }

    public void preDeregister() throws Exception {
        destroy();
    }

    public void postDeregister() {
    }
}
