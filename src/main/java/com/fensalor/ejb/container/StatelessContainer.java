/*
 * Runs stateless session beans by sharing one component among all callers and serving each call
 * from a pool of bean instances. init binds the component's remote, local and no-interface views
 * into JNDI, each under portable names as well. getContext takes a pooled instance or builds one
 * through construction, context setup, injection, interceptors and PostConstruct, and
 * releaseContext returns it to the pool. discardEJB and destroyPooledContext mark an instance
 * DESTROYED so it is not pooled again, and all lifecycle steps update the shared stats counters.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.invocation.InvocationContext;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import org.omg.PortableServer.Servant;

public final class StatelessContainer extends Container
{
    /**
     * The one component that every caller and invocation shares; set by init and cleared by
     * destroy, so component lookups after destroy return null.
     */
    private Component singleton;
    private StatelessSessionBeanStats stats
	= new StatelessSessionBeanStats();

    @Override
    public void init(EJBManager ejbm, EJBModel model) throws Exception {
	super.init(ejbm, model);
        // Created before any binding because each bound proxy or local object is obtained from
        // this component.
        singleton = new StatelessComponent(this);

        PortableJndiNames pjndis = getEJBModel().populateDefaultPortableJndiNames();

        Class[] brc = model.getBusinessRemote();
        Class[] blc = model.getBusinessLocal();

	// Counts every client view, for example two remote interfaces plus a no-interface view gives
	// 3, which skips the short portable name below.
	int totalViewCount = 0;

        if (brc != null) {
	    totalViewCount += brc.length;
            String jndi = model.getBusinessRemoteJndiName();
            bindObject(jndi,
		       singleton.getBusinessObjectProxy());
            log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", jndi));
            for (Class c : brc) {
                // Each remote interface is also bound under the portable name with "!" and its
                // fully qualified class name appended.
                bindPortableJndiNames(jndi, pjndis.append("!" + c.getName()));
            }
        }
        if (blc != null) {
	    totalViewCount += blc.length;
            String jndi = model.getBusinessLocalJndiName();
            bindObject(jndi,
		       singleton.getBusinessLocalObject());
            log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", jndi));
            for (Class c : blc)
                bindPortableJndiNames(jndi, pjndis.append("!" + c.getName()));
        }

	if (model.isLocalBean()) {
	    ++totalViewCount;
	    EJBLocalBeanProxy proxy = singleton.getLocalBeanProxy();
	    // The no-interface view is bound only under the portable name qualified with the bean
	    // class name.
	    bindPortableJndiNames(pjndis.append("!"+model.getEjbClass().getName()), proxy);
	}

	// With exactly one view, the unqualified portable name also points at it: one local interface,
	// no remote and no local bean view selects the business local JNDI name.
	if (totalViewCount == 1) {
	    String jndi;
	    if (brc != null)
		jndi = model.getBusinessRemoteJndiName();
	    else if (blc != null)
		jndi = model.getBusinessLocalJndiName();
	    else
		jndi = model.getLocalBeanGlobalJndiName();
	    bindPortableJndiNames(jndi, pjndis);
	}
    }

    public void destroy() {
	super.destroy();
	if (singleton != null) {
	    singleton.destroy();
	    singleton = null;
	}
    }

    public EJBStats getStats() {
	return stats;
    }

    public void checkAccess(int op, int method) {
	// validCall[op] is a bit mask of the method types allowed for the operation; the call fails
	// when none of the bits in method are set.
	if ((validCall[op] & method) == 0)
	    throw new IllegalStateException("Operation not allowed");
    }

    public Component createComponent() {
	return singleton;
    }

    public Component getComponent(Object key) {
	// There is only one component, so the key carries no information.
	assert key == null;
	return singleton;
    }

    /**
     * The key must hold at least one byte. A first byte of OID_REMOTE selects the EJBObject tie,
     * and any other value selects the business object tie.
     */
    Servant getEJBObjectTie(byte[] key) {
        if (key[0] == ObjectKey.OID_REMOTE)
            return singleton.getEJBObjectTie();
        else
            return singleton.getBusinessObjectTie();
    }

    public Context getContext(EJBInvocation inv) {
	Component comp = inv.component;
	assert(comp == singleton);
	// A reused pooled instance skips construction and callbacks and leaves the create and ready
	// counters unchanged.
	SessionContextImpl ec = (SessionContextImpl)getPooledContext();
	if(ec != null) {
	    ec.state = Context.INVOKING;
	    ec.component = comp;
	    inv.context = ec;
	    return ec;
	}

	// Pool is empty, instantiate a new instance
	Object inst;
	try {
	    // invokeType is updated before each lifecycle step so it names the phase that is running
	    // while that step executes.
	    inv.invokeType = MethodOp.MID_CONSTRUCTOR;
	    inst = ejbClass.newInstance();
	    ec = new SessionContextImpl(this, inst);
	    inv.context = ec; // required for injection callbacks
	    inv.invokeType = MethodOp.MID_SETCONTEXT;
	    if (inst instanceof SessionBean)
		((SessionBean) inst).setSessionContext(ec);
	    model.getEnvContext().injectResources(inst, ec);
	    ec.component = comp;
	    initializeInterceptors(ec);
	    inv.invokeType = MethodOp.MID_EJBCREATE;
	    invokeCallbacks(ec, Callback.POST_CONSTRUCT);
	} catch(Exception e) {
	    // ec is still null if the constructor failed, so resources are closed only when a context
	    // was created.
	    if (ec != null)
		InvocationContext.closeResources(ec);
	    throw new EJBException("Error creating stateless session bean", e);
	}

	// Counters change only for newly built instances, after every creation step has succeeded.
	stats.addCreateCount();
	stats.addMethodReadyCount();
	ec.state = Context.INVOKING;
	return ec;
    }

    Context createContext(EJBInvocation inv) {
	throw new InternalError();
    }

    public void releaseContext(EJBInvocation inv) {
	// A context with state DESTROYED, set by discardEJB or destroyPooledContext, never goes back
	// to the pool.
	if(inv.context.state != Context.DESTROYED)
	    addPooledContext(inv.context);
    }

    void discardEJB(Context ec) {
	// Repeat calls return here, so the ready count is not decremented twice for one instance.
	if(ec.state == Context.DESTROYED)
	    return;
	ec.state = Context.DESTROYED;
	ec.component = null;
	stats.removeMethodReadyCount();
	stats.addDiscardCount();
	InvocationContext.closeResources(ec);
    }

    protected void destroyPooledContext(Context ec) {
	if(ec.state == Context.DESTROYED)
	    return;
	// Counters change before PreDestroy runs, so an instance whose callback fails is still counted
	// as removed.
	stats.removeMethodReadyCount();
	stats.addRemoveCount();
	ec.state = Context.DESTROYED;
	ec.component = null;

	try {
	    // A fresh invocation is entered so PreDestroy callbacks run inside an invocation context;
	    // it is left in the finally block.
	    EJBInvocation inv = new EJBInvocation(this, ec, null, null);
	    InvocationContext.enter(inv);
	    inv.invokeType = MethodOp.MID_EJBREMOVE;
	    invokeCallbacks(ec, Callback.PRE_DESTROY);
	} catch(Exception e) {
	    // Failures are only logged, so destroying the pool continues past an instance that fails.
	    log.error("Error removing stateless session bean", e);
	} finally {
	    InvocationContext.closeResources(ec);
	    InvocationContext.leave(null);
	}
    }

    void afterBegin(EJBInvocation inv) {
	throw new InternalError();
    }

    void beforeCompletion(Context ctx) {
	throw new InternalError();
    }

    void afterCompletion(Context ctx, int status)  {
	throw new InternalError();
    }

    // Allowed call masks, indexed by operation
    private static final int validCall[] = {
	0,
	513,
	659,
	659,
	659,
	0,
	0,
	0,
	0,
	2043,
	0,
	1019,
	0,
	0,
	0
    };
}

// End of StatelessContainer.java
