/*
 * Resolves the Class objects of the standard Java EE annotations used during deployment once, when
 * this class is initialized: web service references, resources, security, bean kinds,
 * interceptors, lifecycle callbacks and persistence. Each one is looked up by name through a
 * helper that yields null instead of failing, so any constant may be null when the matching API is
 * absent from the class path, and every use has to allow for that. Only static members exist, and
 * the private constructor keeps the class from being instantiated.
 */
package com.fensalor.deploy.runtime;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ApplicationException;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Init;
import javax.ejb.Local;
import javax.ejb.LocalHome;
import javax.ejb.MessageDriven;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Remove;
import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.interceptor.AroundInvoke;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.ExcludeDefaultInterceptors;
import javax.interceptor.Interceptors;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContexts;
import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;
import javax.xml.ws.WebServiceRef;
import javax.xml.ws.WebServiceRefs;

/**
 * Class annotation相关公用方法
 */
@SuppressWarnings("unchecked")
public final class Annotations {

    /**
     * Looked up by name rather than written as a class literal, because a literal throws when the
     * type is missing at run time, while the lookup leaves just this constant null; the cast is
     * unchecked and erased, so it cannot fail either.
     */
    public static final Class<WebServiceRef> WebServiceRefClass = (Class<WebServiceRef>) loadClass("javax.xml.ws.WebServiceRef");

    /**
     * The container form that groups several of the single annotation above; it is resolved
     * separately, so one of the pair can be null while the other is loaded.
     */
    public static final Class<WebServiceRefs> WebServiceRefsClass = (Class<WebServiceRefs>) loadClass("javax.xml.ws.WebServiceRefs");

    public static final Class<Resource> ResourceClass = (Class<Resource>) loadClass("javax.annotation.Resource");

    public static final Class<Resources> ResourcesClass = (Class<Resources>) loadClass("javax.annotation.Resources");

    /**
     * The security annotations from here to DeclareRoles share one package, yet each is resolved
     * on its own, so a partial class path can leave a mix of loaded classes and nulls.
     */
    public static final Class<RunAs> RunAsClass = (Class<RunAs>) loadClass("javax.annotation.security.RunAs");

    public static final Class<RolesAllowed> RolesAllowedClass = (Class<RolesAllowed>) loadClass("javax.annotation.security.RolesAllowed");

    public static final Class<PermitAll> PermitAllClass = (Class<PermitAll>) loadClass("javax.annotation.security.PermitAll");

    public static final Class<DenyAll> DenyAllClass = (Class<DenyAll>) loadClass("javax.annotation.security.DenyAll");

    public static final Class<DeclareRoles> DeclareRolesClass = (Class<DeclareRoles>) loadClass("javax.annotation.security.DeclareRoles");

    /**
     * The four bean-kind annotations (stateless, stateful, singleton, message-driven) are
     * independent lookups, so code that tests a class against all of them must skip any constant
     * that came back null.
     */
    public static final Class<Stateless> StatelessClass = (Class<Stateless>) loadClass("javax.ejb.Stateless");

    public static final Class<Stateful> StatefulClass = (Class<Stateful>) loadClass("javax.ejb.Stateful");

    public static final Class<Singleton> SingletonClass = (Class<Singleton>) loadClass("javax.ejb.Singleton");

    public static final Class<MessageDriven> MessageDrivenClass = (Class<MessageDriven>) loadClass("javax.ejb.MessageDriven");

    public static final Class<Init> InitClass = (Class<Init>) loadClass("javax.ejb.Init");

    public static final Class<Remove> RemoveClass = (Class<Remove>) loadClass("javax.ejb.Remove");

    public static final Class<Remote> RemoteClass = (Class<Remote>) loadClass("javax.ejb.Remote");

    public static final Class<Local> LocalClass = (Class<Local>) loadClass("javax.ejb.Local");

    public static final Class<RemoteHome> RemoteHomeClass = (Class<RemoteHome>) loadClass("javax.ejb.RemoteHome");

    public static final Class<LocalHome> LocalHomeClass = (Class<LocalHome>) loadClass("javax.ejb.LocalHome");

    /**
     * Transaction management and transaction attribute are resolved separately, so one may be
     * present without the other.
     */
    public static final Class<TransactionManagement> TransactionManagementClass = (Class<TransactionManagement>) loadClass("javax.ejb.TransactionManagement");

    public static final Class<TransactionAttribute> TransactionAttributeClass = (Class<TransactionAttribute>) loadClass("javax.ejb.TransactionAttribute");

    /**
     * Interceptor binding, around-invoke and the two exclusion annotations follow; a missing
     * interceptor API nulls all four without affecting the other groups.
     */
    public static final Class<Interceptors> InterceptorsClass = (Class<Interceptors>) loadClass("javax.interceptor.Interceptors");

    public static final Class<AroundInvoke> AroundInvokeClass = (Class<AroundInvoke>) loadClass("javax.interceptor.AroundInvoke");

    public static final Class<ExcludeDefaultInterceptors> ExcludeDefaultInterceptorsClass =
            (Class<ExcludeDefaultInterceptors>) loadClass("javax.interceptor.ExcludeDefaultInterceptors");

    public static final Class<ExcludeClassInterceptors> ExcludeClassInterceptorsClass =
            (Class<ExcludeClassInterceptors>) loadClass("javax.interceptor.ExcludeClassInterceptors");

    /**
     * Lifecycle callback annotations; the first two come from the common annotation package, while
     * the activation and passivation pair below come from the EJB package, so they can differ in
     * availability.
     */
    public static final Class<PostConstruct> PostConstructClass = (Class<PostConstruct>) loadClass("javax.annotation.PostConstruct");

    public static final Class<PreDestroy> PreDestroyClass = (Class<PreDestroy>) loadClass("javax.annotation.PreDestroy");

    public static final Class<PostActivate> PostActivateClass = (Class<PostActivate>) loadClass("javax.ejb.PostActivate");

    public static final Class<PrePassivate> PrePassivateClass = (Class<PrePassivate>) loadClass("javax.ejb.PrePassivate");

    /**
     * Written with its fully qualified name because Timeout is not among the imports at the top of
     * the file.
     */
    public static final Class<javax.ejb.Timeout> TimeoutClass = (Class<javax.ejb.Timeout>) loadClass("javax.ejb.Timeout");

    /**
     * The remaining constants cover application exceptions, EJB references and persistence
     * references, each with its plural container form resolved as a separate lookup.
     */
    public static final Class<ApplicationException> ApplicationExceptionClass = (Class<ApplicationException>) loadClass("javax.ejb.ApplicationException");

    public static final Class<EJB> EJBClass = (Class<EJB>) loadClass("javax.ejb.EJB");

    public static final Class<EJBs> EJBsClass = (Class<EJBs>) loadClass("javax.ejb.EJBs");

    /**
     * Persistence context and unit annotations, singular and plural, come from the persistence API
     * and are null together if that API is entirely absent.
     */
    public static final Class<PersistenceContext> PersistenceContextClass =
            (Class<PersistenceContext>) loadClass("javax.persistence.PersistenceContext");

    public static final Class<PersistenceContexts> PersistenceContextsClass =
            (Class<PersistenceContexts>) loadClass("javax.persistence.PersistenceContexts");

    public static final Class<PersistenceUnit> PersistenceUnitClass =
            (Class<PersistenceUnit>) loadClass("javax.persistence.PersistenceUnit");

    public static final Class<PersistenceUnits> PersistenceUnitsClass =
            (Class<PersistenceUnits>) loadClass("javax.persistence.PersistenceUnits");

    // do not let anyone instantiate this class
    private Annotations() {
    }

    // 类不可用时返回null
    private static Class<?> loadClass(String cl) {
        // Class.forName with one argument uses the loader that defined this class and initializes
        // the target; catching Throwable means link errors such as NoClassDefFoundError also give
        // null, not just ClassNotFoundException.
        try {
            return Class.forName(cl);
        } catch (Throwable ex) {
            // The failure is neither logged nor rethrown, so an absent API shows up only as a null
            // constant.
            return null;
        }
    }

}
