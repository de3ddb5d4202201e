package com.fensalor.service;

import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.UnknownAttributeException;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.writer.XmlWriter;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.ServiceNotFoundException;

/**
 * This class is responsible for loading, starting and stopping the services,
 * and querying the loaded services. It is implemented as a MBean.
 */
public class ServiceManager extends URLClassLoader
    implements ServiceManagerMBean, NotificationListener, MBeanRegistration {
    /**
     * The MBeanServer instance to access other MBeans.
     **/
    private MBeanServer server = null;

    /**
     * The <CODE>ServiceConfig</CODE> list representing all loaded services.
     **/
    private List<ServiceConfig> configList = Utils.newList();

    /**
     * Maps from the <CODE>ObjectName</CODE> representing the service to
     * the <CODE>Object</CODE> representing service instead.
     **/
    private Map<ObjectName, Object> services = Utils.newMap();

    /**
     * The default url for loading services, which will be the first
     * non-null services URL when we load all services.
     **/
    private URL defaultURL = null;

    /**
     * Maps the primitive type name to the primitive type class.
     **/
    private static Map<String, Class<?>> primitives = Utils.newMap();

    /**
     * The default resource string manager for this package.
     **/
    private static StringManager sm;

    /**
     * A filter to deliver only an "AttributeChangeNotification".
     **/
    private NotificationFilter attributeChangeFilter =
	new NotificationFilter() {
	    // Only ATTRIBUTE_CHANGE notifications pass. A notification with a null type is rejected.
	    public boolean isNotificationEnabled(Notification n) {
		String type = n.getType();
		if (type != null &&
		    type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE))
		    return true;
		return false;
	    }
	};

    /**
     * The configuration trigger for automatically saving the service
     * configuration.
     **/
    private ScheduledFuture trigger = null;

    /**
     * Whether the configuration has been changed, but haven't saved yet.
     **/
    private volatile boolean configChanged = false;

    /**
     * Delay in milliseconds between two checks for a changed configuration.
     **/
    private static final long SAVE_CONFIG_PERIOD = 60000L;

    static {
	primitives.put("boolean", java.lang.Boolean.TYPE);
	primitives.put("byte", java.lang.Byte.TYPE);
	primitives.put("short", java.lang.Short.TYPE);
	primitives.put("long", java.lang.Long.TYPE);
	primitives.put("int", java.lang.Integer.TYPE);
	primitives.put("float", java.lang.Float.TYPE);
	primitives.put("double", java.lang.Double.TYPE);
	// Wrapper class names map to the primitive class, so a value declared as java.lang.Integer is
	// converted with the int editor. Types missing from this map, including char, go through
	// loadClass.
	primitives.put("java.lang.Boolean", java.lang.Boolean.TYPE);
	primitives.put("java.lang.Byte", java.lang.Byte.TYPE);
	primitives.put("java.lang.Short", java.lang.Short.TYPE);
	primitives.put("java.lang.Long", java.lang.Long.TYPE);
	primitives.put("java.lang.Integer", java.lang.Integer.TYPE);
	primitives.put("java.lang.Float", java.lang.Float.TYPE);
	primitives.put("java.lang.Double", java.lang.Double.TYPE);

	sm = StringManager.getManager();
    }

    /**
     * Constructs a default ServiceManager.
     */
    public ServiceManager() {
        super(new URL[0]);
    }

    /**
     * Construct a service loader which loads Java classes and resources
     * from the specified URLs.
     *
     * @param urls specified URLs
     */
    public ServiceManager(URL[] urls) {
	super(urls);
    }

    /**
     * Construct a service loader which loads Java classes and resources
     * from the specified URLs using a parent ClassLoader.
     *
     * @param urls specified URLs
     * @param parent the parent ClassLoader
     */
    public ServiceManager(URL[] urls, ClassLoader parent) {
	super(urls, parent);
    }

    /**
     * Construct a service loader which loads Java classes and resources
     * from the specified URLs using a parent ClassLoader and URL stream
     * handler factory.
     *
     * @param urls          specified URLs
     * @param parent        the parent ClassLoader
     * @param factory       URL stream handler factory
     */
    public ServiceManager(URL[] urls, ClassLoader parent,
                          URLStreamHandlerFactory factory) {
	super(urls, parent, factory);
    }

    // -----------------------------------------------------------------------
    // Since the ServiceManager extends the URLClassLoader class, it
    // is a ClassLoader. It has a URL list containing the classpath
    // URLs passed to the ServiceManager constructor. It can look for
    // MBean implementation class and load classes/resources defined in
    // the "classpath" attribute in the XML service configuration files.
    //
    // We intercept addURL method to strip out duplicated URLs. This
    // can be useful when a classpath is used in multiple service files.
    //
    // <PRE>
    // <SERVICE CLASSPATH="./lib/jms/sonic.jar, ./lib/nci.jar">
    // <PRE>
    // -----------------------------------------------------------------------

    /**
     * Appends a URL to the URL list for the URLClassLoader.
     * But we do nothing if such a URL already exists in the URL list.
     *
     * @param url the URL to add
     */
    @Override
    public void addURL(URL url) {
	// Duplicates are found by URL.equals against a fresh copy of the search path. The check is
	// linear in the number of URLs already added.
	if (!Arrays.asList(getURLs()).contains(url))
	    super.addURL(url);
    }

    /**
     * Constructs a URL from the specified URL string and append
     * it to the URL search list.
     *
     * @param url the URL to construct
     *
     * @exception ServiceNotFoundException if the specified
     *     <CODE>url</CODE> is invalid
     */
    public void addURL(String url) throws ServiceNotFoundException {
        try {
            addURL(new URL(url));
        } catch (MalformedURLException e) {
            throw new ServiceNotFoundException(sm.get("svcmgr.malformed.url"));
        }
    }

    /**
     * Returns the search path of URLs for loading classes and resources.
     * This includes the original list of URLs specified to the constructor,
     * along with any URLs subsequently appended by the addURL() method.
     *
     * @return the search path of URLs for loading classes and resources
     */
    @Override
    public URL[] getURLs() {
        return super.getURLs();
    }

    /**
     * The JMX MBeanServer to which this MBean is registered with.
     *
     * @return the MBeanServer instance the MBean is registered with
     */
    public MBeanServer getMBeanServer() {
	return server;
    }

    // -----------------------------------------------------------------------
    //
    // The method to load XML service configuration files. We will parse all
    // service configuration files and instantiate all services. If there is
    // an exception occurred during loading/constructing the services, store
    // that exception object as a list item. The caller can pick up the
    // exception objects so as to handle them as he wants.
    //
    // We structure each XML service configuration file like this:
    //
    // <PRE>
    // Element SERVICE         arbitrary number of occurrence (unbounded)
    //     Attribute class       Java fully class name
    //     Attribute classpath   comma separated class path entries
    //     Attribute name        JMX MBean object name
    //     Attribute description Any description text
    //
    //     Element ARG         arbitrary number of occurrence (unbounded)
    //         Attribute type  Java fully class name
    //         Attribute value the textual value of object
    //
    //     Element ATTRIBUTE   arbitrary number of occurrence (unbounded)
    //         Attribute name  attribute name
    //         Attribute value the "getAsText" value of object
    // </PRE>
    // -----------------------------------------------------------------------

    /**
     * Loads the XML document as service configuration description from
     * the specified URL string or file path.
     *
     * @param url the URL string of the XML document
     */
    public List<Object> loadServicesFromURL(String url) throws ServiceNotFoundException {
        if (url == null) {
            throw new ServiceNotFoundException(sm.get("svcmgr.null.url"));
        }
	URL full = null;
	try {
            // Separators are normalised before the absolute-URI test. Strings that are not
            // absolute URIs are treated as file paths, with relative ones resolved against the
            // working directory.
            url = url.replace(File.separatorChar, '/');
            if (FileUtil.isAbsoluteURI(url)) {
                full = new URL(url);
            } else {
                full = new File(url).toURL();
            }
	} catch (MalformedURLException e) {
            throw new ServiceNotFoundException(sm.get("svcmgr.malformed.url"));
        }

	return loadServicesFromURL(full);
    }

    /**
     * Loads the XML document as service configuration description from
     * the specified URL, parses all service descriptions in the XML
     * document and constructs the <CODE>ServiceConfig</CODE> objects
     * from each service configuration description, and then instantiates
     * and registers the service objects.
     *
     * @param url the XML document URL
     *
     * @exception ServiceNotFoundException if the URL is null or
     *    if can't parse the XML document
     */
    public List<Object> loadServicesFromURL(URL url) throws ServiceNotFoundException {
        if (url == null) {
            throw new ServiceNotFoundException(sm.get("svcmgr.null.url"));
        }

	List servConfigList;

	// Then imports each service configuration from
	// the configuration document and instantiates all services.
	try {
	    servConfigList = (new ServiceConfigParser()).parse(url);
	} catch (ScanException e) {
            throw new ServiceNotFoundException(sm.get("svcmgr.parse.err", url, e.getMessage()));
	} catch (IOException e) {
	    throw new ServiceNotFoundException(sm.get("svcmgr.parse.err", url, e.toString()));
	}

	// We use the first non-null services URL as the default URL when
	// we load the services.
	if (defaultURL == null) {
	    defaultURL = url;
	}

	Object service;
	List returnList = Utils.newList();

	// Iterator over all service configurations
	Iterator iterator = servConfigList.iterator();
	while (iterator.hasNext()) {
	    ServiceConfig config = (ServiceConfig)iterator.next();

	    URL documentURL = config.getDocumentURL();

	    // Resolve the classpath URL (if any) into the URL list.
	    String classpath = config.getClassPath();
	    if (classpath != null) {
		// Entries are resolved against the service document's URL. For example, document
		// file:/srv/conf/svc.xml and entry "./lib/a.jar" give file:/srv/conf/lib/a.jar. They are
		// added even if the service later fails to load or has no class, and addURL drops repeats.
		StringTokenizer tokenizer =
		    new StringTokenizer(classpath, ",");
		while (tokenizer.hasMoreTokens()) {
		    String jar = tokenizer.nextToken().trim();

		    // Illegal CLASSPATH entries in the configuration will be
		    // silently ignored.
		    try {
			addURL(new URL(documentURL, jar));
		    } catch (Exception e) {
		    }
		}
	    }

	    // Only service configurations defining a class attribute
	    // are loaded.
	    if (config.getClassName() != null) {
		// returnList gets exactly one entry per config that has a class, either the
		// ServiceInstance or the Throwable, in document order. configList gets every one, so
		// saveConfig also writes back the services that failed to load.
		try {
		    service = loadService(config);
		    returnList.add(service);
		} catch (Throwable e) {
		    returnList.add(e);
		}
		synchronized (this) {
		    configList.add(config);
		}
	    }
	}

	return returnList;
    }

    // ----------------------------------------------------------------------
    //
    // Get all loaded services in their loading order.
    //
    // ----------------------------------------------------------------------

    /**
     * Returns a <CODE>ServiceInstance</CODE>, holding the object name
     * and the service object, for each loaded service.
     */
    public List<ServiceInstance> getLoadedServices() {
	ObjectName objectName;
	List returnList = Utils.newList();
	Iterator iterator = configList.iterator();
	while (iterator.hasNext()) {
	    ServiceConfig config = (ServiceConfig)iterator.next();
	    objectName = config.getObjectName();
	    // Configs whose service is not in the map, such as ones already unregistered, are skipped.
	    // Order follows configList.
	    Object service = services.get(objectName);
	    if (service != null) {
		returnList.add(new ServiceInstance(objectName, service));
	    }
	}
	return returnList;
    }

    // -----------------------------------------------------------------------
    //
    // The method to create the services out of their class and objectnames.
    //
    // -----------------------------------------------------------------------

    /**
     * Creates an instance of the specified class through the JMX MBean
     * server and registers that MBean with the JMX MBean server using
     * a null argument list.
     *
     * @param className The class name of the MBean to be instantiated.
     * @param objectName The object name of the MBean. May be null.
     *
     * @return A <CODE>ServiceInstance</CODE>, containing the
     *         <CODE>ObjectName</CODE> and the newly instantiated MBean.
     *
     * @exception ReflectionException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         constructor.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     */
    public ServiceInstance createService(String className, ObjectName objectName)
	throws ReflectionException, InstanceAlreadyExistsException, 
	       MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
	// The MBean is registered before it is recorded, so the stored name is the one the server
	// accepted, even when objectName is null. If instantiation or registration throws, nothing is
	// recorded locally.
	Object service = server.instantiate(className);
	ObjectInstance objectInstance = server.registerMBean(service, objectName);
	addService(service, objectInstance.getObjectName(), objectInstance.getClassName(), null, null);
	addAttributeChangeNotificationListener(objectInstance.getObjectName());
	return new ServiceInstance(objectInstance.getObjectName(), service);
    }

    /**
     * Creates an instance of the specified class using the named
     * class loader and registers that MBean with the JMX MBean
     * server using a null argument list.
     *
     * @param className The class name of the MBean to be instantiated.
     * @param objectName The object name of the MBean. May be null.
     * @param classLoaderName The object name of the class loader used
     *          for class loading.
     *
     * @return A <CODE>ServiceInstance</CODE>, containing the
     *         <CODE>ObjectName</CODE> and the newly instantiated MBean.
     *
     * @exception ReflectionException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         constructor.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception InstanceNotFoundException The specified class loader
     *         is not registered in the MBean server.
     */
    public ServiceInstance createService(String className, ObjectName objectName,
					 ObjectName classLoaderName)
	throws ReflectionException, InstanceAlreadyExistsException, 
	       MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
	       InstanceNotFoundException {
	Object service = server.instantiate(className, classLoaderName);
	ObjectInstance objectInstance = server.registerMBean(service, objectName);
	addService(service, objectInstance.getObjectName(), objectInstance.getClassName(), null, null);
	addAttributeChangeNotificationListener(objectInstance.getObjectName());
	return new ServiceInstance(objectInstance.getObjectName(), service);
    }

    /**
     * Creates an instance of the specified class through the JMX MBean
     * server and registers that MBean with the JMX MBean server using
     * the provided constructor arguments.
     *
     * @param className The class name of the MBean to be instantiated.
     * @param objectName The object name of the MBean. May be null.
     * @param parameters An array containing the parameters of the
     *          constructor to be invoked.
     * @param signatures An array containing the signature of the
     *          constructor to be invoked.
     *
     * @return A <CODE>ServiceInstance</CODE>, containing the
     *         <CODE>ObjectName</CODE> and the newly instantiated MBean.
     *
     * @exception ReflectionException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         constructor.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     */
    public ServiceInstance createService(String className, ObjectName objectName,
					 Object[] parameters, String[] signatures)
	throws ReflectionException, InstanceAlreadyExistsException, 
	       MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
	Object service = server.instantiate(className, parameters, signatures);
	ObjectInstance objectInstance = server.registerMBean(service, objectName);
	addService(service, objectInstance.getObjectName(), objectInstance.getClassName(), parameters, signatures);
	addAttributeChangeNotificationListener(objectInstance.getObjectName());
	return new ServiceInstance(objectInstance.getObjectName(), service);
    }

    /**
     * Creates an instance of the specified class using the named
     * class loader and registers that MBean with the JMX MBean
     * server using the provided constructor arguments.
     *
     * @param className The class name of the MBean to be instantiated.
     * @param objectName The object name of the MBean. May be null.
     * @param classLoaderName The object name of the class loader used
     *          for class loading.
     * @param parameters An array containing the parameters of the
     *          constructor to be invoked.
     * @param signatures An array containing the signature of the
     *          constructor to be invoked.
     *
     * @return A <CODE>ServiceInstance</CODE>, containing the
     *         <CODE>ObjectName</CODE> and the newly instantiated MBean.
     *
     * @exception ReflectionException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         constructor.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception InstanceNotFoundException The specified class loader
     *         is not registered in the MBean server.
     */
    public ServiceInstance createService(String className, ObjectName objectName,
					 ObjectName classLoaderName,
					 Object[] parameters, String[] signatures)
	throws ReflectionException, InstanceAlreadyExistsException, 
	       MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
	       InstanceNotFoundException {
	Object service = server.instantiate(className, classLoaderName, parameters, signatures);
	ObjectInstance objectInstance = server.registerMBean(service, objectName);
	addService(service, objectInstance.getObjectName(), objectInstance.getClassName(), parameters, signatures);
	addAttributeChangeNotificationListener(objectInstance.getObjectName());
	return new ServiceInstance(objectInstance.getObjectName(), service);
    }

    // -----------------------------------------------------------------------
    //
    // The method to create a service out of a service instance.
    //
    // -----------------------------------------------------------------------

    /**
     * Java API for programmatically creating a new service out of the
     * specified service instance, and register it with the JMX MBean
     * server.
     *
     * @param service the service object to register
     * @param objectName the object name for that MBean object instance
     *
     * @return a new MBean object instance
     */
    public ServiceInstance registerService(Object service, ObjectName objectName)
	throws InstanceAlreadyExistsException, MBeanRegistrationException, 
	NotCompliantMBeanException {
	ObjectInstance objectInstance =
	    server.registerMBean(service, objectName);
	addService(service, objectInstance.getObjectName(), objectInstance.getClassName(), null, null);
	addAttributeChangeNotificationListener(objectInstance.getObjectName());
	return new ServiceInstance(objectInstance.getObjectName(), service);
    }

    // -----------------------------------------------------------------------
    //
    // The method to unregister the services. Upon unregistration, the MBean
    // will be no longer searchable using JMX.
    //
    // -----------------------------------------------------------------------

    /**
     * Unregisters an MBean from the JMX MBean server.
     *
     * @param objectName the object name of the MBean
     *
     * @exception InstanceNotFoundException The MBean objectName is not
     *     registered with the MBean server.
     * @exception MBeanRegistrationException The preDeregister ((see
     *     MBeanRegistration interface) method of the MBean has thrown
     *     an exception.
     */
    public void unregisterService(ObjectName objectName)
	throws InstanceNotFoundException, MBeanRegistrationException {
	// Local state is removed only after the server has unregistered the MBean. If unregistration
	// throws, the service stays listed here.
	server.unregisterMBean(objectName);
	removeService(objectName);
    }

    /**
     * Add a instantiated or registered service into its list.
     *
     * @param objectName the object name of the MBean
     */
    private synchronized void addService(Object service, ObjectName objectName, String className,
			    Object[] parameters, String[] signatures) {
	// The new config points at the first loaded document, so saveConfig writes the service into
	// that file. If no document has been loaded yet, the URL is null.
	ServiceConfig config = new ServiceConfig(defaultURL);
	config.setName(objectName.toString());
	config.setObjectName(objectName);
	config.setClassName(className);
	// Arguments are recorded only when both arrays are given. Entries are paired by index, taking
	// the count from parameters.
	if (parameters != null && signatures != null) {
	    for (int i = 0; i < parameters.length; i++) {
		config.addArgument(signatures[i], parameters[i]);
	    }
	}
	configList.add(config);
	services.put(objectName, service);
    }

    /**
     * Remove a service from list.
     *
     * @param objectName the object name of the MBean
     */
    private synchronized void removeService(ObjectName objectName) {
	// Only the first config with this name is removed. The name must be non-null because equals is
	// called on it.
	Iterator iterator = configList.iterator();
	while (iterator.hasNext()) {
	    ServiceConfig config = (ServiceConfig)iterator.next();
	    if (objectName.equals(config.getObjectName())) {
		iterator.remove();
		break;
	    }
	}
	services.remove(objectName);
    }

    // -----------------------------------------------------------------------
    //
    // The method to query services.
    //
    // -----------------------------------------------------------------------

    /**
     * JMX API for finding all services matched to the specified pattern
     * and query.
     *
     * @param pattern the object name pattern identifying the MBean
     *     to be retrieved.
     * @param query the query expression to which MBean must match
     *     in order to be selected. Null means no query expression.
     *
     * @return A set containing the <CODE>ServiceInstance</CODE> objects
     *     for the matched services. If no matched service found, an
     *     empty set is returned.
     */
    public Set<ServiceInstance> queryServices(ObjectName pattern, QueryExp query) {
	Set objectInstances = server.queryMBeans(pattern, query);
	Set returnSet = Utils.newSet();
	Iterator iterator = objectInstances.iterator();
	while (iterator.hasNext()) {
	    ObjectInstance objectInstance = (ObjectInstance)iterator.next();
	    // MBeans registered with the server but not created or loaded through this manager are
	    // left out of the result.
	    Object service = services.get(objectInstance.getObjectName());
	    if (service != null) {
		returnSet.add(new ServiceInstance(objectInstance.getObjectName(), service));
	    }
	}
	return returnSet;
    }

    /**
     * Retrieves the names of those MBeans matched to the specified
     * pattern and satisfying to the specified constraint.
     *
     * @param pattern the object name pattern identifying the MBean
     *     to be retrieved.
     * @param query the query expression to which MBean name must match
     *     in order to be selected. Null means no query expression.
     */
    public Set<ObjectName> queryNames(ObjectName pattern, QueryExp query) {
	return server.queryNames(pattern, query);
    }

    /**
     * Returns whether the MBean specified by the supplied ObjectName
     * has been registered or not.
     *
     * @param objectName The object name of the MBean to be checked
     *     for registration.
     *
     * @return <CODE>true</CODE> if the MBean is already registered in
     *     the MBean server. <CODE>false</CODE> otherwise. If the name
     *     is a pattern, return <CODE>false</CODE>.
     */
    public boolean isRegistered(ObjectName objectName) {
	return server.isRegistered(objectName);
    }

    /**
     * Retrieve the number of service loaded in the ServiceManager.
     * The caller can query this value to check whether there is any
     * service loaded.
     *
     * @return the number of services loaded
     */
    public Integer getServiceCount() {
	// Services from createService and registerService are counted, not only those loaded from
	// documents.
	return new Integer(services.size());
    }

    /**
     * Return the <CODE>ServiceInstance</CODE> object into which
     * the specified object instance has been loaded.
     *
     * @param objectName the object name of the MBean
     *
     * @return a <CODE>ServiceInstance</CODE> object, containing
     *         the object name of the MBean and the Java object
     *         that encapsulate the MBean at this moment
     *
     * @exception InstanceNotFoundException The MBean objectName is
     *     not registered with the MBean server.
     */
    public ServiceInstance getServiceInstance(ObjectName objectName)
	throws InstanceNotFoundException {
        // Lookup uses this manager's own map, not the server. An MBean registered elsewhere is
        // reported as not found.
        Object service = services.get(objectName);
        if (service == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
	return new ServiceInstance(objectName, service);
    }

    public Object getService(ObjectName objectName) {
        try {
            return getServiceInstance(objectName).getInstance();
        } catch (InstanceNotFoundException e) {
            return null;
        }
    }

    /**
     * A malformed name and an unknown service both give null, so callers cannot tell them apart.
     */
    public Object getService(String objectName) {
        try {
            return getServiceInstance(new ObjectName(objectName)).getInstance();
        } catch (MalformedObjectNameException e) {
            return null;
        } catch (InstanceNotFoundException e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    //
    // The following methods is used to monitor attribute change notifications.
    // -----------------------------------------------------------------------

    /**
     * Use the <CODE>attributeChangeFilter</CODE> filter to listen the
     * specified service object and see what attribute is changed.
     *
     * @param objectName to denote the service object to listen
     */
    private void addAttributeChangeNotificationListener(ObjectName objectName) {
	try {
	    // If the server rejects the listener, the service stays registered but its attribute
	    // changes are never tracked. InstanceNotFoundException is turned into InternalError
	    // because every caller has just registered this name.
	    server.addNotificationListener(objectName, this, attributeChangeFilter, null);
	} catch (RuntimeOperationsException e) {
	    // ignore
        } catch (InstanceNotFoundException e) {
            // This is impossible
            throw new InternalError();
        }
    }

    /**
     * This is the implementation of "NotificationListener" interface.
     * Handle all the "AttributeChangeNotification" notifications and
     * mark the configuration as changed when a writable attribute has
     * been set.
     *
     * @param notification represents the attribute change notification
     * @param handback     never used
     */
    public void handleNotification(Notification notification, Object handback) {
	// Changes are tracked only while the updater runs. A read-only attribute or any lookup
	// failure, including a source that is not an ObjectName, leaves the flag alone. A name not
	// found in the MBean info still marks the configuration changed.
	if (trigger != null) {
	    try {
		ObjectName objectName = (ObjectName)notification.getSource();
		String attributeName =
		    ((AttributeChangeNotification)notification).getAttributeName();
		MBeanAttributeInfo[] attributes =
		    server.getMBeanInfo(objectName).getAttributes();
		for (int i = 0; i < attributes.length; i++) {
		    if (attributeName.equals(attributes[i].getName())) {
			if (!attributes[i].isWritable())
			    return;
			break;
		    }
		}
            } catch (Exception e) {
		return;
	    }
	    configChanged = true;
	}
    }

    /**
     * Returns whether the configuration has been changed after
     * loading it or after the last save to configuration file.
     */
    public boolean isConfigChanged() {
	return configChanged;
    }

    public synchronized void startConfigUpdater() {
	// The previous trigger is cancelled, so at most one periodic saver runs. cancel(true) may
	// interrupt a save that is already in progress.
	if (trigger != null) {
	    trigger.cancel(true);
        }

	// Changes made before the updater starts are discarded and do not cause a save.
	configChanged = false;

	class Trigger implements Runnable {
	    public void run() {
		// Any Throwable is caught here. An exception escaping run() would stop all later
		// executions of a fixed-delay task.
		if (isConfigChanged()) {
		    try {
			saveConfig();
		    } catch (Throwable ex) {
			ex.printStackTrace();
		    }
		}
	    }
	}

        // The first check runs 60000 ms after start. Each later check runs 60000 ms after the
        // previous run finishes, so a slow save pushes back the next one.
        trigger = Config.getTimer().scheduleWithFixedDelay(
                new Trigger(), SAVE_CONFIG_PERIOD, SAVE_CONFIG_PERIOD, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopConfigUpdater() {
	if (trigger != null) {
	    trigger.cancel(true);
            // Clearing the trigger also makes handleNotification ignore later changes until the
            // updater is started again.
            trigger = null;
        }
    }

    public synchronized void saveConfig() throws IOException {
        // The flag is cleared before the save starts, and stays cleared even when the save fails.
        // The periodic trigger therefore does not retry a failed save until another attribute
        // change arrives.
        configChanged = false;
        Map files = Utils.newMap();
        try {
            for (ServiceConfig config : configList) {
                ObjectName objectName = config.getObjectName();

                // Find config file for this service.
                URL url = config.getDocumentURL();
                // A config with no document URL falls back to the first document ever loaded. If
                // none was loaded, the service is not saved at all.
                if (url == null) {
                    if (defaultURL == null) {
                        // Can't save service without config information.
                        continue;
                    } else {
                        // Just fall into the default config file.
                        url = defaultURL;
                    }
                }
                // Obtain the URL related writer and cache it if not exists.
                ConfigFile file = (ConfigFile) files.get(url);
                if (file == null) {
                    file = new ConfigFile(url);
                    files.put(url, file);
                    // The file is put into the map before open() runs. If open throws, the
                    // catch-all in saveConfig still reaches this entry; rolling it back again is
                    // harmless because open already cleared what it created.
                    file.open();
                }
                XmlWriter writer = file.getWriter();
                if (writer == null) {
                    continue;
                }

                // This is the same SERVICE/ARG/ATTRIBUTE layout that loadServicesFromURL reads
                // back. Optional attributes are written only when they are non-null.
                writer.writeln("<SERVICE");
                if (config.getClassName() != null) {
                    writer.writeAttribute("   CLASS", config.getClassName());
                    writer.writeln();
                }
                if (config.getClassPath() != null) {
                    writer.writeAttribute("   CLASSPATH", config.getClassPath());
                    writer.writeln();
                }
                if (config.getName() != null) {
                    writer.writeAttribute("   NAME", config.getName());
                    writer.writeln();
                }
                if (config.getDescription() != null) {
                    writer.writeAttribute("   DESCRIPTION", config.getDescription());
                    writer.writeln();
                }
                writer.writeln("    >");
                writer.indentPlus();

                List argumentTypes = config.getArgumentTypes();
                List argumentValues = config.getArgumentValues();
                if (argumentTypes != null) {
                    for (int i = 0; i < argumentTypes.size(); i++) {
                        String argumentType = (String) argumentTypes.get(i);
                        // argumentValues is indexed in step with argumentTypes and must be at
                        // least as long. The values can be any objects, for example those passed
                        // to createService, so they are written with String.valueOf.
                        Object argumentValue = argumentValues.get(i);
                        writer.write("<ARG");
                        writer.writeAttribute("TYPE", argumentType);
                        writer.writeAttribute("VALUE", String.valueOf(argumentValue));
                        writer.writeln("/>");
                    }
                }

                // Attributes are read live from the MBean server, so the file records current
                // values, not the values that were originally loaded. A service that is not
                // registered keeps the attributes of its configuration.
                MBeanAttributeInfo[] attributes = null;
                try {
                    attributes = server.getMBeanInfo(objectName).getAttributes();
                } catch (Exception ex) {
                    // Just skip it, there should be no such exception
                }
                if (attributes != null) {
                    for (MBeanAttributeInfo attribute : attributes) {
                        try {
                            writeAttribute(writer, objectName, attribute);
                        } catch (Exception ex) {
                            // This should not break configuration update,
                            // so we just ignore it.
                        }
                    }
                } else if (config.getAttributes() != null) {
                    for (Map.Entry<String, String> e : config.getAttributes().entrySet()) {
                        writer.write("<ATTRIBUTE");
                        writer.writeAttribute("NAME", e.getKey());
                        writer.writeAttribute("VALUE", e.getValue());
                        writer.writeln("/>");
                    }
                }

                writer.indentMinus();
                writer.writeln("</SERVICE>");
                writer.writeln();
            }

            // Files are committed only after every service has been written. Any Throwable before
            // this point rolls back all temp files and leaves every original untouched. If a later
            // commit throws, files already committed stay replaced, and rollback on them does
            // nothing because their writer and temp file are already null.
            for (Iterator it = files.values().iterator(); it.hasNext(); ) {
                ((ConfigFile) it.next()).commit();
            }
        } catch (Throwable ex) {
            // Close and discard all opened files.
            for (Iterator it = files.values().iterator(); it.hasNext(); ) {
                ((ConfigFile) it.next()).rollback();
            }
            // Apart from unchecked throwables, the try block can only throw IOException. These
            // branches rethrow each kind unwrapped.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else if (ex instanceof Error) {
                throw (Error) ex;
            } else {
                // Impossible
            }
        }
    }

    /**
     * Load the service described in the <CODE>config</CODE>.
     *
     * @param config the service configuration
     */
    private ServiceInstance loadService(ServiceConfig config) throws Exception {
	String className = config.getClassName();
	String name = config.getName();
	// A null name lets the server or the MBean's preRegister choose the name. The name actually
	// used is taken from registerMBean below.
	ObjectName objectName = (name == null)? null : new ObjectName(name);
	List argumentTypeList = config.getArgumentTypes();
	List argumentValueList = config.getArgumentValues();
	String[] argumentTypes = null;
	Object[] argumentValues = null;

	// Each textual value is replaced in the list by the object its declared type's editor
	// produces. For example, type "int" with value "42" becomes Integer 42. The value list must be
	// at least as long as the type list.
	if (argumentTypeList != null && argumentTypeList.size() > 0) {
	    // Convert the textual argument values to their declared types.
	    for (int i = 0; i < argumentTypeList.size(); i++) {
		Object value = constructParameter(
		    (String)argumentTypeList.get(i), (String)argumentValueList.get(i));
		argumentValueList.set(i, value);
	    }
	    argumentTypes = new String[argumentTypeList.size()];
	    argumentValues = new Object[argumentValueList.size()];
	    argumentTypeList.toArray(argumentTypes);
	    argumentValueList.toArray(argumentValues);
	}

	Object service = null;
	if (argumentTypes == null) {
	    service = server.instantiate(className);
	} else {
	    service = server.instantiate(className, argumentValues, argumentTypes);
	}

	// Registration must happen before setAttributes, which reads the MBean's info and sets values
	// through the server.
	objectName = server.registerMBean(service, objectName).getObjectName();
	if (config.getAttributes() != null) {
	    try {
		setAttributes(objectName, config.getAttributes());
	    } catch (Exception e) {
		try {
		    server.unregisterMBean(objectName);
		} catch (Exception ignored) {
		}
		throw e;
	    }
	}
	// The server-assigned name is stored, so getLoadedServices and saveConfig look the service up
	// under the name it really has.
	config.setObjectName(objectName);
	services.put(objectName, service);
	addAttributeChangeNotificationListener(objectName);
	return new ServiceInstance(objectName, service);
    }

    /**
     * Set the attributes declared in the specified config to the specified
     * object. Names not known as attributes of the MBean are rejected.
     */
    private void setAttributes(ObjectName objectName, Map<String, String> attributeMap)
	throws Exception {
        // The first pass sets writable attributes named in the map. Names that match a read-only
        // attribute are skipped silently. Unknown names are rejected only afterwards, so any known
        // attributes have already been applied when that exception is thrown.
        MBeanAttributeInfo[] attributes = server.getMBeanInfo(objectName).getAttributes();
        Set attributeNameSet = new HashSet<>();
	for (int i = 0; i < attributes.length; i++) {
            String attributeName = attributes[i].getName();
            attributeNameSet.add(attributeName);
	    String value = attributeMap.get(attributeName);
	    if (value != null && attributes[i].isWritable()) {
		try {
		    Object argValue = constructParameter(
			attributes[i].getType(), value);
		    server.setAttribute(objectName, new Attribute(
			attributes[i].getName(), argValue));
		} catch (Exception e) {
		    // A conversion or setAttribute failure is reported with the attribute name and the
		    // MBean's name, and the remaining attributes are not set.
		    throw new ServiceNotFoundException(
			sm.get("svcmgr.set.attr.err", attributes[i].getName(),
                        objectName, e.toString()));
		}
	    }
	}

        for (String attributeName : attributeMap.keySet()) {
            if (!attributeNameSet.contains(attributeName)) {
                throw new UnknownAttributeException(objectName.toString(), attributeName);
            }
        }
    }

    /**
     * Write the attribute into the XML document.
     */
    private void writeAttribute(XmlWriter writer, ObjectName objectName, MBeanAttributeInfo attribute)
        throws Exception {
        // Read-only and null-valued attributes are never written, so they cannot be restored from
        // the file. An attribute whose type has no PropertyEditor is skipped silently as well.
        if (!attribute.isWritable()) {
            // Only attributes that can be modified are saved.
            return;
        }
        Object value = server.getAttribute(objectName, attribute.getName());
        if (value == null) {
            // Nothing to save for a null value.
            return;
        }
	String type = attribute.getType();
	Class cls;
	if (primitives.containsKey(type)) {
	    cls = (Class) primitives.get(type);
	} else {
	    // Non-primitive types are resolved through this loader, which includes every classpath
	    // entry added from service documents.
	    cls = loadClass(type);
	}
	PropertyEditor editor = PropertyEditorManager.findEditor(cls);
	if (editor != null) {
	    editor.setValue(value);
	    writer.write("<ATTRIBUTE");
	    writer.writeAttribute("NAME", attribute.getName());
	    writer.writeAttribute("VALUE", editor.getAsText());
	    writer.writeln("/>");
	}
    }

    /**
     * Construct a responding type object using its PropertyEditor.
     */
    private Object constructParameter(String type, String value)
	throws ClassNotFoundException, IllegalArgumentException {
	Class cls;
	if (primitives.containsKey(type)) {
	    cls = (Class) primitives.get(type);
	} else {
	    cls = loadClass(type);
	}
	// A type with no PropertyEditor cannot be configured from text and fails here. setAsText may
	// also throw IllegalArgumentException for text the editor rejects.
	PropertyEditor editor = PropertyEditorManager.findEditor(cls);
	if (editor != null) {
	    editor.setAsText(value);
	    return editor.getValue();
        } else {
            throw new IllegalArgumentException(sm.get("svcmgr.convert.attr.err", type, value));
        }
    }

    // -----------------------------------------------------------------------
    //
    // The following four methods are used to register MBean to the JMX server.
    // -----------------------------------------------------------------------

    public ObjectName preRegister(MBeanServer server, ObjectName objectName)
        throws Exception {
        // With no name given, the default is "<default domain>:type=ServiceManager", for example
        // "DefaultDomain:type=ServiceManager".
        if (objectName == null) {
            objectName = new ObjectName(server.getDefaultDomain() +
                ":type=ServiceManager");
        }
        // The server is known only from this point on. Until this MBean is registered, every
        // method that uses server has no server to call.
        this.server = server;
        return objectName;
    }

    public void postDeregister() {
    }

    public void preDeregister() {
    }

    public void postRegister(Boolean registrationDone) {
    }

    /**
     * Holds one target document during a single save. open writes the header to a temp file,
     * saveConfig appends SERVICE elements, and then either commit replaces the target or rollback
     * discards the temp file.
     */
    private static class ConfigFile {
        /**
         * Location of the configuration file.
         */
        private URL url;

        /**
         * Temporary file to hold the saved configuration content.
         */
        private File tempFile;
        private File actualFile;

        /**
         * Writer associated with the file.
         */
        private com.fensalor.xml.writer.XmlWriter writer;

        ConfigFile(URL url) {
            this.url = url;
        }

        /**
         * Write the header info of this configuration file.
         */
        void open() throws IOException {
            // For a non-file URL the writer stays null. saveConfig then skips every service that
            // maps to this URL, and commit does nothing for it.
            if (!url.getProtocol().equals("file")) {
                // Only local configuration files are to be saved.
                return;
            }

            actualFile = new File(url.getFile().replace('/', File.separatorChar));
            // The temp file is placed next to the target rather than in the system temp directory,
            // so commit can rename it into place. With a null suffix the name ends in ".tmp".
            tempFile = File.createTempFile("config", null, actualFile.getParentFile());
            try {
                writer = new XmlWriter(new OutputStreamWriter(
                    new FileOutputStream(tempFile), "UTF-8"), 4);
                writer.writeXmlDeclaration("UTF-8");
                writer.writeln("<CONFIG>");
                writer.writeln();
            } catch (IOException ex) {
                // A failed header write deletes the just-created temp file before the exception
                // propagates.
                rollback();
                throw ex;
            }
        }

        /**
         * Return the writer associated with this configuration file.
         */
        XmlWriter getWriter() {
            return writer;
        }

        /**
         * Write tail info to this configuration file and close it.
         * Remove the original file and replace it with the temp file.
         */
        void commit() throws IOException {
            if (writer != null) {
                writer.writeln("</CONFIG>");
                writer.close();
                writer = null;
                // The temp file replaces the original in one move. A failed move throws and leaves
                // the original in place; rollback then deletes the temp file.
                Files.move(tempFile.toPath(), actualFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
                tempFile = null;
            }
        }

        /**
         * Rollback saving this configuration file.
         */
        void rollback() {
            // Close errors are ignored. The method can run more than once, and after commit,
            // because both fields are cleared once handled.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                }
                writer = null;
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
                tempFile = null;
            }
        }
    }
}
