/*
 * Models one deployed enterprise bean: its client interfaces, bean class, interceptors, JNDI
 * names, security and environment references and cluster settings, and it reports run-time figures
 * from the attached Container for management. The protected readXml_1, readTimeoutMethod and
 * readXml_2 helpers read the standard descriptor, and readConfig_1/readConfig_2 and
 * writeConfig_1/writeConfig_2 read and write the server configuration; each helper takes only the
 * elements it recognises at the reader's current position, so element order decides what is read.
 * Interceptor registration keeps the interceptors array, the classInterceptors array and the
 * per-method map in step. Container names and portable JNDI names are computed once and then
 * cached in fields.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBStats;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.server.VMOptions;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Timer;
import javax.interceptor.InvocationContext;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.xml.ws.WebServiceContext;

/**
 * Represents a run-time instance of a bean
 * (entity bean, session bean, or message-driven bean).
 *
 */
public abstract class EJBModel extends J2EEManagedObject implements EJBModelMBean {

    /**
     * Owning module; the constructor stores it as given, and most methods here dereference it
     * without a null check, so it must not be null.
     */
    EJBModule module = null;
    /** The unique ID for this EJB, assigned locally by the EJB container */
    int uniqueID = -1;
    /** The EJB container implementation for this EJB model. */
    Container container = null;

    /** The internal container name for the ejb */
    String containerName = null;
    /** The internal container name (the human readable form) for the ejb*/
    String humanContainerName = null;

    /**
     * The ejb-name. It feeds the default JNDI names, the descriptor method matching in
     * findMethodTransaction and related lookups, and the container and portable names.
     */
    String name = null;
    String displayName = null;
    String description = null;

    /**
     * Set from mapped-name in readXml_1 or jndi-name in readConfig_1; the getters treat null and
     * the empty string the same, as unset.
     */
    String jndiName = null;
    String localJndiName = null;
    /**
     * Cache filled on the first call to populateDefaultPortableJndiNames and returned unchanged
     * after that.
     */
    private PortableJndiNames defaultPortableJndiNames = null;
    
    /**
     * Set when the descriptor has a local-bean element; isLocalBean then returns true without
     * checking any interface.
     */
    boolean localBeanPresent = false;
    boolean isLocalBean = false;
    /**
     * Component and business views. Null means that view is absent, and isRemote, isLocal and the
     * JNDI name getters branch on these nulls.
     */
    Class home = null;
    Class remote = null;
    Class localHome = null;
    Class local = null;
    /**
     * Business interface arrays; readXml_1 only assigns non-empty arrays, but the checks elsewhere
     * also accept an empty one.
     */
    Class[] bizRemote = null;
    Class[] bizLocal = null;
    String serviceEndpoint = null;

    /**
     * Loaded from ejb-class; getImplName, getLocalBeanGlobalJndiName and callback resolution
     * dereference it, so it must be loaded before they are used.
     */
    Class ejbClass = null;
    Class adapterClass = null;
    Class proxyClass = null;

    /**
     * Every registered interceptor at any level, with at most one entry per compatible class per
     * level (see addInterceptor0). classInterceptors holds the subset whose level is not
     * METHOD_LEVEL. Both arrays start empty and are reassigned to the result of Utils.addToList.
     */
    Interceptor[] interceptors = new Interceptor[0];
    Interceptor[] classInterceptors = new Interceptor[0];
    /**
     * Per-method settings keyed by reflective Method; entries are created by addInterceptor0 and
     * by setMethodInterceptorOrder.
     */
    Map<Method, InterceptedMethod> methodInterceptors = Utils.newMap();
    String[] defaultInterceptorOrder = null;
    /**
     * Bean-wide flag; isMethodIntercepted consults it only for methods that have no entry in
     * methodInterceptors.
     */
    boolean excludeDefaultInterceptors = false;

    /** The custom timeout method. */
    Method timeoutMethod = null;

    /** True if this EJB allows cluster to balance. */
    boolean clusterAware = false;

    /** The home and object load balance policies. */
    String homeLBPolicy = null;
    String objectLBPolicy = null;

    /** The environment context for this EJB. */
    private EnvContext env = new EnvContext();
    
    /**
     * Read and written only for beans that are not message-driven.
     */
    CSISecMechanisms mechanisms = null;

    /** The role references. */
    Map<String, String> roleRefs = Utils.newMap();

    /**
     * The String representing the name of the role that the caller's
     * security identity should be mapped via run-as.
     */
    String runAsRole = null;

    /** The custom attributes for this EJB. */
    Map<String, String> attributes = Utils.newMap();

    /** Used to mark EJBs discovered by scanning annotations. */
    boolean discovered = false;

    /** True if this EJB is WebService EJB **/
    private boolean isWebServiceEJB = false;

    static StringManager sm = StringManager.getManager();

    private WebServiceContext webServiceContext=null;
    
    public WebServiceContext getWebServiceContext()
   {
	return webServiceContext;
   }
    
   public void setWebServiceContext(WebServiceContext ctx)
   {
   
	webServiceContext=ctx;
   }
    
   public boolean isWebServiceEJB() {
       return isWebServiceEJB;
   }
   
   public void setWebServiceEJB(boolean value) {
	   this.isWebServiceEJB = value;
   }

    /** Constructs an EJBModel. */
    public EJBModel(EJBModule module) {
        this.module = module;
    }

    /** Returns the EJBModule in which this EJB is defined. */
    public EJBModule getModule() {
        return module;
    }

    /**
     * The owning module's object name serves as this managed object's parent.
     */
    public ObjectName getParent() {
        return module.objectName();
    }

    /** Returns the type of EJB represented by this object. */
    public abstract String getType();

    /** Returns the major version number of the spec. */
    public int getMajorVersion() {
        return module.getMajorVersion();
    }

    /** Returns the minor version number of the spec. */
    public int getMinorVersion() {
        return module.getMinorVersion();
    }

    /** Returns true if this EJB is a session bean. */
    public boolean isSession() {
        // The kind is taken from the runtime subclass, not from a stored flag.
        return this instanceof SessionBeanModel;
    }

    /** Returns true if this EJB is an entity bean. */
    public boolean isEntity() {
        return this instanceof EntityBeanModel;
    }

    /** Returns true if this EJB is a message-driven bean. */
    public boolean isMessageDriven() {
        return this instanceof MessageDrivenBeanModel;
    }

    /** Returns the ejb-name of this EJB. */
    public String getName() {
        return name;
    }

    /** Returns the display name of this EJB. */
    public String getDisplayName() {
        return displayName;
    }

    /** Returns the description of this EJB. */
    public String getDescription() {
        return description;
    }

    public Class getHome() {
        return home;
    }

    public Class getRemote() {
        return remote;
    }

    public Class getLocalHome() {
        return localHome;
    }

    public Class getLocal() {
        return local;
    }

    public Class[] getBusinessRemote() {
        return bizRemote;
    }

    public Class[] getBusinessLocal() {
        return bizLocal;
    }

    /** Returns true if this EJB is remote-enabled. */
    public boolean isRemote() {
        // Any non-null business remote array, even an empty one, makes the bean count as remote.
        return home != null || bizRemote != null;
    }

    /** Returns true if this EJB is local-enabled. */
    public boolean isLocal() {
        return localHome != null || bizLocal != null;
    }

    public boolean isLocalBean() {
        // An explicit local-bean element wins. Otherwise only a session bean with no business
        // interfaces (null or empty) and no home or local home qualifies. The remote and local
        // fields are not checked, so a session bean with only a local home gives false.
        if (localBeanPresent) return true;
        return this instanceof SessionBeanModel &&
            (bizRemote == null || bizRemote.length == 0) &&
            (bizLocal == null || bizLocal.length == 0) &&
            home == null && localHome == null;
    }

    /**
     * Matches on name and parameter types through Class.getMethod, which also finds inherited
     * public methods; the return type is not compared. Remote interfaces are tried before local
     * ones.
     */
    public boolean isBusinessMethod(Method m) {
        if (bizRemote != null) {
            for (Class bi: bizRemote) {
                try {
                    // NoSuchMethodException only means this interface lacks the method, so the
                    // loop moves on to the next one.
                    bi.getMethod(m.getName(), m.getParameterTypes());
                    return true;
                }
                catch (NoSuchMethodException t) {}
            }
        }
        if (bizLocal != null) {
            for (Class bi: bizLocal) {
                try {
                    bi.getMethod(m.getName(), m.getParameterTypes());
                    return true;
                }
                catch (NoSuchMethodException t) {}
            }
        }
        return false;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public Class getEjbClass() {
        return ejbClass;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    public Interceptor[] getClassInterceptors() {
        return classInterceptors;
    }

    /**
     * Compares fully qualified class names and returns the first match, or null when none matches.
     */
    public Interceptor getClassInterceptor(String name) {
        for (Interceptor i: classInterceptors) {
            if (i.getInterceptorClass().getName().equals(name)) return i;
        }
        return null;
    }

    public Map<Method, InterceptedMethod> getMethodInterceptors() {
        return methodInterceptors;
    }

    public boolean isExcludeDefaultInterceptors() {
        return excludeDefaultInterceptors;
    }

    public void setExcludeDefaultInterceptors(boolean exclude) {
        excludeDefaultInterceptors = exclude;
    }

    /** Adds a default interceptor to this EJB. */
    public Interceptor addDefaultInterceptor(Class clazz) {
        // Default interceptors are added at DEFAULT_LEVEL with no method. Because only
        // METHOD_LEVEL entries are kept out of classInterceptors, these also appear in that array.
        return addInterceptor0(clazz, Interceptor.DEFAULT_LEVEL, null, 0);
    }

    public Interceptor addDefaultInterceptor(Interceptor defaultInterceptor) {
        return addInterceptor0(defaultInterceptor, Interceptor.DEFAULT_LEVEL, null, 0);
    }

    /** Adds a class interceptor to this EJB. */
    public Interceptor addClassInterceptor(Class clazz) {
        return addInterceptor0(clazz, Interceptor.CLASS_LEVEL, null, 0);
    }

    public Interceptor addClassInterceptor(Interceptor classInterceptor) {
        return addInterceptor0(classInterceptor, Interceptor.CLASS_LEVEL, null, 0);
    }

    /** Adds a method interceptor to this EJB. */
    public Interceptor addMethodInterceptor(Class clazz, Method method, int exclusion) {
        return addInterceptor0(clazz, Interceptor.METHOD_LEVEL, method, exclusion);
    }

    public Interceptor addMethodInterceptor(Interceptor ti, Method method, int exclusion) {
        return addInterceptor0(ti, Interceptor.METHOD_LEVEL, method, exclusion);
    }

    /**
     * Merges by class hierarchy within one level. If an existing entry's class is the given class
     * or a subclass of it, that entry is reused. If the given class is a subclass of the entry's
     * class, the entry is narrowed to it. Example: with entry A, adding B (extends A) turns the
     * entry into B, and a later add of A returns that same B. Returns null when clazz is null.
     */
    private Interceptor addInterceptor0(Class clazz, int level, Method method, int exclusion) {
        Interceptor interceptor = null;
        if (clazz != null) {
            // Stops at the first compatible entry, so at most one entry per level is changed by a
            // call.
            for (Interceptor i: interceptors) {
                if (level == i.getLevel()) {
                    Class clazz0 = i.getInterceptorClass();
                    if (clazz.isAssignableFrom(clazz0)) {
                        interceptor = i;
                        break;
                    }
                    else if (clazz0.isAssignableFrom(clazz)) {
                        i.setInterceptorClass(clazz);
                        interceptor = i;
                        break;
                    }
                }
            }
            if (interceptor == null) {
                interceptor = new Interceptor(clazz, level);
                // New interceptors are appended, so registration order is kept in both arrays.
                interceptors = Utils.addToList(interceptors, interceptor);
                // method-level interceptors are not class interceptors
                if (level != Interceptor.METHOD_LEVEL) {
                    classInterceptors = Utils.addToList(classInterceptors, interceptor);
                }
            }
        }
        // The method entry is created and the exclusion recorded even when no class was given, so
        // a method-level exclusion can be registered by itself.
        if (method != null) {
            InterceptedMethod m = methodInterceptors.get(method);
            if (m == null) {
                m = new InterceptedMethod(method);
                methodInterceptors.put(method, m);
            }
            if (interceptor != null) {
                m.addInterceptor(interceptor);
            }
            m.addExclusion(exclusion);
        }
        return interceptor;
    }

    /**
     * An interceptor already registered by identity is returned at once, and the method and
     * exclusion arguments are then not applied. Otherwise it is registered by class, which may
     * merge it into an existing entry, and its callbacks and environment references are copied
     * into that entry.
     */
    private Interceptor addInterceptor0(Interceptor ti, int level, Method method, int exclusion) {
        for (Interceptor i: interceptors) {
            if (i == ti) return i;
        }
        Interceptor i = addInterceptor0(ti.getInterceptorClass(), level, method, exclusion);
        if (ti.getCallbacks() != null) {
            for (Callback c: ti.getCallbacks()) i.addCallback(c);
        }
        // A null context means the source interceptor has no references to copy.
        EnvContext tiEnv = ti.getEnvContext(false);
        if (tiEnv != null) {
            for (NamedObject no: tiEnv.getNamedObjects()) {
                i.addEnvRef(no);
            }
        }
        return i;
    }

    /** Return true if the method is intercepted. */
    public boolean isMethodIntercepted(Method method) {
        // These locals shadow the fields. The defaults come from the module, not from this bean.
        Interceptor[] defaultInterceptors = module.getDefaultInterceptors();
        Interceptor[] classInterceptors = getClassInterceptors();
        InterceptedMethod intercepted = methodInterceptors.get(method);
        // A per-method entry fully decides the answer. Its own interceptors count first, then the
        // module defaults unless the entry excludes them, then class interceptors unless the entry
        // excludes them. The bean-wide excludeDefaultInterceptors flag is not consulted here.
        if (intercepted != null) {
            if (isIntecepted(intercepted.getInterceptors())) return true;
            if (!intercepted.isExcludeDefaultInterceptors() &&
                isIntecepted(defaultInterceptors)) return true;
            if (!intercepted.isExcludeClassInterceptors() &&
                isIntecepted(classInterceptors)) return true;
            else return false;
        }
        // With no per-method entry, defaults count unless the bean-wide flag excludes them, and
        // class interceptors always count.
        if (!excludeDefaultInterceptors && isIntecepted(defaultInterceptors)) {
            return true;
        }
        if (isIntecepted(classInterceptors)) return true;
        return false;
    }

    /** Returns true if any of the interceptors has an around-invoke callback. */
    private static boolean isIntecepted(Interceptor[] interceptors) {
        // Counts as intercepted only when some interceptor has an AROUND_INVOKE callback;
        // lifecycle callbacks alone do not. getCallbacks() is iterated directly, so it must not
        // return null here.
        for (Interceptor ti: interceptors) {
            for (Callback cb: ti.getCallbacks()) {
                if (cb.type == Callback.AROUND_INVOKE) return true;
            }
        }
        return false;
    }

    /** Returns the default interceptor order. */
    public String[] getDefaultInterceptorOrder() {
        return defaultInterceptorOrder;
    }

    /** Sets the default interceptor order. */
    public void setDefaultInterceptorOrder(String[] order) {
        defaultInterceptorOrder = order;
    }

    /** Sets the interceptor order for the method. */
    public void setMethodInterceptorOrder(Method method, int exclusion, String[] order) {
        // Creating an entry here also changes isMethodIntercepted for this method, because from
        // then on the per-method exclusions replace the bean-wide flag.
        InterceptedMethod m = methodInterceptors.get(method);
        if (m == null) {
            m = new InterceptedMethod(method);
            methodInterceptors.put(method, m);
        }
        m.addExclusion(exclusion);
        m.setInterceptorOrder(order);
    }

    /** Returns client-side remote interface adapter class. */
    public Class getBusinessRemoteAdapterClass() {
        return adapterClass;
    }

    public void setBusinessRemoteAdapterClass(Class adapterClass) {
        this.adapterClass = adapterClass;
    }

    /** Returns client-side remote interface proxy class. */
    public Class getBusinessRemoteProxyClass() {
        return proxyClass;
    }

    public void setBusinessRemoteProxyClass(Class proxyClass) {
        this.proxyClass = proxyClass;
    }

    public Method getTimeoutMethod() {
        return timeoutMethod;
    }

    /** Returns the global JNDI name or "ejb/{name}". */
    public String getJndiName() {
        // Returns null without a remote home. Example: name "Cart" with no jndiName gives
        // "ejb/Cart".
        if (getHome() == null) return null;
        String jndi = jndiName;
        if (jndi == null || jndi.length() == 0) jndi = "ejb/" + name;
        return jndi;
    }

    /**
     * Raw configured value, with no defaulting. It can be null even when a home is present.
     */
    public String getJndiNameInForce() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /** Returns the local JNDI name or "java:ejb/{name}". */
    public String getLocalJndiName() {
        // Returns null without a local home. An explicit local name wins. The shared jndiName is
        // used only when there is no remote home, since with one it names the remote side.
        // Otherwise the name is "java:ejb/" plus the ejb-name. Example: home and local home both
        // set, jndiName "x", no local name: the result is "java:ejb/Cart".
        if (getLocalHome() == null) return null;
        String jndi = localJndiName;
        if (jndi == null || jndi.length() == 0) {
            jndi = this.jndiName;
            if (jndi == null || jndi.length() == 0 || getHome() != null) {
                jndi = "java:ejb/" + name;
            }
        }
        return jndi;
    }

    public void setLocalJndiName(String localJndiName) {
        this.localJndiName = localJndiName;
    }

    /** Returns the business remote interface's global JNDI name. */
    public String getBusinessRemoteJndiName() {
        // jndiName is used only when it is set and there is no remote home. Otherwise the naming
        // option picks the form. With it set, the text before the first dot of the archive file
        // name is used: source "shop.ear" and bean "Cart" give "shop/Cart/remote", and a directory
        // source gives "Cart/remote". Without it, the bean class name is used.
        if (getBusinessRemote() == null) return null;
        String jndi = jndiName;
        if (jndi == null || jndi.length() == 0 || getHome() != null) {
            if (VMOptions.usingJbossEjb3JndiRule()) {
                // module.app and its source file are dereferenced without null checks.
                File sourceFile = module.app.getSourceFile();
                if (sourceFile.isFile()) {
                    jndi = sourceFile.getName().substring(0,
                        sourceFile.getName().indexOf("."))+"/"+name+"/"+"remote";
                } else {
                    jndi = name+"/"+"remote";
                }
            } else {
                jndi = ejbClass.getName();
            }
        }

        return jndi;
    }

    /** Returns the business local interface's JNDI name. */
    public String getBusinessLocalJndiName() {
        // The local name is used only when it is set and there is no local home. Next, jndiName is
        // used only when there is neither a home nor any business remote view. Otherwise the
        // option gives "shop/Cart/local" for source "shop.ear" (or "Cart/local" for a directory),
        // and without it the name is "java:ejb30/Cart".
        if (getBusinessLocal() == null) return null;
        String jndi = localJndiName;
        if (jndi == null || jndi.length() == 0 || getLocalHome() != null) {
            jndi = this.jndiName;
            if (jndi == null || jndi.length() == 0 ||
                getHome() != null || getBusinessRemote() != null) {
                if (VMOptions.usingJbossEjb3JndiRule()) {
                    File sourceFile = module.app.getSourceFile();
                    if (sourceFile.isFile()) {
                        jndi = sourceFile.getName().substring(0,
                            sourceFile.getName().indexOf(".")) + "/" + name+"/"+"local";
                    } else {
                        jndi = name+"/"+"local";
                    }
                } else {
                    jndi = "java:ejb30/" + name;
                }
            }
        }
        return jndi;
    }

    /** Returns the concrete local bean's global JNDI name. */
    public String getLocalBeanGlobalJndiName() {
        // Built from the cached portable names. Example: global name "shop/cart/Cart" and bean
        // class p.CartBean give "java:global/shop/cart/Cart!p.CartBean".
        return "java:global/" +
            populateDefaultPortableJndiNames().globalName +
            "!" + getEjbClass().getName();
    }

    /** Returns true if this EJB allows cluster to balance. */
    public boolean isClusterAware() {
        return clusterAware;
    }

    /** Returns home load balance policy. */
    public String getHomeLoadBalancePolicy() {
        return homeLBPolicy;
    }

    /** Returns object load balance policy. */
    public String getObjectLoadBalancePolicy() {
        return objectLBPolicy;
    }

    /** Returns true if this EJB uses bean-managed transaction. */
    public boolean isBeanManagedTx() {
        // This base class always answers false.
        return false;
    }

    /** Returns the EJB container. */
    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /** Returns the nodes on which this EJB is replicated. */
    public String[] getReplicas() {
        // Never returns null. With no container or no node list the array is empty. Otherwise
        // there is one "host:port" string per node, in the container's order.
        if (container == null) return new String[0];
        ClusterNode[] nodes = container.getClusterNodeList();
        if (nodes == null) return new String[0];
        String[] replicas = new String[nodes.length];
        for (int i=0; i<nodes.length; i++) {
            replicas[i] = nodes[i].host_name + ":" + nodes[i].port;
        }
        return replicas;
    }

    /** Returns statistics of this EJB, or null if there is no container. */
    public Stats getStats() {
        if (container != null) return container.getStats();
        return null;
    }

    public long getCreateCount() {
        // Assumes the container's Stats is an EJBStats; any other Stats type would make this cast
        // throw ClassCastException. All six counters share this pattern and report 0 when there is
        // no container.
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getCreateCount().getCount();
    }

    public long getRemoveCount() {
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getRemoveCount().getCount();
    }

    public long getInvokeCount() {
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getInvkeCount().getCount();
    }

    public long getDiscardCount() {
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getDiscardCount().getCount();
    }

    public long getCommittedCount() {
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getCommittedCount().getCount();
    }

    public long getRolledbackCount() {
        EJBStats stats = (EJBStats) getStats();
        return stats == null ? 0 : stats.getRolledbackCount().getCount();
    }

    public int getInstancePoolSize() {
        // Pool operations need a container. Without one the getters return 0 and the setters do
        // nothing.
        if (container != null) return container.getInstancePoolSize();
        return 0;
    }

    public void setInstancePoolSize(int size) {
        if (container != null) {
            container.setInstancePoolSize(size);
        }
    }

    public int getPooledInstanceCount() {
        if (container != null) {
            return container.getPooledInstanceCount();
        }
        return 0;
    }

    public void resetInstancePool() {
        if (container != null) container.resetInstancePool();
    }

    /** Returns the unique ID for this EJB, assigned locally by the EJB container. */
    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * Class name, then suffix, then "_" and the ID when the ID is positive; the default -1 and 0
     * add nothing. Example: p.CartBean, "_HomeImpl" and ID 3 give "p.CartBean_HomeImpl_3".
     */
    public String getImplName(String suffix) {
        String name = ejbClass.getName() + suffix;
        if (uniqueID > 0) name += "_" + uniqueID;
        return name;
    }

    /**
     * Every generated class name below goes through getImplName, so they all carry the same ID
     * suffix.
     */
    public String getRemoteHomeImpl() {
        return getImplName("_HomeImpl");
    }

    public String getRemoteObjectImpl() {
        return getImplName("_ObjectImpl");
    }

    public String getBusinessRemoteObjectImpl() {
        return getImplName("_BizObjectImpl");
    }

    public String getRemoteInterfaceAdapter() {
        return getImplName("_Remote");
    }

    public String getRemoteInterfaceProxy() {
        return getImplName("_Proxy");
    }

    public String getLocalHomeImpl() {
        return getImplName("_LocalHomeImpl");
    }

    public String getLocalObjectImpl() {
        return getImplName("_LocalObjectImpl");
    }

    public String getBusinessLocalObjectImpl() {
        return getImplName("_BizLocalObjectImpl");
    }

    public String getLocalBeanImpl() {
        return getImplName("_LocalBeanImpl");
    }
    
    public String getWebServiceBeanImpl() {
    	return getImplName("_WebServiceBeanImpl");
    }

    public String getCMPStateImpl() {
        return getImplName("_CMPStateImpl");
    }

    /** Finds the transaction attribute and isolation level for the EJB method. */
    public MethodTran findMethodTransaction(Method method, int intf) {
        // Scans every module-level transaction entry. A match value of -1 means no match, and the
        // highest value wins. Because the comparison is strict, the earliest entry wins a tie.
        // Returns null when nothing matches.
        MethodTran[] tranList = module.getContainerTransactions();
        int maxMatch = -1;
        MethodTran tran = null;
        for (MethodTran method_tran: tranList) {
            int match = method_tran.getMethod().match(name, method, intf);
            if (match != -1 && match > maxMatch) {
                maxMatch = match;
                tran = method_tran;
            }
        }
        return tran;
    }

    /** Returns an array of role-names to which a caller must belong. */
    public String[] findMethodPermissions(Method method, int intf) {
        // Unlike findMethodTransaction, this unites the roles of every matching entry whatever its
        // match value. The set removes duplicate role names, and entries with no roles are
        // skipped.
        MethodPerm[] permList = module.getMethodPermissions();
        Set roleNames = Utils.newSet();
        for (MethodPerm meth_perm: permList) {
            int match = meth_perm.getMethod().match(name, method, intf);
            if (match == -1) continue;
            String[] roles = meth_perm.getAllowedRoles();
            if (roles == null || roles.length == 0) continue;
            roleNames.addAll(Arrays.asList(roles));
        }
        // Returns null rather than an empty array when no roles were found.
        if (roleNames.isEmpty()) return null;
        else return (String[]) roleNames.toArray(new String[roleNames.size()]);
    }

    /** Returns true if the EJB method cannot be accessed by any caller. */
    public boolean isMethodUncallable(Method method, int intf) {
        // A single match in the module's exclude list makes the method uncallable.
        EJBMethod[] list = module.getExcludeList();
        for (int i=0; i<list.length; i++) {
            int match = list[i].match(name, method, intf);
            if (match != -1) return true;
        }
        return false;
    }

    public CSISecMechanisms getSecurityMechanisms() {
        return mechanisms;
    }

    /** Returns environment entries of this EJB. */
    public EnvContext getEnvContext() {
    	// When the module has a WAR owner, the owner's context is returned, so references read by
    	// readEnvRef and readConfig_2 go there instead of into env.
    	if(getModule().getWarOwner() != null) {
    		return getModule().getWarOwner().getEnvContext();
    	}
        return env;
    }

    /** Returns role references. */
    public Map<String, String> getRoleReferences() {
        return roleRefs;
    }

    /** Returns a logical role name linked to a caller-invoked role name. */
    public String getRoleLink(String name) {
        return roleRefs.get(name);
    }

    /**
     * Caller identity applies whenever no run-as role is set, including before any
     * security-identity element has been read.
     */
    public boolean isUseCallerIdentity() {
        return runAsRole == null;
    }

    /**
     * Returns the String representing the name of the role
     * that the caller's security identity should be mapped via run-as.
     */
    public String getRunAsRole() {
        return runAsRole;
    }

    /** Returns a vender-specific attribute. */
    public String getProperty(String name) {
        return attributes.get(name);
    }

    /** Sets a vender-specific attribute. */
    public void setProperty(String name, String value) {
        // These properties are written back as XML attributes by writeConfig_1.
        attributes.put(name, value);
    }

    /** Removes a vender-specific attribute. */
    public void removeProperty(String name) {
        attributes.remove(name);
    }

    /** Returns enumeration of property names. */
    public Enumeration<String> getPropertyNames() {
        // The enumeration runs over the live key set, so changing the properties while enumerating
        // is not supported.
        return Collections.enumeration(attributes.keySet());
    }

    /** Processes annotations to discover EJBs. */
    public void discoverEJB(Class<?> ejbClass) {
        // Annotation scanning is handed to an EJBAnnotationProcessor bound to this model, which
        // fills in its fields.
        new EJBAnnotationProcessor(this).discoverEJB(ejbClass);
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public abstract void readXml(XmlReader reader) throws IOException, ScanException;

    protected void readXml_1(XmlReader reader) throws IOException, ScanException {
        // mapped-name is honoured only in descriptors of version 3 or later, and only when it is
        // the current element.
        if (module.getMajorVersion() >= 3 && reader.atStart("mapped-name")) {
            jndiName = reader.takeLeaf("mapped-name");
        }
        Class home0 = null;
        Class remote0 = null;
        Class localHome0 = null;
        Class local0 = null;
        Class[] bizRemote0 = null;
        Class[] bizLocal0 = null;
        String serviceEndpoint0 = null;
        // Component and business interface elements are looked for only when the bean is not
        // message-driven.
        if (!isMessageDriven()) {
            try {
                ClassLoader classLoader = module.getClassLoader();
                // Each peekLeaf returns null when its element is absent, and each present name is
                // loaded through the module's class loader. Elements are expected in the order
                // home, remote, local-home, local.
                String homeName = reader.peekLeaf("home");
                String remoteName = reader.peekLeaf("remote");
                String localHomeName = reader.peekLeaf("local-home");
                String localName = reader.peekLeaf("local");
                if (homeName != null) home0 = classLoader.loadClass(homeName);
                if (remoteName != null) remote0 = classLoader.loadClass(remoteName);
                if (localHomeName != null) localHome0 = classLoader.loadClass(localHomeName);
                if (localName != null) local0 = classLoader.loadClass(localName);
                // When a home is given without a remote interface, the remote type is taken from
                // the return type of the first method named create found on the home. Example: a
                // home whose create() returns Cart gives remote Cart. The order of getMethods() is
                // not specified.
                if (home0 != null && remote0 == null) {
                    for (Method m: home0.getMethods()) {
                        if (m.getName().equals("create")) {
                            remote0 = m.getReturnType();
                            break;
                        }
                    }
                }
                if (localHome0 != null && local0 == null) {
                    for (Method m: localHome0.getMethods()) {
                        if (m.getName().equals("create")) {
                            local0 = m.getReturnType();
                            break;
                        }
                    }
                }
                // Business interfaces are read only for non-entity beans at version 3 or later.
                // All business-local elements must come before any business-remote ones, because a
                // business-local element after them is left unread here.
                if (!isEntity() && module.getMajorVersion() >= 3) {
                    List lbiz = Utils.newList();
                    List rbiz = Utils.newList();
                    while (reader.atStart("business-local")) {
                        lbiz.add(reader.takeLeaf("business-local"));
                    }
                    while (reader.atStart("business-remote")) {
                        rbiz.add(reader.takeLeaf("business-remote"));
                    }
                    if (!lbiz.isEmpty()) {
                        bizLocal0 = new Class[lbiz.size()];
                        for (int i=0; i<lbiz.size(); i++) {
                            bizLocal0[i] = classLoader.loadClass((String) lbiz.get(i));
                        }
                    }
                    if (!rbiz.isEmpty()) {
                        bizRemote0 = new Class[rbiz.size()];
                        for (int i=0; i<rbiz.size(); i++) {
                            bizRemote0[i] = classLoader.loadClass((String) rbiz.get(i));
                        }
                    }
                }
            }
            catch (ClassNotFoundException t) {
                // Wraps the missing class with the reader's locator so the error points into the
                // descriptor.
                throw new ScanException("Class not found: " + t.getMessage(), reader.getLocator());
            }
        }
        if (reader.atStart("local-bean")) {
            reader.takeLeaf("local-bean");
            localBeanPresent = true;
        }
        String serviceEndpoint1 = reader.peekLeaf("service-endpoint");
        // ejb-class is optional here; without it, ejbClass keeps any earlier value.
        String ejbClassName = reader.peekLeaf("ejb-class");
        if (ejbClassName != null){
            try {
                ejbClass = module.getClassLoader().loadClass(ejbClassName);
            } catch (ClassNotFoundException t) {
                throw new ScanException("EJB class not found: " + ejbClassName, reader.getLocator());
            }
        }

        // Annotation discovery runs before the descriptor values below are applied, so the
        // descriptor overrides what the annotations set. It is skipped for metadata-complete
        // modules and for beans that were already discovered.
        if (getMajorVersion() >= 3 &&!module.metadataComplete() && !isDiscovered()){
            if (ejbClass != null) discoverEJB(ejbClass);
        }
        // Only the interfaces the descriptor named replace their fields; absent elements leave
        // annotation-derived values in place.
        if (home0 != null) home = home0;
        if (remote0 != null) remote = remote0;
        if (localHome0 != null) localHome = localHome0;
        if (local0 != null) local = local0;
        // When the descriptor names any business interface, an annotation-derived array is cleared
        // unless the bean class carries the matching annotation, and then the descriptor lists
        // replace it. Example: only business-local listed and no Annotations.RemoteClass
        // annotation on the class, so bizRemote becomes null and bizLocal comes from the
        // descriptor.
        if (bizRemote0 != null || bizLocal0 != null) {
            if (ejbClass != null) {
                if (!Utils.isAnnotationPresent(ejbClass, Annotations.RemoteClass)) {
                    bizRemote = null;
                }
                if (!Utils.isAnnotationPresent(ejbClass, Annotations.LocalClass)) {
                    bizLocal = null;
                }
            }
            if (bizRemote0 != null) bizRemote = bizRemote0;
            if (bizLocal0 != null) bizLocal = bizLocal0;
        }
        if (serviceEndpoint1 != null) serviceEndpoint = serviceEndpoint1;
    }

    /**
     * Runs only at version 3 or later, and needs ejbClass loaded, so it belongs after readXml_1.
     * The named method must resolve to exactly one method on the bean class. That method must be
     * public, non-static, non-abstract and void, with a single Timer parameter; otherwise a
     * ScanException is thrown.
     */
    protected void readTimeoutMethod(XmlReader reader) throws IOException, ScanException {
        if (module.getMajorVersion() >= 3 && reader.atStart("timeout-method")) {
            EJBMethod meth = new EJBMethod();
            reader.takeStart();
            meth.readNamedMethod(reader);
            reader.takeEnd();
            Method[] ejbMethods = meth.getEjbMethods(getEjbClass());
            if (ejbMethods == null || ejbMethods.length == 0) {
                throw new ScanException("Timeout method not found: " + meth.getName(), reader.getLocator());
            }
            if (ejbMethods.length != 1) {
                throw new ScanException("There must be only one timeout method defined in an EJB class", reader.getLocator());
            }
            Method m = ejbMethods[0];
            int modifiers = m.getModifiers();
            Class returnType = m.getReturnType();
            Class[] paramTypes = m.getParameterTypes();
            if (!Modifier.isPublic(modifiers) ||
                Modifier.isStatic(modifiers) ||
                Modifier.isAbstract(modifiers) ||
                returnType != void.class ||
                paramTypes.length != 1 ||
                paramTypes[0] != Timer.class) {
                throw new ScanException("The timeout method must have the signature: " +
                    "public void " + m.getName() + "(javax.ejb.Timer", reader.getLocator());
            }
            timeoutMethod = m;
        }
    }

    protected void readXml_2(XmlReader reader) throws IOException, ScanException {
        Interceptor ti = null;
        // Only version 3 or later non-entity beans with a loaded bean class collect callback
        // methods. The collected callbacks are stored on a class-level Interceptor for the bean
        // class.
        if (module.getMajorVersion() >= 3 && !isEntity() && ejbClass != null) {
            // the bean class itself acts as a class-level interceptor
            ti = new Interceptor(ejbClass, Interceptor.CLASS_LEVEL);
        }
        // Environment references, security elements and callbacks may be interleaved in any order.
        // The loop stops at the first element none of them accepts and leaves that element for the
        // caller.
        while (reader.atStart()) {
            if (!readEnvRef(reader) && !readSecurityRef(reader) &&
                (ti == null || !readCallbackMethod(reader, ti))) break;
        }
        // checkEjbCallbacks runs before registration, and the bean-class interceptor is registered
        // only when it ended up with callbacks.
        if (ti != null) {
            ti.checkEjbCallbacks(this);
            if (!ti.getCallbacks().isEmpty()) addClassInterceptor(ti);
        }
    }

    /**
     * Each recognised reference kind is parsed and added to getEnvContext(). ejb-local-ref uses
     * the same EjbRef type as ejb-ref. Returns false without consuming anything when the current
     * element is none of these.
     */
    private boolean readEnvRef(XmlReader reader) throws IOException, ScanException {
        if (reader.atStart("env-entry")) {
            EnvEntry entry = new EnvEntry();
            entry.readXml(reader);
            getEnvContext().addNamedObject(entry);
        }
        else if (reader.atStart("ejb-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("ejb-local-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("resource-ref")) {
            ResourceRef ref = new ResourceRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("resource-env-ref")) {
            ResourceEnvRef ref = new ResourceEnvRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("service-ref")) {
            ServiceRef ref = new ServiceRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("message-destination-ref")) {
            MessageDestinationRef ref = new MessageDestinationRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("persistence-context-ref")) {
            PersistenceContextRef ref = new PersistenceContextRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else if (reader.atStart("persistence-unit-ref")) {
            PersistenceUnitRef ref = new PersistenceUnitRef();
            ref.readXml(reader);
            getEnvContext().addNamedObject(ref);
        }
        else {
            return false;
        }
        return true;
    }

    private boolean readSecurityRef(XmlReader reader) throws IOException, ScanException {
        // role-name is required and role-link is optional, so null can be stored as the link. A
        // repeated role-name replaces the earlier link.
        if (reader.atStart("security-role-ref")) {
            reader.takeStart("security-role-ref");
            Descriptor.skipDescription(reader);
            String roleName = reader.takeLeaf("role-name");
            String roleLink = reader.peekLeaf("role-link");
            roleRefs.put(roleName, roleLink);
            reader.takeEnd("security-role-ref");
        }
        else if (reader.atStart("security-identity")) {
            reader.takeStart("security-identity");
            Descriptor.skipDescription(reader);
            // use-caller-identity clears any run-as role. Any other content is taken as a run-as
            // element whose role-name becomes the run-as role.
            if (reader.atStart("use-caller-identity")) {
                reader.takeEmpty("use-caller-identity");
                runAsRole = null;
            }
            else {
                reader.takeStart("run-as");
                Descriptor.skipDescription(reader);
                runAsRole = reader.takeLeaf("role-name");
                reader.takeEnd("run-as");
            }
            reader.takeEnd("security-identity");
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Reads a callback element. Callback types: 0 post-construct, 1 pre-destroy,
     * 2 post-activate, 3 pre-passivate, 4 around-invoke.
     */
    private boolean readCallbackMethod(XmlReader reader, Interceptor ti) throws IOException, ScanException {
        int type;
        String clazz;
        String method;
        // around-invoke uses class and method-name elements, while the lifecycle kinds use
        // lifecycle-callback-class and lifecycle-callback-method.
        if (reader.atStart("around-invoke")) {
            reader.takeStart("around-invoke");
            clazz = reader.peekLeaf("class");
            method = reader.takeLeaf("method-name");
            type = Callback.AROUND_INVOKE;
            reader.takeEnd("around-invoke");
        }
        else if (reader.atStart("post-construct")) {
            reader.takeStart("post-construct");
            clazz = reader.peekLeaf("lifecycle-callback-class");
            method = reader.takeLeaf("lifecycle-callback-method");
            type = Callback.POST_CONSTRUCT;
            reader.takeEnd("post-construct");
        }
        else if (reader.atStart("pre-destroy")) {
            reader.takeStart("pre-destroy");
            clazz = reader.peekLeaf("lifecycle-callback-class");
            method = reader.takeLeaf("lifecycle-callback-method");
            type = Callback.PRE_DESTROY;
            reader.takeEnd("pre-destroy");
        }
        else if (isSession() && reader.atStart("post-activate")) {
            reader.takeStart("post-activate");
            clazz = reader.peekLeaf("lifecycle-callback-class");
            method = reader.takeLeaf("lifecycle-callback-method");
            type = Callback.POST_ACTIVATE;
            reader.takeEnd("post-activate");
        }
        else if (isSession() && reader.atStart("pre-passivate")) {
            reader.takeStart("pre-passivate");
            clazz = reader.peekLeaf("lifecycle-callback-class");
            method = reader.takeLeaf("lifecycle-callback-method");
            type = Callback.PRE_PASSIVATE;
            reader.takeEnd("pre-passivate");
        }
        else {
            return false;
        }
        Class callbackClass;
        if (clazz != null) {
            try {
                callbackClass = module.getClassLoader().loadClass(clazz);
            }
            catch (ClassNotFoundException t) {
                throw new ScanException("Class not found: " + clazz, reader.getLocator());
            }
        }
        else {
            // With no class named, the callback is looked up on the bean class, which is non-null
            // here because readXml_2 only passes an interceptor when it is.
            callbackClass = ejbClass;
        }
        Method callbackMethod;
        // getDeclaredMethod finds only methods declared directly on the class, not inherited ones.
        // Around-invoke methods must take exactly one InvocationContext, and lifecycle methods
        // must take no arguments.
        try {
            if (type == Callback.AROUND_INVOKE) {
                callbackMethod = callbackClass.getDeclaredMethod(method, InvocationContext.class);
            }
            else {
                callbackMethod = callbackClass.getDeclaredMethod(method);
            }
        }
        catch (NoSuchMethodException t) {
            throw new ScanException("Method not found: " + method, reader.getLocator());
        }
        ti.addCallback(type, callbackMethod, true);
        return true;
    }

    public abstract void readConfig(XmlReader reader) throws IOException, ScanException;

    protected void readConfig_1(XmlReader reader) throws IOException, ScanException {
        // Every attribute of the current element, ejb-name included, is stored as a property.
        Attributes attrs = reader.takeAttributes();
        for (int i=0; i<attrs.getLength(); i++) {
            setProperty(attrs.getName(i), attrs.getValue(i));
        }
        String jndiName0 = reader.peekLeaf("jndi-name");
        String localJndiName0 = reader.peekLeaf("local-jndi-name");
        // Only elements that are present replace the JNDI names; absent ones keep values from
        // mapped-name or earlier reads.
        if (jndiName0 != null) setJndiName(jndiName0);
        if (localJndiName0 != null) setLocalJndiName(localJndiName0);
    }

    protected void readConfig_2(XmlReader reader) throws IOException, ScanException {
        // Elements are read in a fixed order: security-mechanisms, then cluster-config, then the
        // environment configuration.
        if (!isMessageDriven() && reader.atStart("security-mechanisms")) {
            mechanisms = new CSISecMechanisms();
            mechanisms.readConfig(reader);
        }
        if (!isMessageDriven() && reader.atStart("cluster-config")) {
            reader.takeStart("cluster-config");
            // clustered is required inside cluster-config, while both balance policies are
            // optional and may stay null.
            clusterAware = reader.takeBoolean("clustered");
            homeLBPolicy = reader.peekLeaf("home-load-balance-policy");
            objectLBPolicy = reader.peekLeaf("object-load-balance-policy");
            reader.takeEnd("cluster-config");
        }
        getEnvContext().readConfig(reader);
    }

    public abstract void writeConfig(XmlWriter writer) throws IOException;

    protected void writeConfig_1(XmlWriter writer) throws IOException {
        // ejb-name is written from getName(), and any property with the same name is skipped so
        // the attribute is not written twice.
        writer.writeAttribute("ejb-name", getName());
        Enumeration<String> names = getPropertyNames();
        while (names.hasMoreElements()) {
            String propertyName = names.nextElement();
            String value = getProperty(propertyName);
            if (!propertyName.equals("ejb-name")) {
                writer.writeAttribute(propertyName, value);
            }
        }
        if (getHome() != null) {
            // getJndiName() returns the defaulted value, so a bean with a home and no configured
            // name writes "ejb/Cart", which readConfig_1 later reads back as an explicit name.
            writer.writeTaggedText("jndi-name", getJndiName());
        }
        if (getLocalHome() != null) {
            writer.writeTaggedText("local-jndi-name", getLocalJndiName());
        }
    }

    protected void writeConfig_2(XmlWriter writer) throws IOException {
        if (!isMessageDriven() && mechanisms != null) {
            mechanisms.writeConfig(writer);
        }
        // cluster-config is written only when clusterAware is true, so balance policies set on a
        // non-clustered bean are not saved.
        if (!isMessageDriven() && clusterAware) {
            writer.writeStartTag("cluster-config");
            writer.writeTaggedText("clustered", "true");
            if (homeLBPolicy != null) {
                writer.writeTaggedText("home-load-balance-policy", homeLBPolicy);
            }
            if (objectLBPolicy != null) {
                writer.writeTaggedText("object-load-balance-policy", objectLBPolicy);
            }
            writer.writeEndTag("cluster-config");
        }
        getEnvContext().writeConfig(writer);
    }

    /** Populates default portable JNDI names based on sub-deployment module. */
    public PortableJndiNames populateDefaultPortableJndiNames() {
        // Computed once. Later changes to the module or application names do not reach the cached
        // result.
        if (defaultPortableJndiNames != null) {
            return defaultPortableJndiNames;
        }
        PortableJndiNames pnames = new PortableJndiNames();
        pnames.globalName = "";
        pnames.appName = "";
        pnames.moduleName = "";

        EJBModule m = getModule();
        String uri = m.getURI();
        String moduleName = m.getModuleName();
        // An empty URI marks a module without an enclosing application. Its module name comes from
        // the module itself or from the source file name, and the global name gets no application
        // prefix.
        if (uri.equals("")) {
            if (moduleName == null || moduleName.trim().length() == 0) {
                String jarName = m.getApplication().getSourceFile().getName();
                // Only .jar and .war endings are stripped. Example: "cart.jar" gives "cart", while
                // "cart.rar" stays "cart.rar".
                if (!jarName.endsWith(".jar")&&!jarName.endsWith(".war")) {
                    moduleName = jarName;
                } else {
                    moduleName = jarName.substring(0, jarName.length()-4);
                }
            }
        } else {
            // Inside an application, the application name comes from the application itself or
            // from its file name without ".ear", and the module name comes from the module itself
            // or from the URI without ".jar" or ".war".
            String appName = m.getApplication().getApplicationName();
            if (appName == null || appName.trim().length() == 0) {
                appName = m.getApplication().getSourceFile().getName();
                if (appName.endsWith(".ear")) {
                    appName = appName.substring(0, appName.length()-4);
                }
            }
            pnames.globalName += appName + "/";

            if (moduleName == null || moduleName.trim().length() == 0) {
                moduleName = uri;
                if (moduleName.endsWith(".jar")||moduleName.endsWith(".war")) {
                    moduleName = moduleName.substring(0, moduleName.length()-4);
                }
            }
        }
        // Example: "shop.ear" with URI "cart.jar" and bean "Cart" gives global "shop/cart/Cart",
        // app-relative "cart/Cart" and module-relative "Cart".
        pnames.globalName += moduleName + "/" + getName();
        pnames.appName +=
            moduleName + "/" + getName();
        pnames.moduleName +=
            getName();

        defaultPortableJndiNames = pnames;
        return pnames;
    }

    /**
     * Checks that the class is annotated with at most 1 type of annotation
     * in {@code @Stateless, @Stateful, @Singleton, @MessageDriven}.
     *
     * @return the EJB type class of the annotation or null
     */
    static Class<?> checkEjbTypeByAnnotation(Class<?> clazz) {
        boolean stateless = Utils.isAnnotationPresent(clazz, Annotations.StatelessClass);
        boolean stateful = Utils.isAnnotationPresent(clazz, Annotations.StatefulClass);
        boolean singleton = Utils.isAnnotationPresent(clazz, Annotations.SingletonClass);
        boolean msgdrv = Utils.isAnnotationPresent(clazz, Annotations.MessageDrivenClass);

        // The three clauses together cover all six pairs, so any two annotations on one class
        // fail.
        if (stateless && (stateful || singleton || msgdrv) ||
            stateful && (singleton || msgdrv) ||
            singleton && msgdrv) {
            throw new IllegalArgumentException(clazz.getName() + ":" +
                "The EJB annotation Stateless, Stateful, Singleton, MessageDriven " +
                "cannot be annotated to a single class");
        }
        // With at most one flag set, the first true check returns its annotation class, and null
        // means none of the four is present.
        if (stateless) return Annotations.StatelessClass;
        if (stateful) return Annotations.StatefulClass;
        if (singleton) return Annotations.SingletonClass;
        if (msgdrv) return Annotations.MessageDrivenClass;
        return null;
    }

    /**
     * Returns a String containing the internal container name
     * human readable, in the form "application:module-uri:ejb-name".
     **/
    public String getHumanContainerName() {
        // Cached on first use; later changes to the application, URI or ejb-name are not
        // reflected.
        if (humanContainerName == null) {
            J2EEApplication a = module.getApplication();
            humanContainerName = a.getName() + ":" + module.getURI() + ":"
                + this.getName();
        }

        return humanContainerName;
    }

    /**
     * Returns a String containing the internal container name,
     * with control and non-ASCII characters escaped.
     **/
    public String getContainerName() {
        // The escaped form is derived from the cached readable name and is cached as well.
        if (containerName == null) {
            containerName = convert(getHumanContainerName());
        }
        return containerName;
    }

    private static String convert(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len * 2);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                case '\r':
                    sb.append('\\');
                    sb.append('r');
                    break;
                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;
                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;
                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;
                default:
                    if ((c < ' ') || (c > '~')) {
                    sb.append('\\');
                        sb.append('u');
                        // The shifts take the four nibbles from the highest to the lowest, so the
                        // digits come out in big-endian order.
                        sb.append(toHex((c >> 12) & 0xF));
                        sb.append(toHex((c >> 8) & 0xF));
                        sb.append(toHex((c >> 4) & 0xF));
                        sb.append(toHex((c >> 0) & 0xF));
                    } else {
                    sb.append(c);
                    }
            }
        }

        return sb.toString();
    }

    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static char toHex(int nibble) {
        // The mask keeps the index within the 16-entry table for any int passed in.
        return hexDigit[(nibble & 0xF)];
    }
}
