/*
 * Checks an EJB model against the EJB rules for its bean class, client interfaces and primary key,
 * and builds a method table for each client view for subclasses to use. verify sets the bean-kind
 * flags and loads the primary key class first. It then visits each declared view: remote business,
 * local business and local bean for session beans, then remote home and local home. Each init
 * method resets the shared view fields and rebuilds methodTable and methodFieldNames, and the
 * matching check runs on that table before the next view overwrites it. Each MethodDesc pairs a
 * client-visible method with the bean method getEjbMethod finds for it, or null. Problems go to
 * env.error or env.warning, and the bean class and primary key class are checked last.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.Annotations;
import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.RemoveMethod;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.container.EJBLocalObjectProxy;
import com.fensalor.ejb.container.EJBObjectAdapter;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Init;
import javax.ejb.SessionBean;

/**
 * Its fields are shared per-view state: only the values left by the most recent init method are
 * current, so a subclass must read them right after the init it cares about.
 */
abstract class EJBValidator extends EJBGenerator {
	/**
	 * Set once by verify. For an entity only isEntity is true; for a session bean the three
	 * session flags copy the SessionBeanModel answers.
	 */
	protected boolean isEntity;
	protected boolean isStatelessSession;
	protected boolean isStatefulSession;
	protected boolean isSingletonSession;
        
        /*
         * The bean implementation class.
         */
	protected Class ejbClass;
        
        /*
         * The primary key class for Entity EJB 
         */
	protected Class primKeyClass;
	
        /*
         * If this EJB support EJB 3.0  business view, this field set to true.
         */
        protected boolean isEjb3View;
        
        /*
         * If the current client view is a local view, this field set to true. 
         */
        protected boolean isLocal;
        
        /*
         * If this EJB is a local bean business view, this field set to true. 
         */        
        protected boolean isLocalBean;
        
        /*
         * If this bean is a WebService bean, this field set to true. 
         */        
        protected boolean isWebServiceBean;
        
        /*
         * The base home interface, EJBHome or EJBLocalHome. For a business 
         * interface view, this field set to null.
         */
        protected Class baseHomeClass;
        
        /*
         * The home interface class. For a business interface view, this 
         * field set to null.
         */
	protected Class homeClass;
        
        /*
         * The base component class. For a business interface view, this field 
         * set to EJBObjectAdapter or EJBLocalObjectProxy, else to EJBObject 
         * or EJBLocalObject.
         */
	protected Class baseCompClass;
        
        /*
         * The remote or local component interface of an EJB 2.x client view. 
         * For a business interface view, this field set to null.
         */
	protected Class compClass;     
	
	/**
	 * Implementation name the model gives for the current view, such as getRemoteObjectImpl or
	 * getLocalBeanImpl. It is assigned just before each table is built.
	 */
	protected String methodTableDeclaringClass;
        
        /*
         * The method descriptions of the current client view.
         */
	protected MethodDesc[] methodTable;
        
        /*
         * The length of the methodFieldNames is equal with the methodTable, 
         * this field contains the method name, when generate the member 
         * methodName, the methodTable attach the method index. The format 
         * of methodFieldName is defined as following: 
         * "$method_"+methodTable[index].getName()+"_" + index
         */
	protected String[] methodFieldNames;
	
	/**
	 * Set only for entity models whose EntityBeanModel reports CMP. isCMP20 then decides whether
	 * checkEJBClass demands an abstract bean class and checks its abstract methods against schema.
	 */
	protected boolean isCMP;
	protected boolean isCMP20;
        
        /*
         * The AbstractSchema of a CMP entity bean. The AbstractSchema contains 
         * the CMPFields and CMRFields for the EJB.
         */
	protected AbstractSchema schema;


	/**
	 * Only passes env and model on; every field stays at its default until verify runs.
	 */
	EJBValidator(Environment env, EJBModel model) {
		super(env, model);
	}

	/**
	 * The order matters. The kind flags and primKeyClass are read by initMethodTable, getEjbMethod
	 * and checkInterfaceMethods, so they are set first. Each view's table is checked immediately
	 * because the next init discards it.
	 */
	@Override
	void verify() {
		ejbClass = model.getEjbClass();
                if(model.isEntity()) {
                    EntityBeanModel ebm = (EntityBeanModel)model;
                    isEntity = true;
                    isStatelessSession = false;
                    isStatefulSession = false;
                    isSingletonSession = false;
                    String str = ebm.getPrimaryKeyClass();
                    try {
                            // On failure the error is reported and primKeyClass stays null.
                            // checkPrimaryKeyClass is then skipped, and checkEJBMethod receives
                            // null as the return type, which disables its return-type check.
                            primKeyClass = env.loadClass(str);
                    } catch (ClassNotFoundException e) {
                            env.error(sm.get("CLASS_NOT_FOUND", str));
                    }
                    if (ebm.isCMP()) {
                            isCMP = true;
                            isCMP20 = ebm.isCMP20();
                            schema = ebm.getAbstractSchema();
                            // Only enforced when assertions are enabled; the CMP 2.0 checks in
                            // checkEJBClass read schema without a null test.
                            assert (schema != null);
                    }
                }
                else if(model.isSession()){
                    SessionBeanModel sbm = (SessionBeanModel)model;
                    isEntity = false;
                    isStatelessSession = sbm.isStateless();
                    isStatefulSession = sbm.isStateful();
                    isSingletonSession = sbm.isSingleton();
                }
                else {
                    // A model that is neither entity nor session leaves all kind flags at their
                    // defaults and reaches only the home-view and class checks.
                    assert false;
                }
                if(model.isSession()) {
                    // The business views exist only for session beans, which is why the code casts
                    // to SessionBeanModel in the stateful branches of initMethodTable.
                    if(model.getBusinessRemote() != null){
                        initRemoteBusiness();
			if (methodTable != null) {
                            checkBusinessInterfaceMethods(methodTable);
			}                        
                    }                    
                    if(model.getBusinessLocal() != null){
                        initLocalBusiness();
			if (methodTable != null) {
                            checkBusinessInterfaceMethods(methodTable);
			}                        
                    }                   
                    // The no-interface table is built from the bean class itself, and this block
                    // runs no check over it.
                    if (model.isLocalBean()) {
                        initLocalBean();
			if (methodTable != null) {
			}                               
                    }
                }

		// initialized baseHomeClass/homeClass/baseCompClass/compClass
                if(model.getHome() != null){
                    // initRemote leaves methodTable null when no component interface can be found,
                    // and the following guard covers that case.
                    initRemote();
                    if (methodTable != null) {
                            checkInterfaceMethods(methodTable);
                    }
                }
                if(model.getLocalHome() != null){
                    initLocal();
                    if (methodTable != null) {
                            checkInterfaceMethods(methodTable);
                    }
                }

		// This runs after every view, so it relies only on the kind flags, isCMP20 and schema, not
		// on any method table.
		checkEJBClass();

		// primKeyClass is null here if loading the class named by the model failed.
		if (isEntity && primKeyClass != null) {
			checkPrimaryKeyClass();
		}
	}
		
	/**
	 * Sets up an EJB 3 remote business view. There is no home or component interface, and
	 * EJBObjectAdapter serves as the base component.
	 */
	void initRemoteBusiness() {
		isEjb3View = true;
		isLocal = false;
		isWebServiceBean = false;
                isLocalBean = false;
		methodTable = null;
		baseHomeClass = null;
		homeClass = null;
		baseCompClass = EJBObjectAdapter.class;
		compClass = null;
                Class remove[] = model.getBusinessRemote();
                // An interface that extends EJBObject is reported, but it still goes into the
                // table below.
                for(Class c : remove){
                    if(EJBObject.class.isAssignableFrom(c)){
                        env.error(c.getName()+": A business interface should not "+
                                "implements javax.ejb.EJBObject");
                    }                    
                }
                methodTableDeclaringClass = model.getBusinessRemoteObjectImpl();
		initMethodTable(remove);		
	}	
	
	/**
	 * Local counterpart of initRemoteBusiness, with EJBLocalObjectProxy as the base component and
	 * a check against EJBLocalObject.
	 */
	void initLocalBusiness() {
		isEjb3View = true;
		isLocal = true;
		isWebServiceBean = false;
                isLocalBean = false;
		methodTable = null;
		baseHomeClass = null;
		homeClass = null;
		baseCompClass = EJBLocalObjectProxy.class;
		compClass = null;		
                Class local[] = model.getBusinessLocal();
                for(Class c : local){
                    if(EJBLocalObject.class.isAssignableFrom(c)){
                        env.error(c.getName()+": A business interface should not "+
                                "implements javax.ejb.EJBLocalObject");
                    }                    
                }                
                methodTableDeclaringClass = model.getBusinessLocalObjectImpl();                
		initMethodTable(local);
        }
	
	/**
	 * Merges the methods of all given interfaces via getInterfaceMethods, where the first
	 * interface to declare a name and parameter list wins. It gives each merged method one entry.
	 * Indices follow that merged order.
	 */
	private void initMethodTable(Class[] busiClass) {
		List methodList = Utils.newList();
                // BUSINESS_INTF is set on every business-interface entry; LOCAL is added for the
                // local view.
                int flag = MethodDesc.BUSINESS_INTF;
                // Every entry carries the BUSINESS_INTF bit plus exactly one of LOCAL or REMOTE,
                // chosen by the isLocal value the caller set.
                flag = flag | (isLocal ? MethodDesc.LOCAL : MethodDesc.REMOTE);
                        
		for (Method m : getInterfaceMethods(busiClass)) {
			// Entries start as business methods so that getEjbMethod resolves em by
			// name. A stateful bean may then swap the entry for a create or remove entry that
			// carries em.
			MethodDesc md = new MethodDesc(m, null, flag | MethodDesc.BUSINESS);
			// em is null when the bean class has no public method with the interface method's name
			// and parameter types.
			Method em = getEjbMethod(md);
			md.setEjbMethod(em);
                        // A stateful entry becomes a CREATE entry if the interface method or its
                        // bean method carries the Init annotation. Otherwise it becomes a REMOVE
                        // entry if the model lists em as a remove method, adding
                        // RETAIN_IF_EXCEPTION when that remove method asks for it. Either
                        // replacement drops the BUSINESS bit but keeps em.
                        if (isStatefulSession) { 
                            // Only stateful session ejb support Init/Remove method business method.
                            if (Utils.isAnnotationPresent(m, Annotations.InitClass)||
                                    ((em != null)&&Utils.isAnnotationPresent(em, Annotations.InitClass))) {
                                    md = new MethodDesc(m, em, flag | MethodDesc.CREATE);
                            } 
                            else {
                                RemoveMethod rm = ((SessionBeanModel)model).getRemoveMethod(em, EJBMethod.ANY_INTF);
                                if (rm != null) {
                                    int rtnFlag = rm.isRetainIfException() ? MethodDesc.RETAIN_IF_EXCEPTION : 0;
                                    md = new MethodDesc(m, em, flag | MethodDesc.REMOVE | rtnFlag);
                                }
                            }
			}
                        methodList.add(md);
		}
		// The array keeps list order, so the index of an entry in methodTable equals the suffix in
		// its field name.
		methodTable = new MethodDesc[methodList.size()];
		methodList.toArray(methodTable);
		methodFieldNames = new String[methodTable.length];
		for (int i = 0; i < methodTable.length; i++) {
			// For example, an entry named order at index 2 gets "$method_order_2". The index
			// suffix keeps overloaded methods with the same name apart.
			methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
		} 
        }
        
        /**
         * No-interface view: the table lists the bean class's own public methods instead of
         * interface methods.
         */
        void initLocalBean() {
		isEjb3View = true;
		isLocal = true;
		isWebServiceBean = false;
                isLocalBean = true;
		methodTable = null;
                compClass = null;
                methodTableDeclaringClass = model.getLocalBeanImpl(); 
                initMethodTable(model.getEjbClass());
        }
	
	/**
	 * Web service view built like the local-bean view from the bean class's public methods, with
	 * isLocal set to true.
	 */
	void initWebServiceBean() {
		isEjb3View = true;
		isWebServiceBean = true;
		isLocal = true;
                isLocalBean = false;
		methodTable = null;
                compClass = null;
                methodTableDeclaringClass = model.getWebServiceBeanImpl();
                initMethodTable(model.getEjbClass());
	}	
	
	/**
	 * The parameter shadows the ejbClass field, but callers pass model.getEjbClass(). Here
	 * Class.getMethods includes inherited public methods.
	 */
	private void initMethodTable(Class ejbClass) {
		List methodList = Utils.newList();
                // Besides the bits set in the interface variant, every entry here carries the
                // local-view bit.
                int flag = MethodDesc.BUSINESS_LOCAL_BEAN;
                for(final Method method : ejbClass.getMethods()){
                    try{
			// The lookup of the same signature on java.lang.Object runs privileged. Success means
			// the method is one of Object's, such as toString() or equals(Object), and it is
			// skipped.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            @Override
                            public Object run() throws Exception{    
                                return Object.class.getMethod(
                                        method.getName(),method.getParameterTypes());
                            }
			});
                        // Methods also declared by java.lang.Object are skipped.
                    }catch (PrivilegedActionException e){
                        // The include path runs on failure: Object.getMethod throws
                        // NoSuchMethodException, which doPrivileged wraps in
                        // PrivilegedActionException. So a method like order(int) lands here and is
                        // added.
                        MethodDesc md = new MethodDesc(method, null, flag | MethodDesc.BUSINESS);
			Method em = getEjbMethod(md);
			md.setEjbMethod(em);
                        if (isStatefulSession) { 
                            // Only stateful session ejb support Init/Remove method business method.
                            if (Utils.isAnnotationPresent(method, Annotations.InitClass)) {
                                    md = new MethodDesc(method, em, flag | MethodDesc.CREATE);
                            } 
                            else {
                                RemoveMethod rm = ((SessionBeanModel)model).getRemoveMethod(em, EJBMethod.ANY_INTF);
                                if (rm != null) {
                                    int rtnFlag = rm.isRetainIfException() ? MethodDesc.RETAIN_IF_EXCEPTION : 0;
                                    md = new MethodDesc(method, em, flag | MethodDesc.REMOVE | rtnFlag);
                                }
                            }
			}
                        methodList.add(md);
                    }
                }
		methodTable = new MethodDesc[methodList.size()];
		methodList.toArray(methodTable);
		// Field names follow the same "$method_" + name + "_" + index scheme as the interface
		// tables.
		methodFieldNames = new String[methodTable.length];
		for (int i = 0; i < methodTable.length; i++) {
			methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
		} 
        }

	/**
	 * EJB 2.x remote home view: EJBHome is the base home, and the model's home and remote
	 * interfaces are used.
	 */
	void initRemote() {
                isEjb3View = false;
		isLocal = false;
                isWebServiceBean = false;
                isLocalBean = false;
		methodTable = null;
		baseHomeClass = EJBHome.class;
		homeClass = model.getHome();
		baseCompClass = EJBObject.class;
		compClass = model.getRemote();
                // homeClass is non-null here because verify calls this only when model.getHome()
                // is non-null.
                if (!(EJBHome.class.isAssignableFrom(homeClass))) {
			env.error(sm.get("ejbc.007", homeClass.getName(), EJBHome.class.getName()));
		}
		
		if (compClass == null && model.isSession()) {
			// For a session bean without a declared remote interface, the return type of the first
			// method named exactly create that getMethods yields becomes the component interface.
			// getMethods guarantees no order.
			for (Method mth : homeClass.getMethods()) {
				if (mth.getName().equals("create")) {
					compClass = mth.getReturnType();
					break;
				}
			}
		}
		if (compClass == null) {
			env.error("For an EJB 2.1 remote client view, a single remote interface "
                                +"must be specified for EJB "+model.getName());
		} 
                else if (!(EJBObject.class.isAssignableFrom(compClass))) {
			env.error(sm.get("ejbc.008", compClass.getName(), EJBObject.class.getName()));
		}

		// When compClass is still null, no table is built and methodTable stays null from the
		// reset above.
		if ((homeClass != null) && (compClass != null)) {
                        methodTableDeclaringClass = model.getRemoteObjectImpl();
			initMethodTable();
		}
	}

	/**
	 * Local counterpart of initRemote. It uses EJBLocalHome and EJBLocalObject, and infers the
	 * component interface from create in the same way.
	 */
	void initLocal() {
                isEjb3View = false;
		isLocal = true;
		isWebServiceBean = false;
                isLocalBean = false;
		methodTable = null;
		baseHomeClass = EJBLocalHome.class;
		homeClass = model.getLocalHome();      
		baseCompClass = EJBLocalObject.class;
                compClass = model.getLocal();                
                if (!(EJBLocalHome.class.isAssignableFrom(homeClass))) {
			env.error(sm.get("ejbc.007", homeClass.getName(), EJBLocalHome.class.getName()));
		}

		if (compClass == null && model.isSession()) {
			for (Method mth : homeClass.getMethods()) {
				if (mth.getName().equals("create")) {
					compClass = mth.getReturnType();
					break;
				}
			}
		}
		if (compClass == null) {
			env.error("For an EJB 2.1 local client view, a single local interface "
                                +"must be specified for EJB "+model.getName());
		} 
                else if (!(EJBLocalObject.class.isAssignableFrom(compClass))) {
			env.error(sm.get("ejbc.008", compClass.getName(), EJBLocalObject.class.getName()));
		}

		if ((homeClass != null) && (compClass != null)) {
			methodTableDeclaringClass = model.getLocalObjectImpl();
			initMethodTable();
		}
	}
        
	/**
	 * Home methods come first in the table and component methods after them. For example, an
	 * entity home with create(String), findAll() and the inherited remove(Object) yields a CREATE
	 * entry, a FIND entry and a STANDARD entry.
	 */
	private void initMethodTable() {
		assert(homeClass != null && compClass != null);
		List methodList = Utils.newList();

		// Local entries carry the same base flag as remote ones plus the local-view bit.
		int flag = isLocal ? MethodDesc.LOCAL_HOME : MethodDesc.HOME;
		for (Method m : getClassMethods(homeClass)) {
			MethodDesc md = null;
			String mn = m.getName();
			// Checks run in this order. Any name starting with create, such as createWithName, is
			// a CREATE entry even when the base home declares it. On a session home, a method that
			// is neither create nor from the base home gets no entry.
			if (mn.startsWith("create")) {
				md = new MethodDesc(m, null, flag | MethodDesc.CREATE);
			} 
                        else if (m.getDeclaringClass() == baseHomeClass) {
				md = new MethodDesc(m, null, flag | MethodDesc.STANDARD);
			}
                        else if (!isEntity) {     // for session
                            
                        }
                        else if (mn.startsWith("find")) {
				md = new MethodDesc(m, null, flag | MethodDesc.FIND);
			} 
                        else {
                                // Remaining entity home methods are BUSINESS entries that carry
                                // the HOME or LOCAL_HOME bit, which sets them apart from component
                                // business methods.
                                md = new MethodDesc(m, null, flag | MethodDesc.BUSINESS);
			}
			// md is null only for the skipped session home methods.
			if (md != null) {
				// STANDARD entries always get a null bean method from getEjbMethod.
				Method method = getEjbMethod(md);
				md.setEjbMethod(method);
				methodList.add(md);
			}
		}

		// The flag is reassigned so that component entries carry LOCAL or REMOTE instead of the
		// home bits.
		flag = isLocal ? MethodDesc.LOCAL : MethodDesc.REMOTE;
		for (Method m : getClassMethods(compClass)) {
			MethodDesc md;
			// This test precedes the base-class test, so EJBObject.remove() and
			// EJBLocalObject.remove() become remove entries, not standard entries.
			if (m.getName().equals("remove") && m.getParameterTypes().length == 0) {
				md = new MethodDesc(m, null, flag | MethodDesc.REMOVE);
			} else if (m.getDeclaringClass() == baseCompClass) {
				md = new MethodDesc(m, null, flag | MethodDesc.STANDARD);
			} 
                        else {
				md = new MethodDesc(m, null, flag | MethodDesc.BUSINESS);
			}
			Method method = getEjbMethod(md);
			md.setEjbMethod(method);
			methodList.add(md);
		}

		methodTable = new MethodDesc[methodList.size()];
		methodList.toArray(methodTable);
		methodFieldNames = new String[methodTable.length];
		for (int i = 0; i < methodTable.length; i++) {
			methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
		}
	}

	/**
	 * Maps an interface method to a public bean-class method with the same parameter types. For
	 * EJB 3 stateless or singleton beans, BUSINESS entries keep the name and others get the ejb
	 * prefix. For EJB 3 stateful beans, business-interface entries keep the name, create uses
	 * findInitMethod and remove uses findRemoveMethod. For entities and EJB 2.x sessions, home
	 * business entries get ejbHome, BUSINESS entries keep the name, and others get ejb.
	 */
	private Method getEjbMethod(MethodDesc md) {
            if (md.isStandard()) { // home/remove method
                return null;
            }
            Method im = md.getMethod(); // interface method
            if (im == null) {
                return null;
            }

            Method method = null;
            try {
                // The version test applies only to session models; entity beans of any version
                // take the naming branches below.
                if(model.isSession() && (model.getMajorVersion() >= 3)){
                    // ejb 3.0 business method
                    if(isStatelessSession || isSingletonSession){
                        if(md.isBusiness()){
                            method = findEjbMethod(ejbClass, im, null);
                        }
                        else {
                            method = findEjbMethod(ejbClass, im, "ejb");
                        }
                    }
                    else if(md.isBusinessInterface()){
                            method = findEjbMethod(ejbClass, im, null);
                    }
                    else if (md.isCreate()) {
                            method = findInitMethod(ejbClass, im);
                    } 
                    else if (md.isRemove()) {
                            // The bean's remove method is found without regard to which remove
                            // method the client called.
                            method = findRemoveMethod(ejbClass);
                    } 
                    else {
                            method = findEjbMethod(ejbClass, im, null);
                    }                        
                }
                else if (md.isHomeBusiness()) {
                        method = findEjbMethod(ejbClass, im, "ejbHome");
                }
                else if(md.isBusiness()){
                        method = findEjbMethod(ejbClass, im, null);
                }
                else {
                        method = findEjbMethod(ejbClass, im, "ejb");
                }
            } 
            catch (NoSuchMethodException e) {
                // Ignore
            }
            return method;
	}

	private Method findInitMethod(Class<?> ejbc, Method im) {
            for (Method m : ejbc.getDeclaredMethods()) {
                Init init = Utils.getAnnotation(m, Annotations.InitClass);
                if (init != null) {
                    if (m.getReturnType() == void.class &&
                        Arrays.equals(m.getParameterTypes(), im.getParameterTypes())) {
                        String s = init.value();
                        if (s.length() == 0 || s.equals(im.getName())) {
                            return m;
                        }
                    }
                }
            }
            try {
                return findEjbMethod(ejbc, im, "ejb");
            } 
            catch (NoSuchMethodException e) {
                return null;
            }
	}

	/**
	 * For a SessionBean implementation only ejbRemove() is tried, and a missing method propagates
	 * to getEjbMethod. Otherwise the first declared void no-argument method that the model lists
	 * as a remove method wins, then ejbRemove, then null. The local sm here is the model and
	 * shadows the message field sm.
	 */
	private Method findRemoveMethod(Class<?> ejbc) throws NoSuchMethodException {
            if (SessionBean.class.isAssignableFrom(ejbc)) {
                return ejbc.getMethod("ejbRemove");
            }
            SessionBeanModel sm = (SessionBeanModel)model;
            for (Method m : ejbc.getDeclaredMethods()) {
                if (m.getReturnType() == void.class && m.getParameterTypes().length == 0
                        && sm.getRemoveMethod(m, EJBMethod.ANY_INTF) != null) {
                    return m;
                }
            }
            try {
                return ejbc.getMethod("ejbRemove");
            } 
            catch (NoSuchMethodException e) {
                return null;
            }
	}

	/**
	 * The name is pref joined to Utils.capitalize of the interface method's name, or the name
	 * unchanged when pref is null. Only public methods, including inherited ones, are found.
	 */
	private Method findEjbMethod(Class<?> ejbc, Method im, String pref) throws NoSuchMethodException {
            String name = im.getName();
            if (pref != null) {
                    name = pref + Utils.capitalize(name);
            }
            return ejbc.getMethod(name, im.getParameterTypes());            
	}

	/**
	 * Checks a 2.x home and component table entry by entry. STANDARD entries face only the
	 * RemoteException rule. Every other kind must map to a bean method whose name, return type and
	 * checked exceptions checkEJBMethod verifies.
	 */
	private void checkInterfaceMethods(MethodDesc[] methods) {
		assert(methods != null);
		for (MethodDesc md : methods) {
			Method m = md.getMethod();
			String mn = m.getName();
			Class[] ps = m.getParameterTypes();
			Class rcls = m.getReturnType();

			if (!md.isLocal()) {
                                boolean remoteIntf = false;
                                for(Class ec : m.getExceptionTypes()){
                                    // The throws clause passes if any declared exception is
                                    // RemoteException or a supertype of it. For example, throws
                                    // Exception or IOException passes.
                                    if(ec.isAssignableFrom(RemoteException.class)){
                                        remoteIntf = true;
                                        break;
                                    }
                                }
				if (!remoteIntf) {
					env.error(sm.get("ejbc.025", m.getDeclaringClass().getName(), m.getName()));
				}
			}

			if (md.isCreate()) {
				if (rcls != compClass) { // Check return type for <create>
					env.error(sm.get("ejbc.001",
						homeClass.getName(), "create", compClass.getName()));
				}
				// A stateless home may offer only create() with no parameters; createX or
				// create(int) is an error.
				if (isStatelessSession && (!mn.equals("create") || ps.length != 0)) {
					env.error(sm.get("ejbc.014"));
				}
				// An entity create needs both ejbCreateX returning the primary key class and
				// ejbPostCreateX returning void, with the same parameters.
				if (isEntity) { // EntityBeanLocal/Remote
					checkEJBMethod(m, "ejb" + Utils.capitalize(mn), primKeyClass);
					checkEJBMethod(m, "ejbPost" + Utils.capitalize(mn), void.class);
                                } 
                                else { // StatefulSessionLocal/Remote
                                    if (model.getMajorVersion() < 3) { // Only for EJB2.x
                                            checkEJBMethod(m, "ejb" + Utils.capitalize(mn), void.class);
                                    } 
                                    else { // EJB 3.0 stateful ejb.
                                        // For EJB 3 stateless beans no bean method is required
                                        // behind create.
                                        if(isStatelessSession){
                                            // stateless sesion ejb
                                        }
                                        else if (md.getEjbMethod() == null) {
                                            env.error("No Init method find in EJB class " 
                                                    + ejbClass.getName()+" for create method "+m.getName());
                                        }
                                    }
                                }
			} 
                        else if (md.isRemove()) {
                            // Only EJB 3 stateful beans must supply a bean-side remove method; in
                            // 2.x, remove is not checked beyond the RemoteException rule.
                            if (!isStatelessSession && !isEntity && model.getMajorVersion() >= 3 
                                && md.getEjbMethod() == null) {
                                env.error("No Remove method find in EJB class " + ejbClass.getName());
                            }
                        } 
                        else if (md.isFindByPrimaryKey()) { // EntityBeanLocal/Remote
                            assert(isEntity);
                            if (rcls != compClass) { // Check return type for <findByPrimaryKey>
                                    env.error(sm.get("ejbc.001", homeClass.getName(),
                                                    "findByPrimaryKey", compClass.getName()));
                            }
                            // The parameter count test comes first, so ps[0] is never read when
                            // there is no parameter. When primKeyClass failed to load, only the
                            // count is checked, and the message falls back to the class name
                            // string from the model.
                            if (ps.length != 1 || (primKeyClass != null &&
                                primKeyClass != Utils.getWrapperClass(ps[0]))) {
                                    env.error(sm.get("ejbc.003", homeClass.getName(),
                                                    "findByPrimaryKey", primKeyClass != null ? primKeyClass.getName()
                                                    : ((EntityBeanModel)model).getPrimaryKeyClass()));
                            }
                            // Bean-side finder methods are required only for bean-managed
                            // persistence, so CMP finders are not looked up.
                            if (!isCMP) {
                                    checkEJBMethod(m, "ejbFindByPrimaryKey", primKeyClass);
                            }
			} 
                        else if (md.isFind()) { // EntityBeanLocal/Remote
                            assert(isEntity); // find method for Entity only
                            // A single-object finder returns the component interface; a
                            // multi-object finder returns exactly Enumeration or Collection, and
                            // subtypes such as List are rejected.
                            if (rcls != compClass && rcls != Enumeration.class &&
                                rcls != Collection.class) { // Check return type
                                    env.error(sm.get("ejbc.002",
                                        homeClass.getName(), mn, compClass.getName()));
                            }
                            if (!isCMP) {
                                // In the bean, a single-object finder returns the primary key,
                                // while a multi-object finder returns the same collection type as
                                // the home method.
                                if (rcls == compClass) {
                                    checkEJBMethod(m, "ejb" + Utils.capitalize(mn), primKeyClass);
                                } else {
                                    checkEJBMethod(m, "ejb" + Utils.capitalize(mn), rcls);
                                }
                            }
			} 
                        else if (md.isHomeBusiness()) { // EntityBeanLocal/Remote
                            assert(isEntity); // home methods for Entity only
                            // For example, a home method getTotal must be matched by a bean method
                            // named ejbHome plus Utils.capitalize("getTotal"), with the same
                            // return type.
                            checkEJBMethod(m, "ejbHome" + Utils.capitalize(mn), rcls);
			} 
                        else if (md.isBusiness()) {
                            checkEJBMethod(m, mn, rcls);
			}
		}
	}
        
	/**
	 * Only interfaces that the bean class does not implement are checked. Their methods must exist
	 * on the bean with the same name, parameters and return type.
	 */
	private void checkBusinessInterfaceMethods(MethodDesc[] methods) {
		boolean createMethod = false;
		boolean removeMethod = false;
		for (MethodDesc md : methods) {
			if (md.isCreate()) {
				createMethod = true;
                        }
			if (md.isRemove()) {
				removeMethod = true;
                        }
			if(!md.getMethod().getDeclaringClass().isAssignableFrom(ejbClass)){
                            Method m = md.getMethod();
                            checkEJBMethod(m, m.getName(), m.getReturnType());
                        }
		}
	}
	
	/**
	 * The bean method must be public with the interface method's parameter types, and a missing
	 * one ends the check after one error. A null rcls skips the return-type test. RemoteException
	 * on the bean side only draws a warning. Every other checked exception must be covered by an
	 * interface exception: a bean FinderException passes under throws Exception but fails if only
	 * RemoteException is declared.
	 */
	private void checkEJBMethod(Method m, String em, Class rcls) {
		Method method;
		try {
			method = ejbClass.getMethod(em, m.getParameterTypes());
		} catch (NoSuchMethodException e) {
			env.error(sm.get("ejbc.006", new Object[]{em, ejbClass.getName(), 
                            m.getName(), m.getDeclaringClass().getName()}));
			return;
		}
		if (rcls != null && rcls != method.getReturnType()) {
			env.error(sm.get("ejbc.005", new Object[]{em, ejbClass.getName(), getTypeName(rcls)}));
		}

		Class[] intfExcepts = m.getExceptionTypes();
		Class[] implExcepts = method.getExceptionTypes();
loop:           for (Class ex : implExcepts) {
                    // Only the exact RemoteException class draws the warning; its subclasses fall
                    // through to the coverage test below.
                    if (ex == RemoteException.class) {
                            env.warning(sm.get("ejbc.009", method.getName(), ejbClass.getName()));
                            continue;
                    }
                    if (!RuntimeException.class.isAssignableFrom(ex) &&
                        !Error.class.isAssignableFrom(ex)) {
                            for (Class e : intfExcepts) {
                                    if (e.isAssignableFrom(ex)) {
                                            continue loop;
                                    }
                            }
                            env.error(sm.get("ejbc.010", new Object[]{
                                    method.getName(), ejbClass.getName(), ex.getName(), 
                                        m.getName(), m.getDeclaringClass().getName()}));
                    }
		}
	}

	/**
	 * The bean class must be public and must have a public no-argument constructor. It must be
	 * abstract exactly when the bean is CMP 2.0. Before EJB 3 it must also implement EntityBean or
	 * SessionBean according to its kind.
	 */
	private void checkEJBClass() {
		assert(ejbClass != null);
		String cn = ejbClass.getName();
		int mod = ejbClass.getModifiers();
		if (!Modifier.isPublic(mod)) {
			env.error(sm.get("ejbc.011", cn));
		}
		if (isCMP20) {
			if (!Modifier.isAbstract(mod)) {
				env.error(sm.get("ejbc.013", cn));
                        }
		} 
                else if (Modifier.isAbstract(mod)) {
			env.error(sm.get("ejbc.012", cn));
		}
                try {
                    ejbClass.getConstructor();
		} 
                catch (NoSuchMethodException e) {
                    env.error(sm.get("ejbc.004", cn));
		}

		if (model.getMajorVersion() < 3) {
                    if (isEntity) {
                            if (!EntityBean.class.isAssignableFrom(ejbClass)) {
                                    env.error(sm.get("ejbc.016", cn, EntityBean.class.getName()));
                            }
                    } 
                    else {
                            if (!SessionBean.class.isAssignableFrom(ejbClass)) {
                                    env.error(sm.get("ejbc.016", cn, SessionBean.class.getName()));
                            }
                    }
		}

                if (isCMP20) {
                    // For CMP 2.0, query methods named ejbSelect*, or matching the ejbQuery
                    // signature, must be public, abstract and non-void. Any other abstract public
                    // method, including interface methods the class leaves unimplemented, must be
                    // a CMP or CMR field accessor.
                    for (Method m : getClassMethods(ejbClass)) {
                            String mn = m.getName();
                            if ((mn.startsWith("ejbSelect") || isEjbQueryMethod(m))) {
                                int emod = m.getModifiers();
                                if (!Modifier.isPublic(emod) || !Modifier.isAbstract(emod)) {
                                    env.error(sm.get("ejbc.021", m.getName(), cn));
                                }
                                if (m.getReturnType() == void.class) {
                                    env.error(sm.get("ejbc.022", m.getName(), cn));
                                }

                                boolean b = false;
                                for (Class ex : m.getExceptionTypes()) {
                                    // The test is for the exact FinderException class, so
                                    // declaring only a subclass of it does not satisfy the rule.
                                    if (ex == FinderException.class) {
                                            b = true;
                                            break;
                                    }
                                }
                                if (!b) {
                                    env.error(sm.get("ejbc.023", m.getName(), cn));
                                }
                            } 
                            else if(Modifier.isAbstract(m.getModifiers())){
                                boolean b = false;
                                // Method.equals also compares the declaring class and return type,
                                // so an accessor matches only if the schema holds the very Method
                                // that getMethods returns for it.
                                for (CMPField field : schema.cmpFields) {
                                    if ((field.getter != null && m.equals(field.getter)) ||
                                        (field.setter != null && m.equals(field.setter))) {
                                        b = true;
                                        break;
                                    }
                                }
                                if (!b) {
                                    for (CMRField field : schema.cmrFields) {
                                        if ((field.getter != null && m.equals(field.getter)) ||
                                            (field.setter != null && m.equals(field.setter))) {
                                            b = true;
                                            break;
                                        }
                                    }
                                }
                                if (!b) {
                                    env.error(sm.get("ejbc.024", m.getName(), cn));
                                }
                            }
                    }
		}
	}
	
	/**
	 * Matches only the exact signature Collection ejbQuery(String, boolean, Class[], Object[]);
	 * any other overload named ejbQuery is treated like an ordinary method.
	 */
	private boolean isEjbQueryMethod(Method m) {
		Class[] ps = m.getParameterTypes();
		return m.getName().equals("ejbQuery") && ps.length == 4 &&
                       ps[0] == String.class && ps[1] == boolean.class &&
                       ps[2] == Class[].class && ps[3] == Object[].class &&
                       m.getReturnType() == Collection.class;
	}

	/**
	 * The key class must be public and concrete. A compound CMP key needs a public no-argument
	 * constructor. Otherwise the class must itself declare equals(Object) and hashCode(), because
	 * getDeclaredMethod does not search superclasses; Integer passes since it declares both.
	 */
	private void checkPrimaryKeyClass() {
		assert(primKeyClass != null);
		String cn = primKeyClass.getName();
		int mod = primKeyClass.getModifiers();
		if (!Modifier.isPublic(mod) || Modifier.isAbstract(mod)) {
			env.error(sm.get("ejbc.017", cn));
		}
		// schema is non-null whenever isCMP is set, as verify asserts.
		if (isCMP && schema.pkey.isCompound) {
			try {
				primKeyClass.getConstructor();
			} 
                        catch (NoSuchMethodException e) {
				env.error(sm.get("ejbc.018", cn));
			}
		} 
                else {
			try {
				primKeyClass.getDeclaredMethod("equals", Object.class);
			} catch (NoSuchMethodException e) {
				env.error(sm.get("ejbc.019", cn, "equals"));
			}
			try {
				primKeyClass.getDeclaredMethod("hashCode");
			} catch (NoSuchMethodException e) {
				env.error(sm.get("ejbc.019", cn, "hashCode"));
			}
		}
	}
	
        /**
         * Renders array types in source form. For example, String[][] becomes
         * "java.lang.String[][]" rather than the JVM name "[[Ljava.lang.String;".
         */
        protected static String getTypeName(Class type) {
            if (type.isArray()) {
                return getTypeName(type.getComponentType()) + "[]";
            } 
            else {
                return type.getName();
            }
        }
	
        /**
         * Class.getMethods can list one signature more than once, for example when two
         * superinterfaces declare it. This keeps the first copy per name and parameter list, so
         * the declaring class of the kept copy follows getMethods order. The scan is quadratic in
         * the method count.
         */
        protected static Method[] getClassMethods(Class cls) {
            Method[] ms = cls.getMethods();
            Method[] mths = new Method[ms.length];
            int k = 0;
            for (int i = 0; i < ms.length; i++) {
                int j;
                for (j = 0; j < k; j++) {
                    if (isSameMethod(ms[i], mths[j])) {
                        break;
                    }
                }
                if (j == k) {
                    mths[k++] = ms[i];
                }
            }
            // The result is trimmed only when duplicates were dropped; otherwise the full-length
            // array is returned as is.
            if (k != mths.length) {
                Method[] tmp = new Method[k];
                System.arraycopy(mths, 0, tmp, 0, k);
                mths = tmp;
            }
            return mths;
	}

	/**
	 * Walks the interfaces in array order and keeps the first method seen for each name and
	 * parameter list, so a later interface redeclaring a signature adds nothing.
	 */
	protected static Method[] getInterfaceMethods(Class[] remote) {
		List list = Utils.newList();
                for (Class intf : remote) {
                    for (Method m : intf.getMethods()) {
                        boolean same = false;
                        for (Object obj : list) {
                            Method m2 = (Method)obj;
                            if (isSameMethod(m, m2)) {
                                    same = true;
                                    break;
                            }
                        }
                        if (!same) {
                            list.add(m);
                        }
                    }
                }
                return (Method[])list.toArray(new Method[list.size()]);
	}	
	
        /**
         * Return type and declaring class are ignored, so a covariant override and the method it
         * overrides count as the same.
         */
        protected static boolean isSameMethod(Method m1, Method m2) {
            if (!m1.getName().equals(m2.getName())) {
                return false;
            }
            if (!Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes())) {
                return false;
            }
            return true;
	}
	
}
