/*
 * Runs a load-balancing HTTP front end that forwards each request to one of several backend
 * servers. The backends form a circular doubly linked ring built from a comma-separated
 * "host[:port]" string. processRequest picks a target in up to three steps: session stickiness
 * (the live backend whose host ID matches the session's originator), then the configured
 * LoadBalancePolicy, then round-robin over live backends. A read-write lock guards the ring and
 * policy. The backend, policy and weight setters take the write lock, while routing and the
 * periodic dead-backend retry take the read lock, and a separate monitor serializes moves of the
 * ring head. startService builds the ring, schedules retries, starts endpoints and managers and
 * initializes the policy, and stopService tears these down.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.concurrent.locks.ReadWriteLock;
import com.fensalor.util.concurrent.locks.ReentrantReadWriteLock;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.mux.MUXEndpoint;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanException;
import javax.management.ObjectName;

/**
 * LoadBalancer service.
 */
public class LoadBalancer extends Service implements LoadBalancerMBean, Server {
    /**
     * Name passed to the Service base class; the endpoint ObjectName patterns below spell the same
     * value literally.
     */
    public static final String SERVICE_NAME = "LoadBalancer";

    /* MBean stuff */
    private String serverName = null;
    /**
     * Used as the listening port only when startService has to create a default TCP endpoint.
     */
    private int serverPort = 80;
    /**
     * Comma-separated "host[:port]" entries parsed by updateView; an entry without a port gets 80.
     * Reads and writes go through the write/read lock.
     */
    private String backendServers = null;
    private int maxWaitingClients = 500;
    private int waitingClientTimeout = 5;
    private boolean keepAlive = true;
    private int maxKeepAliveRequests = 100;
    private int keepAliveTimeout = 15;
    private int maxKeepAliveConnections = 300;
    private int numberSelectors = 1;
    private boolean logEnabled = false;
    private String logFileName = "logs/access.log";
    private int logFileLimit = 1000000;
    private int logFileCount = 10;
    /**
     * Cleared by stopService so the next startService initializes the policy again; setters set it
     * whenever they init the policy while running.
     */
    private boolean policyInitialized = false; //true once the policy has been initialized
    /**
     * Policy name; it only selects a policy while balancePolicyClass is null.
     */
    private String balancePolicy = null;
    private String balancePolicyClass = null;
    /**
     * A change reinitializes the policy only when the service is running and the policy is a
     * LoadWeightBalancePolicy.
     */
    private String loadWeight = null;
    /**
     * When true, requests carrying a known session are routed first to the backend that created
     * it.
     */
    private boolean sessionStick = true;

    /**
     * backendList is the ring head and is moved by round-robin selection; originalBackendList is
     * the first backend added to an empty ring, cleared when that backend is removed.
     */
    private Backend backendList = null, //current Backend in the circular list
            originalBackendList = null;
    //read-write lock for synchronizing the access to backend-list
    //and balance policy.
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    //guards the head moves of the round-robin search
    private final Object rrLock = new Object();

    /**
     * Handle of the scheduled tryBackends task, cancelled and cleared on stop.
     */
    private ScheduledFuture backendRetrier = null;
    private ConnectionManager connectionMgr;
    private RemoteSessionManager sessionMgr;
    /**
     * Volatile so the double-checked lazy creation in getHttpReaderThread publishes a fully
     * constructed thread.
     */
    private volatile HttpReaderThread reader;
    private String logHandler;
    private String logFormat;
    private String encoding;
    /**
     * Null means requests are routed by the round-robin fallback in processRequest.
     */
    private LoadBalancePolicy policy = null;

    /**
     * Delay between the end of one retry run and the start of the next.
     */
    private static final long BACKEND_RETRY_INTERVAL = 10000L;  //10s
    private static final int MAX_FAILURE_COUNT = 1000;

    /**
     * Creates a new LoadBalancer service.
     */
    public LoadBalancer() {
        super(SERVICE_NAME);
        // Both managers are created once here and are started and stopped with the service.
        connectionMgr = new LoadBalancerConnectionManager(this);
        sessionMgr = new RemoteSessionManager(this);
    } 

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public void setServerName(String serverName) {
        String oldServerName = this.serverName;
        this.serverName = serverName;
        // Sent even when the new value equals the old one; the same holds for the other simple
        // setters.
        sendAttributeChangeNotification("ServerName", "java.lang.String", oldServerName, serverName);
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public void setServerPort(int serverPort) {
        int oldServerPort = this.serverPort;
        this.serverPort = serverPort;
        sendAttributeChangeNotification("ServerPort", "java.lang.Integer", new Integer(oldServerPort), new Integer(serverPort));
    }

    @Override
    public String getBackendServers() {
        // Taken because setBackendServers and updateView write this field under the write lock.
        lock.readLock().lock();
        try {
            return backendServers;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setBackendServers(String backendServers) {
        boolean changed = false;
        lock.writeLock().lock();
        // The field is set before parsing, because updateView reads it rather than a parameter.
        String oldBackendServers = this.backendServers;
        this.backendServers = backendServers;
        try {
            // A change is a null-to-value switch or any difference from a non-null old value. For
            // example, "a:8080" replaced by "a:8080" triggers no rebuild and no notification.
            if (oldBackendServers == null && backendServers != null || oldBackendServers != null && !oldBackendServers.equals(backendServers)) {
                changed = true;
                updateView();
            }
        } catch (NumberFormatException e) {
            // updateView parses every entry before clearing the ring, so a bad port such as "h:x"
            // leaves the old ring intact and only the string needs rolling back.
            this.backendServers = oldBackendServers;
            throw e;
        } finally {
            lock.writeLock().unlock();
        }
        // Sent outside the lock and only when the ring was rebuilt.
        if (changed) {
            sendAttributeChangeNotification("BackendServers", "java.lang.String", oldBackendServers, backendServers);
        }
    }

    @Override
    public int getMaxWaitingClients() {
        return maxWaitingClients;
    }

    @Override
    public void setMaxWaitingClients(int maxWaitingClients) {
        int oldMaxWaitingClients = this.maxWaitingClients;
        this.maxWaitingClients = maxWaitingClients;
        sendAttributeChangeNotification("MaxWaitingClients", "java.lang.Integer", new Integer(oldMaxWaitingClients),
                new Integer(maxWaitingClients));
    }

    @Override
    public int getWaitingClientTimeout() {
        return waitingClientTimeout;
    }

    @Override
    public void setWaitingClientTimeout(int waitingClientTimeout) {
        int oldWaitingClientTimeout = this.waitingClientTimeout;
        this.waitingClientTimeout = waitingClientTimeout;
        sendAttributeChangeNotification("WaitingClientTimeout", "java.lang.Integer", new Integer(oldWaitingClientTimeout),
                new Integer(waitingClientTimeout));
    }

    @Override
    public boolean getKeepAlive() {
        return keepAlive;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        boolean oldKeepAlive = this.keepAlive;
        this.keepAlive = keepAlive;
        sendAttributeChangeNotification("KeepAlive", "java.lang.Boolean", new Boolean(oldKeepAlive), new Boolean(keepAlive));
    }

    @Override
    public int getMaxKeepAliveRequests() {
        return maxKeepAliveRequests;
    }

    @Override
    public void setMaxKeepAliveRequests(int maxKeepAliveRequests) {
        int oldMaxKeepAliveRequests = this.maxKeepAliveRequests;
        this.maxKeepAliveRequests = maxKeepAliveRequests;
        sendAttributeChangeNotification("MaxKeepAliveRequests", "java.lang.Integer", new Integer(oldMaxKeepAliveRequests),
                new Integer(maxKeepAliveRequests));
    }

    @Override
    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    @Override
    public void setKeepAliveTimeout(int keepAliveTimeout) {
        int oldKeepAliveTimeout = this.keepAliveTimeout;
        this.keepAliveTimeout = keepAliveTimeout;
        sendAttributeChangeNotification("KeepAliveTimeout", "java.lang.Integer", new Integer(oldKeepAliveTimeout),
                new Integer(keepAliveTimeout));
    }

    @Override
    public int getMaxKeepAliveConnections() {
        return maxKeepAliveConnections;
    }

    @Override
    public void setMaxKeepAliveConnections(int maxKeepAliveConnections) {
        int oldMaxKeepAliveConnections = this.maxKeepAliveConnections;
        this.maxKeepAliveConnections = maxKeepAliveConnections;
        sendAttributeChangeNotification("MaxKeepAliveConnections", "java.lang.Integer", new Integer(oldMaxKeepAliveConnections),
                new Integer(maxKeepAliveConnections));
    }

    @Override
    public int getNumberSelectors() {
        return numberSelectors;
    }

    @Override
    public void setNumberSelectors(int numberSelectors) {
        int oldNumberSelectors = this.numberSelectors;
        this.numberSelectors = numberSelectors;
        sendAttributeChangeNotification("NumberSelectors", "java.lang.Integer", new Integer(oldNumberSelectors),
                new Integer(numberSelectors));
    }

    @Override
    public boolean getEnableLog() {
        return logEnabled;
    }

    @Override
    public void setEnableLog(boolean logEnabled) {
        boolean oldLogEnabled = this.logEnabled;
        this.logEnabled = logEnabled;
        sendAttributeChangeNotification("EnableLog", "java.lang.Boolean", new Boolean(oldLogEnabled), new Boolean(logEnabled));
    }

    @Override
    public String getLogFileName() {
        return logFileName;
    }

    @Override
    public void setLogFileName(String logFileName) {
        String oldLogFileName = this.logFileName;
        this.logFileName = logFileName;
        sendAttributeChangeNotification("LogFileName", "java.lang.String", oldLogFileName, logFileName);
    }

    @Override
    public int getLogFileLimit() {
        return logFileLimit;
    }

    @Override
    public void setLogFileLimit(int logFileLimit) {
        int oldLogFileLimit = this.logFileLimit;
        this.logFileLimit = logFileLimit;
        sendAttributeChangeNotification("LogFileLimit", "java.lang.Integer", new Integer(oldLogFileLimit), new Integer(logFileLimit));
    }

    @Override
    public String getLogHandler() {
        return logHandler;
    }

    @Override
    public void setLogHandler(String logHandler) {
        String oldLogHandler = this.logHandler;
        this.logHandler = logHandler;
        sendAttributeChangeNotification("LogHandler", "java.lang.String", oldLogHandler, logHandler);
    }

    @Override
    public int getLogFileCount() {
        return logFileCount;
    }

    @Override
    public void setLogFileCount(int logFileCount) {
        int oldLogFileCount = this.logFileCount;
        this.logFileCount = logFileCount;
        sendAttributeChangeNotification("LogFileCount", "java.lang.Integer", new Integer(oldLogFileCount), new Integer(logFileCount));
    }

    @Override
    public String getBalancePolicy() {
        lock.readLock().lock();
        try {
            return balancePolicy;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setBalancePolicy(String balancePolicy) throws MBeanException {
        lock.writeLock().lock();
        String oldBalancePolicy = this.balancePolicy;
        this.balancePolicy = balancePolicy;
        // Kept so that a failed lookup or init can restore the previous policy.
        LoadBalancePolicy policy = this.policy;
        try {
            // While a policy class is set, only the name is stored and the active policy is not
            // touched.
            if (this.balancePolicyClass == null) {
                // A null, empty or round-robin name leads to the else branch, which clears the
                // policy so the round-robin fallback is used.
                if (balancePolicy != null && balancePolicy.length() != 0 && !balancePolicy.equals(BalancePolicyFactory.ROUNDROBIN_POLICY)) {
                    this.policy = BalancePolicyFactory.get(balancePolicy);
                    // The factory returned no policy for this name; the name and policy are
                    // restored before throwing, so the notification below is skipped.
                    if (this.policy == null) {
                        this.balancePolicy = oldBalancePolicy;
                        this.policy = policy;
                        // s names the policy that stays in effect, reported as round-robin when
                        // none is set.
                        String s = this.policy == null ? BalancePolicyFactory.ROUNDROBIN_POLICY : this.policy.toString();
                        log.error("Web LoadBalance Policy " + balancePolicy + " Not Found, " + s + " policy will be taken");
                        throw new MBeanException(new Exception("Web LoadBalance Policy " + balancePolicy + " Not Found"));
                    }

                    // RUNNING is the started state (see isStarted). Before start, initialization
                    // is left to startService.
                    if (getState() == RUNNING) {
                        try {
                            this.policy.init(this);
                            policyInitialized = true;
                        } catch (BalancePolicyException e) {
                            // Init failed while running; the name and previous policy are restored
                            // and the caller gets the cause wrapped.
                            this.balancePolicy = oldBalancePolicy;
                            this.policy = policy;
                            log.error("Web LoadBalance Policy " + balancePolicy + " initialization Error, restore to " + policy + " policy", e);
                            throw new MBeanException(e);
                        }
                    }
                } else {
                  this.policy = null;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Reached only when no exception was thrown; it reports the stored name even when a policy
        // class kept the policy unchanged.
        sendAttributeChangeNotification("BalancePolicy", "java.lang.String", oldBalancePolicy, balancePolicy);
    }

    @Override
    public String getBalancePolicyClass() {
        return balancePolicyClass;
    }

    @Override
    public void setBalancePolicyClass(String balancePolicyClass) throws MBeanException {
        lock.writeLock().lock();
        String oldBalancePolicyClass = this.balancePolicyClass;
        this.balancePolicyClass = balancePolicyClass;
        LoadBalancePolicy oldPolicy = this.policy;
        try {
            // The class always replaces the current policy, whatever balancePolicy names.
            this.policy = BalancePolicyFactory.generate(this.balancePolicyClass);
            // When not running, startService initializes the policy later because
            // policyInitialized stays false.
            if (getState() == RUNNING) {
                policy.init(this);
                policyInitialized = true;
            }
        } catch (BalancePolicyException e) {
            // Generation or init failed, so both the class name and the previous policy are
            // restored.
            this.balancePolicyClass = oldBalancePolicyClass;
            this.policy = oldPolicy;
            log.error(e.getMessage(), e);
            throw new MBeanException(e);
        } finally {
            lock.writeLock().unlock();
        }
        sendAttributeChangeNotification("BalancePolicyClass", "java.lang.String", oldBalancePolicyClass, balancePolicyClass);
    }

    @Override
    public String getLoadWeight() {
        lock.readLock().lock();
        try {
            return loadWeight;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setLoadWeight(String loadWeight) throws MBeanException {
        String oldLoadWeight = this.loadWeight;
        // The new weight string stays set even if the policy init below fails.
        this.loadWeight = loadWeight;
        lock.writeLock().lock();
        try {
            // Weights matter only to a weight-based policy, so any other policy is left alone.
            if (getState() == RUNNING && policy != null && policy instanceof LoadWeightBalancePolicy) {
                policy.init(this);
                policyInitialized = true;
            }
        } catch (BalancePolicyException e) {
            log.error(e.getMessage(), e);
            throw new MBeanException(e);
        } finally {
            lock.writeLock().unlock();
        }
        sendAttributeChangeNotification("LoadWeight", "java.lang.String", oldLoadWeight, loadWeight);
    }

    @Override
    public boolean getSessionStick() {
        return sessionStick;
    }

    @Override
    public void setSessionStick( boolean stick ) {
        boolean oldSessionStick = sessionStick;
        this.sessionStick = stick;
        sendAttributeChangeNotification("SessionStick", "java.lang.Boolean", new Boolean(oldSessionStick), new Boolean(stick));
    }

    /* Service stuff */

    /*
     * @see com.fensalor.service.Service#initService()
     */
    @Override
    protected void initService() throws Exception {
        if (servicePriority == null) {
            // Defaults the service priority to "H" when none was configured.
            servicePriority = "H";
        }
    }

    /*
     * @see com.fensalor.service.Service#startService()
     */
    @Override
    protected void startService() throws Exception {
        if (serverName == null) {
            // Without a configured name, the local host name from Config is used.
            serverName = Config.getLocalHost();
        }
        lock.writeLock().lock();
        try {
            // The ring may already exist if setBackendServers ran before start; after a stop it is
            // empty and is rebuilt from the stored string.
            if (backendList == null && backendServers != null) {
                updateView();
            }
        } finally {
            lock.writeLock().unlock();
        }
        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Every Throwable is caught so that one failed run does not stop
                    // scheduleWithFixedDelay from running later ones.
                    tryBackends();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // First run immediately, then every 10 s measured from the end of each run.
        this.backendRetrier = Config.getTimer().scheduleWithFixedDelay(retryTask, 0L, BACKEND_RETRY_INTERVAL, TimeUnit.MILLISECONDS);
        ServiceManager serviceManager = Config.getServiceManager();

        //find default endpoints registered in the registry for this service
        Set set = serviceManager.queryServices(new ObjectName("Endpoint:service=LoadBalancer,*"), null);

        //if no endpoints are registered, create a default endpoint (tcp or mux).
        if (set.isEmpty()) {
            ObjectName name;
            Endpoint endpoint;
            // With a Muxer present a multiplexed endpoint is created; otherwise a TCP endpoint
            // listens on serverPort.
            if (Muxer.getMuxer() != null) {
                name = new ObjectName("Endpoint:type=mux,service=LoadBalancer");
                endpoint = new MUXEndpoint();
            } else {
                name = new ObjectName("Endpoint:type=tcp,service=LoadBalancer");
                endpoint = new TCPEndpoint();
                ((TCPEndpoint) endpoint).setPort(getServerPort());
            }
            // The registered instance is added to the query result so the loop below starts it
            // like any preregistered endpoint.
            set.add(serviceManager.registerService(endpoint, name));
            log.debug("Created default endpoint: " + name);
        }

        for (Iterator it = set.iterator(); it.hasNext();) {
            ServiceInstance instance = (ServiceInstance) it.next();
            ObjectName objectName = instance.getObjectName();
            Endpoint ep = (Endpoint) instance.getInstance();
            log.debug("Starting " + objectName);
            // The server is attached before start so incoming connections reach handleConnection.
            ep.setServer( this );
            ep.start();
        }
        connectionMgr.start();
        sessionMgr.start();
        // A policy set before start is initialized here once the ring and managers are up; a
        // failure is only logged and startup continues.
        if (policy != null && (!policyInitialized)) {
            try {
                policy.init( this );
                policyInitialized = true;
            } catch (BalancePolicyException e) {
                log.error("Web LoadBalance Policy " + policy + " initialization Error", e);
            }
        }
    }

    /*
     * @see com.fensalor.service.Service#stopService()
     */
    @Override
    protected void stopService() throws Exception {
        // Teardown runs as managers, reader thread, retry task, backend ring, then endpoints.
        connectionMgr.stop();
        sessionMgr.stop();
        if (reader != null) {
            reader.shutdown();
            reader = null;
        }
        if (backendRetrier != null) {
            backendRetrier.cancel( true );
            backendRetrier = null;
        }
        policyInitialized = false;
        // removeBackend advances the head past the removed entry, so repeated removal of the head
        // empties the ring and closes every backend.
        while (backendList != null) {
            removeBackend(backendList);
        }

        Set set = Config.getServiceManager().queryServices(new ObjectName("Endpoint:service=LoadBalancer,*"), null);
        for (Iterator i = set.iterator(); i.hasNext();) {
            try {
                ServiceInstance instance = (ServiceInstance) i.next();
                ObjectName objectName = instance.getObjectName();
                Endpoint ep = (Endpoint) instance.getInstance();
                log.debug("Stopping " + objectName);
                // The server is detached before stopping. Exceptions are swallowed per endpoint so
                // the remaining endpoints still stop.
                ep.setServer(null);
                ep.stop();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isStarted() {
        return getState() == RUNNING;
    }

    /**
     * Handles a connection from the endpoint.
     */
    @Override
    public void handleConnection(Connection connection) {
        // All connection handling is delegated to the manager created in the constructor.
        connectionMgr.handleConnection(connection);
    }

    /**
     * Picks a backend connector, forwards the request through it, and records any session the
     * backend reports; it throws IOException when no backend yields a connector or forwarding
     * fails.
     */
    void processRequest(MimeHeaders headers, LoadBalancerConnectorHandler handler) throws IOException {
        Backend target = null;
        ACPConnector connector = null;
        RemoteSession session = null;
        String requestedSessionId = handler.getRequestedSessionId();
        if (requestedSessionId != null) {
            // The session stays null when the handler carries no id or the manager has no entry
            // for it.
            session = getSessionMgr().getSession(requestedSessionId);
        }
        // The read lock is held for the whole selection, so the ring cannot change shape. The head
        // and alive flags may still change concurrently.
        lock.readLock().lock();
        try {
            // Sticky routing visits each ring entry once, starting at the head, and stops at the
            // first live backend whose host ID equals the session originator.
            if (sessionStick && session != null) {
                Backend start = backendList;
                Backend backend = backendList;
                if (backend != null) {
                    do {
                        if (backend.alive) {
                            try {
                                String hostID = backend.getHostID();
                                if (session.orignatorId.equals(hostID)) {
                                    connector = backend.getConnector();
                                    backend.alive = true;
                                    // Clearing session makes the later call send
                                    // requestedSessionId with no data. When no originator matched,
                                    // the stored session id and data are sent instead.
                                    session = null;
                                    target = backend;
                                    log.debug("Route to original backend: " + backend + ", hostid=" + hostID);
                                    break;
                                }
                            } catch (IOException e) {
                                // A backend whose host ID cannot be read is marked dead, and
                                // tryBackends will probe it later.
                                backend.alive = false;
                            }
                        }
                        backend = backend.next;
                    } while (backend != start);
                }
            }

            if (connector == null && this.policy != null) {
                try {
                    // The policy receives the current head and this balancer. If getting its
                    // target's connector fails, that target is marked dead and selection falls
                    // through to round-robin.
                    target = this.policy.policy(this.backendList, this, handler);
                    try {
                        connector = target.getConnector();
                        target.alive = true;
                        log.debug("Selected back-end server: " + target);
                    } catch (IOException e) {
                        target.alive = false;
                    }
                } catch (BalancePolicyException e) {
                    log.error(e.getMessage(), e);
                }
            }

            if (connector == null) {
                if (policy != null) {
                    log.warning("Selecting back-end server with round-robin policy");
                }
                // An empty ring means no backend at all, so the request fails at once.
                if (this.backendList == null) {
                    throw new IOException("Service unavailable");
                }

                Backend start;
                // The head advances one step per request under rrLock, spreading starts across the
                // ring. With ring A→B→C and head A, the first request starts at B and the next at
                // C.
                synchronized (rrLock) {
                    start = this.backendList.next;
                    backendList = start;
                }
                Backend backend = start;
                do {
                    if (backend.alive) {
                        try {
                            connector = backend.getConnector();
                            backend.alive = true;
                            target = backend;
                            log.debug("Selected back-end server: " + target);
                            break;
                        } catch (IOException e) {
                            backend.alive = false;
                        }
                    }
                    // A skipped or failing backend also moves the head past itself if it is still
                    // the head, so later requests do not start there.
                    synchronized (rrLock) {
                        if (this.backendList == backend) {
                            this.backendList = backend.next;
                        }
                    }
                    backend = backend.next;
                } while (backend != start);
            }
        } finally {
            lock.readLock().unlock();
        }
        // Every backend was dead or refused a connector.
        if (connector == null) {
            throw new IOException("Service unavailable");
        }
        try {
            // A non-null session here means sticky routing did not find the originator.
            if (session != null) {
                connector.processRequest(headers, session.id, session.data, handler);
            } else {
                connector.processRequest(headers, requestedSessionId, null, handler);
            }
            // The connector goes back to its backend only after a successful exchange.
            target.returnConnector(connector);
            // A session reported by the backend is recorded under the target's host ID, so later
            // requests with that id stick to it.
            if (handler.getRemoteSessionId() != null) {
                sessionMgr.putSession(target.getHostID(), handler.getRemoteSessionId(), handler.getRemoteSessionData());
            }
        } catch (IOException e) {
            // On failure the connector is closed instead of returned to the backend, and the error
            // propagates to the caller.
            connector.close();
            throw e;
        }
    }

    /**
     * Inserts the backend just before the head, i.e. at the ring's tail. Adding A, B, C in that
     * order gives A→B→C→A with head A.
     */
    private void addBackend(Backend backend) {
        lock.writeLock().lock();
        try {
            if (backendList == null) {
                backend.prev = backend;
                backend.next = backend;
                // The first backend in an empty ring links to itself and becomes both head and
                // original entry.
                backendList = backend;
                originalBackendList = backend;
            } else {
                backend.next = backendList;
                backend.prev = backendList.prev;
                backendList.prev.next = backend;
                backendList.prev = backend;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unlinks the backend from the ring under the write lock, then clears its links and closes it
     * after the lock is released.
     */
    private void removeBackend(Backend backend) {
        lock.writeLock().lock();
        try {
            if (originalBackendList == backend) {
                originalBackendList = null;
            }
            // A self-linked backend is the only entry, so the ring becomes empty.
            if (backend.next == backend) {
                backendList = null;
            } else {
                // Removing the head moves the head to its successor.
                if (backendList == backend) {
                  backendList = backend.next;
                }
                backend.prev.next = backend.next;
                backend.next.prev = backend.prev;
            }
        } finally {
            lock.writeLock().unlock();
        }
        backend.prev = null;
        backend.next = null;
        backend.close();
    }

    /**
     * Visits each ring entry once from the head and probes only dead ones. A probe borrows a
     * connector and returns it, and success marks the backend alive again.
     */
    private void tryBackends() {
        lock.readLock().lock();
        try {
            if (this.backendList == null) {
                return;
            }
            Backend startBackend = backendList;
            Backend backend = startBackend;
            do {
                if (!backend.alive) {
                    try {
                        ACPConnector connector = backend.getConnector();
                        backend.returnConnector(connector);
                        backend.alive = true;
                        log.debug("Activate back-end server: " + backend);
                    } catch (IOException e) {
                        backend.alive = false;
                        log.debug("Ping back-end failed: " + backend);
                    }
                }
                backend = backend.next;
            } while (backend != startBackend);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionMgr;
    }

    @Override
    public HttpReaderThread getHttpReaderThread() {
        // Double-checked creation. If the constructor throws IOException, null is returned and a
        // later call tries again.
        if (this.reader == null) {
            synchronized (this) {
                try {
                    if (this.reader == null) {
                        this.reader = new HttpReaderThread(this);
                        reader.start();
                    }
                } catch (IOException ex) {
                    return null;
                }
            }
        }
        return this.reader;
    }

    public RemoteSessionManager getSessionMgr() {
        return this.sessionMgr;
    }

    /**
     * Advances the ring head one step; it takes neither lock nor rrLock itself.
     */
    public void next() {
        backendList = backendList.next;
    }

    @Override
    public String getURIEncoding() {
        return encoding;
    }

    @Override
    public String getLogFormat() {
        return this.logFormat;
    }

    @Override
    public void setLogFormat(String logFormat) {
        String oldLogFormat = this.logFormat;
        this.logFormat = logFormat;
        sendAttributeChangeNotification("LogFormat", "java.lang.String", oldLogFormat, this.logFormat);
    }

    @Override
    public void setURIEncoding(String encoding) {
        String oldEncoding = this.encoding;
        this.encoding = encoding;
        sendAttributeChangeNotification("URIEncoding", "java.lang.String", oldEncoding, this.encoding);
    }

    /**
     * Rebuilds the ring from backendServers. Both callers hold the write lock.
     */
    private void updateView() {
        if (backendServers == null) {
            backendServers = "";
        }
        StringTokenizer st = new StringTokenizer(backendServers, ",");
        int n = st.countTokens();
        // With no entries it warns and returns without touching the current ring.
        if (n == 0) {
            log.warning("No back-end servers defined");
            return;
        }
        String[] hosts = new String[n];
        int[] ports = new int[n];
        for (int i = 0; i < n; i++) {
            String address = st.nextToken();
            // "h:8009" yields host "h" and port 8009; "h" alone yields port 80. A non-numeric port
            // throws NumberFormatException before any backend is removed.
            int c = address.indexOf(':');
            if (c == -1) {
                hosts[i] = address;
                ports[i] = 80;
            } else {
                hosts[i] = address.substring(0, c);
                ports[i] = Integer.parseInt(address.substring(c + 1));
            }
        }
        // The old ring is emptied and closed, then new backends are added in string order, so the
        // first entry becomes head.
        while (backendList != null) {
            removeBackend(backendList);
        }
        for (int i = 0; i < n; i++) {
            addBackend(new Backend(hosts[i], ports[i]));
        }
        // While running, the policy is reinitialized because the ring changed; a failure is only
        // logged.
        if (getState() == RUNNING && this.policy != null) {
            try {
                policy.init( this );
                policyInitialized = true;
            } catch (BalancePolicyException e) {
                log.error("Web LoadBalance Policy initialization Error", e);
            }
        }
    }

    /**
     * Returns the current head, which round-robin selection may move between calls.
     */
    public Backend getBackendList()
    {
        return backendList;
    }
    /**
     * Returns the first backend added to the ring, or null once it has been removed.
     */
    public Backend getOriginalBackendList()
    {
        return originalBackendList;
    }

}
