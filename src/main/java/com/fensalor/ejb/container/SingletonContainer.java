package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.DependsOnDesc;
import com.fensalor.deploy.runtime.DependsOnException;
import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.EJBException;
import javax.ejb.IllegalLoopbackException;
import javax.ejb.SessionBean;

import org.omg.PortableServer.Servant;

public final class SingletonContainer extends Container
{
	/**
	 * One entry per operation that checkAccess guards, indexed by its index argument. Each entry
	 * is a bit mask tested against the caller's invokeType, and an entry of 0 rejects that
	 * operation for every invoke type.
	 */
	private static final int[] validCall = {
		0, // get/set transaction attrbute
		513, // get/set bean type
		658, // get user tx
		0, // is the user transaction in rollback-only state
		658, // set the user tx to rollback-only
		0, // get invoked business interface
		0, // get message context
		0, // get EJBHome or EJBLocalHome
		0, // lookup JNDI
		2043, // get EJBObject or EJBLocal object
		0, // get primary key
		1019, // get security subject
		0, // get call-back method level
		0, // service endpoint
		0, // timer service
	};
	
	private Component singleton;			// the singleton instance
	private SingletonSessionBeanStats stats = new SingletonSessionBeanStats();
	private SessionContextImpl ctx = null;
	private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	
	@Override
	void init(EJBManager manager, EJBModel model) throws Exception
	{
		super.init(manager, model);
		singleton = new SingletonComponent(this);
		
		PortableJndiNames names = getEJBModel().populateDefaultPortableJndiNames();
		Class[] businessRemote = model.getBusinessRemote();
		Class[] businessLocal = model.getBusinessLocal();
		// Counts the exposed views: each remote business interface, each local business interface,
		// and one more for the no-interface view.
		int i = 0;
		if (businessRemote != null) {
			i += businessRemote.length;
			String businessRemoteJndiName = model.getBusinessRemoteJndiName();
			bindObject(businessRemoteJndiName, singleton.getBusinessObjectProxy());
			log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", businessRemoteJndiName));
			
			for (Class c : businessRemote)
				bindPortableJndiNames(businessRemoteJndiName, names.append("!" + c.getName()));
		}

		if (businessLocal != null) {
			i += businessLocal.length;
			String businessLocalJndiName = model.getBusinessLocalJndiName();
			bindObject(businessLocalJndiName, singleton.getBusinessLocalObject());
			log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", businessLocalJndiName));
			
			for (Class c : businessLocal)
				bindPortableJndiNames(businessLocalJndiName, names.append("!" + c.getName()));
		}
		if (model.isLocalBean()) {
			i++;
			EJBLocalBeanProxy localBeanProxy = singleton.getLocalBeanProxy();
			bindPortableJndiNames(names.append("!" + model.getEjbClass().getName()), localBeanProxy);
		}
		// With exactly one view (for example a single local interface and nothing else), the bare
		// portable name without the "!interface" suffix is bound too.
		if (i == 1) {
			// If a bean exposes just one view, bind the corresponding Jndi name to the global namespace
			String businessRemoteJndiName;
			if (businessRemote != null)
				businessRemoteJndiName = model.getBusinessRemoteJndiName();
			else if (businessLocal != null)
				businessRemoteJndiName = model.getBusinessLocalJndiName();
			else
				businessRemoteJndiName = model.getLocalBeanGlobalJndiName();
			bindPortableJndiNames(businessRemoteJndiName, names);
		}
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		if (singleton != null) {
			singleton.destroy();
			singleton = null;
		}
	}
	
	@Override
	public void checkAccess(int index, int invokeType)
	{
		// index must fall within validCall or the array access throws.
		if ((validCall[index] & invokeType) == 0)
			throw new IllegalStateException("Operation not allowed");
	}
	
	@Override
	public Component createComponent() throws EJBException
	{
		return singleton;
	}
	
	@Override
	public Component getComponent(Object key)
	{
		// There is only one instance per container, so callers always pass a null key.
		assert key == null;
		return singleton;
	}
	
	@Override
	Servant getEJBObjectTie(byte[] objectId)
	{
		return singleton.getBusinessObjectTie();
	}
	
	@Override
	public Context getContext(EJBInvocation invocation) throws Exception
	{
		if (!((SessionBeanModel)getEJBModel()).isBeanManagedConcurrency()) {
			invocation.lock = rwlock.writeLock();
			Timeout timeout = null;
			// Under container-managed concurrency a method takes the write lock unless it is
			// marked as a read-lock method.
			if (invocation.method.isReadLock())
				invocation.lock = rwlock.readLock();
			if (invocation.method.getTimeout() != null)
				timeout = invocation.method.getTimeout();
			// check for invalid loopback calls
			if ((rwlock.getReadHoldCount() >= 1) &&
					!rwlock.isWriteLockedByCurrentThread() && invocation.lock == rwlock.writeLock())
				throw new IllegalLoopbackException(sm.get("INVALID_WRITELOCK_AFTER_READLOCK",
						invocation.method.getMethod()));
			// A timeout of -1 or no timeout at all means waiting with lock() until the lock is
			// free. A timeout of 0 fails at once with ConcurrentAccessException rather than the
			// timeout exception.
			if (timeout != null && timeout.value != -1) {
				boolean tryLock;
				try {
					tryLock = invocation.lock.tryLock(timeout.value, timeout.unit);
				} catch (InterruptedException e) {
					// Cleared so that releaseContext does not unlock a lock this thread never
					// acquired.
					invocation.lock = null;
					throw e;
				}
				if (tryLock == false) {
					invocation.lock = null;
					if (timeout.value == 0)
						throw new ConcurrentAccessException(sm.get("COULD_NOT_ACQUIRE_LOCK", 0, timeout.unit));
					else
						throw new ConcurrentAccessTimeoutException(sm.get("COULD_NOT_ACQUIRE_LOCK", timeout.value, timeout.unit));
				}
			} else {
				invocation.lock.lock();
			}
		}
		// isInitFailed is three-valued: null means never created, false means ready, true means
		// creation failed. The instance is created lazily on the first call, while the lock is
		// held. createContext is always entered, as its lock makes the instance visible here.
		createContext(invocation);
		if (((SingletonComponent)invocation.component).isInitFailed())
			throw new ContainerException.NO_SUCH_OBJECT("Error initializing singleton "
				+ "session bean: " + model.getName());
		invocation.context = ctx;
		ctx.state = Context.INVOKING;
		return ctx;
	}
	
	@Override
	public synchronized Context createContext(EJBInvocation invocation)
	{
		SingletonComponent component = (SingletonComponent)invocation.component;
		// Only the first call builds the instance; later calls return the existing ctx.
		if (component.isInitFailed() == null) {
			// The Singleton instance has never been called yet and it is
			// the first time it will be created. We need to protect against
			// a DependsOn cycle dependency :
			if (component.isInitInProcess())
				throw new DependsOnException("Singleton session bean DependsOn cycle "+
					"found on " + model.getName());
			component.setInitInProcess(true);
			try {
				// A DependsOnException thrown here bypasses the catch below, so isInitFailed stays
				// null and a later call tries again.
				initDependsOn();
				Component comp = invocation.component;
				assert comp == singleton;
				
				try {
					invocation.invokeType = MethodOp.MID_CONSTRUCTOR;
					Object bean = ejbClass.newInstance();
					ctx = new SessionContextImpl(this, bean);
					invocation.context = ctx;
					// invokeType changes before setSessionContext and injection, so checkAccess
					// applies the rules of that phase.
					invocation.invokeType = MethodOp.MID_SETCONTEXT;
					if (bean instanceof SessionBean)
						((SessionBean)bean).setSessionContext(ctx);
					model.getEnvContext().injectResources(bean, ctx);
					ctx.component = comp;
					initializeInterceptors(ctx);

					// The container must now perform an injection on the newly
					// created instance of the singleton bean class. The first
					// thing that the container must do after injection is call
					// the method annotated with PostConstruct, or the ejb-jar
					// file's lifecycle-callback/post-construct/lifecyle-callback-method.
					
					invokeLifeCycleCallback(Callback.POST_CONSTRUCT);
					// PostConstruct may already have marked the bean as failed. Only a bean still
					// unmarked becomes ready, is registered with the application and is counted.
					if (((SingletonComponent)comp).isInitFailed() == null) {
						((SingletonComponent)comp).setInitFailed(false);
						getApplication().addInitializedSingleton(this);
						stats.addCreateCount();
						stats.addMethodReadyCount();
					}
				} catch (Throwable e) {
					((SingletonComponent)comp).setInitFailed(true);
					// The failure is not rethrown; getContext sees isInitFailed and throws
					// NO_SUCH_OBJECT on this and every later call.
					log.error("Error initializing singleton session bean: " + model.getName(), e);
					if (ctx != null)
						InvocationContext.closeResources(ctx);
				}
			} finally {
				// Cleared even on failure, so a later call is not mistaken for a cycle.
				component.setInitInProcess(false);
			}
		}
		return ctx;
		
	}
	
	// type is Callback.POST_CONSTRUCT or Callback.PRE_DESTROY
	private void invokeLifeCycleCallback(int type) throws Throwable
	{
		boolean isPostConstruct = type == Callback.POST_CONSTRUCT;
		boolean isPreDestroy = type == Callback.PRE_DESTROY;
		// PreDestroy runs with flag 0 and PostConstruct with flag 1.
		int invokeFlag = type == Callback.PRE_DESTROY ? 0 : 1;
		
		RuntimeCallback callback = null;
		if (ctx.classLevelCallbacks != null)
			callback = ctx.classLevelCallbacks[type];
		if (callback != null) {
			MethodDesc method = new MethodDesc(callback.callback.method, null, invokeFlag);
			MethodTran trans = model.findMethodTransaction(callback.callback.method, EJBMethod.ANY_INTF);
			if (trans != null) {
				if (trans.getTxAttr() != 3 && trans.getTxAttr() != 4) {
					if (trans.getTxAttr() != 0)
						throw new IllegalArgumentException(callback.callback.method
							+ ": A PostConstruct or PreDestroy method of a Singleton with container-managed" 
							+ " transactions can only have transaction attribute REQUIRED, REQUIRES_NEW, or"
							+ " NOT_SUPPORTED");
					method.setTxAttr(0);
				} else
					method.setTxAttr(4);
			}
			EJBInvocation invoker = new EJBInvocation(this, null, singleton, method);
			Throwable exception = null;
			// Exceptions are collected rather than thrown so that postInvokeTx always ends the
			// transaction started by preInvokeTx.
			try {
				try {
					InvocationContext.enter(invoker);
					preInvokeTx(invoker);
					if (isPostConstruct)
						invoker.invokeType = MethodOp.MID_EJBCREATE;
					else
						invoker.invokeType = MethodOp.MID_EJBREMOVE;
				} catch (Exception e) {
					throw new PreInvokeException(e);
				}
				invokeCallbacks(ctx, type);
			} catch (InvocationTargetException e) {
				exception = e.getTargetException();
			} catch (Throwable e) {
				exception = e;
			}
			exception = postInvokeTx(invoker, exception);
			if (isPostConstruct) {
				if (invoker.singletonInitFailed)
					((SingletonComponent)singleton).setInitFailed(true);
			}
			if (isPreDestroy)
				if (ctx != null)
					InvocationContext.closeResources(ctx);
			exception = InvocationContext.leave(exception);
			if (exception != null) {
				// A PostConstruct error that did not mark the bean as failed is only logged. Any
				// other error propagates, and createContext then marks the bean as failed.
				if (isPostConstruct && !invoker.singletonInitFailed) {
					log.error(exception.getMessage(), exception);
				}
				else
					throw exception;
			}
		}
	}
	
	/**
	 * Implements the @DependsOn logic.
	 * It's called on the Singleton bean which depends on other Singletons, each
	 * Singleton it's depends on must be created before.
	 */
	private void initDependsOn()
	{
		// Runs inside the synchronized createContext.
		assert Thread.holdsLock(this);
		SessionBeanModel model = (SessionBeanModel)this.model;
		for (DependsOnDesc desc : model.getDependsOnEjbList()) {
			if (desc.isResolved()) {
				SingletonContainer c = (SingletonContainer)desc.getReferent().getContainer();
				SingletonComponent comp = (SingletonComponent)c.getComponent(null);
				EJBInvocation invocation = new EJBInvocation(c, null, comp, null);
				try {
					InvocationContext.enter(invocation);
					// A referent that is already initialized returns immediately. Otherwise it is
					// created now, before this bean.
					c.createContext(invocation);
				} catch (DependsOnException e) {
					throw e;
				} catch (Exception e) {
					log.error("Error initializing singleton session bean: " + model.getName(), e);
				} finally {
					InvocationContext.leave(null);
				}
				if(comp.isInitFailed() != null && comp.isInitFailed()) {
					throw new DependsOnException("Error initializing singleton session bean"
						+ " '" + model.getName() + "' because initialization failed for"
						+ " singleton '" + desc.getLink() + "'" + " which the former depends on");
				}
			} else {
				throw new DependsOnException("Singleton Bean " + model.getName()
					+ "depends on a missing bean : " + desc.getLink());
			}
		}
	}

	@Override
	void releaseContext(EJBInvocation invocation)
	{
		if (!((SessionBeanModel)model).isBeanManagedConcurrency()) {
			Lock lock = invocation.lock;
			// A null lock means none was taken or acquiring it failed.
			if (lock != null)
				lock.unlock();
		}
	}
	
	public void destroyContext()
	{
		if (ctx == null)
			return;
		// State DESTROYED marks the context as destroyed, so repeated stop calls do not count the
		// removal twice or run PreDestroy twice.
		if (ctx.state == Context.DESTROYED)
			return;
		stats.removeMethodReadyCount();
		stats.addRemoveCount();
		
		ctx.state = Context.DESTROYED;
		
		// Unregister the Singleton bean :
		ctx.component = null;
		try {
			// PreDestroy errors are logged so that stop still reaches super.stop.
			invokeLifeCycleCallback(Callback.PRE_DESTROY);
		} catch (Throwable e) {
			log.error("Error removing singleton session bean", e);
		}
	}
	
	@Override
	public void stop()
	{
		destroyContext();
		super.stop();
	}
	
	@Override
	void discardEJB(Context context)
	{
		// Same guard as destroyContext, so the counters and resources are handled only once.
		if (context.state == Context.DESTROYED)
			return;
		context.state = Context.DESTROYED;
		context.component = null;
		stats.removeMethodReadyCount();
		stats.addDiscardCount();
		InvocationContext.closeResources(context);
	}
	
	@Override
	public EJBStats getStats()
	{
		return stats;
	}
	
	@Override
	void afterBegin(EJBInvocation invocation)
	{
		// never invoked
		throw new InternalError();
	}
	
	@Override
	void beforeCompletion(Context context)
	{
		// never invoked
		throw new InternalError();
	}
	
	@Override
	void afterCompletion(Context context, int status)
	{
		// never invoked
		throw new InternalError();
	}
}
