/*
 * Runs the server side of EJB deployment: start prepares the session and entity caches, a periodic
 * recycler, the naming contexts, optional cluster registration and an exported object factory
 * whose IOR is kept, and only then marks the manager running. Modules go through loadEJBModule
 * (unique IDs, class generation, persistence setup, one container per bean) and then start, stop,
 * undeploy and unload calls that walk the module's beans. Containers are found by name in one map
 * and by POA id bytes in another, the latter filled by createPOA. When a cluster manager exists,
 * containers are advertised as replicants and session invalidation is sent as a cluster RPC.
 */
package com.fensalor.ejb.container;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.corba.ORBManager;
import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.generator.EJBGenException;
import com.fensalor.ejb.generator.Environment;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.logging.Logger;
import com.fensalor.net.Endpoint;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;
import com.fensalor.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public final 
class EJBManager extends LocalObject implements ReplicantListener
{
    private EJBService service;
    private POA ejbPOA;
    private ClusterManager clusterManager;
    private ReplicantManager<String, ClusterNode> replicantManager;
    private javax.naming.Context initCtx;
    private javax.naming.Context envCtx;
    private EJBObjectFactory ejbObjectFactory;
    private String ejbObjectFactoryIOR;
    private ThreadPool threadPool = null;
    /**
     * Containers keyed by container name; filled through addContainer and read by the name lookups
     * used by the object factory and the replicant listener methods.
     */
    private Map<String,Container> containers;
    /**
     * Maps the id bytes of each per-container POA to its container, so getContainer(byte[]) can
     * route a POA back to the container that owns it.
     */
    private Map<POAId, Container> poaIdMap;
    /**
     * Last ID handed out by loadEJBModule; it is set to zero only in the constructor and only
     * grows, so IDs stay distinct across all modules loaded by this manager.
     */
    private int nextUniqueID;
    private SessionCache sessionCache;
    private EntityCache entityCache;
    private ScheduledFuture recycler;
    /**
     * Set at the end of start and cleared by stop; loadEJBModule refuses modules while it is
     * false.
     */
    private boolean running;
    
    private static final String RPC_SERVICE_NAME = "EJB";

    Logger log = Logger.getLogger("service.EJB");

    public static Tracer tracer = null;
    
    public EJBManager(EJBService s) {
        containers = Utils.concurrentMap();
        poaIdMap = Utils.concurrentMap();
        nextUniqueID = 0;
        service = s;
    }

    public synchronized void start() throws Exception {
        // The session store directory is created before the session cache opens its session.db
        // file inside it.
        File dir = Config.getFile(service.getSessionStoreDirectory());
        dir.mkdirs();
        
    	// Each cache and the recycler is built only when absent; stop sets them back to null, so a
    	// restart after stop builds fresh ones.
    	if (sessionCache == null) {
    		File file = new File(dir, "session.db");
    		sessionCache = new SessionCache(service.getSessionCacheSize(), file);
    	}
    	
    	if (entityCache == null)
    		entityCache = new EntityCache(service.getEntityCacheSize());

    	if (recycler == null)
    		recycler = Config.getTimer().scheduleWithFixedDelay(new Recycler(), 6000, 1000, TimeUnit.MILLISECONDS);

    	initCtx = new InitialContext();
    	// A failed lookup of java:comp/env throws here, before cluster registration and before
    	// running is set.
    	envCtx = (javax.naming.Context)initCtx.lookup("java:comp/env");

        clusterManager = ClusterService.getClusterManager();

        // Without a cluster manager the replicant manager stays null, which makes every cluster
        // method below answer empty or do nothing.
        if (clusterManager != null) {
            replicantManager = clusterManager.getReplicantManager(RPC_SERVICE_NAME);
            replicantManager.registerReplicantListener(this);
            clusterManager.registerRPCHandler(RPC_SERVICE_NAME, this);
        }

        try {
            // The factory is exported when constructed; its tie is connected to the shared ORB so
            // the stringified IOR can be handed out by getEJBObjectFactoryIOR. If a later step
            // fails, the export is undone before the exception propagates.
            ejbObjectFactory = new EJBObjectFactoryImpl(this);
            Tie tie = Util.getTie(ejbObjectFactory);
            ORB orb = ORBManager.getORB();
            tie.orb(orb);
            ejbObjectFactoryIOR = orb.object_to_string(tie.thisObject());
        } catch (Exception e) {
            if (ejbObjectFactory != null)
                PortableRemoteObject.unexportObject(ejbObjectFactory);
            throw e;
        }
        
        // Reached only when every step above succeeded.
        running = true;
    }

    public synchronized void stop() throws Exception {
    	// Each step checks for null before releasing, so stop also works after a start that failed
    	// partway.
    	if (recycler != null) {
    		recycler.cancel(true);
    		recycler = null;
    	}

    	if (sessionCache != null) {
    		sessionCache.close();
    		sessionCache = null;
    	}
    	
    	entityCache = null;

    	if (ejbPOA != null) {
        	// Destroying the shared EJB POA also destroys every per-container child POA; the
        	// arguments ask for servants to be etherealized and for the call to wait until pending
        	// requests complete.
        	ejbPOA.destroy(true, true);
        	ejbPOA = null;
    	}
    	
        if (clusterManager != null) {
            clusterManager.unregisterRPCHandler(RPC_SERVICE_NAME, this);
            replicantManager.unregisterReplicantListener(this);
            clusterManager = null;
            replicantManager = null;
        }

        if (ejbObjectFactory != null) {
            try {
                // Unexport failures are ignored so the reference and the running flag are still
                // cleared.
                PortableRemoteObject.unexportObject(ejbObjectFactory);
            } catch (Exception noop) {
            }
            
            ejbObjectFactory = null;
        }

        running = false;
    }

    public EJBService getEJBService() {
        return service;
    }

    public String getEJBObjectFactoryIOR() {
        return ejbObjectFactoryIOR;
    }
    
    /**
     * The default pool is looked up on first use; the method is synchronized so only one lookup
     * happens.
     */
    public synchronized ThreadPool getThreadPool() {
        if (threadPool == null)
            threadPool = ThreadPoolService.getDefaultThreadPool();
        return threadPool;
    }

    public SessionCache getSessionCache() {
        return sessionCache;
    }

    public EntityCache getEntityCache() {
        return entityCache;
    }

    public Container getContainer(String name) {
        return containers.get(name);
    }

    void addContainer(Container c) {
        containers.put(c.getName(), c);
    }

    void removeContainer(Container c) {
        containers.remove(c.getName());
    }

    public javax.naming.Context getInitialContext() {
        return initCtx;
    }

    public javax.naming.Context getEnvironmentContext() {
        return envCtx;
    }

    void bindObject(String name, Object o) throws NamingException {
        initCtx.bind(name, o);
    }

    /**
     * Unbinding a name that is not bound is silently ignored.
     */
    void unbindObject(String name) {
        try {
            initCtx.unbind(name);
        } catch (NamingException noop) {
        }
    }

    /**
     * Requires a completed start. Every bean is numbered before generation: with nextUniqueID at 3
     * and a module of two beans, they get 4 and 5.
     */
    public synchronized void loadEJBModule(EJBModule module) throws Exception {
    	if (!running)
    		throw new IllegalStateException("EJB server is not running");
    	
    	for (EJBModel bean: module.getEjbList())
    		bean.setUniqueID(++nextUniqueID);
       
        // Collects generator errors and warnings as text and defines generated classes in the
        // module's class loader.
        RuntimeEnvironment env = new RuntimeEnvironment(module);
        
        try {
            long t = System.currentTimeMillis();
            env.setCmp11Promotion(service.getCmp11Promotion());
            env.setEnablePassByReference(service.getEnablePassByReference());
            env.generate(module, Environment.SERVER);
            // Non-fatal messages are logged as one warning; on EJBGenException the same text is
            // appended to the error and the exception is rethrown, so no containers are created
            // for the module.
            String msgs = env.getErrorMessages();
            if (msgs.length() != 0)
                log.warning(msgs);
            t = System.currentTimeMillis() - t;
            log.debug("EJB generation taken " + t + " ms");
        } catch (EJBGenException e) {
            log.error(e.getMessage() + env.getErrorMessages());
            throw e;
        }
        
        
        // The persistence factory and runtime schemas are set up before any container is created
        // and initialised with this manager and its bean.
        module.setPersistenceManagerFactory(PersistenceManagerFactory.newInstance(module));
        module.populateRuntimeAbstractSchemas();

        for (EJBModel bean: module.getEjbList())
            createContainer(bean).init(this, bean);
    }

    public synchronized void startEJBModule(EJBModule module) throws Exception {
        // Expects every bean to have a container; the stop, undeploy and unload methods instead
        // skip beans whose container is null.
        for (EJBModel bean: module.getEjbList())
            bean.getContainer().start();
    }

    public synchronized void stopEJBModule(EJBModule module) throws Exception {
        for (EJBModel bean: module.getEjbList()) {
            Container c = bean.getContainer();
            if (c != null)
                c.stop();
        }
    }

    public synchronized void undeployEJBModule(EJBModule module) throws Exception {
        // The module's persistence factory is undeployed before its containers.
        PersistenceManagerFactory pmf = module.getPersistenceManagerFactory();
        if (pmf != null)
            pmf.undeploy();

        for (EJBModel bean: module.getEjbList()) {
            Container c = bean.getContainer();
            if (c != null)
                c.undeploy();
        }
    }

    public synchronized void unloadEJBModule(EJBModule module) throws Exception {
        for (EJBModel bean: module.getEjbList()) {
            Container c = bean.getContainer();
            if (c != null)
                c.destroy();
        }
    }

    private Container createContainer(EJBModel bean) throws Exception {
        Container container = null;

        // A session bean that is neither stateless nor stateful gets a singleton container; any
        // model type not handled here raises InternalError.
        if (bean instanceof SessionBeanModel) {
            if (((SessionBeanModel)bean).isStateless())
                container = new StatelessContainer();
            else if (((SessionBeanModel)bean).isStateful())
                container = new StatefulContainer();
            else
            	container = new SingletonContainer();
        } else if (bean instanceof EntityBeanModel) {
            container = new EntityContainer();
        } else if (bean instanceof MessageDrivenBeanModel) {
            container = new MessageDrivenContainer();
        } else {
            throw new InternalError();
        }
        
        return container;
    }

    public boolean isClusterSupported() {
        return (clusterManager != null);
    }

    public long getCurrentViewId() {
        // Answers -1 when clustering is off.
        return (clusterManager == null) ? -1 : clusterManager.getView().getViewId();
    }

    public ClusterNode getLocalClusterNode(Container c) {
        // This and the next two methods answer null, an empty array and 0 when clustering is off
        // or the container is not cluster-aware.
        return (replicantManager != null && c.isClusterAware()) ?
            replicantManager.getLocalReplicant(c.getName()) : null;
    }

    public ClusterNode[] getClusterNodeList(Container c) {
        return (replicantManager != null && c.isClusterAware()) ?
            replicantManager.getReplicants(c.getName(), EMPTY_NODE_LIST) : EMPTY_NODE_LIST;
    }

    public int getClusterNodeCount(Container c) {
        return (replicantManager != null && c.isClusterAware()) ?
            replicantManager.getReplicantCount(c.getName()) : 0;
    }

    /**
     * Publishes this node under the container name with the muxer endpoint's host address and port
     * and the cluster service's load weight.
     */
    void advertiseEJB(Container c) throws ClusterException {
        if (replicantManager != null && c.isClusterAware()) {
            Endpoint endpoint = Muxer.getMuxer().getEndpoint();
            ClusterService service = ClusterService.getInstance();

            ClusterNode node = new ClusterNode();
            node.host_name = endpoint.getAddress().getHostAddress();
            node.port = intToShort(endpoint.getPort());
            node.weight = intToShort(service.getLoadWeight());
            replicantManager.addReplicant(c.getName(), node);
        }
    }
    
    /**
     * Stores an int in a short field; the result is the same as a plain cast, e.g. port 40000
     * becomes 40000 - 65536 = -25536.
     */
    private static short intToShort(int n) {
    	if (n > 32767)
    		return (short)(n - 65536);
    	else
    		return (short)n;
    }

    void unadvertiseEJB(Container c) throws ClusterException {
        if (replicantManager != null && c.isClusterAware())
            replicantManager.removeReplicant(c.getName());
    }

    /**
     * Only remote additions are logged, and only for containers deployed here; the key is the
     * container name used by advertiseEJB.
     */
    public void replicantAdded(Object key, String group, Object value, boolean local) {
        if (!local) {
            Container c = getContainer((String)key);
            if (c != null) {
                String ejb = c.getEJBModel().getName();
                ClusterNode node = (ClusterNode)value;
                log.info("EJB " + ejb + " advertised from " + node.host_name + ':' + node.port);
            }
        }
    }
    
    public void replicantRemoved(Object key, String group, Object value, boolean local) {
        if (!local) {
            Container c = getContainer((String)key);
            if (c != null) {
                String ejb = c.getEJBModel().getName();
                ClusterNode node = (ClusterNode)value;
                log.info("EJB " + ejb + " unadvertised from " + node.host_name + ':' + node.port);
            }
        }
    }

    /**
     * Calls _invalidateDistributedSession through the cluster RPC handler with the key's bytes and
     * waits for it; failures are logged and not thrown, so callers continue either way.
     */
    public void invalidateDistributedSession(ObjectKey sessKey) {
        if (clusterManager != null) {
            try {
                Object[] args = { sessKey.getBytes() };
                clusterManager.invokeCluster(RPC_SERVICE_NAME,
                        "_invalidateDistributedSession", args, INVALIDATE_ARGTYPES,
                        CallMode.SYNCHRONOUS, true);
            } catch (Exception e) {
                log.error("invalidate distributed session failed", e);
            }
        }
    }

    private static final ClusterNode[] EMPTY_NODE_LIST = new ClusterNode[0];

    /**
     * Must match the parameter types of _invalidateDistributedSession, which the RPC call names by
     * string.
     */
    private static final Class[] INVALIDATE_ARGTYPES = new Class[] { byte[].class };

    /**
     * Target of the cluster RPC: rebuilds the key from its bytes and removes the entry from this
     * node's session cache.
     */
    public void _invalidateDistributedSession(byte[] b) {
        ObjectKey sessKey = new ObjectKey(b);
        sessionCache.remove(sessKey);
    }

    public POA createPOA(Container container) throws Exception {
    	ORB orb = ORBManager.getORB();
    	
    	// The shared EJB POA is created on first use under the root POA, with both POA managers
    	// activated.
    	if (ejbPOA == null) {
            POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
            rootPOA.the_POAManager().activate();
            ejbPOA = rootPOA.create_POA("EJB", null, new Policy[0]);
            ejbPOA.the_POAManager().activate();
    	}

        // Each container gets its own child POA named after it, with persistent references and
        // container-supplied IDs; NON_RETAIN with a servant manager makes the POA ask the
        // container for a servant on each request instead of keeping an object map.
        Policy[] policys = new Policy[] {
                ejbPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                ejbPOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                ejbPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                ejbPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)
        };
        String name = container.getName();
        POA poa = ejbPOA.create_POA(name, null, policys);
        poa.set_servant_manager(container);
        poa.the_POAManager().activate();
        // Registered by the POA's id bytes so getContainer(byte[]) can find the container later.
        POAId poaId = new POAId(poa.id());
        poaIdMap.put(poaId, container);
        return poa;
    }

    /**
     * The mapping is removed before destroy so lookups stop finding the container even if destroy
     * fails; failures are only logged at debug level.
     */
    public void destroyPOA(POA poa) {
    	POAId poaId = new POAId(poa.id());
    	poaIdMap.remove(poaId);
        try {
            poa.destroy(true, false);
        } catch (Exception noop) {
            log.debug("Failed to destroy POA", noop);
        }
    }

    public Container getContainer(byte[] poaId) {
    	return poaIdMap.get(new POAId(poaId));
    }
    
    /**
     * Wraps a byte array so POA ids compare by content as map keys; plain arrays would compare by
     * identity.
     */
    private static class POAId {
    	private byte[] id;
    	private int hash;

    	POAId(byte[] id) {
    		this.id = id;
    		this.hash = 0;
    	}

    	public boolean equals(Object o) {
    		if (o instanceof POAId) {
    			POAId poaId = (POAId)o;
    			return Arrays.equals(id, poaId.id);
    		} else {
    			return false;
    		}
    	}

    	/**
    	 * Computes the 31-based hash once and caches it; an array hashing to 0 is recomputed on
    	 * every call. For id {1, 2} the hash is 31*1 + 2 = 33.
    	 */
    	public int hashCode() {
    		int h = hash;

    		if (h == 0) {
    			for (int i = 0; i < id.length; i++)
    				h = 31*h + id[i];
    			hash = h;
    		}

    		return h;
    	}
    }

    /**
     * Recycles both caches; catching every Throwable keeps one failure from cancelling later runs
     * of the fixed-delay schedule.
     */
    private class Recycler implements Runnable {
        public void run() {
            try {
                if (sessionCache != null)
                    sessionCache.recycle();
                if (entityCache != null)
                    entityCache.recycle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Generator environment bound to one module: generated classes go into the module's class
     * loader and reported messages build up as text.
     */
    private static class RuntimeEnvironment extends Environment {
        private EJBModule module;
        private DynamicClassLoader loader;
        private StringBuffer msgBuf;
        private String lineSep;

        RuntimeEnvironment(EJBModule module) {
            this.module = module;
            loader = module.getClassLoader();
            msgBuf = new StringBuffer();
            lineSep = System.getProperty("line.separator");
        }

        /**
         * Defines generated bytecode using the caller's protection domain; the renamed flag is not
         * used.
         */
        public Class addClass(String name, byte[] code, Class caller, boolean renamed) {
            return loader.addClass(name, code, caller.getProtectionDomain());
        }

        /**
         * Each message is prefixed with a line separator, so the buffer stays empty until
         * something is reported.
         */
        public void error(String msg) {
            msgBuf.append(lineSep).append("ERROR: ").append(msg);
        }

        public void warning(String msg) {
            msgBuf.append(lineSep).append("WARNING: ").append(msg);
        }

        public String getErrorMessages() {
            return msgBuf.toString();
        }
    }

    public static interface Tracer {
        public byte[] traceGeneratedClass(EJBModule module, String name,
                byte[] code, Class caller, boolean renamed, File genDir);
    }
}
