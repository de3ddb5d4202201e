package com.fensalor.service;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.ServiceNotFoundException;

/**
 * This class is responsible for loading, starting and stopping the services,
 * and querying the loaded services. It is implemented as a MBean.
 */
public interface ServiceManagerMBean {
    /**
     * Loads XML document as service configuration description from
     * the specified URL string, parses all service descriptions in
     * the XML document and constructs the <CODE>ServiceConfig</CODE>
     * objects from each service description, and then instantiates
     * (and registers) all service objects.
     *
     * @param url the XML document URL
     *
     * @return a list of <CODE>ServiceInstance</CODE> objects if service
     * is successfully loaded and registered,otherwise <CODE>Throwable
     * </CODE> objects
     *
     * @exception ServiceNotFoundException if the URL is null or invalid,
     * or if can't parse service file
     */
    List loadServicesFromURL(String url) throws ServiceNotFoundException;

    /**
     * Loads the XML document as service configuration description from
     * the specified URL, parses all service descriptions in the XML
     * document and constructs the <CODE>ServiceConfig</CODE> objects
     * from each service configuration description, and then instantiates
     * and registers the service objects.
     *
     * @param url the XML document URL
     *
     * @return a list of <CODE>ServiceInstance</CODE> objects if service
     * is successfully loaded and registered,otherwise <CODE>Throwable
     * </CODE> objects
     *
     * @exception ServiceNotFoundException if the URL is null or if can't
     * parse service file
     */
    List loadServicesFromURL(URL url) throws ServiceNotFoundException;

    /**
     * Returns a <CODE>ServiceInstance</CODE>, holding the object name
     * and the service object, for each loaded service.
     *
     * @return a list of all loaded <CODE>ServiceInstance</CODE>
     * objects
     */
    List getLoadedServices();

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
     * @exception InstanceAlreadyExistsException The MBean is already
     *         under the control of the MBean server.
     * @exception MBeanRegistrationException The preRegister()
     *         (MBeanRegistration interface) method of the MBean
     *         has thrown an exception. The MBean will not be
     *         registered.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception NotCompliantMBeanException The object is not a
     *         compliant MBean.
     */
    ServiceInstance createService(
        String className, ObjectName objectName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

    /**
     * Creates an instance of the specified class using the named
     * class loader and registers that MBean with the JMX MBean
     * server using a null argument list.
     *
     * @param className The class name of the MBean to be instantiated.
     * @param objectName The object name of the MBean. May be null.
     * @param classLoaderName The object name of the class loader used
     *         for class loading.
     *
     * @return A <CODE>ServiceInstance</CODE>, containing the
     *         <CODE>ObjectName</CODE> and the newly instantiated MBean.
     *
     * @exception ReflectionException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         constructor.
     * @exception InstanceAlreadyExistsException The MBean is already
     *         under the control of the MBean server.
     * @exception MBeanRegistrationException The preRegister()
     *         (MBeanRegistration interface) method of the MBean
     *         has thrown an exception. The MBean will not be
     *         registered.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception NotCompliantMBeanException The object is not a
     *         compliant MBean.
     * @exception InstanceNotFoundException The specified class loader
     *         is not registered in the MBean server.
     */
    ServiceInstance createService(
        String className, ObjectName objectName, ObjectName classLoaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
               InstanceNotFoundException;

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
     * @exception InstanceAlreadyExistsException The MBean is already
     *         under the control of the MBean server.
     * @exception MBeanRegistrationException The preRegister()
     *         (MBeanRegistration interface) method of the MBean
     *         has thrown an exception. The MBean will not be
     *         registered.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception NotCompliantMBeanException The object is not a
     *         compliant MBean.
     */
    ServiceInstance createService(
        String className, ObjectName objectName,
        Object[] parameters, String[] signatures)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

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
     * @exception InstanceAlreadyExistsException The MBean is already
     *         under the control of the MBean server.
     * @exception MBeanRegistrationException The preRegister()
     *         (MBeanRegistration interface) method of the MBean
     *         has thrown an exception. The MBean will not be
     *         registered.
     * @exception MBeanException Wraps the
     *         <CODE>java.lang.Exception</CODE> thrown by the MBean's
     *         registration.
     * @exception NotCompliantMBeanException The object is not a
     *         compliant MBean.
     * @exception InstanceNotFoundException The specified class loader
     *         is not registered in the MBean server.
     */
    ServiceInstance createService(
        String className, ObjectName objectName, ObjectName classLoaderName,
        Object[] parameters, String[] signatures)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
               InstanceNotFoundException;

    /**
     * Java API for programmatically creating a new service out of the
     * specified service instance, and register it with the JMX MBean
     * server.
     *
     * @param service the service object to register
     * @param objectName the object name for that MBean object instance
     *
     * @return a new MBean object instance
     *
     * @exception InstanceAlreadyExistsException The MBean is already
     *         under the control of the MBean server.
     * @exception MBeanRegistrationException The preRegister()
     *         (MBeanRegistration interface) method of the MBean
     *         has thrown an exception. The MBean will not be
     *         registered.
     * @exception NotCompliantMBeanException The object is not a
     *         compliant MBean.
     */
    ServiceInstance registerService(Object service, ObjectName objectName)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
               NotCompliantMBeanException;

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
    void unregisterService(ObjectName objectName)
        throws InstanceNotFoundException, MBeanRegistrationException;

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
    ServiceInstance getServiceInstance(ObjectName objectName)
        throws InstanceNotFoundException;

    /**
     * Retrieves those MBeans matched to the specified
     * pattern and satisfying to the specified constraint.
     *
     * @param pattern the object name pattern identifying the MBean
     *     to be retrieved.
     * @param query the query expression to which MBean name must match
     *     in order to be selected. Null means no query expression.
     *
     * @return a set containing the <CODE>ServiceInstance</CODE> objects
     * for the matched services. If no matched service found, an empty
     * set is returned.
     */
    Set queryServices(ObjectName pattern, QueryExp query);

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
    boolean isRegistered(ObjectName objectName);

    /**
     * Retrieve the number of service loaded in the ServiceManager.
     * The caller can query this value to check whether there is any
     * service loaded.
     *
     * @return the number of services loaded
     */
    Integer getServiceCount();

    /**
     * Returns whether the configuration has been changed after
     * loading it or after the last save to configuration file.
     */
    boolean isConfigChanged();

    /**
     * Writes each loaded service back to the document it was loaded from. Services with no
     * document go to the first document loaded, or are skipped if there is none. Only file: URLs
     * are rewritten. Each file is first written to a temp file beside it and replaces the original
     * only after every service has been written. If anything fails first, the temp files are
     * deleted, the originals are left as they were, and the exception is rethrown. For each
     * service it writes the class, classpath, name, description and constructor arguments, plus
     * the current value of every writable, non-null attribute that has a PropertyEditor. The
     * changed flag is cleared whether or not the save succeeds.
     */
    void saveConfig() throws IOException;
}
