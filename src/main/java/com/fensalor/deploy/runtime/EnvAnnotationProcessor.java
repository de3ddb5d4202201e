/*
 * Scans a class and its superclasses with reflection to find lifecycle callback methods and
 * injection annotations, and turns each one found into an entry in an EnvContext. The static
 * discoverCallbacks methods take annotated callback methods from a flattened method list that
 * knows about overrides, and hand them to an Interceptor or CallbackTarget. discoverDependencies
 * binds one processor to a context and runs five reference scans in a fixed order: EJB, web
 * service, resource, persistence context, persistence unit. Each scan walks the hierarchy and
 * checks class-, field- and method-level annotations. It derives missing names and types from the
 * member, then passes the result to an add method that builds the entry and registers it.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.mail.Session;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceUnit;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceRef;

import org.omg.CORBA.ORB;

/**
 * An instance carries the target EnvContext and the static-injection mode, and both govern every
 * instance-level discover method below.
 */
public class EnvAnnotationProcessor {
    /**
     * Used only to build the error message when a service reference's class lacks a
     * WebServiceClient annotation.
     */
    private StringManager sm = StringManager.getManager();
    /**
     * Receives every entry built by the add methods; addServiceRef also reads it to merge entries
     * that share a name.
     */
    private EnvContext envContext;
    /**
     * When true, every annotated field or setter must be static; when false, the default, every
     * one must be non-static. Class-level annotations are not checked against it.
     */
    private boolean staticInjection;

    /**
     * Scans with no EJB model, so addCallback receives isEJB false and the EJB-specific check is
     * skipped.
     */
    public static boolean discoverCallbacks(Interceptor interceptor) {
        return discoverCallbacks(interceptor, null);
    }

    /**
     * The raw (Class) casts on three of the annotation constants make these calls unchecked, and
     * this annotation silences the warnings.
     */
    @SuppressWarnings("unchecked")
    public static boolean discoverCallbacks(Interceptor interceptor, EJBModel ejb) {
        Class<?> clazz = interceptor.getInterceptorClass();
        // Tells addCallback whether the method is registered for an EJB; the same null test also
        // gates checkEjbCallbacks below.
        boolean isEJB = (ejb != null);

        // getAllMethods lists superclass methods before subclass ones and drops overridden
        // superclass copies. Callbacks are therefore registered from the top of the hierarchy
        // down, and an overridden callback is added only once, from the subclass. A method
        // carrying several of these annotations is registered under each of them, because the
        // checks are independent ifs.
        for (Method method : getAllMethods(clazz)) {
            if (Utils.isAnnotationPresent(method, Annotations.PostConstructClass))
                interceptor.addCallback(Callback.POST_CONSTRUCT, method, isEJB);

            if (Utils.isAnnotationPresent(method, Annotations.PreDestroyClass))
                interceptor.addCallback(Callback.PRE_DESTROY, method, isEJB);

            if (Utils.isAnnotationPresent(method, (Class)Annotations.PostActivateClass))
                interceptor.addCallback(Callback.POST_ACTIVATE, method, isEJB);

            if (Utils.isAnnotationPresent(method, (Class)Annotations.PrePassivateClass))
                interceptor.addCallback(Callback.PRE_PASSIVATE, method, isEJB);

            if (Utils.isAnnotationPresent(method, (Class)Annotations.AroundInvokeClass))
                interceptor.addCallback(Callback.AROUND_INVOKE, method, isEJB);
        }

        // Runs only for EJB interceptors and only after all callbacks are collected, so the check
        // sees the full set.
        if (ejb != null)
            interceptor.checkEjbCallbacks(ejb);

        // The result is read from the interceptor's callback collection after the scan, not
        // counted during it.
        return !interceptor.getCallbacks().isEmpty();
    }

    /**
     * Uses the same walk as the interceptor variant but looks only at post-construct and
     * pre-destroy, for targets that are not interceptors; addCallback takes no EJB flag here.
     */
    public static boolean discoverCallbacks(Class<?> clazz, CallbackTarget target) {
        for (Method method : getAllMethods(clazz)) {
            if (Utils.isAnnotationPresent(method, Annotations.PostConstructClass))
                target.addCallback(Callback.POST_CONSTRUCT, method);

            if (Utils.isAnnotationPresent(method, Annotations.PreDestroyClass))
                target.addCallback(Callback.PRE_DESTROY, method);
        }

        return !target.getCallbacks().isEmpty();
    }

    /**
     * Flattens the methods of clazz and all its superclasses, Object included, into one list
     * ordered from the top of the hierarchy down. The walk starts at the subclass, so a subclass
     * method is already listed when a superclass method with the same name and parameter types
     * arrives, and that superclass copy is dropped. Example: B extends A, both declare public
     * init(), and A also has private close(). B.init is added first, A.init matches it and is
     * skipped, and A.close is inserted at the front, giving [A.close, B.init] before Object's
     * methods are prepended.
     */
    private static List<Method> getAllMethods(Class<?> clazz) {
        List<Method> result = Utils.newList();
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                boolean overriden = false;
                // Private methods are never treated as overridden, so a private superclass method
                // is kept even when a subclass declares one with the same signature.
                if (!Modifier.isPrivate(method.getModifiers())) {
                    for (Method m : result) {
                        if (isIdentical(m, method)) {
                            overriden = true;
                            break;
                        }
                    }
                }
                // superclass methods go to the front unless a subclass already overrides them
                if (!overriden) result.add(0, method);
            }
        }
        return result;
    }

    /**
     * Matches on name and exact parameter types only. Return type, modifiers and declaring class
     * are ignored, so a covariant override or a static method with the same signature counts as
     * identical.
     */
    private static boolean isIdentical(Method m1, Method m2) {
        return m1.getName().equals(m2.getName()) &&
            Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes());
    }

    /**
     * Runs every reference scan for clazz into context. The scans share one processor and one
     * context and run in this order. An EJB reference that already holds a name therefore makes a
     * later web service reference with that name fail in addServiceRef.
     */
    public static void discoverDependencies(Class clazz, EnvContext context, boolean staticInjection) {
        EnvAnnotationProcessor p = new EnvAnnotationProcessor(context);
        p.setStaticInjection(staticInjection);
        p.discoverEJBReferences(clazz);
        p.discoverServiceReferences(clazz);
        p.discoverResourceReferences(clazz);
        p.discoverPersistenceContextReferences(clazz);
        p.discoverPersistenceUnitReferences(clazz);
    }

    /**
     * Instance-injection variant: every annotated member must be non-static.
     */
    public static void discoverDependencies(Class clazz, EnvContext context) {
        discoverDependencies(clazz, context, false);
    }

    /**
     * Starts with staticInjection false, so members must be non-static unless
     * setStaticInjection(true) is called.
     */
    public EnvAnnotationProcessor(EnvContext envContext) {
        this.envContext = envContext;
    }

    /**
     * Each scan reads this flag while it checks members, so it must be set before any discover
     * method runs to have an effect.
     */
    public void setStaticInjection(boolean staticInjection) {
        this.staticInjection = staticInjection;
    }

    /**
     * Walks from clazz up through each superclass. Annotations are read from the class being
     * visited (cls), but every reference records clazz as the injection target, so inherited
     * members are injected into instances of the class being scanned. The other four public
     * discover methods follow the same pattern.
     */
    public void discoverEJBReferences(Class<?> clazz) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            discoverClassLevelEJBReferences(clazz, cls);

            for (Field field : cls.getDeclaredFields())
                discoverFieldLevelEJBReferences(clazz, field);

            for (Method method : cls.getDeclaredMethods())
                discoverMethodLevelEJBReferences(clazz, method);
        }
    }

    /**
     * Class-level annotations declare references with no member to inject into, so the name and
     * bean interface cannot be derived and must be given explicitly. The single EJB annotation is
     * read first and the plural container only when it is absent, so if both are present only the
     * single one is used.
     */
    private void discoverClassLevelEJBReferences(Class<?> clazz, Class<?> annClz) {
        EJB[] ejbs = null;

        if (Utils.isAnnotationPresent(annClz, Annotations.EJBClass)) {
            ejbs = new EJB[] { Utils.getAnnotation(annClz, Annotations.EJBClass) };
        }
        else if (Utils.isAnnotationPresent(annClz, Annotations.EJBsClass)) {
            ejbs = Utils.getAnnotation(annClz, Annotations.EJBsClass).value();
        }

        if (ejbs != null) {
            for (EJB ejb : ejbs) {
                String name = ejb.name();
                // beanInterface defaults to Object.class, which the check below treats as not
                // given.
                Class type = ejb.beanInterface();
                String localName = ejb.beanName();
                String jndiName = ejb.mappedName();

                // Annotation attributes cannot be null, so in practice the length test is the one
                // that fails, on an empty name.
                if (name == null || name.length() == 0) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing name attribute for an EJB annotation.");
                }

                if (type == null || type == Object.class) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing beanInterface attribute for an EJB annotation.");
                }

                // Field and method are both null because nothing is injected for a class-level
                // reference.
                addEJBReference(clazz, name, type, localName, jndiName, null, null);
            }
        }
    }

    /**
     * Registers an EJB reference injected into this field. Missing attributes come from the field:
     * the name defaults to the declaring class name, a slash and the field name, and the bean
     * interface defaults to the field's type.
     */
    private void discoverFieldLevelEJBReferences(Class clazz, Field field) {
        EJB ejb = Utils.getAnnotation(field, Annotations.EJBClass);

        if (ejb != null) {
            // Static mode requires a static field, and otherwise a static field is rejected. The
            // same rule repeats in every field and setter scan below.
            if (staticInjection) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(field.toString() + ": " +
                            "The injected field must be static.");
                }
            }
            else if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "The injected field must not be static.");
            }

            String name = ejb.name();
            Class type = ejb.beanInterface();
            String localName = ejb.beanName();
            String jndiName = ejb.mappedName();

            if (name == null || name.length() == 0) {
                // Example: field cart declared in com.x.ShopBean becomes com.x.ShopBean/cart. The
                // declaring class is used rather than clazz, so the name stays the same whichever
                // subclass is being scanned.
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            }

            if (type == null || type == Object.class) {
                type = field.getType();
            }
            else if (type != field.getType()) {
                throw new IllegalArgumentException(field.toString() + ":" +
                        "Incompatible bean interface type.");
            }

            addEJBReference(clazz, name, type, localName, jndiName, field, null);
        }
    }

    /**
     * Works like the field case but for setters. The method must have a name starting with set,
     * take exactly one argument and return void, and that argument's type plays the role of the
     * field type.
     */
    private void discoverMethodLevelEJBReferences(Class<?> clazz, Method method) {
        EJB ejb = Utils.getAnnotation(method, Annotations.EJBClass);

        if (ejb != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(method.toString() + ": " +
                            "The injected method must be static.");
                }
            }
            else if (Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "The injected method must not be static.");
            }

            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();

            if (!name.startsWith("set") || paramTypes.length != 1 ||
                returnType != void.class)
            {
                throw new IllegalArgumentException(method.toString() + ":" +
                        "The injected method must be a setter method.");
            }

            String resName = ejb.name();
            Class type = ejb.beanInterface();
            String localName = ejb.beanName();
            String jndiName = ejb.mappedName();

            if (resName == null || resName.length() == 0) {
                // The property part is the method name after set, passed through
                // Utils.decapitalize and prefixed with the declaring class name and a slash.
                resName = method.getDeclaringClass().getName() + "/" + Utils.decapitalize(name.substring(3));
            }

            if (type == null || type == Object.class) {
                type = paramTypes[0];
            }
            else if (type != paramTypes[0]) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "Incompatible bean interface type.");
            }

            addEJBReference(clazz, resName, type, localName, jndiName, null, method);
        }
    }

    /**
     * Builds one EjbRef per annotation and adds it to the context. Unlike addServiceRef, it does
     * not look for an existing entry with the same name first.
     */
    private void addEJBReference(Class<?> clazz, String name, Class type,
            String localName, String jndiName, Field field, Method method)
    {
        EjbRef ejbRef = new EjbRef(name, type, localName);
        ejbRef.setJndiName(jndiName);
        ejbRef.addInjection(clazz, field, method);
        envContext.addNamedObject(ejbRef);
    }

    /**
     * Same hierarchy walk as discoverEJBReferences, for WebServiceRef annotations.
     */
    public void discoverServiceReferences(Class<?> clazz) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            discoverClassLevelServiceReferences(clazz, cls);

            for (Field field : cls.getDeclaredFields())
                discoverFieldLevelServiceReferences(clazz, field);

            for (Method method : cls.getDeclaredMethods())
                discoverMethodLevelServiceReferences(clazz, method);
        }
    }

    /**
     * A class-level WebServiceRef must give both name and type. The single annotation takes
     * precedence over the plural container.
     */
    private void discoverClassLevelServiceReferences(Class<?> clazz, Class<?> annClz) {
        WebServiceRef[] wsrefs = null;

        if (Utils.isAnnotationPresent(annClz, Annotations.WebServiceRefClass)) {
            wsrefs = new WebServiceRef[] { Utils.getAnnotation(annClz, Annotations.WebServiceRefClass) };
        }
        else if (Utils.isAnnotationPresent(annClz, Annotations.WebServiceRefsClass)) {
            wsrefs = Utils.getAnnotation(annClz, Annotations.WebServiceRefsClass).value();
        }

        if (wsrefs != null) {
            for (WebServiceRef wsref : wsrefs) {
                String name = wsref.name();
                Class type = wsref.type();
                // value() names the service class; its default is Service.class, which
                // addServiceRef treats as not given.
                Class srvInterface = wsref.value();
                String wsdlFile = wsref.wsdlLocation();
                String jndiName = wsref.mappedName();

                if (name == null || name.length() == 0) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing name attribute for a TYPE-level WebServiceRef annotation.");
                }

                if (type == null || type == Object.class) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing type attribute for a TYPE-level WebServiceRef annotation.");
                }

                addServiceRef(clazz, name, type, srvInterface, wsdlFile, jndiName, null, null);
            }
        }
    }

    /**
     * Handles field injection of a web service reference. A missing name becomes the declaring
     * class name, a slash and the field name, and a missing type (Object.class) becomes the field
     * type; an explicit type must match the field type exactly.
     */
    private void discoverFieldLevelServiceReferences(Class clazz, Field field) {
        WebServiceRef wsref = Utils.getAnnotation(field, Annotations.WebServiceRefClass);

        if (wsref != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(field.toString() + ": " +
                            "The injected field must be static.");
                }
            }
            else if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "The injected field must not be static.");
            }

            String name = wsref.name();
            Class type = wsref.type();
            Class srvInterface = wsref.value();
            String wsdlFile = wsref.wsdlLocation();
            String jndiName = wsref.mappedName();

            if (name == null || name.length() == 0) {
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            }

            if (type == null || type == Object.class) {
                type = field.getType();
            }
            else if (type != field.getType()) {
                throw new IllegalArgumentException(field.toString() + ":" +
                        "Incompatible service type.");
            }

            addServiceRef(clazz, name, type, srvInterface, wsdlFile, jndiName, field, null);
        }
    }

    /**
     * Handles setter injection of a web service reference. The name must be at least four
     * characters long so that a property name follows set, and the derived reference name and type
     * come from that property and the single parameter.
     */
    private void discoverMethodLevelServiceReferences(Class<?> clazz, Method method) {
        WebServiceRef wsref = Utils.getAnnotation(method, Annotations.WebServiceRefClass);

        if (wsref != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(method.toString() + ": " +
                            "The injected method must be static.");
                }
            }
            else if (Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "The injected method must not be static.");
            }

            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();

            if (!name.startsWith("set") || name.length() < 4 ||
                paramTypes.length != 1 || returnType != void.class)
            {
                throw new IllegalArgumentException(method.toString() + ":" +
                         "The injected method must be a setter method.");
            }

            String wsrefName = wsref.name();
            Class type = wsref.type();
            Class srvInterface = wsref.value();
            String wsdlFile = wsref.wsdlLocation();
            String jndiName = wsref.mappedName();

            if (wsrefName == null || wsrefName.length() == 0) {
                wsrefName = method.getDeclaringClass().getName() + "/" + Utils.decapitalize(name.substring(3));
            }

            if (type == null || type == Object.class) {
                type = paramTypes[0];
            }
            else if (type != paramTypes[0]) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "Incompatible service type.");
            }

            addServiceRef(clazz, wsrefName, type, srvInterface, wsdlFile, jndiName, null, method);
        }
    }

    /**
     * Creates or extends the ServiceRef for name. If the context already holds an entry under that
     * name, it must be a ServiceRef, and this call adds one more injection target to it, so
     * several members can share one reference. Each attribute is stored only while it is still
     * null, so the first annotation seen for a name fixes it. The WebServiceClient annotation then
     * fills in any WSDL location, service QName or interface that is still unset.
     */
    private void addServiceRef(Class<?> clazz, String name, Class<?> type,
            Class<?> srvInterface, String wsdlFile, String jndiName, Field field, Method method)
    {
        ServiceRef serviceRef = null;
        NamedObject namedObj = envContext.getNamedObject(name);
        // A name clash with an EJB, resource or persistence entry fails here instead of replacing
        // that entry.
        if (namedObj != null) {
            if (!(namedObj instanceof ServiceRef)) {
                throw new IllegalArgumentException("The external resource " + namedObj.getName() + 
                            " already exists but it is not a Service Reference");
            } else 
                serviceRef = (ServiceRef)namedObj;
        }
        if (serviceRef == null) 
            serviceRef = new ServiceRef(name, type.getName());
                
        // An empty mappedName is skipped, so a later annotation for the same name can still supply
        // one.
        if ((serviceRef.getJndiName() == null) && (jndiName != null) && (jndiName.length() != 0))
            serviceRef.setJndiName(jndiName);

        serviceRef.addInjection(clazz, field, method);
        // Service.class is the WebServiceRef default for value(), Object.class for type(), so
        // they mean the attribute was not given.
        if ((Service.class != srvInterface) && (serviceRef.getServiceInterface() == null))
            serviceRef.setServiceInterface(srvInterface.getName());
        // Object.class is the default of type(), so an unset type never becomes the ref type.
        if ((null == serviceRef.getServiceRefType()) && (Object.class != type)) 
            serviceRef.setServiceRefType(type.getName());
        // An empty wsdlLocation is not stored, which leaves the field null so that the
        // WebServiceClient's location fills it below.
        if ((null == serviceRef.getWsdlFileName()) && (null == wsdlFile || wsdlFile.length() != 0))
            serviceRef.setWsdlFileName(wsdlFile);
            
        String className = "";
        WebServiceClient wsclient = null;
        // The class that must carry WebServiceClient is the explicit service interface when one
        // was given, and otherwise the reference type. Example: a field whose annotation gives no
        // value() has the annotation looked up on the field's own type.
        if (Service.class != srvInterface) {
            className = srvInterface.getName();
            wsclient = srvInterface.getAnnotation(WebServiceClient.class);
        } else {
            className = type.getName();
            wsclient = type.getAnnotation(WebServiceClient.class);
        }
        // Without this annotation there is no WSDL location or service name to fall back on, so
        // processing stops with a localized message naming the class.
        if (wsclient == null)
            throw new IllegalStateException(sm.get("CLASS_WITHOUT_ANNOTATION", className, WebServiceClient.class.getName()));
        
        if (null == serviceRef.getWsdlFileName()) 
            serviceRef.setWsdlFileName(wsclient.wsdlLocation());
        // A QName is built only when the annotation gives both a non-empty target namespace and a
        // non-empty name; otherwise it stays unset.
        if (null == serviceRef.getServiceQName()) {
            String targetName = wsclient.targetNamespace(); 
            String svName = wsclient.name();
            if ((targetName != null && targetName.length() > 0) && (svName != null && svName.length() > 0))
                serviceRef.setServiceQName(new QName(targetName, svName));
        }
        // When no service interface was given, the reference type stands in for it.
        if ((null == serviceRef.getServiceInterface()) && (Object.class != type)) 
            serviceRef.setServiceInterface(type.getName());
        
        // Called for merged refs as well as new ones.
        envContext.addNamedObject(serviceRef);
    }

    /**
     * Same hierarchy walk, for Resource annotations.
     */
    public void discoverResourceReferences(Class<?> clazz) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            discoverClassLevelResourceReferences(clazz, cls);

            for (Field field : cls.getDeclaredFields())
                discoverFieldLevelResourceReferences(clazz, field);

            for (Method method : cls.getDeclaredMethods())
                discoverMethodLevelResourceReferences(clazz, method);
        }
    }

    /**
     * Class-level Resource annotations need an explicit name and type, since no member exists to
     * derive them from. The single form wins over the plural container.
     */
    private void discoverClassLevelResourceReferences(Class<?> clazz, Class<?> annClz) {
        Resource[] resources = null;

        if (Utils.isAnnotationPresent(annClz, Annotations.ResourceClass)) {
            resources = new Resource[] { Utils.getAnnotation(annClz, Annotations.ResourceClass) };
        }
        else if (Utils.isAnnotationPresent(annClz, Annotations.ResourcesClass)) {
            resources = Utils.getAnnotation(annClz, Annotations.ResourcesClass).value();
        }

        if (resources != null) {
            for (Resource res : resources) {
                String name = res.name();
                Class type = res.type();
                // Passed on to addResource, which uses it and shareable only for
                // connection-factory-like types.
                Resource.AuthenticationType authType = res.authenticationType();
                boolean shareable = res.shareable();
                String jndiName = res.mappedName();

                if (name == null || name.length() == 0) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing name attribute for a Resource annotation.");
                }

                if (type == null || type == Object.class) {
                    throw new IllegalArgumentException(annClz.getName() + ":" +
                            "Missing type attribute for a Resource annotation.");
                }

                addResource(clazz, name, type, authType, shareable,
                        jndiName, null, null);
            }
        }
    }

    /**
     * Handles field injection of a resource. After the static check, a missing name becomes the
     * declaring class name, a slash and the field name, and a missing type becomes the field type.
     * An explicit type goes through isTypeCompatible, and the field is rejected when that returns
     * true.
     */
    private void discoverFieldLevelResourceReferences(Class clazz, Field field) {
        Resource res = Utils.getAnnotation(field, Annotations.ResourceClass);
        if (res != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(field.toString() + ": " +
                            "The injected field must be static.");
                }
            }
            else if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "The injected field must not be static.");
            }

            String name = res.name();
            Class type = res.type();
            Resource.AuthenticationType authType = res.authenticationType();
            boolean shareable = res.shareable();
            String jndiName = res.mappedName();

            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();

            if (type == null || type == Object.class) {
                type = field.getType();
            }
            else if (isTypeCompatible(type, field.getType())) {
                throw new IllegalArgumentException(field.toString() + ":" +
                        "Incompatible resource type.");
            }

            addResource(clazz, name, type, authType, shareable, jndiName, field, null);
        }
    }

    /**
     * Returns true when the two types differ after each is mapped through Utils.getWrapperClass;
     * both callers throw on a true result.
     */
    private boolean isTypeCompatible(Class<?> annotatedType, Class<?> memberType) {
        return Utils.getWrapperClass(annotatedType) != Utils.getWrapperClass(memberType);
    }

    /**
     * Handles setter injection of a resource, with the same name, type and static rules as the
     * field case.
     */
    private void discoverMethodLevelResourceReferences(Class<?> clazz, Method method) {
        Resource res = Utils.getAnnotation(method, Annotations.ResourceClass);

        if (res != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(method.toString() + ": " +
                            "The injected method must be static.");
                }
            }
            else if (Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "The injected method must not be static.");
            }

            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();

            if (!name.startsWith("set") || paramTypes.length != 1 ||
                returnType != void.class)
            {
                throw new IllegalArgumentException(method.toString() + ":" +
                        "The injected method must be a setter method.");
            }

            String resName = res.name();
            Class type = res.type();
            Resource.AuthenticationType authType = res.authenticationType();
            boolean shareable = res.shareable();
            String jndiName = res.mappedName();
            
            if (resName == null || resName.length() == 0) {
                resName = method.getDeclaringClass().getName() + "/" + Utils.decapitalize(name.substring(3));
            }

            if (type == null || type == Object.class) {
                type = paramTypes[0];
            }
            else if (isTypeCompatible(type, paramTypes[0])) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "Incompatible resource type.");
            }
            
            // A setter for WebServiceContext is validated but produces no environment entry; the
            // method returns before anything is added.
            if (type == WebServiceContext.class) return;

            addResource(clazz, resName, type, authType, shareable, jndiName, null, method);
        }
    }

    /**
     * Picks the kind of entry from the resource type. Primitives, their wrappers and String become
     * an EnvEntry typed by the name of Utils.getWrapperClass(type). Connection factories, mail
     * sessions, URLs and ORBs become a ResourceRef carrying the authentication and shareable
     * settings. Queues and topics become a MessageDestinationRef, and any other type falls through
     * to a ResourceEnvRef.
     */
    private void addResource(Class<?> clazz, String name, Class type,
            Resource.AuthenticationType authType, boolean shareable, String jndiName,
            Field field, Method method)
    {
        NamedObject res;
        if (type == byte.class || type == Byte.class ||
            type == boolean.class || type == Boolean.class ||
            type == char.class || type == Character.class ||
            type == short.class || type == Short.class ||
            type == int.class || type == Integer.class ||
            type == long.class || type == Long.class ||
            type == float.class || type == Float.class ||
            type == double.class || type == Double.class ||
            type == String.class)
        {
            res = new EnvEntry(name, Utils.getWrapperClass(type).getName(), null);
        }
        else if (type == javax.sql.DataSource.class || type == ConnectionFactory.class
                || type == QueueConnectionFactory.class || type == TopicConnectionFactory.class
                || type == Session.class || type == URL.class
                || type == javax.resource.cci.ConnectionFactory.class
                || type == ORB.class || type == org.omg.CORBA_2_3.ORB.class)
        {
            // Only CONTAINER maps to Container, and APPLICATION, the only other value, maps to
            // Application.
            String auth = (authType == Resource.AuthenticationType.CONTAINER) ? "Container" : "Application";
            res = new ResourceRef(name, type.getName(), auth, shareable);
        }
        else if (type == Queue.class || type == Topic.class)
            res = new MessageDestinationRef(name, type.getName());
        else 
            res = new ResourceEnvRef(name, type.getName());
        
        // Only a non-empty mapped name sets the JNDI name.
        if ((jndiName != null) && (jndiName.length() != 0))
            res.setJndiName(jndiName);
        res.addInjection(clazz, field, method);
            
        envContext.addNamedObject(res);
    }
    
    /**
     * Same hierarchy walk, for PersistenceContext annotations.
     */
    public void discoverPersistenceContextReferences(Class<?> clazz) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            discoverClassLevelPersistenceContextReferences(clazz, cls);

            for (Field field : cls.getDeclaredFields())
                discoverFieldLevelPersistenceContextReferences(clazz, field);

            for (Method method : cls.getDeclaredMethods())
                discoverMethodLevelPersistenceContextReferences(clazz, method);
        }
    }

    /**
     * A class-level persistence context needs only a name. The unit name and context type are
     * passed on as given, with no member type to check.
     */
    private void discoverClassLevelPersistenceContextReferences(Class<?> clazz, Class<?> annClz) {
        PersistenceContext[] persContexts = null;

        if (Utils.isAnnotationPresent(annClz, Annotations.PersistenceContextClass)) {
            persContexts = new PersistenceContext[] { Utils.getAnnotation(annClz, Annotations.PersistenceContextClass) };
        }
        else if (Utils.isAnnotationPresent(annClz, Annotations.PersistenceContextsClass)) {
            persContexts = Utils.getAnnotation(annClz, Annotations.PersistenceContextsClass).value();
        }

        if (persContexts != null) {
            for (PersistenceContext pc : persContexts) {
                String name = pc.name();
                String unitName = pc.unitName();
                PersistenceContextType type = pc.type();

                if (name == null || name.length() == 0) {
                    throw new IllegalArgumentException(annClz.getName() + ": " +
                            "Missing name attribute for PersistenceContext annotation.");
                }

                addPersistenceContext(clazz, name, unitName, type, null, null);
            }
        }
    }

    /**
     * Handles field injection of a persistence context. The field must be declared exactly as
     * EntityManager, and a missing name becomes the declaring class name, a slash and the field
     * name.
     */
    private void discoverFieldLevelPersistenceContextReferences(Class clazz, Field field) {
        PersistenceContext persContext = Utils.getAnnotation(field, Annotations.PersistenceContextClass);
        if (persContext != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(field.toString() + ": " +
                            "The injected field must be static.");
                }
            }
            else if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "The injected field must not be static.");
            }

            Class type = field.getType();
            // The comparison is by identity, so a subtype or supertype of EntityManager is
            // rejected.
            if (type != EntityManager.class) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "Invalid persistence context type.");
            }

            String name = persContext.name();
            String unitName = persContext.unitName();
            PersistenceContextType pcType = persContext.type();

            if (name == null || name.length() == 0) {
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            }

            addPersistenceContext(clazz, name, unitName, pcType, field, null);
        }
    }

    /**
     * Handles setter injection of a persistence context; the setter's single parameter must be
     * exactly EntityManager.
     */
    private void discoverMethodLevelPersistenceContextReferences(Class<?> clazz, Method method) {
        PersistenceContext persContext = Utils.getAnnotation(method, Annotations.PersistenceContextClass);

        if (persContext != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(method.toString() + ": " +
                            "The injected method must be static.");
                }
            }
            else if (Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "The injected method must not be static.");
            }

            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();

            if (!name.startsWith("set") || paramTypes.length != 1 ||
                returnType != void.class) {
                throw new IllegalArgumentException(method.toString() +
                        ": The injected method must be a setter method.");
            }

            if (paramTypes[0] != EntityManager.class) {
                throw new IllegalArgumentException(method.toString() +
                        ": Invalid persistence context type.");
            }

            String resName = persContext.name();
            String unitName = persContext.unitName();
            PersistenceContextType pcType = persContext.type();

            if (resName == null || resName.length() == 0) {
                resName = method.getDeclaringClass().getName() + "/" + Utils.decapitalize(name.substring(3));
            }

            addPersistenceContext(clazz, resName, unitName, pcType, null, method);
        }
    }

    /**
     * Builds a fresh PersistenceContextRef per annotation and registers it, with no merge into an
     * existing entry of the same name.
     */
    private void addPersistenceContext(Class<?> clazz, String name, String unitName, PersistenceContextType type, Field field, Method method) {
        PersistenceContextRef pcRef = new PersistenceContextRef(name, unitName, type);
        pcRef.addInjection(clazz, field, method);

        envContext.addNamedObject(pcRef);
    }

    /**
     * Same hierarchy walk, for PersistenceUnit annotations.
     */
    public void discoverPersistenceUnitReferences(Class<?> clazz) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            discoverClassLevelPersistenceUnitReferences(clazz, cls);

            for (Field field : cls.getDeclaredFields())
                discoverFieldLevelPersistenceUnitReferences(clazz, field);

            for (Method method : cls.getDeclaredMethods())
                discoverMethodLevelPersistenceUnitReferences(clazz, method);
        }
    }

    /**
     * A class-level persistence unit needs only a name; unitName is passed on as given.
     */
    private void discoverClassLevelPersistenceUnitReferences(Class<?> clazz, Class<?> annClz) {
        PersistenceUnit[] persUnits = null;

        if (Utils.isAnnotationPresent(annClz, Annotations.PersistenceUnitClass)) {
            persUnits = new PersistenceUnit[] { Utils.getAnnotation(annClz, Annotations.PersistenceUnitClass) };
        }
        else if (Utils.isAnnotationPresent(annClz, Annotations.PersistenceUnitsClass)) {
            persUnits = Utils.getAnnotation(annClz, Annotations.PersistenceUnitsClass).value();
        }

        if (persUnits != null) {
            for (PersistenceUnit pu : persUnits) {
                String name = pu.name();
                String unitName = pu.unitName();

                if (name == null || name.length() == 0) {
                    throw new IllegalArgumentException(annClz.getName() + ": " +
                            "Missing name attribute for PersistenceContext annotation.");
                }

                addPersistenceUnit(clazz, name, unitName, null, null);
            }
        }
    }

    /**
     * Handles field injection of a persistence unit; the field must be declared exactly as
     * EntityManagerFactory.
     */
    private void discoverFieldLevelPersistenceUnitReferences(Class clazz, Field field) {
        PersistenceUnit persUnit = Utils.getAnnotation(field, Annotations.PersistenceUnitClass);
        if (persUnit != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(field.toString() + ": " +
                            "The injected field must be static.");
                }
            }
            else if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "The injected field must not be static.");
            }

            Class type = field.getType();
            if (type != EntityManagerFactory.class) {
                throw new IllegalArgumentException(field.toString() + ": " +
                        "Invalid persistence unit type.");
            }

            String name = persUnit.name();
            String unitName = persUnit.unitName();

            if (name == null || name.length() == 0) {
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            }

            addPersistenceUnit(clazz, name, unitName, field, null);
        }
    }

    /**
     * Handles setter injection of a persistence unit. The setter has the same shape as in the
     * other scans, and its parameter must be exactly EntityManagerFactory.
     */
    private void discoverMethodLevelPersistenceUnitReferences(Class<?> clazz, Method method) {
        PersistenceUnit persUnit = Utils.getAnnotation(method, Annotations.PersistenceUnitClass);

        if (persUnit != null) {
            if (staticInjection) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(method.toString() + ": " +
                            "The injected method must be static.");
                }
            }
            else if (Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": " +
                        "The injected method must not be static.");
            }

            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();

            if (!name.startsWith("set") || paramTypes.length != 1 ||
                returnType != void.class) {
                throw new IllegalArgumentException(method.toString() +
                        ": The injected method must be a setter method.");
            }

            if (paramTypes[0] != EntityManagerFactory.class) {
                throw new IllegalArgumentException(method.toString() +
                        ": Invalid persistence unit type.");
            }

            String resName = persUnit.name();
            String unitName = persUnit.unitName();

            if (resName == null || resName.length() == 0) {
                resName = method.getDeclaringClass().getName() + "/" + Utils.decapitalize(name.substring(3));
            }

            addPersistenceUnit(clazz, resName, unitName, null, method);
        }
    }

    /**
     * Builds one PersistenceUnitRef per annotation and registers it with its single injection
     * target, or with none for a class-level annotation.
     */
    private void addPersistenceUnit(Class<?> clazz, String name, String unitName, Field field, Method method) {
        PersistenceUnitRef puRef = new PersistenceUnitRef(name, unitName);
        puRef.addInjection(clazz, field, method);

        envContext.addNamedObject(puRef);
    }

}
