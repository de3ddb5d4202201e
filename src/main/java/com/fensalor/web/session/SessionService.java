/*
 * Holds the HTTP session settings exposed through JMX and coordinates session managers and cluster
 * replication. Each setter stores the new value and sends an attribute change notification
 * carrying the old and new values. startService derives the local host address from the listener's
 * bind address and port, and generateSessionId embeds that address in every id, so ids can be
 * generated only after start. When sessions are both distributable and replicable and a cluster
 * manager exists, the service registers itself under "HttpSession". It then forwards create,
 * remove, update and fetch operations for the default session manager to peers, whose matching
 * underscore-prefixed methods apply them locally.
 */
package com.fensalor.web.session;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;
import com.fensalor.util.Uuid;
import com.fensalor.web.WebService;
import com.fensalor.web.http.VirtualHost;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This class handles the aspects of HTTP session.
 */
public class SessionService extends Service implements SessionServiceMBean, StateTransferHandler {

// Constants ---------------------------------------------------------------

    public static final String SERVICE_NAME = "HttpSession";
    /**
     * Fixed JMX name, shared by registration and by getInstance lookups.
     */
    public static final ObjectName OBJECT_NAME =
    	createServiceName(SERVICE_NAME);

// Defaults ----------------------------------------------------------------

    /**
     *  Default maximum amount of time (seconds) to save inactive sessions.
     *  This is usually set to 3600 (one hour)
     */
    private int defaultSessionTimeout = 3600;

    /**
     * Maximum number of sessions to be held in cache.
     */
    private int maxSessionsInCache = 1024;

    /**
     * How often to check for invalid sessions, in seconds
     * (this finds sessions invalidated by webapp or auth-sso stuff).
     */
    private int sessionInvalidateCheckInterval = 60;

    /**
     * How often to swap sessions overflow, in seconds.
     */
    private int sessionSwapCheckInterval = 30;

    /**
     * Maximum idle time of a session, in seconds.
     */
    private int passivateSessionTime = 30*60;

// Variables ---------------------------------------------------------------

    private List<SessionManager> managers = Utils.newList();

    /**
     * Resolved lazily from the default virtual host by getDefaultSessionManager and cleared on
     * stop; only this manager's sessions are replicated.
     */
    private SessionManager default_manager;

    /** Random number generator */
    private Random prng = new SecureRandom();

    /**
     * Changing this through setSessionStick also sets or clears the JVM route name.
     */
    private boolean sessionStick;

// Instrumentation ---------------------------------------------------------

    /**
     * Session info properties.
     */
    private boolean distributable;
    /**
     * Replication needs both this flag and distributable to be true; the pair is checked in
     * startService and before every outgoing cluster call.
     */
    private boolean replicable;
    /**
     * Six bytes set by startService: four address bytes followed by the port in big-endian order;
     * null before start.
     */
    private byte[] localHostAddress;
    /**
     * String form of localHostAddress as a SessionId; null until start.
     */
    private String localHostID;

    /**
     * Non-null only after startService found a cluster manager in distributable, replicable mode;
     * stopService resets it to null. The outgoing cluster methods return early while it is null.
     */
    private ClusterManager clusterManager;

    /**
     * Whether sessions are persisted.
     */
    private boolean persisteSession = true;
    private boolean destorySessionOnApplicationStop = false;
// Constructor -------------------------------------------------------------

    public SessionService() { super(SERVICE_NAME); }

    /**
     * Ignores the suggested name, so the service always registers under OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * Looks up the registered instance by OBJECT_NAME through Config; the cast assumes the
     * registered service is this class.
     */
    public static SessionService getInstance() {
        return (SessionService)Config.getService(OBJECT_NAME);
    }


// Accessor ----------------------------------------------------------------

    /**
     * Return the default maximum amount of time a session may be inactive
     * before it's discarded, in seconds.
     */
    public int getDefaultSessionTimeout() { return defaultSessionTimeout; }

    /**
     * Sets the default maximum amount of time a session may be inactive
     * before it's discarded, in seconds.
     */
    public void setDefaultSessionTimeout(int seconds) {
        // The previous value is captured first so the notification can report both old and new
        // values; the other setters follow the same pattern.
        int oldTimeout = defaultSessionTimeout;
        defaultSessionTimeout = seconds;
        sendAttributeChangeNotification("DefaultSessionTimeout",
            "java.lang.Integer", new Integer(oldTimeout),
            new Integer(seconds));
    }

    public int getMaxSessionsInCache() {
	return maxSessionsInCache;
    }
    public void setMaxSessionsInCache(int num) {
	int old = maxSessionsInCache;
	maxSessionsInCache = num;
        sendAttributeChangeNotification("MaxSessionsInCache",
            "java.lang.Integer", new Integer(old), new Integer(num));
    }

    public int getSessionInvalidateCheckInterval() {
        return this.sessionInvalidateCheckInterval;
    }
    public void setSessionInvalidateCheckInterval(int sec) {
	int old = this.sessionInvalidateCheckInterval;
        this.sessionInvalidateCheckInterval = sec;
        sendAttributeChangeNotification("SessionInvalidateCheckInterval",
            "java.lang.Integer", new Integer(old), new Integer(sec));
    }

    public int getSessionSwapCheckInterval(){
        return this.sessionSwapCheckInterval;
    }
    public void setSessionSwapCheckInterval(int sec){
	int old = sessionSwapCheckInterval;
        sessionSwapCheckInterval = sec;
        sendAttributeChangeNotification("SessionSwapCheckInterval",
            "java.lang.Integer", new Integer(old), new Integer(sec));
    }

    public boolean getDistributable() { return distributable; }
    public void setDistributable(boolean b) {
	boolean old = distributable;
        distributable = b;
        sendAttributeChangeNotification("Distributable",
            "java.lang.Boolean", new Boolean(old), new Boolean(b));
    }

    public boolean getPersisteSession() { return persisteSession; }
    public void setPersisteSession(boolean b) {
        boolean old = persisteSession;
        persisteSession = b;
        sendAttributeChangeNotification("persisteSession",
            "java.lang.Boolean", new Boolean(old), new Boolean(b));
    }

    public boolean getDestorySessionOnApplicationStop() { return destorySessionOnApplicationStop; }
    public void setDestorySessionOnApplicationStop(boolean b) {
        boolean old = destorySessionOnApplicationStop;
        destorySessionOnApplicationStop = b;
        sendAttributeChangeNotification("destorySessionOnApplicationStop",
            "java.lang.Boolean", new Boolean(old), new Boolean(b));
    }

    /**
     * 获取最大的HttpSession的空闲时间
     */
    public int getPassivateSessionTime() {
	return passivateSessionTime;
    }
    /**
     * 设置最大的HttpSession的空闲时间
     */
    public void setPassivateSessionTime(int time) {
        int old = passivateSessionTime;
	passivateSessionTime = time;
        sendAttributeChangeNotification("PassivateSessionTime",
            "java.lang.Integer", new Integer(old), new Integer(passivateSessionTime));
    }
    
    public boolean getReplicable() { return replicable; }
    public void setReplicable(boolean b) {
	boolean old = replicable;
        replicable = b;
        sendAttributeChangeNotification("Replicable",
            "java.lang.Boolean", new Boolean(old), new Boolean(b));
    }

    public boolean getSessionStick() { return sessionStick; }
    public void setSessionStick(boolean stick) {
        // Keeps the JVM route name in step with stickiness. Turning stickiness off clears an
        // existing route. Turning it on sets the route to the cluster server name only when no
        // route is set and a cluster manager is present. The flag itself is updated in every case.
        if(VMOptions.getRouteName()!=null&&!stick){
            VMOptions.setRouteName(null);
        }else if(stick&&VMOptions.getRouteName()==null){
            if(clusterManager!=null)
              VMOptions.setRouteName(clusterManager.getServerName());
        }
        boolean old = sessionStick;
        sessionStick = stick;
        sendAttributeChangeNotification("SessionStick",
            "java.lang.Boolean", new Boolean(old), new Boolean(stick));
    }
    


// ------------------------------------------------------------------------

    public String getHostID(){
        return localHostID;
    }

    // 创建SessionManager
    public SessionManager createSessionManager(VirtualHost vhost) {
	// The store service chooses the manager implementation for this host; the result stays in
	// managers until removeSessionManager is called with it.
	SessionStoreService sss = SessionStoreService.getInstance();
	SessionManager sm = sss.getSessionManager(this,vhost);
	managers.add(sm);
	return sm;
    }
    // 删除SessionManager
    public void removeSessionManager(SessionManager sm) {
        managers.remove(sm);
    }
    // 工厂方法，创建SessionId
    public SessionId generateSessionId() {
        byte id[] = new byte[20]; // will cut some at the end
        int p = 0;
        // copy the cached host ID
        for (int i = 0; i < localHostAddress.length; i++)
            id[p++] = localHostAddress[i];
        //add the session creation time
        int time = (int)(System.currentTimeMillis()/1000);
        // Seconds since the epoch, truncated to int and stored big-endian; after the six host
        // bytes p is 6, and after these four bytes p is 10.
        id[p++] = (byte) (time >> 24);
        id[p++] = (byte) (time >> 16);
        id[p++] = (byte) (time >> 8);
        id[p++] = (byte) time;
        // build the random part
        byte[] rand = Uuid.create().toByteArray();
        // assemble the final array
        byte[] final_id = new byte[p + rand.length];
        // The id is the first p bytes followed by every UUID byte; with the six-byte host address
        // that gives 10 plus the UUID length. This requires startService to have run, since the
        // host bytes come from localHostAddress.
        System.arraycopy(id, 0, final_id, 0, p);
        System.arraycopy(rand, 0, final_id, p, rand.length);
	
        return new SessionId(final_id);
    }

    // 启动服务：生成本机HostID，并在集群环境下注册处理器
    protected void startService() throws Exception {
        // 获得HostID
        Muxer muxer = Muxer.getMuxer();
        InetAddress address = muxer.getBindAddress();
        int port = muxer.getPort();
        // Copies the first four bytes of the bind address, then the port's high and low bytes;
        // port 8080 (0x1F90) becomes 0x1F, 0x90.
        byte[] addr = new byte[6];
        byte[] ip = address.getAddress();
        addr[0] = ip[0];
        addr[1] = ip[1];
        addr[2] = ip[2];
        addr[3] = ip[3];
        addr[4] = (byte) (port >> 8);
        addr[5] = (byte) port;

        // Set before the cluster step, so ids can be generated even when clustering is off.
        localHostAddress = addr;
        localHostID = new SessionId(addr).toString();

        if(distributable&&replicable){
            clusterManager = ClusterService.getClusterManager();
            if(clusterManager!=null){
                // The route is set here because setSessionStick cannot set it while clusterManager
                // is still null.
                if(sessionStick&&VMOptions.getRouteName()==null){
                    VMOptions.setRouteName(clusterManager.getServerName());
                }
                // Both handlers use the name "HttpSession", which every remote invocation below
                // also targets.
                clusterManager.registerRPCHandler("HttpSession",this);
                clusterManager.registerStateTransferHandler("HttpSession",this);
            }
        }
    }
    // 停止服务：注销集群处理器
    protected void stopService() throws Exception {
        // Unregisters with the same name and object that were used at registration.
        if(clusterManager!=null){
            clusterManager.unregisterRPCHandler("HttpSession",this);
            clusterManager.unregisterStateTransferHandler("HttpSession",this);
            clusterManager = null;
        }
        // Forces the default manager to be looked up again after a restart.
        default_manager = null;
    }

    /**
     * Returns the default manager's state, or null when there is none; the cast requires that
     * manager to be a ClusterSessionManager.
     */
    public byte[] getCurrentState(){
        ClusterSessionManager cm =
	    (ClusterSessionManager)getDefaultSessionManager();
	
        if(cm!=null){
            return cm.getState();
        }
	
        return null;
    }
    /**
     * A null state is ignored.
     */
    public void setCurrentState(byte[] state){
        if(state!=null){
            ClusterSessionManager cm =
		(ClusterSessionManager)getDefaultSessionManager();
            if(cm!=null){
                cm.setState(state);
            }
        }
    }
    public void distributeSession(SessionManager manager,ServerSession s){
	
        //目前只在默认的SessionManager里支持Clustered Session
        if(!distributable||!replicable||clusterManager==null) return;
        // Only the default manager's sessions are replicated, and only when the cluster view holds
        // more than this node.
        if(manager!=getDefaultSessionManager()) return;
            //非集群环境不需要分发
        if(clusterManager.getView().size()<=1) return;
        boolean success = false;
        try{
	    //克隆一个备份Session
	    ServerSession ss = (ServerSession)s.clone();
	    //置为备份对象
	    ss.markBackup(true);
            // 建立远程调用参数对象
            // 2个参数:
            // 第1个参数为字符串,Session ID.
            // 第2个参数为字节数组,Session数据的序列化结果.
            Object[] args = { ss.getId(), ss.getSessionData() };
            // The arguments come from a clone marked as a backup, so the original's backup flag is
            // untouched. In P2P mode invokeSessionCluster is used, otherwise invokeCluster; both
            // calls are asynchronous.
            if(clusterManager.isUseP2P()){
              clusterManager.invokeSessionCluster("HttpSession", "_distributeSession",
                                   args, distribute_argtypes,CallMode.ASYNCHRONOUS, true);
            }else{
              clusterManager.invokeCluster("HttpSession","_distributeSession", args,
                                distribute_argtypes,CallMode.ASYNCHRONOUS, true);
            }
            success = true;
        }catch (Exception e) {
            log.error("distribute session failed",e);
        }
        // The sync flags on the original are cleared only when the call was issued without an
        // exception; after a failure they stay set.
        if(success){
            s.setNew(false);
            s.setModified(false);
            s.setNeedSyn(false);
        }
    }

    // 远程方法,集群分发会话
    public void _distributeSession(String sessionId, byte data[]) {
        // Remote end of distributeSession: stores the received bytes in the default manager under
        // the given id, and does nothing when there is no default manager.
        ClusterSessionManager cm =
		(ClusterSessionManager)getDefaultSessionManager();
	
        if(cm!=null){
            cm.addDistributedSession(sessionId, data);
        }
    }
    // 从集群环境下删除Session
    public void removeDistributedSession(SessionManager manager,String managerId){
        //目前只在默认的SessionManager里支持Clustered Session
        if(!distributable||!replicable||clusterManager==null) return;
        if(manager!=getDefaultSessionManager()) return;
        // 非集群环境不需要删除
        if(clusterManager.getView().size()<=1) return;
        try{
            // 建立远程调用参数对象
            // 只有1个参数: Session ID
            Object[] args = {managerId};
            // Same routing and guards as distributeSession, but only the id is sent; errors are
            // logged and not rethrown.
            if(clusterManager.isUseP2P()){
              clusterManager.invokeSessionCluster("HttpSession",
		  "_removeDistributedSession", args,remove_argtypes,
		  CallMode.ASYNCHRONOUS, true);
            }else{
              clusterManager.invokeCluster("HttpSession",
		  "_removeDistributedSession", args, remove_argtypes,
		  CallMode.ASYNCHRONOUS, true);
            }
        }catch (Exception e) {
            log.error("remove distributed session failed",e);
        }
    }
    // 远程方法，销毁本地节点会话
    public void _removeDistributedSession(String sessionId){
        // Remote end of removeDistributedSession: destroys only this node's copy.
        ClusterSessionManager cm =
	    (ClusterSessionManager)getDefaultSessionManager();
        if(cm!=null){
            cm.destroyLocalSession(sessionId);
        }
    }
    // 更新集群会话
    public void updateDistributedSession(SessionManager manager,String managerId){
        //目前只在默认的SessionManager里支持Clustered Session
        if(!distributable||!replicable||clusterManager==null) return;
        if(manager!=getDefaultSessionManager()) return;
            //非集群环境不需要更新
        if(clusterManager.getView().size()<=1) return;
        try{
	    //建立远程调用参数对象
            //只有1个参数: Session ID
            Object[] args = { managerId };
            // Updates use CallMode.SYNCHRONOUS, whereas distribute and remove use ASYNCHRONOUS.
            if(clusterManager.isUseP2P()){
	      clusterManager.invokeSessionCluster("HttpSession",
		  "_updateDistributedSession",args,remove_argtypes,
		  CallMode.SYNCHRONOUS, true);
            }else{
              clusterManager.invokeCluster("HttpSession",
		  "_updateDistributedSession", args, remove_argtypes,
		  CallMode.SYNCHRONOUS, true);
            }
        }catch (Exception e) {
            log.error("update distributed session failed",e);
        }
    }
    // 远程调用更新 Session
    public void _updateDistributedSession(String sessionId){
        // Remote end of updateDistributedSession: refreshes the access time of the local copy if
        // this node holds one.
        SessionManager cm = getDefaultSessionManager();
        if(cm!=null){
            ServerSession ss = cm.getSession(sessionId);
	    //更新会话时间
            if(ss!=null) ss.accessSession();
        }
    }
    // 获取默认的Session管理
    private SessionManager getDefaultSessionManager(){
        // Cached after the first lookup through WebService's default virtual host.
        if(default_manager==null){
            default_manager = WebService.getInstance()
                    .getHttpServer().getDefaultVirtualHost().getSessionManager();
        }
	
        return default_manager;
    }
    // 获取远程备份节点
    public void installDistributedSession(String sessionId,String backupServerAddress) {
	
        // Pulls a session from the node holding it. Nothing happens outside distributable,
        // replicable cluster mode, or when the backup address no longer maps to an endpoint.
        if(!distributable||!replicable||clusterManager==null) return;
        Object[] args = {sessionId};
        //返回类型可能为 byte[],Exception,null
        Object result = null;
        try{
	    //通过ServerAddress找到Destination端结点
            Endpoint endpoint = clusterManager.getEndpoint(backupServerAddress);
            //集群可能已经调整,所以相关的节点消失了
            if(endpoint==null) return;
            // Synchronous call to that node's _getSession, which returns the serialized bytes or
            // null and destroys its own copy.
            result = clusterManager.invoke(endpoint,"HttpSession","_getSession",
					     args, remove_argtypes,CallMode.SYNCHRONOUS);
        }catch (Exception e) {
            log.error("error ocurred while get Session from backup server "+backupServerAddress,e);
        }
	
        // A byte array result is installed in the default manager and an Exception result is
        // printed. A null result, including one left by a failed call, installs nothing.
        if(result!=null){
	    //如果返回值是byte[],则是会话的内容
            if(result.getClass().isArray()){
                ClusterSessionManager cm =
			(ClusterSessionManager) getDefaultSessionManager();
                if(cm!=null){
                    cm.addDistributedSession(sessionId, (byte[]) result);
                }else{
                    log.error("session manager is null");
                }
            }else{
	        //如果返回非byte[]，则说明有异常，并将异常的信息打印出来
                if(result instanceof Exception){
                    ((Exception)result).printStackTrace();
                }
            }
        }
    }
    // 远程调用
    public Object _getSession(String sessionId) {
        // Runs on the node that installDistributedSession asks for the session.
        Object result = null;
	try{
	  ServerSession session = getDefaultSessionManager()
			       .getSession(sessionId);
	  // An unknown id yields null, which the caller treats as nothing to install.
	  if(session==null) return null;
	  // Serialization happens before the local copy is destroyed, so the session moves to the
	  // requester rather than being copied. An IOException is logged, null is returned and the
	  // local copy stays.
	  result = ((ClusterSessionManager)getDefaultSessionManager())
		.serializeSessionData(session);
	    //销毁本地session
	  ((ClusterSessionManager)getDefaultSessionManager())
		.destroyLocalSession(sessionId);
       }catch (IOException e) {
            log.error("error ocurred while serializing session ",e);
       }
       return result;
    }

// Constants -------------------------------------------------------------
    private final static Class[] distribute_argtypes =
	{String.class,byte[].class};
    /**
     * Parameter types for single-id calls, reused by the remove, update and _getSession
     * invocations; distribute_argtypes must match the {id, data} argument order.
     */
    private final static Class[] remove_argtypes = {String.class};

    //default service priority.
    protected void initService() throws Exception {
	// Defaults the service priority to "N" only when none was configured.
	if(servicePriority==null){
	    servicePriority = "N";
	}
    }
}
