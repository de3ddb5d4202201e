/*
 * Reads the EJB annotations on a bean class and copies what they declare into an EJBModel and its
 * module. discoverEJB drives the scan. discoverBeanType fixes the bean name and JNDI name first.
 * The session or message-driven steps then run according to the model's kind, followed by
 * interceptors, the timeout method, transaction attributes, security roles, permissions, the
 * run-as role and the environment reference scans. Every step writes to the one model held in the
 * ejb field, and later steps build EJBMethod keys from the name the first step stores. Invalid
 * annotation combinations are reported as IllegalArgumentException naming the class or method.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.AccessTimeout;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.LocalHome;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.MessageDriven;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Remove;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;

/**
 * Load annotation information.
 */
final class EJBAnnotationProcessor extends EnvAnnotationProcessor {
    /** An EJB to process */
    private EJBModel ejb;

    /** Logger */
    protected Logger log;

    /**
     * The bean's environment context is passed to the superclass constructor, so ejb must be
     * non-null: its context is read before the field is set.
     */
    EJBAnnotationProcessor(EJBModel ejb) {
        super(ejb.getEnvContext());
        this.ejb = ejb;
        this.log = Logger.getLogger("Annotation");
    }

    // ------------------------------------------------------------
    // Business methods
    // ------------------------------------------------------------

    //
    // Scan an annotated ejb class
    //
    void discoverEJB(Class<?> ejbClass) {
        // Runs first because later steps read the name it stores when building EJBMethod keys; a
        // model that is neither session nor message-driven goes straight to the common steps.
        discoverBeanType(ejbClass);
        if (ejb.isSession()) {
            discoverBusinessInterfaces(ejbClass);
            // The cast inside discoverSessionBean depends on isSession here, as the cast in
            // discoverMessageDrivenBean depends on isMessageDriven.
            discoverSessionBean(ejbClass);
        } else if (ejb.isMessageDriven()) {
            discoverMessageDrivenBean(ejbClass);
        }

        // Any exception thrown by these steps is rethrown, so the steps after the failing one are
        // skipped and, like the IllegalArgumentException of the three calls above, it reaches the
        // caller.
        try {
            // Interceptors
            discoverInterceptors(ejbClass);

            // Timer
            discoverTimeoutMethod(ejbClass);

            // Transaction attributes
            discoverTransactionAttributes(ejbClass);

            // Security roles
            discoverSecurityRoles(ejbClass);

            // Method permissions
            discoverMethodPermissions(ejbClass);

            // RunAs role
            discoverRunAsRole(ejbClass);

            // EJB references
            discoverEJBReferences(ejbClass);

            // Service references
            discoverServiceReferences(ejbClass);

            // Resource references
            discoverResourceReferences(ejbClass);

            // PersistenceContext references
            discoverPersistenceContextReferences(ejbClass);

            // PersistenceUnit references
            discoverPersistenceUnitReferences(ejbClass);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    void discoverBeanType(Class<?> ejbClass) {
        // Name and JNDI name
        String name = null;
        String mappedName = null;
        // The first matching annotation in the order Stateless, Stateful, Singleton, MessageDriven
        // supplies name and mappedName; a class with none of them leaves both null.
        if (Utils.isAnnotationPresent(ejbClass, Annotations.StatelessClass)) {
            Stateless ann = Utils.getAnnotation(ejbClass, Annotations.StatelessClass);
            name = ann.name();
            mappedName = ann.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, Annotations.StatefulClass)) {
            Stateful ann = Utils.getAnnotation(ejbClass, Annotations.StatefulClass);
            name = ann.name();
            mappedName = ann.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, Annotations.SingletonClass)) {
            Singleton ann = Utils.getAnnotation(ejbClass, Annotations.SingletonClass);
            name = ann.name();
            mappedName = ann.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, Annotations.MessageDrivenClass)) {
            MessageDriven ann = Utils.getAnnotation(ejbClass, Annotations.MessageDrivenClass);
            name = ann.name();
            mappedName = ann.mappedName();
        }

        // Fallback order is annotation name, then a name already on the model, then the simple
        // class name; for pkg.CartBean the text after the last dot gives CartBean, and a class in
        // the default package keeps its whole name because lastIndexOf returns -1.
        if (name == null || name.length() == 0) {
            if (ejb.name != null) {
                name = ejb.name;
            } else {
                name = ejbClass.getName();
                name = name.substring(name.lastIndexOf('.') + 1);
            }
        }

        // The name is written back even when it came from the model, so after this step the
        // model's name is never null.
        ejb.ejbClass = ejbClass;
        ejb.name  = name;
        // A null (no bean annotation) or empty mappedName leaves the existing JNDI name unchanged.
        if (mappedName != null && mappedName.length() != 0)
            ejb.jndiName = mappedName;
    }

    void discoverSessionBean(Class<?> ejbClass) {
        // The local cast shadows the field and throws ClassCastException unless the model is a
        // SessionBeanModel.
        SessionBeanModel ejb = (SessionBeanModel) this.ejb;

        // Session type
        if (ejb.sessionType == null) {
            // Only fills the type when the model has none, so a session type already set on the
            // model wins over the annotations.
            if (Utils.isAnnotationPresent(ejbClass, Annotations.StatelessClass)) {
                ejb.sessionType = SessionType.Stateless;
            } else if (Utils.isAnnotationPresent(ejbClass, Annotations.StatefulClass)) {
                ejb.sessionType = SessionType.Stateful;
            } else if (Utils.isAnnotationPresent(ejbClass, Annotations.SingletonClass)) {
                ejb.sessionType = SessionType.Singleton;
            }
        }

        // Transaction management type
        TransactionManagement ann = Utils.getAnnotation(ejbClass,
                Annotations.TransactionManagementClass);
        // isBMT is overwritten on every call; without @TransactionManagement, or with CONTAINER,
        // it becomes false.
        if (ann != null)
            ejb.isBMT = (ann.value() == TransactionManagementType.BEAN);
        else
            ejb.isBMT = false;

        // Stateful session bean timeout
        StatefulTimeout ane = ejbClass.getAnnotation(StatefulTimeout.class);
        // Value and unit are kept together in one Timeout; without @StatefulTimeout the model's
        // stateful timeout is left untouched.
        if (ane != null) {
            Timeout t = new Timeout(ane.value(), ane.unit());
            ejb.setStatefulTimeout(t);
        }

        // Concurrency management type
        ConcurrencyManagement anec = ejbClass.getAnnotation(ConcurrencyManagement.class);
        // Same pattern as isBMT: only BEAN sets isBMC, any other case resets it to false.
        if (anec != null)
            ejb.isBMC = (anec.value() == ConcurrencyManagementType.BEAN);
        else
            ejb.isBMC = false;

        // Startup
        Startup ans = Utils.getAnnotation(ejbClass, Startup.class);
        // initOnStartup mirrors whether @Startup is present and is overwritten each time.
        if (ans != null)
            ejb.initOnStartup = true;
        else
            ejb.initOnStartup = false;

        // Depends on
        DependsOn ando = Utils.getAnnotation(ejbClass, DependsOn.class);
        // The names in @DependsOn are handed to the model as one array; without the annotation
        // nothing is added.
        if (ando != null)
            ejb.addDependsOn(ando.value());

        // Concurrent methods
        discoverConcurrentMethod(ejbClass);

        // Remove methods
        for (Method method : ejbClass.getMethods()) {
            // getMethods returns only public methods, inherited ones included, so @Remove on a
            // non-public method is never seen; each match is keyed by bean name with ANY_INTF and
            // keeps its retainIfException flag.
            Remove anrm = Utils.getAnnotation(method, Annotations.RemoveClass);
            if (anrm != null) {
                EJBMethod m = new EJBMethod(this.ejb.getName(),
                        EJBMethod.ANY_INTF, method);
                RemoveMethod removeMethod = new RemoveMethod(m);
                removeMethod.setRetainIfException(anrm.retainIfException());
                ejb.addRemoveMethod(removeMethod);
            }
            // Every public method is also checked for @AccessTimeout and @Lock, whether or not it
            // carries @Remove.
            discoverConcurrentMethod(method);
        }
    }

    /**
     * Serves both the bean class and single methods; for the class the EJBMethod gets a null
     * method, the same way class-level entries are keyed in discoverTransactionAttributes and
     * addMethodPermission.
     */
    private void discoverConcurrentMethod(AnnotatedElement ae) {
        AccessTimeout anat = ae.getAnnotation(AccessTimeout.class);
        Lock anlk = ae.getAnnotation(Lock.class);
        // An element with neither annotation adds nothing, so no empty ConcurrentMethod reaches
        // the model.
        if (anat == null && anlk == null)
            return;
        // Reached only from discoverSessionBean, which runs only for session models, so this cast
        // holds there.
        SessionBeanModel ejb = (SessionBeanModel) this.ejb;
        EJBMethod m = new EJBMethod(this.ejb.getName(), EJBMethod.ANY_INTF,
                ae instanceof Method ? (Method) ae : null);
        ConcurrentMethod cm = new ConcurrentMethod(m);
        if (anat != null) {
            Timeout t = new Timeout(anat.value(), anat.unit());
            cm.setAccessTimeout(t);
        }
        // The read lock is set true only for LockType.READ; with only @AccessTimeout present,
        // setReadLock is not called at all.
        if (anlk != null)
            cm.setReadLock(anlk.value().equals(LockType.READ));
        ejb.addConcurrentMethod(cm);
    }

    void discoverMessageDrivenBean(Class<?> ejbClass) {
        // Cast that throws ClassCastException unless the model is a MessageDrivenBeanModel.
        MessageDrivenBeanModel ejb = (MessageDrivenBeanModel) this.ejb;

        // MessageDriven
        MessageDriven md = Utils.getAnnotation(ejbClass,
                Annotations.MessageDrivenClass);
        if (md != null) {
            // Messaging type
            Class<?> messagingType = md.messageListenerInterface();
            // The listener interface is inferred only when the attribute is left at Object.class.
            // The interface scan skips Serializable, Externalizable and any javax.ejb type. For a
            // bean implementing MessageListener and Serializable, only MessageListener remains and
            // becomes the type. Two remaining interfaces throw, and none leaves the model's
            // messagingType unchanged.
            if (messagingType == null || messagingType == Object.class) {
                messagingType = null;
                for (Class<?> itf : ejbClass.getInterfaces()) {
                    if (itf != Serializable.class
                            && itf != Externalizable.class
                            && !itf.getName().startsWith("javax.ejb")) {
                        if (messagingType != null) {
                            throw new IllegalArgumentException(
                                ejbClass.getName() + ": " +
                                "Must use messageListenerInterface attribute to specify " +
                                "the message listener interface if more than one interface " +
                                "implemented by EJB class");
                        } else {
                            messagingType = itf;
                        }
                    }
                }
            }
            if (messagingType != null)
                ejb.messagingType = messagingType.getName();

            // ActivationConfig
            ActivationConfigProperty[] properties = md.activationConfig();
            // The activation properties go into a fresh map that replaces the model's map; a
            // repeated propertyName keeps the last value.
            Map<String, String> props = new HashMap<String, String>();
            for (ActivationConfigProperty p : properties)
                props.put(p.propertyName(), p.propertyValue());
            ejb.activationConfigProperties = props;

            // Destination
            String mappedName = md.mappedName();
            // An empty mappedName leaves any destination already on the model.
            if (mappedName != null && mappedName.length() != 0)
                ejb.destination = mappedName;
        }

        // Transaction management type
        TransactionManagement ann = Utils.getAnnotation(ejbClass,
                Annotations.TransactionManagementClass);
        // Runs whether or not @MessageDriven is present, resetting isBMT to false unless BEAN is
        // declared.
        if (ann != null)
            ejb.isBMT = (ann.value() == TransactionManagementType.BEAN);
        else
            ejb.isBMT = false;
    }

    void discoverBusinessInterfaces(Class<?> ejbClass) {
        Class<?>[] remotes = null;
        Class<?>[] locals = null;
        boolean hasEmptyRemote = false;
        boolean hasEmptyLocal = false;
        boolean hasNonEmptyRemote = false;
        boolean hasNonEmptyLocal = false;

        if (Utils.isAnnotationPresent(ejbClass, Annotations.RemoteClass)) {
            Remote rm = Utils.getAnnotation(ejbClass, Annotations.RemoteClass);
            remotes = rm.value();
            if (remotes.length == 0)
                hasEmptyRemote = true;
            else
                hasNonEmptyRemote = true;
        }

        if (Utils.isAnnotationPresent(ejbClass, Annotations.LocalClass)) {
            Local lm = Utils.getAnnotation(ejbClass, Annotations.LocalClass);
            locals = lm.value();
            if (locals.length == 0)
                hasEmptyLocal = true;
            else
                hasNonEmptyLocal = true;
        }

        // Both annotations empty is rejected; one empty and the other listing interfaces is
        // accepted, and then every eligible interface goes to the empty side.
        if (hasEmptyRemote && hasEmptyLocal) {
            throw new IllegalArgumentException(
                ejbClass.getName() + ": An EJB class cannot be annotated " +
                "with both @Remote and @Local");
        }

        // Both arrays start empty, so Utils.addToList is never given null below.
        if (remotes == null)
            remotes = new Class<?>[0];
        if (locals == null)
            locals = new Class<?>[0];

        for (Class<?> itf : ejbClass.getInterfaces()) {
            if (itf != Serializable.class && itf != Externalizable.class
                    && !itf.getName().startsWith("javax.ejb")) {
                // Interface-level annotations are read from each implemented interface itself, and
                // one interface may not carry both.
                boolean hasRemote = Utils.isAnnotationPresent(itf, Annotations.RemoteClass);
                boolean hasLocal = Utils.isAnnotationPresent(itf, Annotations.LocalClass);
                if (hasRemote && hasLocal) {
                    throw new IllegalArgumentException(
                        ejbClass.getName() + ": The same business interface '" +
                        itf.getName() + "'  cannot be both " +
                        "a local and a remote business interface of the bean ");
                }

                // Branch order decides each interface. Example: the class has @Local(X.class) and
                // implements A, marked @Remote. hasNonEmptyLocal is true and hasNonEmptyRemote
                // false, so A joins remotes and locals stays [X]. An unannotated interface B on
                // the same class matches no branch and is dropped, since the last branch needs
                // neither side listed.
                if (hasEmptyRemote)
                    remotes = Utils.addToList(remotes, itf); // All interfaces belong to remotes
                else if (hasEmptyLocal)
                    locals = Utils.addToList(locals, itf); // All interfaces belong to locals
                else if (!hasNonEmptyRemote && hasRemote)
                    remotes = Utils.addToList(remotes, itf);
                else if (!hasNonEmptyLocal && hasLocal)
                    locals = Utils.addToList(locals, itf);
                else if (!hasNonEmptyRemote && !hasNonEmptyLocal)
                    // Unannotated interfaces belong to locals
                    locals = Utils.addToList(locals, itf);
            }
        }

        // Empty results leave bizRemote and bizLocal as they already were on the model.
        if (remotes != null && remotes.length != 0)
            ejb.bizRemote = remotes;
        if (locals != null && locals.length != 0)
            ejb.bizLocal = locals;

        // Local bean
        if (Utils.isAnnotationPresent(ejbClass, LocalBean.class))
            ejb.localBeanPresent = true;

        // The return type of the first method named create that getMethods yields on the home
        // becomes the remote component interface; a home without create leaves ejb.remote
        // unchanged.
        if (Utils.isAnnotationPresent(ejbClass, Annotations.RemoteHomeClass)) {
            RemoteHome ann = Utils.getAnnotation(ejbClass, Annotations.RemoteHomeClass);
            ejb.home = ann.value();
            for (Method m : ejb.home.getMethods()) {
                if (m.getName().equals("create")) {
                    ejb.remote = m.getReturnType();
                    break;
                }
            }
        }

        // Same lookup for the local home and its local component interface.
        if (Utils.isAnnotationPresent(ejbClass, Annotations.LocalHomeClass)) {
            LocalHome ann = Utils.getAnnotation(ejbClass, Annotations.LocalHomeClass);
            ejb.localHome = ann.value();
            for (Method m: ejb.localHome.getMethods()) {
                if (m.getName().equals("create")) {
                    ejb.local = m.getReturnType();
                    break;
                }
            }
        }
    }

    void discoverTransactionAttributes(Class<?> ejbClass) {
        // Annotations on classes
        TransactionAttribute ann = Utils.getAnnotation(ejbClass,
                Annotations.TransactionAttributeClass);
        if (ann != null) {
            EJBMethod m = new EJBMethod(this.ejb.getName(), EJBMethod.ANY_INTF, null);
            MethodTran mtx = new MethodTran(m, convertTxAttr(ann.value()));
            ejb.getModule().addContainerTransaction(mtx);
        }

        // Annotations on public methods
        Method[] ms = ejbClass.getMethods();
        // Only public methods, inherited ones included, are scanned here; non-public methods reach
        // the module only through the lifecycle loop below.
        for (Method m : ms)
            discoverMethodTransactionAttribute(m, this.ejb);

        // Annotations on explicitly-declared methods, probably PostConstruct and PreDestroy
        Method[] mds = ejbClass.getDeclaredMethods();
        // getDeclaredMethods covers every visibility but no inherited methods, so callbacks
        // declared in a superclass are not checked here.
        for (Method m : mds) {
            // Lifecycle callbacks only allow REQUIRED, REQUIRES_NEW and NOT_SUPPORTED
            if (Utils.isAnnotationPresent(m, Annotations.PostConstructClass)
                    || Utils.isAnnotationPresent(m, Annotations.PreDestroyClass))
                EJBAnnotationProcessor.discoverMethodTxAttrForLifecycleCallback(m, this.ejb);
        }
    }

    private static void discoverMethodTransactionAttribute(Method m, EJBModel ejb) {
        TransactionAttribute ann = Utils.getAnnotation(m,
                Annotations.TransactionAttributeClass);
        if (ann != null)
            addContainerTransaction(m, ejb, ann);
    }

    private static void discoverMethodTxAttrForLifecycleCallback(Method m, EJBModel ejb) {
        TransactionAttribute ann = Utils.getAnnotation(m,
                Annotations.TransactionAttributeClass);
        if (ann != null) {
            // Example: @PostConstruct with @TransactionAttribute(MANDATORY) throws, while
            // REQUIRES_NEW passes and is registered like any other method entry.
            if (!TransactionAttributeType.REQUIRED.equals(ann.value())
                    && !TransactionAttributeType.REQUIRES_NEW.equals(ann.value())
                    && !TransactionAttributeType.NOT_SUPPORTED.equals(ann.value())) {
                throw new IllegalArgumentException(m + ": " +
                    "A PostConstruct or PreDestroy method of a Singleton with container-managed " +
                    "transactions can only have transaction attribute REQUIRED, " +
                    "REQUIRES_NEW, or NOT_SUPPORTED");
            }
            addContainerTransaction(m, ejb, ann);
        }
    }

    private static void addContainerTransaction(Method m, EJBModel ejb,
            TransactionAttribute ann) {
        // Each entry carries the bean name, EJBMethod.ANY_INTF and the numeric code from
        // convertTxAttr, and it is stored on the module, not on the bean model.
        EJBMethod em = new EJBMethod(ejb.getName(), EJBMethod.ANY_INTF, m);
        MethodTran mtx = new MethodTran(em, convertTxAttr(ann.value()));
        ejb.getModule().addContainerTransaction(mtx);
    }

    /**
     * Converts attribute type of transaction.
     */
    private static int convertTxAttr(TransactionAttributeType attrType) {
        // Maps each type to a fixed code: NOT_SUPPORTED 0, SUPPORTS 2, REQUIRED 3, REQUIRES_NEW 4,
        // MANDATORY 5, NEVER 6; any other value, null included, reaches the last branch and also
        // yields 3.
        if (attrType == TransactionAttributeType.MANDATORY)
            return 5;
        else if (attrType == TransactionAttributeType.REQUIRED)
            return 3;
        else if (attrType == TransactionAttributeType.REQUIRES_NEW)
            return 4;
        else if (attrType == TransactionAttributeType.SUPPORTS)
            return 2;
        else if (attrType == TransactionAttributeType.NOT_SUPPORTED)
            return 0;
        else if (attrType == TransactionAttributeType.NEVER)
            return 6;
        else
            return 3;
    }

    /**
     * Records interceptor settings at three levels: bean-wide exclusion of default interceptors,
     * class-level interceptors from the class hierarchy, and per-method interceptors or
     * exclusions. It then scans lifecycle callbacks.
     */
    void discoverInterceptors(Class<?> ejbClass) {
        // Exclude default interceptors
        if (Utils.isAnnotationPresent(ejbClass, Annotations.ExcludeDefaultInterceptorsClass))
            ejb.excludeDefaultInterceptors = true;

        // Class-level interceptors
        Class<?> superClass = ejbClass;
        // Walks from the bean class up through every superclass to Object, so @Interceptors on a
        // parent is added too, after the bean's own.
        while (superClass != null) {
            if (Utils.isAnnotationPresent(superClass, Annotations.InterceptorsClass)) {
                Interceptors ins = Utils.getAnnotation(superClass, Annotations.InterceptorsClass);
                for (Class<?> ic : ins.value())
                    ejb.addClassInterceptor(ic);
            }
            superClass = superClass.getSuperclass();
        }

        // Method-level interceptors
        for (Method m : ejbClass.getMethods()) {
            Class<?>[] ics = null;
            // Bit mask of exclusion flags combined with OR; a method carrying both exclude
            // annotations holds both flags.
            int exclude = 0;

            if (Utils.isAnnotationPresent(m, Annotations.ExcludeDefaultInterceptorsClass))
                exclude |= Interceptor.EXCLUDE_DEFAULT_INTERCEPTORS;
            if (Utils.isAnnotationPresent(m, Annotations.ExcludeClassInterceptorsClass))
                exclude |= Interceptor.EXCLUDE_CLASS_INTERCEPTORS;

            if (Utils.isAnnotationPresent(m, Annotations.InterceptorsClass)) {
                Interceptors ins = Utils.getAnnotation(m, Annotations.InterceptorsClass);
                ics = ins.value();
            }

            // Each listed interceptor is registered with the method and its mask, and an empty
            // @Interceptors({}) behaves like no annotation. When only exclusions are present, a
            // null interceptor class carries the mask so the exclusion is still recorded.
            if (ics != null && ics.length != 0) {
                for (Class<?> ic : ics)
                    ejb.addMethodInterceptor(ic, m, exclude);
            } else if (exclude != 0) {
                // No interceptors but exclude-bit
                ejb.addMethodInterceptor((Class<?>) null, m, exclude);
            }
        }

        // Lifecycle method of interceptor classes
        for (Interceptor ic : ejb.getInterceptors()) {
            // Only interceptors for which discoverCallbacks returns true get their EJB, service
            // and resource references scanned.
            if (discoverCallbacks(ic)) {
                discoverEJBReferences(ic.getInterceptorClass());
                discoverServiceReferences(ic.getInterceptorClass());
                discoverResourceReferences(ic.getInterceptorClass());
            }
        }

        // Lifecycle method of the bean class as an interceptor
        Interceptor ic = new Interceptor(ejbClass, Interceptor.CLASS_LEVEL);
        // The bean class itself is wrapped as a class-level interceptor and added only when
        // discoverCallbacks(ic, ejb) returns true; this runs after the loop above, so that loop
        // never visits it.
        if (discoverCallbacks(ic, ejb))
            ejb.addClassInterceptor(ic);
    }

    void discoverTimeoutMethod(Class<?> ejbClass) {
        // The stateful check rests on @Stateful alone, and isTimedObject is true when the bean
        // class implements TimedObject.
        boolean isSession = Utils.isAnnotationPresent(ejbClass, Annotations.StatefulClass);
        boolean isTimedObject = TimedObject.class.isAssignableFrom(ejbClass);

        Method timeoutMethod = null;
        // Only methods declared on the bean class itself are considered, of any visibility,
        // although the signature check below then demands public.
        for (Method m : ejbClass.getDeclaredMethods()) {
            if (Utils.isAnnotationPresent(m, Annotations.TimeoutClass)) {
                if (isSession) {
                    throw new IllegalArgumentException(
                        ejbClass.getName() + ": " +
                        "A stateful session bean cannot have a timeout method.");
                }

                int modifier = m.getModifiers();
                Class<?> retType = m.getReturnType();
                Class<?>[] argTypes = m.getParameterTypes();

                // The required shape is public, non-static, non-abstract, void, with exactly one
                // parameter of type Timer; public void onTimer(Timer t) passes, while a private
                // method or one returning Object throws.
                if (!Modifier.isPublic(modifier)
                        || Modifier.isStatic(modifier)
                        || Modifier.isAbstract(modifier)
                        || retType != void.class
                        || argTypes.length != 1
                        || argTypes[0] != Timer.class) {
                    throw new IllegalArgumentException(m.toString() + ": " +
                        "The Timeout callback method must have the signature: " +
                        "public void " + m.getName() +
                        "(javax.ejb.Timer)");
                }

                // A second @Timeout method is rejected only after passing the signature check, so
                // a malformed second method reports the signature error instead.
                if (timeoutMethod != null) {
                    throw new IllegalArgumentException(
                        ejbClass.getName() + ": " +
                        "A bean can have at most one timeout method.");
                }

                // For a TimedObject bean the annotated method must be ejbTimeout itself; @Timeout
                // on onTimer(Timer) throws.
                if (isTimedObject && !m.getName().equals("ejbTimeout"))
                    throw new IllegalArgumentException(m.toString() + ": " +
                        "The Timeout annotation can only be used to specify " +
                        "the ejbTimeout method.");

                timeoutMethod = m;
            }
        }

        // Timeout method, or null if there is none
        ejb.timeoutMethod = timeoutMethod;
    }

    void discoverSecurityRoles(Class<?> ejbClass) {
        // Security roles
        DeclareRoles drs = Utils.getAnnotation(ejbClass, Annotations.DeclareRolesClass);
        // Each declared role is added to the module, not to the bean model.
        if (drs != null) {
            for (String role : drs.value())
                ejb.getModule().addSecurityRole(role);
        }
    }

    void discoverMethodPermissions(Class<?> ejbClass) {
        // Bean-level permissions go in first with a null method; then each public method,
        // inherited ones included, is checked on its own.
        addMethodPermission(ejbClass, // Class
                null, // Method
                Utils.isAnnotationPresent(ejbClass, Annotations.PermitAllClass),
                Utils.isAnnotationPresent(ejbClass, Annotations.DenyAllClass),
                Utils.getAnnotation(ejbClass, Annotations.RolesAllowedClass));

        for (Method m : ejbClass.getMethods()) {
            addMethodPermission(ejbClass, // Class
                    m, // Method
                    Utils.isAnnotationPresent(m, Annotations.PermitAllClass),
                    Utils.isAnnotationPresent(m, Annotations.DenyAllClass),
                    Utils.getAnnotation(m, Annotations.RolesAllowedClass));
        }
    }

    // Adds a method permission for 'method' if specified,
    // otherwise for the whole bean.
    private void addMethodPermission(Class<?> ejbClass, Method method,
            boolean permitAll, boolean denyAll,
            RolesAllowed rolesAllowed) {
        // A class or method with none of the three annotations adds nothing.
        if (!permitAll && !denyAll && rolesAllowed == null)
            return;

        // Any two of PermitAll, DenyAll and RolesAllowed on one element throw; @PermitAll on the
        // class with @RolesAllowed on a method passes, since those are separate calls.
        if ((rolesAllowed != null && (permitAll || denyAll))
                || (permitAll && denyAll)) {
            throw new IllegalArgumentException(
                (method != null ? method.toString() : ejbClass.getName()) + ": " +
                "The PermitAll, DenyAll and RolesAllowed annotations cannot " +
                "be annotated with combination.");
        }

        EJBMethod m = new EJBMethod(ejb.getName(), EJBMethod.ANY_INTF, method);

        // After the check exactly one is set: DenyAll goes to the module's exclude list, PermitAll
        // becomes a MethodPerm with null roles, RolesAllowed one with its role names.
        if (denyAll) {
            ejb.getModule().addExcludeList(m);
        } else if (permitAll) {
            MethodPerm mp = new MethodPerm(m, null);
            ejb.getModule().addMethodPermission(mp);
        } else if (rolesAllowed != null) {
            MethodPerm mp = new MethodPerm(m, rolesAllowed.value());
            ejb.getModule().addMethodPermission(mp);
        }
    }

    void discoverRunAsRole(Class<?> ejbClass) {
        // RunAs role
        RunAs run = Utils.getAnnotation(ejbClass, Annotations.RunAsClass);
        // Without @RunAs the model's runAsRole stays as it was.
        if (run != null)
            ejb.runAsRole = run.value();
    }
}
