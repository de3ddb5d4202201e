/*
 * Abstract base for one deployed EJB that also acts as the CORBA servant locator for that bean's
 * remote objects. init reads the bean model and loads the generated home, object, business and Tie
 * classes. It fills each generated method table with transaction, permission and locking settings,
 * publishes home objects under JNDI and builds the interceptor list; start, stop, undeploy and
 * destroy then drive timers, cluster advertising, the instance pool and unbinding. On each call
 * preInvokeTx sets up the transaction for the method's attribute, invokeEjbMethod runs the
 * interceptor chains built by initializeInterceptors, and postInvokeTx ends or marks the
 * transaction, discards failed contexts and converts the exception into the form a local or remote
 * client expects. Subclasses supply context lookup, creation, release and discard, while the
 * pooled context stack is shared across threads under poolMutex.
 */
package com.fensalor.ejb.container;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.rmi.Util;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.ConcurrentMethod;
import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.InterceptedMethod;
import com.fensalor.deploy.runtime.Interceptor;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.timer.EJBTimerService;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.server.Config;
import com.fensalor.util.ConfigurationException;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * 用于创建EJB容器的最小框架。EJB容器发布于EJB工厂实例，EJB工厂实例的jndi名字取决于声明EJB的jndi名。
 * 可以通过EJB配置来控制容器的实例池大小。
 */
public abstract class Container extends LocalObject implements ServantLocator {
	/**
	 * Appended to "setComponent" to form the name of the setter that createLocalBeanObject and
	 * createWebServiceBeanObject look up by reflection on the generated no-interface and
	 * web-service classes.
	 */
	public static final String LOCALBEAN_GEN_MEMBER_SUFFIX = "__ejb3_1_localbean";
	
	/**
	 * Assigned once in init, which also makes the model point back to this container until destroy
	 * sets that link to null.
	 */
	EJBManager manager;
	EJBModel model;
	String name;
    
    // 用于保存在bindObejct方法里面成功绑定的jndi名字，当ejb被注销时就会解绑定。
    private Set<String> successfulJndiNames = null;
	
	/**
	 * Module class loader: it loads every generated class, is installed as the thread context
	 * loader during init and between preinvoke and postinvoke, resolves classes in
	 * deserializeObject and receives Tie bytecode generated by loadTieClass.
	 */
	DynamicClassLoader loader;
	
    Class ejbClass;//EJB实现类
	/**
	 * Loaded only in the entity branch of init, so it stays null for session and message-driven
	 * beans.
	 */
	Class primKeyClass; // 只用于entity beans。

    private Class homeClass, remoteClass; // 当使用了远程接口
	private Class localHomeClass, localClass; // 本地接口
	private Class webServiceBeanClass; // 用于WebService访问
    private Class ejbHomeClass, ejbObjectClass; // 用于远程调用
	private Class ejbLocalHomeClass, ejbLocalObjectClass; // 用于本地调用
    private Class bizObjectClass, bizLocalObjectClass; // 用于业务调用
	private Class localBeanClass; // 用于无接口的局部调用
    /**
     * Filled by loadTieClass in init; the object and business Tie classes are instantiated per
     * component by createEJBObjectTie and createBusinessObjectTie, the home Tie class once for
     * ejbHomeTie.
     */
    private Class ejbHomeTieClass, ejbObjectTieClass, bizObjectTieClass;
    
	/**
	 * The home Tie is what preinvoke returns for the home object id; the stub narrowed from it is
	 * bound under the remote JNDI name, and the local home is bound as is under the local JNDI
	 * name.
	 */
	private Servant ejbHomeTie; // ejb home tie
	private EJBHome ejbHomeStub; // home stub，用于RMI调用
	private EJBLocalHomeImpl ejbLocalHome; // home对象，用于局部调用
	
	/**
	 * Fixed object id given to the home stub in init and compared by isHomeOID in preinvoke, so
	 * requests on the home reference reach ejbHomeTie while any other id goes to getEJBObjectTie.
	 */
	private static final byte[] HOME_OID = { 'h', 'o', 'm', 'e'};
    // RMI-IIOP使用的childPOA
    private POA childPOA;
	/**
	 * Stays null for an EJB 2.x bean with no lifecycle callbacks; initializeInterceptors then
	 * leaves the context's callback tables null and invokeEjbMethod calls the bean method
	 * directly.
	 */
	private Interceptor[] interceptors; // 包括类、DD定义的方法和默认的拦截器
	
	/**
	 * Assigned inside the init condition; when clustering is unsupported or the bean is
	 * message-driven, short-circuit evaluation skips the assignment and the field keeps false.
	 */
	private boolean clusterAware;//是否允许集群负载均衡
	private LoadBalancePolicyValue homeLoadBalancePolicy;
	private LoadBalancePolicyValue objectLoadBalancePolicy;

	/**
	 * Set by init from the concrete model type; an entity leaves every session and message-driven
	 * flag false, and the combination decides transaction defaults, callback suspension and
	 * discard rules below.
	 */
	boolean isSession; // 是否是会话bean
	boolean isStatelessSession;//是否是无状态会话bean
	boolean isStatefulSession;//是否是有状态会话bean
	boolean isSingletonSession;//是否是单例会话bean
	boolean isMessageDriven;//是否是消息驱动bean
	boolean isReadOnly; // 是否是只读的entity
	boolean isReentrant; // only for entity
	boolean isBeanManagedTx;
	String runAsRole; // 执行角色名
	Object runAsToken; // 执行角色权限
    /**
     * Created in init, fed method permissions by initMethodTable, committed at the end of init and
     * destroyed by destroy.
     */
    SecurityChecker checker; // 安全检查器
	
    // 用于bean实例池
    static final int  DEFAULT_INSTANCE_POOL_SIZE = 30;
    /**
     * Guards nextPooledEJB, currentPoolSize and maxPoolSize; the pool is a stack of Contexts
     * threaded through each Context's next field, with nextPooledEJB as the top.
     */
    private Object poolMutex = new Object();
    private int       maxPoolSize = DEFAULT_INSTANCE_POOL_SIZE;
    private Context   nextPooledEJB = null;
    /**
     * Volatile so getPooledInstanceCount can read it without taking poolMutex, at the cost of a
     * possibly stale value.
     */
    private volatile int currentPoolSize = 0;
	
	/**
	 * In seconds; preInvokeNewTx hands it to the transaction manager only when it is above zero,
	 * so the default 0 keeps the manager's own timeout.
	 */
	private int transactionTimeout; // 事务超时时间
	/**
	 * Read once from the EJB service in init; isLocalCallBack uses it to decide whether any
	 * business call may count as a callback into the same context.
	 */
	private boolean enableLocalCallbackReentrant; // enable-local-callback-reentrant
	
	/**
	 * Shared table through which preInvokeClientTx and preInvokeNewTx register a stateful or
	 * entity context with the transaction it joins.
	 */
	protected TxTable txTable = TxTable.getInstance();
	private boolean undeployed = false; // 该container是否已经注销了
	
	protected Logger log;
	static StringManager sm = StringManager.getManager();

	/**
	 * Message used for every wrapper exception postInvokeTx builds around a system failure.
	 */
	private final static String SystemFailureMsg = sm.get("SYSTEM_FAILURE");

	/**
	 * Built lazily and cached by getEjbTimeoutMethod on the first timer callback.
	 */
	private MethodDesc ejbTimeoutMethod;
	
	/**
     * 初始化该容器，连接jndi服务公布该EJB
	 * @param manager EJB管理器
	 * @param model EJB的组件定义
	 */
	void init (EJBManager manager,EJBModel model) throws Exception {
        EJBModule module=model.getModule();
        J2EEApplication app=module.getApplication();
		// The back link is set before any other work so code reached from the model during
		// initialization can already find this container.
		model.setContainer(this);
		this.manager=manager;
		this.model=model;
		this.loader=module.getClassLoader();
		this.runAsRole=model.getRunAsRole();
		String simplename=model.getHumanContainerName();
		this.name=model.getContainerName();
        // Must exist before the first bindObject call below, which records each name it binds.
        this.successfulJndiNames = new HashSet<String>();
		
        this.checker = new SecurityChecker(this,simplename);
		this.manager.addContainer(this);
		
        // Logger name is the application and bean name with a prefix chosen by ownership: for
        // application "shop" and bean "Cart" it is "ejb.shop.Cart" in a standalone module and
        // "web.ejb.shop.Cart" when a web module owns it.
        this.log = Logger.getLogger((module.getWarOwner()==null?"ejb.":"web.ejb.") + app.getName() + "." +model.getName());
		
		this.ejbClass=model.getEjbClass();
		
        if (model instanceof EntityBeanModel) {
            EntityBeanModel ebm=(EntityBeanModel)model;
            // Resolved through the module loader; a missing primary key class throws
            // ClassNotFoundException out of init.
            this.primKeyClass = loader.loadClass(ebm.getPrimaryKeyClass());
            this.isSession = false;
            this.isStatelessSession = false;
            this.isStatefulSession = false;
            this.isSingletonSession = false;
            this.isMessageDriven = false;
            this.isReentrant = ebm.isReentrant();
            this.isBeanManagedTx = false;
        } else if (model instanceof SessionBeanModel) {
            SessionBeanModel sbm=(SessionBeanModel)model;
            this.isSession = true;
            this.isStatelessSession = sbm.isStateless();
            this.isStatefulSession = sbm.isStateful();
            this.isSingletonSession = sbm.isSingleton();
            this.isMessageDriven = false;
            this.isReentrant = false;
            this.isBeanManagedTx = sbm.isBeanManagedTx();
        } else if (model instanceof MessageDrivenBeanModel) {
            MessageDrivenBeanModel mdbm=(MessageDrivenBeanModel)model;
            this.isSession = false;
            this.isStatelessSession = false;
            this.isStatefulSession = false;
            this.isSingletonSession = false;
            this.isMessageDriven = true;
            this.isReentrant = false;
            this.isBeanManagedTx = mdbm.isBeanManagedTx();
        }
        else{
        	// Only reachable for an unknown model type; with assertions disabled every kind flag
        	// keeps false.
        	assert false;
        }
        
        // 消息驱动bean不参与集群负载均衡
        if (manager.isClusterSupported() && !isMessageDriven &&(clusterAware=model.isClusterAware())) {
            this.homeLoadBalancePolicy = parseLoadBalancePolicy(model.getHomeLoadBalancePolicy());
            if (this.homeLoadBalancePolicy == null)
                this.homeLoadBalancePolicy = LoadBalancePolicyValue.ROUND_ROBIN;
            this.objectLoadBalancePolicy = parseLoadBalancePolicy(model.getObjectLoadBalancePolicy());
            if (this.objectLoadBalancePolicy == null) {
                if (isStatelessSession)
                    this.objectLoadBalancePolicy = LoadBalancePolicyValue.ROUND_ROBIN;
                else
                    this.objectLoadBalancePolicy = LoadBalancePolicyValue.STICKY;
            }
        }
				
        // 初始化JNDI绑定的路径，将设置ClassLoader为EJB所属的ClassLoader
        Thread t=Thread.currentThread();
        // The previous context loader is saved so the finally block can restore it however loading
        // and binding end.
        ClassLoader cl=t.getContextClassLoader();
        // Generated classes and JNDI binding run with the module loader as context loader, so
        // bean-side classes resolve during their static initialization.
        t.setContextClassLoader(getClassLoader());
        try {
            // A business remote interface needs a Tie class and the child POA; the POA is created
            // at most once and shared with the EJB 2.x remote branch below.
            if(model.getBusinessRemote() != null){
            	// 业务接口，作为远程接口的替代
                this.bizObjectClass = loader.loadClass(model.getBusinessRemoteObjectImpl());
                this.bizObjectTieClass = loadTieClass(this.bizObjectClass);
                // Reads the generated class's static method table and applies the model's
                // transaction, permission and locking settings to it.
                initMethodTable(this.bizObjectClass);
                if (childPOA==null)
                    childPOA=manager.createPOA(this);
            }
            if (model.getBusinessLocal() != null){
            	//业务接口的局部接口，可以为空
                this.bizLocalObjectClass = loader.loadClass(model.getBusinessLocalObjectImpl());
                initMethodTable(this.bizLocalObjectClass);
            }
            // Covers beans annotated as no-interface views and session beans that implement no
            // interface.
            if (model.isLocalBean()) {
            	//自身伪实现的局部接口,有用户标注@LocalBean,或者会话组件没有实现接口
                this.localBeanClass = loader.loadClass(model.getLocalBeanImpl());
                initMethodTable(this.localBeanClass);
            }
            if (model.isWebServiceEJB()) {
                this.webServiceBeanClass = loader.loadClass(model.getWebServiceBeanImpl());
                initMethodTable(this.webServiceBeanClass);
            }

            // Remote home path: the home implementation is created with a no-argument constructor,
            // wrapped in a Tie, turned into a stub under the home object id, narrowed to the home
            // interface and bound under the model's JNDI name.
            if (model.getHome()!=null) { //有远程接口
            	// 加载远程调用使用的相关类
                this.homeClass=loader.loadClass(model.getHome().getName());
                this.remoteClass=loader.loadClass(model.getRemote().getName());
                this.ejbHomeClass=loader.loadClass(model.getRemoteHomeImpl());
                this.ejbObjectClass=loader.loadClass(model.getRemoteObjectImpl());
                initMethodTable(this.ejbObjectClass);
                this.ejbHomeTieClass = loadTieClass(this.ejbHomeClass);
                this.ejbObjectTieClass = loadTieClass(this.ejbObjectClass);
                
                if (childPOA==null) 
                    childPOA=manager.createPOA(this);
                
                //创建EJB远程home对象并发布，用于远程调用
                EJBHomeImpl theejbHome=(EJBHomeImpl)ejbHomeClass.newInstance();
                theejbHome.setContainer(this);
                ejbHomeTie = createTie(theejbHome, this.ejbHomeTieClass);
                // The reference from createStub is narrowed to the declared home interface so
                // callers and the JNDI binding see a typed EJBHome.
                ejbHomeStub = (EJBHome)PortableRemoteObject.narrow(
                        createStub(ejbHomeTie, HOME_OID), homeClass);
                bindObject(model.getJndiName(), ejbHomeStub);
                log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", model.getJndiName()));
            }
            // The local home needs no Tie or stub; the implementation object itself is bound under
            // the local JNDI name.
            if (model.getLocalHome()!=null) { //有本地接口
            	// 加载本地调用相关的类
                this.localHomeClass=loader.loadClass(model.getLocalHome().getName());
                this.localClass=loader.loadClass(model.getLocal().getName());
                this.ejbLocalHomeClass=loader.loadClass(model.getLocalHomeImpl());
                this.ejbLocalObjectClass=loader.loadClass(model.getLocalObjectImpl());
                initMethodTable(this.ejbLocalObjectClass);
                this.ejbLocalHome=(EJBLocalHomeImpl)ejbLocalHomeClass.newInstance();
                ejbLocalHome.setContainer(this);
                bindObject(model.getLocalJndiName(), ejbLocalHome);
                log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", model.getLocalJndiName()));
            }

            // Runs after every initMethodTable call above, each of which already converted its
            // method permissions, so the commit covers all of them.
            checker.convertRoleRefPermissions();
            checker.commit();

            // A negative pool-size falls back to 30, and 0 is accepted so that addPooledContext
            // never keeps a context; a non-numeric value such as "abc" only logs a warning and
            // leaves the default of 30.
            String temp=model.getProperty("pool-size");
            if (temp!=null) {
                try {
                    this.maxPoolSize=Integer.parseInt(temp);
                    if (this.maxPoolSize<0)
                        this.maxPoolSize=DEFAULT_INSTANCE_POOL_SIZE;
                } catch (NumberFormatException e) {
                    log.warning("Invalid pool-size value: " + temp);
                }
            }
            // An unparseable value logs a warning and leaves 0, meaning the manager's default
            // timeout.
            temp=model.getProperty("transaction-timeout");
            if (temp!=null) {
                try {
                    this.transactionTimeout=Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    log.warning("Invalid transaction-timeout value: " + temp);
                }
            }
            this.enableLocalCallbackReentrant = manager.getEJBService().getEnableLocalCallbackReentrant();

            // EJB 3 and later use the model's interceptors; for 2.x a single class-level
            // interceptor on the bean class carries the ejbCreate/ejbRemove or
            // ejbActivate/ejbPassivate methods and is installed only if it got any callbacks.
            if (model.getMajorVersion()>=3)
                setupInterceptors(); //初始化拦截器
            else { //Ejb2.1
            	// 如果实现了SessionBean或MessageDrivenBean，那么就把这些回调找出来
                Interceptor ic=new Interceptor(ejbClass, Interceptor.CLASS_LEVEL); // 类级别的拦截器
                if (addEjb2Callbacks(ic, ejbClass))
                    this.interceptors=new Interceptor[] {ic};
            }

            // EJB本身独立部署的则为其构建环境引用，否则由应用的环境引用负责构建。
            if(module.getWarOwner()==null){
                setupEnv();
            }
        } finally {
            t.setContextClassLoader(cl);
        }
    }
	
	/**
	 * 公布一个名字到jndi服务上去
	 * @param name jndi名字
	 * @param obj 对象
	 */
	void bindObject(String name,Object obj) throws NamingException{
		// The name is recorded only after the manager bound it, so a failed bind is never unbound
		// later by unbindAllObject.
		manager.bindObject(name, obj);
        successfulJndiNames.add(name);
	}
	
	/**
	 * 从jndi服务中移出这个名字
	 * @param name jndi名字
	 */
    void unbindObject(String name) {
        // Names this container did not bind successfully are ignored.
        if(successfulJndiNames.contains(name)) {
    		manager.unbindObject(name);
            successfulJndiNames.remove(name);
        }
    }

    /**
     * Unbinds every recorded name and then empties the set, so a second call does nothing.
     */
    void unbindAllObject() {
        for (String globalName : successfulJndiNames)
    		manager.unbindObject(globalName);
        successfulJndiNames.clear();
    }
    
    /**
     * 公布所有EJB3.1定义的JNDI名字到java:global, java:app, java:module下去
     * @param url 用于查找本地Jndi的地址, 可以为空
     * @param pjn 所有EJB3.1定义的JNDI名字
     * @throws NamingException naming空间错误
     */
	protected void bindPortableJndiNames(String url, PortableJndiNames pjn) throws NamingException{
		// Binds a Reference built from the URL instead of a live object; the URL may be null.
		bindPortableJndiNames(url, pjn, null);
	}

	/**
	 * 以给定的对象公布所有EJB3.1定义的JNDI名字
	 * @param pjn PortableJndiNames对象
	 * @param obj 本地显示的对象
	 * @throws NamingException Naming空间错误
	 */
	protected void bindPortableJndiNames(PortableJndiNames pjn, Object obj) throws NamingException {
		bindPortableJndiNames(null, pjn, obj);
	}

	/**
	 * With no object given, a Reference carrying the bean class name and a "url" address is bound,
	 * resolved through RefObjectFactory at lookup time.
	 */
	private void bindPortableJndiNames(String url, PortableJndiNames pjn, Object obj) throws NamingException{
		if(obj == null){
			String className = model.getEjbClass().getName();
			obj = new Reference(className, new StringRefAddr("url", url), RefObjectFactory.class.getName(), null);
		}
		//fensalor__jee6__java__global是绑定的默认路径的名字前缀, jee6表示naming空间的版本
	    bindObject("__fensalor__jee6__java__global/"+pjn.globalName, obj);
        log.info(sm.get("JNDI_NAME_BOUND", "java:global/" + pjn.globalName));
        // The global binding keeps the proxy, while the app and module bindings below get the
        // local-bean object it wraps.
        if (obj instanceof EJBLocalBeanProxy) {
            // 无接口局部调用的代理对象，在java:app和java:module空间中绑定其局部对象
        	obj = ((EJBLocalBeanProxy)obj).getLocalBeanObject();
        }
		
        // The app and module bindings are made directly through TransientContext over the
        // application's and module's context providers and are not recorded in
        // successfulJndiNames.
        ContextProvider contextProvider = getAppContext().getContextProvider();
        // "java:app"
        new TransientContext("java:app",contextProvider,null).bind(pjn.appName, obj);
        //"java:module"
        contextProvider = getModuleContext().getContextProvider();
        new TransientContext("java:module",contextProvider,null).bind(pjn.moduleName, obj);
		
	}

	/**
	 * Case-insensitive match, so "sticky" yields STICKY; null gives null silently and any other
	 * text gives null with a warning, after which init falls back to a default.
	 */
	private LoadBalancePolicyValue parseLoadBalancePolicy(String loadBalancePolicy) {
        if (loadBalancePolicy==null)
            return null;
        if (loadBalancePolicy.equalsIgnoreCase("ROUND_ROBIN"))
            return LoadBalancePolicyValue.ROUND_ROBIN;
        if (loadBalancePolicy.equalsIgnoreCase("RANDOM"))
            return LoadBalancePolicyValue.RANDOM;
        if (loadBalancePolicy.equalsIgnoreCase("WEIGHTED"))
            return LoadBalancePolicyValue.WEIGHTED;
        if (loadBalancePolicy.equalsIgnoreCase("STICKY"))
            return LoadBalancePolicyValue.STICKY;
        log.warning("Unknown load balance policy: " + loadBalancePolicy);
        return null;
    }
	
	/**
	 * 启动EJB
	 */
	public void start() throws Exception{
        // The timer service may be absent; when present, this container's timers resume before the
        // bean is advertised.
        EJBTimerService ts = EJBTimerService.getInstance();
        if (ts != null)
            ts.resumeTimers(this);

        // Advertising failures are logged and swallowed, so start still completes and the bean
        // serves local callers.
        if (isClusterAware() && model.isRemote()) {
            try {
                manager.advertiseEJB(this);
            } catch (Exception e) {
                log.error("advertise EJB failed", e);
            }
        }
	}
	
	/**
	 * 停止EJB
	 */
	public void stop(){
        // The pool is emptied first, then timers are suspended rather than cancelled so start can
        // resume them.
        resetInstancePool();
        EJBTimerService ts = EJBTimerService.getInstance();
        if (ts != null)
            ts.suspendTimers(this);
        
        if (isClusterAware() && model.isRemote()) {
            try {
                manager.unadvertiseEJB(this);
            } catch (Exception e) {
                log.error("unadvertise EJB failed", e);
            }
        }
	}
	
	
    /**
     * 将EJB Timer取消。
     */
	public void undeploy() {
        // Cancels the timers instead of suspending them; the null second argument is passed
        // through to the timer service.
        EJBTimerService ts = EJBTimerService.getInstance();
        if (ts != null)
            ts.cancelTimers(this, null);
	}
	
	/**
	 * 注销容器
	 */
	public void destroy() {
		// Flag is set before teardown so isUndeployed reports true while the remaining steps run.
		undeployed = true;
		//去掉容器引用并注销容器
		model.setContainer(null);
		manager.removeContainer(this);
        checker.destroy();
        // Removes every JNDI name this container recorded, including the remote and local homes
        // and global names.
        unbindAllObject();
        // The child POA exists only for beans with a remote or business remote interface.
        if (childPOA!=null) {
            manager.destroyPOA(childPOA);
            childPOA=null;
        }
	}
	
	public final boolean isUndeployed() {
        return undeployed;
    }
	
	public final EJBManager getEJBManager() {
		return manager;
	}
    
    public final TransactionManager getTransactionManager(){
        // The transaction manager comes from the global server configuration, not from this
        // container.
        return Config.getTransactionManager();
    }
    
    public final EnvContext getEnvContext(){
        return model.getEnvContext();
    }
    
    public final ModuleContext getModuleContext(){
        return getEJBModule().getModuleContext();
    }
    
    public final AppContext getAppContext(){
        return getApplication().getAppContext();
    }
	
	public final EJBModel getEJBModel(){
        return model;
    }
    
    public final EJBModule getEJBModule(){
        return model.getModule();
    }
    
    public final J2EEApplication getApplication() {
        return model.getModule().getApplication();
    }
	
	/**
	 * 返回初始化该容器的类加载器
	 * @return 类加载器
	 */
	public final ClassLoader getClassLoader() {
        return loader;
    }
	
	/**
	 * 返回该容器的名字，同时也是EJB产生的组件在工厂中的名字
	 * @return 容器名字
	 */
	public final String getName() {
        return name;
    }
    
    public final int getUniqueID(){
        return model.getUniqueID();
    }
	
	/**
	 * 返回改容器是否是会话bean
	 * @return 是否是会话bean
	 */
	public final boolean isSession() {
		return isSession;
	}
	
	public final boolean isStatelessSession() {
        return isStatelessSession;
    }

	public final boolean isMessageDriven() {
        return isMessageDriven;
    }
	
	/**
	 * 返回改组件是否是一个只读的实体bean
	 * @return 是否为只读实体bean
	 */
	public final boolean isReadOnly() {
        return isReadOnly;
    }
	
	/**
	 * 返回该组件的实体bean的参数是否标识为可重入的
	 * @return 是否为可重入的实体bean
	 */
	public final boolean isReentrant() {
        return isReentrant;
    }
	
	/**
	 * 如果EJB管理事务则返回true，如果容器管理则返回false
	 * @return 是否EJB管理事务
	 */
	public final boolean isBeanManagedTx() {
        return isBeanManagedTx;
    }
	
	/**
	 * 返回EJB的实现类
	 * @return EJB实现类
	 */
    public final Class getEJBClass() {
        return ejbClass;
    }
	
	/***
	 * 返回改容器的EJB的组件定义中的主键类别
	 */
    public final Class getPrimaryKeyClass() {
        return primKeyClass;
    }

	public final Class getHomeInterfaceClass() {
        return homeClass;
    }

    public final Class getRemoteInterfaceClass() {
        return remoteClass;
    }

    public final Class getLocalHomeInterfaceClass() {
        return localHomeClass;
    }
	
	/**
	 * 返回该组件的局部接口类别
	 * @return 局部接口的类别
	 */
	public final Class getLocalInterfaceClass() {
        return localClass;
    }
	
	public final Class getEJBObjectClass() {
        return ejbObjectClass;
    }
	
	public final Class getEJBLocalObjectClass() {
        return ejbLocalObjectClass;
    }
	
	/**
	 * 返回该EJB工厂的存根接口
	 * @return 存根
	 */
	public final EJBHome getEJBHome() {
        return ejbHomeStub;
    }
	
	/**
	 * 返回本地调用的对象
	 * @return 本地对象
	 */
	public final EJBLocalHome getEJBLocalHome() {
        return ejbLocalHome;
    }
	
	/**
	 * 返回该EJB的性能统计对象
	 * @return 性能统计对象
	 */
	public abstract EJBStats getStats();
	
    void initMethodTable(Class clazz) throws Exception {
        // The generated class must declare a public static field named __method_table; reading it
        // with get(null) requires it to be static, and a missing field throws out of init.
        initMethodTable((MethodDesc[])clazz.getField("__method_table").get(null));
    }

    /**
     * Fills in each MethodDesc's transaction attribute, permissions and locking. The transaction
     * lookup tries the interface method first, then the bean method with ANY_INTF.
     */
    void initMethodTable(MethodDesc[] methodTable) {
    	// Only CMP 2.0 entity beans restrict the declared transaction attribute below.
    	boolean isCMP20=false;
    	if(model instanceof EntityBeanModel)
    		isCMP20=((EntityBeanModel)model).isCMP20();
        for (int i=0; i<methodTable.length; i++) {
            MethodDesc md=methodTable[i];
            Method ejbMethod=md.getEjbMethod();
            // Made accessible so invokeEjbMethod and the timeout path can call non-public bean
            // methods by reflection.
            if (ejbMethod!=null)
                ejbMethod.setAccessible(true);
            // Lookup order: the interface method with its interface first, then the bean method
            // under ANY_INTF.
            MethodTran mt=model.findMethodTransaction(md.getMethod(), md.getIntf());
            if (mt==null && ejbMethod!=null) 
                mt=model.findMethodTransaction(ejbMethod, EJBMethod.ANY_INTF);
            // 事务属性: 0 NOT_SUPPORTED, 1 BEAN_MANAGED, 2 SUPPORTS, 3 REQUIRED, 4 REQUIRES_NEW, 5 MANDATORY, 6 NEVER
            int txAttr=3;
            // Session rules in order: non-business create and remove methods get 0 (NOT_SUPPORTED)
            // whatever is declared, bean-managed beans get 1, otherwise the declared attribute or
            // 3 (REQUIRED); for example an EJB 2.x home create gets 0 and a business method of a
            // bean-managed bean gets 1.
            if (isSession) {
                if (md.isBusinessInterface()==false && (md.isCreate() || md.isRemove()))
                    txAttr=0;
                else if (isBeanManagedTx)
                    txAttr=1;
                else if (mt!=null)
                    txAttr=mt.getTxAttr();
                else
                    txAttr=3;
            } else {
                // Entity and message-driven rules: finders always get REQUIRED; for CMP 2.0 a
                // declared attribute other than 3, 4 or 5, for example SUPPORTS (2), throws
                // EJBException and aborts init.
                if (md.isFind())
                    txAttr=3;
                else if(mt!=null){
                	txAttr=mt.getTxAttr();
                	if(isCMP20 && txAttr!=3 && txAttr!=4 && txAttr!=5)
                		throw new EJBException("For entity beans with EJB 2.0 container-managed persistence, " +
                        "only the Required, RequiresNew, or Mandatory transaction attributes should be used");
                }
                
                else
                    txAttr=3;
            }
            md.setTxAttr(txAttr);
            // An uncallable method gets no roles; a null or empty role list marks the method
            // unchecked.
            if (model.isMethodUncallable(md.getMethod(), md.getIntf())) {
                md.setUncallable();
            } else {    
                String[] roles=model.findMethodPermissions(md.getMethod(), md.getIntf());
                if (roles==null || roles.length==0)
                    md.setUnchecked(); // 未授权是指所有角色都可以访问
                else
                    md.setAllowedRoles(roles);
            }
            // Only stateful and singleton beans get lock type and access timeout, and only for
            // methods with a concurrency entry; other methods keep the MethodDesc defaults.
            if (isSession && !isStatelessSession) {
                // 对于有状态和单例会话bean，设置方法的并发锁类型和访问超时
                SessionBeanModel sbm=(SessionBeanModel)model;
                ConcurrentMethod cm = sbm.findConcurrentMethod(md.getMethod());
                if (cm!=null) {
                    if (cm.isReadLock())
                        md.setReadLock(true);
                    md.setTimeout(cm.getAccessTimeout());
                }
            }
        }
        // A failure converting permissions is logged and the method table is still used as filled
        // in.
        try {
            checker.convertMethodPermissions(methodTable);
        } catch (Exception e) {
            log.error("Unable to add EJB method permissions to JACC policy configuration");
        }
    }

    boolean checkMethodPermission(EJBInvocation ei) {
        return checker.checkMethodPermission(ei);
	}
	
	boolean checkRoleRefPermission(String role, Principal caller) {
		return checker.checkRoleRefPermission(role, caller);
	}
	
    /**
     * 初始化EJB注入的资源，包括注解的和DD中声明的注入。
     */
    private void setupEnv() throws Exception{
        // Any injection or binding failure is rethrown as ConfigurationException, which propagates
        // out of init.
        try {
            EnvContext env=model.getEnvContext();
            env.initializeInjections(model.getModule(), loader);
            env.initBind();
        } catch (Exception e) {
            throw new ConfigurationException(sm.get("INIT_ENV_FAILED"), e);
        }
    }
	
	/**
	 * 用于初始化本容器相关的拦截器
	 */
	private void setupInterceptors() {
        // Builds the final interceptor order into ics, which has one slot per interceptor returned
        // by the model.
        Interceptor[] allInterceptors=model.getInterceptors();
        Interceptor[] ics=new Interceptor[allInterceptors.length];
        String[] defaultInterceptorOrder=model.getDefaultInterceptorOrder();
        //如果在DD中排序了，那么默认的拦截器按照给定的排列
        if (defaultInterceptorOrder!=null) {
            int index = 0;
            // For each name in the deployment descriptor order, every interceptor of that class is
            // taken in turn and blanked so it is not placed twice.
            for(int i=0;i<defaultInterceptorOrder.length;i++)
                for(int j=0;j<allInterceptors.length;j++)
                    if (allInterceptors[j]!=null &&allInterceptors[j].getInterceptorClass().getName().equals(defaultInterceptorOrder[i])) {
                        ics[index]=allInterceptors[j];
                        index++;
                        allInterceptors[j]=null;
                    }
            // Interceptors not named in the order keep their original relative order after the
            // named ones; for order ["B","A"] and interceptors [A, X, B] the result is [B, A, X].
            for(int i=0;i<allInterceptors.length;i++)
                if (allInterceptors[i]!=null)
                    ics[index++]=allInterceptors[i];
            // The ordered result is copied back so the next two passes can move the bean class's
            // own interceptor to the end while keeping the others in place.
            System.arraycopy(ics, 0, allInterceptors, 0, ics.length);

            // ejb类自身的拦截器放在最后
            int index2 = 0;
            for(Interceptor ic : allInterceptors ){
                if(ic.getInterceptorClass()!=ejbClass) ics[index2++]=ic;
            }
            for(Interceptor ic : allInterceptors ){
                if(ic.getInterceptorClass()==ejbClass) ics[index2++]=ic;
            }
        } else {
            // 无序的时候，按照default、class、method、ejb类自身的顺序
            int index = 0;
            // Without an explicit order the sequence is default, class (excluding the bean class),
            // method, then the bean class's own interceptor.
            for(Interceptor ic: allInterceptors){//common interceptors
                if(ic.isDefaultLevel())
                    ics[index++] = ic;
            }
            for(Interceptor ic: allInterceptors){//class interceptors
                if(ic.isClassLevel() && ic.getInterceptorClass()!=ejbClass )
                    ics[index++] = ic;
            }
            for(Interceptor ic: allInterceptors){//method interceptor
                if(ic.isMethodLevel())
                    ics[index++] = ic;
            }
            for(Interceptor ic: allInterceptors){//class interceptor
                if(ic.isClassLevel() && ic.getInterceptorClass()==ejbClass)
                    ics[index++] = ic;
            }
        }
    
        // Every interceptor's environment references are merged into the bean's environment before
        // the list is published.
        for(Interceptor ic: ics)
            ic.transferEnvRefs(model.getEnvContext());
        this.interceptors=ics;
    }
	
	private boolean addEjb2Callbacks(Interceptor ic, Class ejbClass) throws Exception{
        // Callbacks are added directly to the class-level interceptor's list; an entity bean adds
        // none, so the method returns false and no interceptor is installed.
        List<Callback> callbacks=ic.getCallbacks();
        if (isStatelessSession || isMessageDriven) {
            // getMethod throws NoSuchMethodException if the public callback is absent, which
            // aborts init.
            Method createMethod=ejbClass.getMethod("ejbCreate");
            Method removeMethod=ejbClass.getMethod("ejbRemove");
            callbacks.add(new Callback(Callback.POST_CONSTRUCT, createMethod, true, true));
            callbacks.add(new Callback(Callback.PRE_DESTROY, removeMethod, true, true));
        } else if(isStatefulSession) {
            Method activateMethod=ejbClass.getMethod("ejbActivate");
            Method passivateMethod=ejbClass.getMethod("ejbPassivate");
            callbacks.add(new Callback(Callback.POST_ACTIVATE, activateMethod, true, true));
            callbacks.add(new Callback(Callback.PRE_PASSIVATE, passivateMethod, true, true));
        }

        return !callbacks.isEmpty();
    }
    
    
    /**
     * 为EJB组件上下文创建拦截器实例，并构造类级别和方法级别的回调链。
     * @param context EJB组件上下文
     * @throws Exception 构造拦截器使用的上下文出错时
     */
    void initializeInterceptors(Context context) throws Exception {
        // Interceptor instances are reused from the context when the cached array still matches
        // the interceptor count, so repeated calls for the same context keep the same instances.
        Object[] targets=context.interceptorTargets;
        RuntimeCallback[] cs=null;
        Map<Method,RuntimeCallback> im=null;
        if (interceptors!=null) {
            EnvContext env=model.getEnvContext();
            // There is one slot per callback type, AROUND_INVOKE included.
            // Each slot is a singly linked chain in interceptor order.
            cs=new RuntimeCallback[Callback.MAX_CALLBACKS];
            im=Utils.newMap();
            if (targets==null || targets.length!=interceptors.length)
                targets=new Object[interceptors.length];
            for (int i=0; i<interceptors.length; i++) {
                Interceptor ic=interceptors[i];
                Class icClass=ic.getInterceptorClass();
                Object obj;
                // The bean class slot always uses the bean instance and is never cached in
                // targets; other classes get a new instance with resources injected, cached for
                // later calls.
                if (targets[i]==null) { // null for first
                    if (icClass==this.ejbClass) {
                        obj=context.getEJB();
                    } else {
                        obj=icClass.newInstance();
                        env.injectResources(obj, context);
                        targets[i]=obj;
                    }
                } else
                    obj=targets[i];
                Iterator itr=ic.getCallbacks().iterator();
                while(itr.hasNext()) {
                    Callback cb=(Callback)itr.next();
                    //默认情形下，类级别的是不包括方法级别的回调（类型4为AROUND_INVOKE）
                    if (ic.isMethodLevel() && cb.type==Callback.AROUND_INVOKE)
                        continue;
                    RuntimeCallback rc=new RuntimeCallback(ic, cb, obj);
                    // Appends to the tail so each chain follows interceptor order: with [A, B]
                    // both defining POST_CONSTRUCT, the chain is A then B.
                    RuntimeCallback callback=cs[cb.type];
                    if (callback==null)
                        cs[cb.type]=rc;
                    else {
                        while(callback.next!=null)
                            callback=callback.next;
                        callback.next=rc;
                    }
                }
            }
            //设置方法级别的回调
            Collection methodInterceptors = model.getMethodInterceptors().values();
            Iterator miIter = methodInterceptors.iterator();
            while(miIter.hasNext()){
                InterceptedMethod im1 = (InterceptedMethod)miIter.next();
                boolean excluseDefault = im1.isExcludeDefaultInterceptors();
                boolean excluseClass = im1.isExcludeClassInterceptors();
                String[] order = im1.getInterceptorOrder();
                // Head node with null fields; the real chain starts at its next, which
                // invokeEjbMethod skips to.
                RuntimeCallback method = new RuntimeCallback(null,null,null);
                RuntimeCallback last = method;
                
                // Class-level AROUND_INVOKE nodes are copied, not shared. Each method chain needs
                // its own next pointers, separate from cs[AROUND_INVOKE]. The default and class
                // exclusion flags filter the copies.
                if(!(excluseClass && excluseDefault)){
					// The class-level AROUND_INVOKE chain is copied node by node and filtered:
					// with only default interceptors excluded, chain D, C, Bean becomes C, Bean;
					// excluding class interceptors also drops the bean class's own entry, which is
					// class level.
					RuntimeCallback classAroundInvoke = cs[Callback.AROUND_INVOKE];
					RuntimeCallback next = classAroundInvoke;
					while(next!=null){
						if((!excluseDefault || !next.interceptor.isDefaultLevel())
								&&(!excluseClass || !next.interceptor.isClassLevel())){
							RuntimeCallback rc = new RuntimeCallback(next.interceptor,next.callback,next.target);
							last.next=rc;
							last=rc;
						}
						next = next.next;
					}
                }
                // 然后就是指定的方法级别拦截器
                List<Interceptor> interceptors = Arrays.asList(im1.getInterceptors());
                Iterator icIter = interceptors.iterator();
                while(icIter.hasNext()){
                	Object obj = null;
                	Interceptor ic =(Interceptor)icIter.next();
                	//找对应的实例
                    for(Object target:targets){
                        if(target.getClass()==ic.getInterceptorClass()){
                            obj = target;
                            break;
                        }
                    }
                    if(obj != null){
                        Iterator itr = ic.getCallbacks().iterator();
                        while(itr.hasNext()) {
                            Callback cb=(Callback)itr.next();
                            // 只支持AROUND_INVOKE回调
                            if(cb.type == Callback.AROUND_INVOKE) {
                                RuntimeCallback rc = new RuntimeCallback(ic,cb, obj);
                                last.next=rc;
                                last=rc;
                            }
                        }
                    }
                }
                //排序
                if(order != null ){ //排序
                    // 检查是否最少有两个拦截器
                    if(method.next!=null && method.next.next!=null){
                        setInterceptorOrder(method, order);
                    }
                }
                // Keyed by the model's intercepted method; invokeEjbMethod looks the chain up by
                // the bean method.
                im.put(im1.getMethod(), method);
            }
        }
        // Results are written back even when there are no interceptors, leaving both callback
        // tables null in that case.
        context.interceptorTargets=targets;
        context.classLevelCallbacks=cs;
        context.methodLevelCallbacks=im;
    }
    
    /**
     * Reorders the nodes after the head by interceptor class name and relinks them: for chain [A,
     * B, C] and order ["C", "A"] the new chain is C, A, B; names with no node are skipped and
     * unnamed nodes keep their relative order at the end.
     */
    private void setInterceptorOrder(RuntimeCallback method, String[] order){  
        int size = 0;
        RuntimeCallback temp = method.next;
        // 计算拦截器的数量
        while(temp!=null){
            size++;
            temp = temp.next;
        }
        //将拦截器保存到Array中
        RuntimeCallback oldRcs[] = new RuntimeCallback[size];
        int index = 0;
        temp = method.next;
        while(temp!=null){
            oldRcs[index++] = temp;
            temp = temp.next;
        }
        //重新按照顺序进行设置
        RuntimeCallback newRcs[] = new RuntimeCallback[size];
        index = 0;
        for(int i=0;i<order.length;i++){
            for(int j=0;j<size;j++){
                if(oldRcs[j]!=null && oldRcs[j].interceptor.getInterceptorClass().getName().equals(order[i])){
                    newRcs[index++] = oldRcs[j];
                    oldRcs[j]=null;
                }
            }
        }
        for(int i=0;i<size;i++){
            if(oldRcs[i]!=null) newRcs[index++] = oldRcs[i];
        }

        //再重新连接起来
        temp = method;
        for(int i=0;i<size;i++){
        	temp.next = newRcs[i];
        	temp=temp.next;
        }
        // Terminates the rebuilt chain so a former successor cannot remain linked after the last
        // node.
        temp.next = null;
    }
    
    /**
     * 调用指定类型的生命周期回调，如PostConstruct、PreDestroy、PostActivate、PrePassivate。
     * 对于容器管理事务的会话bean（单例除外）和消息驱动bean，调用期间挂起当前事务。
     * @param context EJB的组件上下文
     * @param type 回调类型
     * @throws Exception 出错时抛出
     */

    void invokeCallbacks(Context context,int type) throws Exception {
        RuntimeCallback rc=null;
        // Without callback tables or a chain for this type nothing runs.
        if (context.classLevelCallbacks!=null) {
            rc=context.classLevelCallbacks[type];
            if (rc!=null) {
                TransactionManager tm=getTransactionManager();
                Transaction savedTx=null;
                // A container-managed session bean other than a singleton, or a message-driven
                // bean, runs its lifecycle callback outside the caller's active transaction;
                // singletons, entity beans and bean-managed beans run within it.
                if (((isSession && !isSingletonSession) || isMessageDriven) && !isBeanManagedTx && tm.getStatus()==Status.STATUS_ACTIVE)
                    savedTx=tm.suspend();
                try {
                    new LifeCycleInvocationContext(context.getEJB(), rc).proceed();
                } finally {
                    // The suspended transaction is resumed in finally, so it comes back even when
                    // a callback throws.
                    if (savedTx!=null)
                        tm.resume(savedTx);
                }
            }
        }
    }
    
    /**
     * EJB真正运行是生成的类中调用对应的方法，但是需要经过拦截器先截获,如果没有拦截器则直接调用Ejb方法
     * @param context EJB上下文
     * @param md 方法描述
     * @param args 参数列表
     * @return 返回调用的结果
     * @throws Exception 调用方法出错时
     */
    Object invokeEjbMethod(Context context,MethodDesc md,Object[] args) throws Exception {
        Method m=md.getEjbMethod();
        // A method descriptor with no bean method yields null without calling anything.
        if (m==null) 
            return null;
        RuntimeCallback rc=null; //该方法的方法级别回调链的头节点
        RuntimeCallback ic=null; //实际调用的第一个拦截器回调
        // A per-method chain takes precedence over the class-level AROUND_INVOKE chain; a method
        // that excludes all default and class interceptors and has none of its own has an entry
        // holding only the head, so it is invoked directly.
        if (context.methodLevelCallbacks!=null)
            rc=context.methodLevelCallbacks.get(m);
        if(rc!=null)
        	ic=rc.next;
        else if(context.classLevelCallbacks!=null)
        	ic=context.classLevelCallbacks[Callback.AROUND_INVOKE];
        if(ic!=null)
           return new BusinessInvocationContext(context.getEJB(), m, args, ic).proceed();
        else
           return m.invoke(context.getEJB(), args);
    }
    
    /**
     * 用于创建组件出来，这样可以被外部的容器所使用
     * @return 新创建出来的组件
     */
	public abstract Component createComponent() throws EJBException;
	
	/**
     * 通过一个存根或者传递的对象得到组件的对象。
     * @param obj 存根、本地对象等
     * @return 组件
     */
	public abstract Component getComponent(Object obj);
	
	final Servant createEJBObjectTie(Component component) {
        // No EJB 2.x remote object class means there is no remote object to expose.
        if (ejbObjectClass==null)
            return null;
        else {
            EJBObjectImpl eoi;
            try {
                eoi=(EJBObjectImpl)this.ejbObjectClass.newInstance();
                eoi.setComponent(component);
            } catch (Exception e) {
                // should not happen
                log.error(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
                // Any creation failure surfaces to the ORB as a CORBA INTERNAL system exception
                // after being logged.
                throw new INTERNAL();
            }
            return createTie(eoi, ejbObjectTieClass);
        }
    }

    final Servant createBusinessObjectTie(Component component) {
        // Returns null when the bean has no business remote interface.
        if (bizObjectClass==null)
            return null;
        else {
            EJBObjectAdapterImpl eoi;
            try {
                eoi=(EJBObjectAdapterImpl)this.bizObjectClass.newInstance();
                eoi.setComponent(component);
            } catch (Exception e) {
                // should not happen
                log.error(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
                throw new INTERNAL();
            }
            return createTie(eoi, bizObjectTieClass);
        }
    }
	
	final EJBLocalObjectImpl createEJBLocalObject(Component component) throws EJBException {
        // Returns null for beans without an EJB 2.x local interface; creation failures become
        // EJBException.
        if (ejbLocalObjectClass==null)
            return null;
        else {
            try {
                EJBLocalObjectImpl ejbLocalObject=(EJBLocalObjectImpl)this.ejbLocalObjectClass.newInstance();
                ejbLocalObject.setComponent(component);
                return ejbLocalObject;
            } catch (Exception e) {
                // should not happen
                throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
            }
        }
    }	
	
	final EJBLocalObjectProxy createBusinessLocalObject(Component component) throws EJBException {
        // Returns null for beans without a business local interface.
        if (bizLocalObjectClass==null)
            return null;
        else {
            try {
                EJBLocalObjectProxy ejbLocalObject=(EJBLocalObjectProxy)this.bizLocalObjectClass.newInstance();
                ejbLocalObject.setComponent(component);
                return ejbLocalObject;
            } catch (Exception e) {
                // should not happen
                throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
            }
        }
    }
	
	final Object createLocalBeanObject(Component component) throws EJBException{
	    if(localBeanClass==null)
	        return null;
	    try{
        	Object obj = this.localBeanClass.newInstance();
        	// The component is set through the suffixed setter found by reflection; any failure,
        	// including a missing setter, becomes EJBException.
        	Method m = localBeanClass.getMethod("setComponent" + LOCALBEAN_GEN_MEMBER_SUFFIX, new Class[]{Component.class});
            m.invoke(obj, new Object[]{component});
            return obj;
        } catch (Exception e) {
            // should not happen
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
        }
        
	}
	
	final Object createWebServiceBeanObject(Component component) throws EJBException{
        if(webServiceBeanClass==null)
            return null;
        try{
            Object obj = this.webServiceBeanClass.newInstance();
            // Same reflective setter convention as the no-interface view, applied to the web
            // service class.
            Method m = webServiceBeanClass.getMethod("setComponent" + LOCALBEAN_GEN_MEMBER_SUFFIX, new Class[]{Component.class});
            m.invoke(obj, new Object[]{component});
            return obj;
        } catch (Exception e) {
            // should not happen
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), e);
        }
        
    }

    Context getPooledContext() {
        Context ctx = null;
        // Pops the top of the stack under the lock; an empty pool returns null and the caller must
        // create a context.
        synchronized (poolMutex) {
            ctx = nextPooledEJB;
            if (ctx != null) {
                nextPooledEJB = ctx.next;
                // The popped context is unlinked so it carries no reference into the rest of the
                // pool.
                ctx.next = null;
                this.currentPoolSize--;
                assert(this.currentPoolSize>=0);
            }
        }
        return ctx;
    }

    /**
     * A context is reset and marked POOLED before it is pushed. When the pool is full, it is
     * destroyed after the lock is released.
     */
    void addPooledContext(Context ctx) {
        // A context is reset and marked POOLED only when there is room; with maxPoolSize 30 and 30
        // pooled, or with maxPoolSize 0, it is destroyed instead.
        synchronized (poolMutex) {
            if (currentPoolSize < maxPoolSize) {
                ctx.reset();
                ctx.state = Context.POOLED; // 池中状态
                ctx.next = nextPooledEJB;
                nextPooledEJB = ctx;
                currentPoolSize++;
                return;
            }
        }
        destroyPooledContext(ctx);
    }
    
    /**
     * Does nothing here; subclasses override it to release what a context holds.
     */
    protected void destroyPooledContext(Context ctx) {
    }

	/**
	 * 获得实例池中最大的Context数量
	 */
	public int getInstancePoolSize() {
        return maxPoolSize;
    }

	/**
	 * 设置实例池中最大的Context数量，超过的则不回收
	 * @param size 重新设置的值
	 */
	public void setInstancePoolSize(int size) {
        // A negative size falls back to 30; shrinking evicts nothing, so pooled contexts above the
        // new limit stay until popped or reset while new additions are refused.
        if (size < 0)
            size = DEFAULT_INSTANCE_POOL_SIZE;
        synchronized (poolMutex) {
            maxPoolSize = size;
        }
    }

	/**
	 * 返回缓冲池中的Context数量
	 */
	public int getPooledInstanceCount() {
        // Read without the lock, so the count may trail concurrent pushes and pops.
        return currentPoolSize;
    }

	/**
	 * 重置该容器，移除所有缓冲中的ejb
	 */
	public void resetInstancePool() {
        // Unlike addPooledContext, each context is destroyed while poolMutex is held, then the
        // count is zeroed.
        synchronized (poolMutex) {
            while (nextPooledEJB != null) {
                Context ctx = nextPooledEJB;
                nextPooledEJB = ctx.next;
                destroyPooledContext(ctx);
            }
            currentPoolSize = 0;
        }
    }
	
	/**
	 * 检查是否允许进行指定的访问。
	 * @param interfaceType 接口的类型
	 * @param type 访问的类型
	 */
	public abstract void checkAccess(int interfaceType, int type);

	/**
	 * 通过传递的EJB调用获得上下文
	 * @param ic EJB调用
	 * @return EJB上下文
	 * @throws Exception 获得EJB上下文出错时
	 */
	abstract Context getContext(EJBInvocation ic) throws Exception;
	
	/**
	 * 通过传递的EJB调用创建上下文
	 * @param ic EJB调用
	 * @return EJB上下文
	 * @throws Exception 创建EJB上下文时
	 */
	abstract Context createContext(EJBInvocation ic) throws Exception;
	
	/**
	 * 释放该调用的上下文
	 * @param ic EJB调用
	 */
	abstract void releaseContext(EJBInvocation ic);
	
	/**
	 * No-op hooks for subclasses that act after create or on remove.
	 */
	void postCreateEJB(EJBInvocation ic, Object pk) throws CreateException,EJBException {
    }
    void removeEJB(EJBInvocation ic, Throwable ex) throws Exception {
    }
    
    /**
     * 丢弃一个EJB，抛弃这一组件
     * @param ctx EJB组件上下文
     */
	abstract void discardEJB(Context ctx);
	
	void destroyEJB(Context ctx) {
       // An active transaction is marked rollback-only before the context is discarded; any
       // failure in doing so is ignored so discardEJB still runs.
       try {
           Transaction tx = ctx.currentTx;
           if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE)
               tx.setRollbackOnly();
       } catch (Throwable t) {
           // NO OP
       }
       discardEJB(ctx);
    }

    private Class loadTieClass(Class type) throws ClassNotFoundException {
        // Tie class name is derived from the remote type's name.
        String tieName = Util.tieName(type.getName());
        try {
            return loader.loadClass(tieName);
        } catch (ClassNotFoundException e) {
            // generate the Tie and add to class loader
            byte[] bytecode = StubGenerator.generateTie(type, tieName);
            if (bytecode == null)
                throw e; // original exception
            else
                return loader.addClass(tieName, bytecode, type.getProtectionDomain());
        }
    }

    Servant createTie(Remote servant, Class tieClass) {
        // Only remote beans create Ties; the assert checks this only when assertions are enabled.
        assert model.isRemote();
        Tie tie;
        try {
            tie = (Tie)tieClass.newInstance();
            // The Tie forwards incoming CORBA requests to the given home or object implementation.
            tie.setTarget(servant);
        } catch (Exception e) {
            log.error("Unable to create tie." , e);
            throw new INTERNAL();
        }
        return (Servant)tie;
    }
    
    Object createStub(Servant servant, byte[] oid) throws RemoteException {
        assert model.isRemote();
        try {
            // The repository id is the first interface the servant reports, and the reference is
            // created with the given object id so requests on it come back through this servant
            // locator.
            String repositoryId = servant._all_interfaces(null, null)[0];
            return childPOA.create_reference_with_id(oid, repositoryId);
        } catch (org.omg.CORBA.SystemException e) {
            // CORBA system exceptions are mapped to their RMI equivalents; anything else becomes a
            // RemoteException.
            throw javax.rmi.CORBA.Util.mapSystemException(e);
        } catch (Exception e) {
            throw new RemoteException("Unable to create remote object stub." , e);
        }
    }

    public static boolean isHomeOID(byte[] oid) {
        return Arrays.equals(oid, HOME_OID);
    }
    
    Servant getEJBObjectTie(byte[] oid) {
        // Default for containers without per-object Ties: any non-home object id is reported as
        // not existing.
        throw new OBJECT_NOT_EXIST();
    }

    @Override
    public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookieHolder)
            throws ForwardRequest {
        // Saves the thread's context loader into the cookie and installs the module loader for the
        // call; under a security manager the swap runs inside doPrivileged.
        final Thread currentThread = Thread.currentThread();
        if (System.getSecurityManager() == null) {
            cookieHolder.value = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(loader);
        } else {
            final CookieHolder cookie = cookieHolder;
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    cookie.value = currentThread.getContextClassLoader();
                    currentThread.setContextClassLoader(getClassLoader());
                    return null;
                }
            });
        }
        // Requests on the home id get the home Tie; all other ids are resolved by getEJBObjectTie.
        if (isHomeOID(oid))
            return ejbHomeTie;
        else
            return getEJBObjectTie(oid);
    }

    @Override
    public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
        // Restores the loader saved by preinvoke; the cookie must be the ClassLoader that
        // preinvoke stored.
        if (System.getSecurityManager() == null) {
            Thread.currentThread().setContextClassLoader((ClassLoader)cookie);
        } else {
            final Object obj = cookie;
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    Thread.currentThread().setContextClassLoader((ClassLoader)obj);
                    return null;
                }
            });
        }
    }

    /**
     * Returns true if this EJB is cluster aware.
     */
    public boolean isClusterAware(){
        return this.clusterAware;
    }

    /**
     * Returns a load balancing policy for EJB Home.
     */
    public LoadBalancePolicyValue getHomeLoadBalancePolicy(){
        return this.homeLoadBalancePolicy;
    }

    /**
     * Returns a load balancing policy for EJB Object.
     */
    public LoadBalancePolicyValue getObjectLoadBalancePolicy(){
        return this.objectLoadBalancePolicy;
    }

    /**
     * Returns the current cluster view id.
     */
    public long getCurrentViewId(){
        return this.manager.getCurrentViewId();
    }

    /**
     * Returns the cluster node in this server.
     */
    public ClusterNode getLocalClusterNode(){
        return this.manager.getLocalClusterNode(this);
    }

    /**
     * Returns a list of EJB cluster nodes.
     */
    public ClusterNode[] getClusterNodeList(){
        return this.manager.getClusterNodeList(this);
    }

    /**
     * Returns the number of EJB cluster nodes.
     */
    public int getClusterNodeCount(){
        return this.manager.getClusterNodeCount(this);
    }

    public final int getTransactionTimeout() {
        return transactionTimeout;
    }

    /**
     * Set transaction timeout.
     * @param timeout in second
     */
    public final void setTransactionTimeout(int timeout) {
        // Value in seconds, read by preInvokeNewTx for each new transaction; 0 or less keeps the
        // manager's default.
        this.transactionTimeout = timeout;
    }
    
    /**
     * 根据方法的事务属性，在EJB方法调用前建立事务环境。
     */
    final void preInvokeTx(EJBInvocation ic) throws Exception {
        TransactionManager tm=getTransactionManager();
        // Status of the calling thread's transaction, that is, whether the client brought one.
        int status=tm.getStatus();
        int txAttr=ic.method.getTxAttr();
        Transaction origTx = null;
        // The context may be null, for example for home calls, in which case there is no previous
        // transaction to check.
        if (ic.context!=null)
            origTx = ic.context.currentTx;
        switch (txAttr) {
            case 0: // NOT_SUPPORTED
                // NOT_SUPPORTED: the client's transaction is suspended and kept in ic.clientTx so
                // postInvokeTx can resume it.
                checkTx(origTx, null);
                if (status != Status.STATUS_NO_TRANSACTION) {
                    ic.clientTx = tm.suspend();
                }
                preInvokeNoTx(ic);
                break;

            case 1: // BEAN_MANAGED
                // 挂起客户端事务，有状态会话bean恢复其尚未结束的事务
                assert isSession || isMessageDriven;
                // Bean-managed: the client's transaction is always suspended; a stateful bean then
                // resumes the transaction it left open in an earlier call and re-enlists its
                // resources.
                if (status != Status.STATUS_NO_TRANSACTION) {
                    ic.clientTx = tm.suspend();
                }
                if (!isStatelessSession && !isSingletonSession && !isMessageDriven && origTx != null &&
                        origTx.getStatus() == Status.STATUS_ACTIVE) {
                    tm.resume(origTx);
                    InvocationContext.enlistResources();
                }
                break;
            case 2: // SUPPORTS
                if (status != Status.STATUS_NO_TRANSACTION) {
                    // SUPPORTS joins the client's transaction when there is one and otherwise runs
                    // without any.
                    preInvokeClientTx(ic);
                } else {
                    checkTx(origTx, null);
                    preInvokeNoTx(ic);
                }
                break;
            case 3: // REQUIRED
                // REQUIRED joins the client's transaction or begins a new one; clientTx is cleared
                // so postInvokeTx has nothing to resume.
                if (status != Status.STATUS_NO_TRANSACTION) {
                    preInvokeClientTx(ic);
                } else {
                    checkTx(origTx, null);
                    ic.clientTx = null;
                    preInvokeNewTx(ic);
                }
                break;
            case 4: // REQUIRES_NEW
                // REQUIRES_NEW always begins its own transaction after suspending any client
                // transaction.
                checkTx(origTx, null);
                if (status != Status.STATUS_NO_TRANSACTION) {
                    ic.clientTx = tm.suspend();
                }
                preInvokeNewTx(ic);
                break;
            case 5: // MANDATORY
                // MANDATORY needs a client transaction and fails with TRANSACTION_REQUIRED without
                // one.
                if (status != Status.STATUS_NO_TRANSACTION) {
                    preInvokeClientTx(ic);
                } else {
                    throw new ContainerException.TRANSACTION_REQUIRED(sm.get("TX_REQUIRED"));
                }
                break;
            case 6: // NEVER
                // NEVER fails when the client brings a transaction and otherwise runs without one.
                if (status != Status.STATUS_NO_TRANSACTION) {
                    throw new ContainerException(sm.get("TX_NEVER"));
                } else {
                    checkTx(origTx, null);
                    preInvokeNoTx(ic);
                }
                break;
            default:
                assert false;
                throw new EJBException("Unrecognized transaction attribute");
        }
        // Reached only when no case threw; postInvokeTx completes transactions only when this flag
        // is set.
        ic.tx_inited = true;
    }
    
    private void checkTx(Transaction tx,Transaction clientTx) throws Exception{
        // Stateless, singleton, message-driven and read-only beans skip the check; otherwise an
        // active context transaction must equal clientTx, so a stateful bean in active T1 called
        // with T2, or with no client transaction, fails while a call in T1 passes.
        if (isStatelessSession || isSingletonSession || isMessageDriven || isReadOnly)
            return;
        else{
            if (tx!=null && tx.getStatus()==Status.STATUS_ACTIVE && (clientTx==null || clientTx.equals(tx))==false)
                // 组件已关联另一个活动的事务
                throw new EJBException(sm.get("TX_ALREADY_EXIST"));
        }
    }

    private void preInvokeClientTx(EJBInvocation ic) throws Exception {
        TransactionManager tm = getTransactionManager();
        Context ctx = ic.context;
        Transaction ctxTx = ctx.currentTx;
        Transaction clientTx=null;
        int status = tm.getStatus();
        // A client transaction that is rolled back or rolling back is rejected before the bean is
        // touched.
        if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK) {
            throw new ContainerException.ROLLEDBACK(sm.get("TX_ROLLEDBACK"));
        } else {
            try {
                clientTx = tm.getTransaction();
            } catch (javax.transaction.SystemException e) {
                throw new ContainerException(e);
            }
            //使用Client的事物逻辑
            ic.currentTx = clientTx;
            ic.clientTx = clientTx;
            checkTx(ctxTx,clientTx);
            InvocationContext.enlistResources();
            // The first time a stateful or entity context joins a client transaction it is
            // registered with txTable and afterBegin runs; later calls in the same transaction see
            // ctxTx set and skip this.
            if (!isStatelessSession && !isSingletonSession && !isMessageDriven && !isReadOnly && !ic.method.isHome() && ctxTx == null ) {
                //无状态bean、单例bean、消息驱动bean不需要激活的过程。
                ic.tx_inited=true;
                txTable.addEJBSync(clientTx, ctx);
                ctx.currentTx=clientTx;
                afterBegin(ic);
            }
        }
    }

    private void preInvokeNewTx(EJBInvocation ic) throws Exception {
        TransactionManager tm = getTransactionManager();
        // The timeout is set on the manager before begin so the new transaction picks it up.
        if (transactionTimeout>0)
            tm.setTransactionTimeout(transactionTimeout);
        tm.begin();
        //资源也需要链接
        InvocationContext.enlistResources();
        Transaction ctxTx = tm.getTransaction();
        ic.currentTx=ctxTx;
        ic.tx_inited=true;
        // Bean kinds with per-client state, and only for non-home methods, get the new transaction
        // registered on their context and afterBegin called.
        if (!isStatelessSession && !isSingletonSession && !isMessageDriven && !isReadOnly && !ic.method.isHome() ) {
            txTable.addEJBSync(ctxTx,ic.context);
            ic.context.currentTx=ctxTx;
            afterBegin(ic);
        }
    }
    
    /**
     * EJB方法调用后的工作。
     */
    final Throwable postInvokeTx(EJBInvocation ic,Throwable ex) {
        // Three stages: classify the exception into rollback and discard, complete or mark the
        // transaction, then convert the exception for the caller.
        boolean discard=false,rollback=false;
        if (ex!=null) {
            // Failures raised before the bean ran arrive wrapped; a system failure there both
            // rolls back and discards.
            if(ex instanceof PreInvokeException) {
                PreInvokeException pex = (PreInvokeException)ex;
                ex = pex.getNested();
                if (pex.isSystemFailure()) {
                    rollback = true;
                    discard = true;
                    ic.singletonInitFailed = true;
                }
            }
           
            // A declared application exception decides rollback by its rollback attribute and
            // never discards; one that does not roll back also clears singletonInitFailed.
            Boolean c = model.getModule().isApplicationException(ex.getClass());
            //声明为应用异常的，由其rollback属性决定是否回滚事务
            if (c != null) {
            	rollback = c;
            	if(!c) ic.singletonInitFailed = false;
            } else if ((ex instanceof Error) || (ex instanceof RemoteException) || (ex instanceof javax.transaction.SystemException)) {
                rollback = true;
                discard = true;
                ic.singletonInitFailed = true;
            } else if ((ex instanceof RuntimeException)) {
                rollback = true;
                discard = true;
                ic.singletonInitFailed = true;

                if (ex instanceof NoSuchEntityException || ex instanceof ContainerException.NO_SUCH_OBJECT) {
                    discard = true;
                    rollback = false;
                } else if (ic.method!=null) {
                    // 方法声明中抛出的运行时异常不作为系统异常处理
                    Method m = ic.method.getMethod();
                    if (m != null) {
                        for (Class exClass: m.getExceptionTypes()) {
                            if (exClass != java.lang.Exception.class && exClass.isInstance(ex)) {
                                discard = false;
                                rollback = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        boolean markRollbackOnly = false;

        TransactionManager tm = getTransactionManager();
        Transaction clientTx = ic.clientTx;
        Transaction ctxTx = ic.currentTx;
        Context ctx = ic.context;
        
        // Nothing is completed when preInvokeTx never finished setting up the transaction.
        if (ic.tx_inited) {
            try {
                // Bean-managed: stateless, singleton and message-driven beans may not leave a
                // transaction open, so an open one is rolled back and, unless it was already a
                // system failure, replaced with an EJBException, and the instance is discarded.
                if (isBeanManagedTx) {
                    // bean自身管理事物
                    Transaction tx = tm.getTransaction();
                    if (isStatelessSession || isSingletonSession || isMessageDriven) {
                        if (tx!=null) {
                            InvocationContext.delistResources(XAResource.TMFAIL);
                            tm.rollback();
                            if (!discard)
                                //不是系统异常，但有事务未结束
                                ex=new EJBException(sm.get("INCOMPLETE_TX"));
                            discard = true;
                        }
                    } else {
                        // A stateful bean-managed bean keeps an unfinished transaction by
                        // suspending it onto its context for the next call, unless a system
                        // failure rolls it back.
                        if (tx==null) {
                            ctx.currentTx=null;
                        } else if (rollback) {
                            InvocationContext.delistResources(XAResource.TMFAIL);
                            tm.rollback();
                            ctx.currentTx=null;
                        } else {
                            InvocationContext.delistResources(XAResource.TMSUSPEND);
                            tm.suspend();
                            ctx.currentTx=tx;
                        }
                    }
                } else {
                    if (ctxTx == null) {
                        // No transaction was involved; the no-transaction hook runs unless the
                        // context is being discarded.
                        if (!discard)
                            postInvokeNoTx(ic);
                    } else {
                        // The client owns the transaction: resources are delisted and a system
                        // failure only marks it rollback-only, leaving completion to the client.
                        if (ctxTx == clientTx) {
                            //使用的是客户端的事物，只设置回滚标记
                            InvocationContext.delistResources(XAResource.TMSUCCESS);
                            if (rollback) {
                                ctxTx.setRollbackOnly();
                                markRollbackOnly = true;
                            }
                        } else {
                            //ctxTx!=clientTx，这个事物是本次调用创建的，由这里结束。
                            if (rollback) {
                                ic.singletonInitFailed = true;
                                InvocationContext.delistResources(XAResource.TMFAIL);
                                tm.rollback();
                            } else if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                                //事物已被标记为回滚，一定回滚这个事物。
                                ic.singletonInitFailed = true;
                                InvocationContext.delistResources(XAResource.TMSUCCESS);
                                tm.rollback();
                            } else {
                                InvocationContext.delistResources(XAResource.TMSUCCESS);
                                try {
                                    tm.commit();
                                } catch (RollbackException e) {
                                    ic.singletonInitFailed = true;
                                    // A commit that rolls back becomes the result only if nothing
                                    // else was thrown: TRANSACTION_ROLLEDBACK for remote calls,
                                    // EJBTransactionRolledbackException for local business calls,
                                    // TransactionRolledbackLocalException for local EJB 2.x calls.
                                    if (ex == null) {
                                        if (!ic.isLocal)
                                            ex = new TRANSACTION_ROLLEDBACK(e.getMessage());
                                        else if (ic.method != null && ic.method.isBusinessInterface())
                                            ex = new EJBTransactionRolledbackException(e.getMessage(), e);
                                        else
                                            ex = new TransactionRolledbackLocalException(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while completing becomes the result when there was none and forces
                // discard.
                if (ex==null)
                    ex=e;
                discard = true;
                ic.singletonInitFailed = true;
            }
        }

        // Singletons are never discarded here; other beans lose the failed context.
        if (discard && ctx!=null &&  !isSingletonSession ) {
            // 销毁这个组件，单例会话bean除外
            discardEJB(ctx);
        }
        //一般情况下，不在事物内部调用的时候，clienttx为空，不会走到这里
        if (clientTx != null && clientTx != ctxTx) {
            try {
                // 恢复调用前挂起的客户端事物
                tm.resume(clientTx);
            } catch (InvalidTransactionException e) {
                log.error("Resume transaction failed", e);
            } catch (javax.transaction.SystemException e) {
                log.error("Resume transaction failed", e);
            }
        }
        if (ex==null)
            return null;
        
        boolean isAppEx = false;
        boolean isBusiness = ic.method != null && ic.method.isBusinessInterface();
        // Missing-entity errors become NoSuchEJBException for local business calls,
        // NoSuchObjectLocalException for other local calls and OBJECT_NOT_EXIST for remote ones;
        // isAppEx only suppresses the error log below.
        if (ex instanceof NoSuchEntityException) {
            NoSuchEntityException nsex = (NoSuchEntityException)ex;
            if (ic.isLocal) {
                if(isBusiness){
                    ex = new NoSuchEJBException(nsex.getMessage(),nsex);
                }
                else{
                    ex = new javax.ejb.NoSuchObjectLocalException(nsex.getMessage(),nsex);
                }
            } else {
                ex = new OBJECT_NOT_EXIST(nsex.getMessage());
                ex.initCause(nsex);
            }
            isAppEx = true;
        } else if (ex instanceof ContainerException) {
            ContainerException cex = (ContainerException)ex;
            ex = cex.getClientException(ic.isLocal, isBusiness);
            isAppEx = true;
        } else if (ex instanceof javax.ejb.TransactionRolledbackLocalException) {
            isAppEx = true;
        } else if (ex instanceof TransactionRolledbackException) {
            isAppEx = true;
        }
        
        // Without discard the exception goes back as converted above, so application exceptions
        // reach the caller unwrapped.
        if (discard == false)
            return ex; // 先前ex作为return的值
        
        if (isAppEx == false)
            log.error(ex.toString(), ex);
        
        // The client's transaction was marked rollback-only, so local callers get a rolled-back
        // exception wrapping the cause and remote callers a TRANSACTION_ROLLEDBACK without it.
        if (markRollbackOnly) {
            // 设置事物失败了。
            if (ic.isLocal) {
                if(isBusiness){
                    if(ex instanceof Exception) ex= new javax.ejb.EJBTransactionRolledbackException(SystemFailureMsg, (Exception)ex);
                    else{
                        EJBException rex = new javax.ejb.EJBTransactionRolledbackException(SystemFailureMsg);
                        rex.initCause(ex);
                        ex = rex;
                    }
                }
                else{
                    if(ex instanceof Exception) ex = new javax.ejb.TransactionRolledbackLocalException(SystemFailureMsg, (Exception)ex);
                    else{
                        EJBException rex = new javax.ejb.TransactionRolledbackLocalException(SystemFailureMsg);
                        rex.initCause(ex);
                        ex = rex;
                    }
                }
                return ex;
            } else {
                return new TRANSACTION_ROLLEDBACK(SystemFailureMsg);
            }
        } else {
            // Otherwise local callers always receive an EJBException and remote callers a CORBA
            // system exception or RemoteException, wrapping the cause when needed.
            if (ic.isLocal) {
                if(ex instanceof EJBException)
                    return ex;
                else if (ex instanceof Exception)
                    return new EJBException(SystemFailureMsg, (Exception)ex);
                else {
                    EJBException eex = new EJBException(SystemFailureMsg);
                    eex.initCause(ex);
                    return eex;
                }
            } else {
                if (ex instanceof SystemException)
                    return ex;
                else if (ex instanceof RemoteException)
                    return ex;
                else {
                    RemoteException re=new RemoteException(SystemFailureMsg);
                    re.detail=ex;
                    return re;
                }
            }
        }
	}    



    // 无事务调用前后的处理，由子类覆盖
    void preInvokeNoTx(EJBInvocation ic) {}
    /**
     * postInvokeNoTx runs only for container-managed calls that ended with no context transaction
     * and no discard.
     */
    void postInvokeNoTx(EJBInvocation ic) {}
    /**
     * Called right after a stateful or entity context has been registered with a transaction it
     * joined or began.
     */
    abstract void afterBegin(EJBInvocation ic);
    abstract void beforeCompletion(Context ctx);
    abstract void afterCompletion(Context ctx,int status);

    
    // used by ejb-timer service

    public boolean isTimedObject() {
        //3.x no need to implement interface
        return javax.ejb.TimedObject.class.isAssignableFrom(ejbClass) || model.getTimeoutMethod()!=null;
    }

    /**
     * Runs one timer callback through the component's preInvoke and postInvoke, calling ejbTimeout
     * for TimedObject beans and otherwise the timeout method by reflection with the target
     * exception unwrapped; returns true when an exception remains after postInvoke or a
     * container-managed transaction ended up marked rollback-only.
     */
    public boolean callEjbTimeout(Object obj, Timer timer) {
        MethodDesc md = getEjbTimeoutMethod();
        Component txComp = getComponent(obj);
        Throwable ex = null;
        boolean needDiscard = false;
        try {
            Context ctx = txComp.preInvoke(md);
            Object realObj = ctx.getEJB();
            if (realObj instanceof TimedObject) {
                ((TimedObject)realObj).ejbTimeout(timer);
            }else{
                try {//通过@Timeout或者DD timeout中指定的方法
                    Method m = md.getMethod();
                    m.invoke(realObj, new Object[]{timer});
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            if (!isBeanManagedTx) {
                int status = getTransactionManager().getStatus();
                needDiscard = (status == Status.STATUS_MARKED_ROLLBACK);
            }
        } catch (Throwable t) {
            ex = t;
        } finally {
            ex = txComp.postInvoke(ex);
        }
        return needDiscard || (ex != null);
    }
    protected MethodDesc getEjbTimeoutMethod() {
        // Built once: ejbTimeout(Timer) for TimedObject beans, otherwise the model's timeout
        // method, failing with EJBException if neither exists; the attribute is 1 for bean-managed
        // beans, else the declared one, else 4 (REQUIRES_NEW), and the method is unchecked so no
        // caller identity is needed.
        if (ejbTimeoutMethod == null) {
            Method m = null;
            if (javax.ejb.TimedObject.class.isAssignableFrom(ejbClass)) {
                try {
                    m = ejbClass.getMethod("ejbTimeout", new Class[]{Timer.class});
                } catch (Exception e) {
                    //ignore
                }
            }else{//@Timeout and DD timeout
                m = model.getTimeoutMethod();
            }
            if (m == null)
                throw new EJBException("The EJB class must have a Timeout method or implement javax.ejb.TimedObject.");
            int txAttr = -1;
            if (isBeanManagedTx) {
                txAttr = 1; // BEAN_MANAGED
            }else{
                MethodTran mt = model.findMethodTransaction(m, EJBMethod.ANY_INTF);
                if (mt != null) {
                    txAttr = mt.getTxAttr();
                } else {
                    txAttr = 4; // REQUIRES_NEW
                }
            }
            MethodDesc md = new MethodDesc(m, m, MethodDesc.LOCAL | MethodDesc.TIMEOUT);
            md.setTxAttr(txAttr);
            //Make the timeout method always unchecked, so we needn't to identify the current user when doing timeout method
            md.setUnchecked();
            ejbTimeoutMethod = md;
        }
        return ejbTimeoutMethod;
    }


    /**
	 * 检查时，该方法是否重入
	 */
    boolean isLocalCallBack(EJBInvocation ic, Context ctx) {
        // With reentrancy disabled only internal methods can count as callbacks; otherwise the
        // invocation chain is walked upward, so A calling B which calls back into A's same context
        // finds A's earlier invocation and returns true.
        if (!enableLocalCallbackReentrant && ic.method!=null && !ic.method.isInternal())
            return false;
        Invocation ancestor = ic.getPrevious();
        while (ancestor!=null) {
            if (ancestor instanceof EJBInvocation && ((EJBInvocation)ancestor).context==ctx)
                return true;
            ancestor=ancestor.getPrevious();
        }
        return false;
    }

    /**
	 * 将对象值序列化为字节码。
	 * @param obj 待序列化的对象
	 * @return 返回序列化后的值
	 * @throws IOException 序列化错误
	 */
	public final byte[] serializeObject(Object obj) throws IOException {
      // Uses the EJB-specific object stream; closing it flushes pending bytes before the buffer is
      // read.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ObjectOutputStream out = new EJBObjectOutputStream(buffer);
      out.writeObject(obj);
      out.close();
      return buffer.toByteArray();
    }
	
	/**
	 * 使用该容器的类加载器将字节码反序列化为对象。
	 * @param data 待反序列化的字节码
	 * @return 返回对象
	 * @throws IOException 反序列化出错
	 * @throws ClassNotFoundException 装载序列化的类型失败
	 */
    public final Object deserializeObject(final byte[] data) throws IOException, ClassNotFoundException {
        // Whole-array form, delegating with offset 0 and the full length.
        return deserializeObject(data, 0, data.length);
    }
    
    /**
     * 将数据字节码反序列化为对象
     * @param data 字节码
     * @param offset 偏移量
     * @param length 长度
     * @return 返回反序列化后的值
     * @throws IOException 反序列化错误
     * @throws ClassNotFoundException 找不到装载类型
     */
    public final Object deserializeObject(final byte[] data, final int offset, final int length) throws IOException, ClassNotFoundException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data, offset, length);
        ClassLoader loader = getClassLoader();
        // Classes in the stream are resolved through this container's module loader rather than
        // the caller's.
        ObjectInputStream in = new EJBObjectInputStream(buffer, loader);
        return in.readObject();
    }
}
