/*
 * Runs the transaction service as a managed server service: it holds JMX-manageable settings,
 * publishes counters from the transaction factory's statistics, and on start wires up the CORBA
 * transaction factory, its POAs, the JTA objects and a JNDI binding. initService registers a
 * JTAResource MBean and destroyService removes it. startService either narrows a remote factory
 * from initServiceRef or creates a local TransactionFactoryImpl on a new POA; with transaction
 * logging it also creates persistent POAs served by activators and starts recovery. The statistic
 * getters read from tm, which stays null before start and when a remote factory is used.
 */
package com.fensalor.transaction;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.transaction.jta.TransactionSynchronizationRegistryImpl;
import com.fensalor.transaction.jta.UserTransactionImpl;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.transaction.ots.TransactionCurrent;
import com.fensalor.transaction.ots.TransactionFactoryImpl;
import com.fensalor.transaction.ots.TransactionStats;
import com.fensalor.util.Utils;

import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.JTAStats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class TransactionService extends Service 
	implements TransactionServiceMBean
{
    // begin client manageable attributes
    public static final String SERVICE_NAME = "Transaction";
    /**
     * Built once from the service name; getObjectName returns it whatever name is requested, and
     * getInstance looks the service up by it.
     */
    public static final ObjectName OBJECT_NAME =
        createServiceName(SERVICE_NAME);

    /**
     * Set in startService; until then setDefaultTimeout only stores the field, and startService
     * applies it.
     */
    private TransactionCurrent current = null;
    /**
     * Assigned only when no remote factory reference is configured; every statistics getter falls
     * back to zero or null while it is null.
     */
    private TransactionFactoryImpl tm = null;
    /**
     * destroyService reads this resource's object name, so initService must have run before it.
     */
    private JTAResource jtaResource = null;

    /**
     * A null or empty value makes startService create a local factory instead of narrowing this
     * reference.
     */
    private String     initServiceRef; // stringified reference of the transaction factory
    private int        defaultTimeout;
    private boolean    enableTxLog;
    private int        retryTimeout;
    private int        retryInterval;
    private String     txServerID;
    private String     heuristicDecision;

    public static final String POA_KEY_TS = "TransactionService";
    public static final String POA_KEY_RC = "txRCPOA";
    public static final String POA_KEY_RES = "txResPOA";
    
    /**
     * Maps the POA_KEY_* keys to POAs, filled only by startService; getPOA returns null for every
     * key before start or when a remote factory is used.
     */
    private Map <String, POA> txPOAs = Utils.newMap();
    
    /**
     * The order here must match the value array built in getStatsData, since values are paired
     * with names by position; the names also serve as item descriptions.
     */
    private static final String[] statItemNames = new String[] {
        "ActiveCount",
        "CommittedCount",
        "RolledbackCount",
        "TimedOutCount",
        "TransactionCount",
        "MinTransactionTime",
        "MaxTransactionTime",
        "TotalTransactionTime",
        "NeedRecoveredStandaloneXAResourceCount",
        "RolledbackStandaloneXAResourceCount",
        "ForgottenStandaloneXAResourceCount",
        "NeedRecoveredTxCount",
        "CommittedRecoveredTxCount",
        "RolledbackRecoveredTxCount",
        "IndoubtRecoveredTxCount",
        "ResolvedIndoubtTxCount",
        "FailingRecoveredTxCount",
        "SuccessfulRecoveredTxCount",
    };

    private static final CompositeType statCompositeType; 
    static {
        try { 
            // Every item is typed as a long, matching the Long values getStatsData supplies.
            OpenType[] itemTypes = new OpenType[ statItemNames.length ];
            for( int i=0; i<itemTypes.length; i++ ) 
                itemTypes[i] = SimpleType.LONG;
            statCompositeType = new CompositeType( "TransactionStats",
                                                   "Transaction server statistics",
                                                   statItemNames, 
                                                   statItemNames,
                                                   itemTypes );
        } 
        catch( OpenDataException e ) { 
            // Turns a failure to build the composite type into a class initialization failure, so
            // the class cannot be used at all.
            throw new ExceptionInInitializerError( e );
        }
    }
    
    // The zero object.
    private static final Long ZERO = new Long(0L);
    
    public TransactionService(){
        super( SERVICE_NAME );
        // Defaults: local server id, timeout 600, logging off, retry timeout 300, retry interval
        // 60 and heuristic rollback.
        txServerID = "fensalorJTSServer";
        defaultTimeout = 600;
        enableTxLog = false;
        retryTimeout = 300;
        retryInterval = 60;
        heuristicDecision = "rollback";
    }

    protected ObjectName getObjectName( MBeanServer server, ObjectName name ) {
        return OBJECT_NAME;
    }

    public static TransactionService getInstance() {
        return (TransactionService)Config.getService( OBJECT_NAME );
    }

    // TransactionServiceMBean implementation
    public String getInitServiceRef() {
        return initServiceRef;
    }

    public void setInitServiceRef(String val) {
        initServiceRef = val;
    }
    
    public int getDefaultTimeout() {
        return defaultTimeout;
    }
    public void setDefaultTimeout(int val) {
        // Negative values are ignored silently, and no notification is sent.
        if( val >= 0 ) {
            // The old value is captured before the overwrite so the change notification carries
            // both values.
            Integer oldVal = new Integer( defaultTimeout );
            defaultTimeout = val;
            // current is null before start; startService then pushes the stored value itself.
            if( current != null )
                current.setDefaultTimeout( defaultTimeout );
            sendAttributeChangeNotification( "DefaultTimeout", "java.lang.Integer", oldVal, new Integer( val ) );
        }
    }
    public boolean getEnableTxLog() { 
        return enableTxLog;
    }
    public void setEnableTxLog(boolean val) { 
        Boolean oldVal = new Boolean( enableTxLog );
        enableTxLog = val;
        sendAttributeChangeNotification( "EnableTxLog", "java.lang.Boolean", oldVal, new Boolean(val) );
    }
    public int getRetryTimeout() {
        return retryTimeout;
    }
    public void setRetryTimeout(int val) {
        if( val >= 0 ) {
            Integer oldVal = new Integer( retryTimeout );
            retryTimeout = val; 
            sendAttributeChangeNotification( "RetryTimeout", "java.lang.Integer", oldVal, new Integer( val ) );
        }
    }
    public int getRetryInterval() {
        return retryInterval;
    }
    public void setRetryInterval(int val) { 
        if( val >= 0 ) {
            Integer oldVal = new Integer( retryInterval );
            retryInterval = val; 
            sendAttributeChangeNotification( "RetryInterval", "java.lang.Integer", oldVal, new Integer( val ) );
        }
    }
    public String getHeuristicDecision() {
        return heuristicDecision;
    }
    public void setHeuristicDecision(String val) {
        // Case-insensitive, and null fails both tests and throws; the value is stored as given, so
        // "COMMIT" is kept in upper case.
        if( !"commit".equalsIgnoreCase( val ) && !"rollback".equalsIgnoreCase( val ) )
            throw new IllegalArgumentException( "HeuristicDecision must be \"commit\" or \"rollback\"" );
        String oldVal = heuristicDecision;
        heuristicDecision = val; 
        sendAttributeChangeNotification( "HeuristicDecision", "java.lang.String", oldVal, val );
    }
    public String getTxServerID() {
        return txServerID;
    }
    public void setTxServerID(String val) {
        // No validation: any string, including null, is accepted and announced.
        String oldVal = txServerID;
        txServerID = val;
        sendAttributeChangeNotification( "TxServerID", "java.lang.String", oldVal, val );
    }
    // end client manageable attributes
    public long getActiveCount() {
        // Returns zero before start or when transactions go to a remote factory.
        if (tm != null)
            return tm.stats().getActiveCount().getCount();
        else
            return 0;
    }
    public long getCommittedCount() { 
        if(tm!=null)
            return tm.stats().getCommittedCount().getCount();
        else
            return 0;
    }
    public long getRolledbackCount() { 
        if(tm!=null)
            return tm.stats().getRolledbackCount().getCount();
        else
            return 0;
    }
    public long getTimedOutCount()   { 
        if(tm!=null)
            return tm.stats().getTimedOutCount().getCount();
        else
            return 0;
    }
    public long getTransactionCount() { 
        // The transaction count is the number of samples in the transaction time statistic.
        if(tm!=null)
            return tm.stats().getTransactionTime().getCount();
        else 
            return 0;
    }
    public long getMinTransactionTime() { 
        if(tm!=null)
            return tm.stats().getTransactionTime().getMinTime();
        else
            return 0;
    }
    public long getMaxTransactionTime() { 
        if( tm != null )
            return tm.stats().getTransactionTime().getMaxTime();
        else
            return 0;
    }
    public long getTotalTransactionTime() {
        if( tm != null )
            return tm.stats().getTransactionTime().getTotalTime();
        else
            return 0;
    }
    public long getAverageTransactionTime() {
        if( tm != null ) {
            // Integer division of total time by count, for example 1000 over 3 transactions gives
            // 333; a zero count returns 0 instead of dividing.
            TimeStatistic stat = tm.stats().getTransactionTime();
            long n = stat.getCount();
            long s = stat.getTotalTime();
            return (n == 0) ? 0 : s/n;
        }
        else
            return 0;
    }
    public long getNeedRecoveredStandaloneXAResourceCount() {
        if( tm != null )
            return tm.stats().getNeedRecoveredStandaloneXAResourceCount().getCount();
        else
            return 0;
    }
    public long getRolledbackStandaloneXAResourceCount() {
        if( tm != null )
            return tm.stats().getRolledbackStandaloneXAResourceCount().getCount();
        else
            return 0;
    }
    public long getForgottenStandaloneXAResourceCount() {
        if( tm != null )
            return tm.stats().getForgottenStandaloneXAResourceCount().getCount();
        else
            return 0;
    }
    public long getNeedRecoveredTxCount() { 
        if( tm != null )
            return tm.stats().getNeedRecoveredTxCount().getCount();
        else
            return 0;
    }
    public long getCommittedRecoveredTxCount() { 
        if( tm != null )
            return tm.stats().getCommittedRecoveredTxCount().getCount();
        else
            return 0;
    }
    public long getRolledbackRecoveredTxCount() { 
        if( tm != null )
            return tm.stats().getRolledbackRecoveredTxCount().getCount();
        else
            return 0;
    }
    public long getIndoubtRecoveredTxCount() { 
        if( tm != null )
            return tm.stats().getIndoubtRecoveredTxCount().getCount();
        else
            return 0;
    }
    public long getResolvedIndoubtTxCount() { 
        if( tm != null )
            return tm.stats().getResolvedIndoubtTxCount().getCount();
        else
            return 0;
    }
    public long getFailingRecoveredTxCount() {
        if( tm != null )
            return tm.stats().getFailingRecoveredTxCount().getCount();
        else
            return 0;
    }
    public long getSuccessfulRecoveredTxCount() {
        if( tm != null )
            return tm.stats().getSuccessfulRecoveredTxCount().getCount();
        else
            return 0;
    }
    public JTAStats getStats() {
        // Returns null rather than zeroed statistics when no local factory exists.
        return tm != null ? tm.stats() : null;
    }

    public CompositeData getStatsData() {
        Object[] stats;
        // Without a local factory every item is reported as zero, so callers always get the full
        // set of names.
        if( tm == null ) {
            stats = new Object[ statItemNames.length ];
            for( int i=0; i<stats.length; i++ )
                stats[i] = ZERO;
        }
        else {
            TransactionStats stat = tm.stats();
            // Each value sits at the same index as its name in statItemNames; reordering one list
            // without the other silently mislabels values.
            stats = new Object[] {
                new Long( stat.getActiveCount().getCount() ),
                new Long( stat.getCommittedCount().getCount() ),
                new Long( stat.getRolledbackCount().getCount() ),
                new Long( stat.getTimedOutCount().getCount() ),
                new Long( stat.getTransactionTime().getCount() ),
                new Long( stat.getTransactionTime().getMinTime() ),
                new Long( stat.getTransactionTime().getMaxTime() ),
                new Long( stat.getTransactionTime().getTotalTime() ),
                new Long( stat.getNeedRecoveredStandaloneXAResourceCount().getCount() ),
                new Long( stat.getRolledbackStandaloneXAResourceCount().getCount() ),
                new Long( stat.getForgottenStandaloneXAResourceCount().getCount() ),
                new Long( stat.getNeedRecoveredTxCount().getCount() ),
                new Long( stat.getCommittedRecoveredTxCount().getCount() ),
                new Long( stat.getRolledbackRecoveredTxCount().getCount() ),
                new Long( stat.getIndoubtRecoveredTxCount().getCount() ),
                new Long( stat.getResolvedIndoubtTxCount().getCount() ),
                new Long( stat.getFailingRecoveredTxCount().getCount() ),
                new Long( stat.getSuccessfulRecoveredTxCount().getCount() ),
            };
            // Only checked when assertions are enabled; CompositeDataSupport also rejects a length
            // mismatch.
            assert stats.length == statItemNames.length;
        }
        try {
            return new CompositeDataSupport( statCompositeType,
                                             statItemNames, stats );
        }
        catch( OpenDataException e ) {
            // Rethrown unchecked because the type and values are built to match.
            throw new RuntimeException(e); // shouldn't happen
        }
    }
    
    protected void initService() throws Exception {
        jtaResource = new JTAResource( this );
        getMBeanServer().registerMBean( jtaResource, null );

        // Defaults the inherited priority to "B" when the configuration set none.
        if( servicePriority == null )
            servicePriority = "B";
    }

    protected void destroyService() throws Exception {
        getMBeanServer().unregisterMBean( jtaResource.objectName() );  
        jtaResource = null;
    }

    protected void startService() throws Exception {
        // Statistics restart from zero on every start.
        RecoveryManager.resetStats();
        ORB orb = ORBManager.getORB();

        Object o = null;
        current = ORBManager.getTransactionCurrent( orb );
        // Applies the timeout stored while current was still unavailable.
        current.setDefaultTimeout( defaultTimeout );
        TransactionFactory factory;
        
        // A non-empty reference delegates to a remote factory; no local POAs are created and tm
        // stays null.
        if( initServiceRef != null && initServiceRef.length() > 0 ) {
            factory = TransactionFactoryHelper.narrow( orb.string_to_object( initServiceRef ) );
            current.factory( factory );		      
        }else{
            POA rootpoa = (POA)orb.resolve_initial_references( "RootPOA" ); 		
            // Transient lifespan, system-assigned ids and retained servants suit the factory and
            // its objects, which need not outlive this process.
            Policy[] policies = new Policy[] {
                    rootpoa.create_lifespan_policy( LifespanPolicyValue.TRANSIENT ),
                    rootpoa.create_id_assignment_policy( IdAssignmentPolicyValue.SYSTEM_ID ),
                    rootpoa.create_servant_retention_policy( ServantRetentionPolicyValue.RETAIN ),
            };
            
            // Passing null creates a new POA manager, which must be activated before the POA
            // handles requests.
            POA txpoa = rootpoa.create_POA( POA_KEY_TS, null, policies );
            txPOAs.put( POA_KEY_TS, txpoa );
            txpoa.the_POAManager().activate();
            
            // The local factory builds its objects on txpoa and also feeds the statistics getters.
            tm = new TransactionFactoryImpl( txpoa );
            factory = tm.thisObject();
            current.factory( tm );

            if (enableTxLog) {
                // Persistent lifespan with a servant manager keeps object references valid across
                // restarts, and servants are recreated on demand by the activator; with the
                // default retain policy that manager has to be a ServantActivator.
                Policy[] rspolicies = new Policy[] {
                    rootpoa.create_lifespan_policy( LifespanPolicyValue.PERSISTENT ),
                    rootpoa.create_request_processing_policy( RequestProcessingPolicyValue.USE_SERVANT_MANAGER ),
                };
                
                // Resource objects get their own POA so their ids can be decoded into transaction
                // ids by the activator.
                POA respoa = rootpoa.create_POA( POA_KEY_RES, null, rspolicies );
                ServantActivator sa = new SubCoordinatorResourceServantActivator();
                respoa.set_servant_manager( sa );
                txPOAs.put( POA_KEY_RES, respoa );
                respoa.the_POAManager().activate();

                Policy[] rcpolicies = new Policy[] {
                    rootpoa.create_lifespan_policy( LifespanPolicyValue.PERSISTENT ),
                    rootpoa.create_request_processing_policy( RequestProcessingPolicyValue.USE_SERVANT_MANAGER ),
                };

                // Recovery coordinators likewise get a persistent POA whose activator rebuilds
                // them from the object id.
                POA rcpoa = rootpoa.create_POA( POA_KEY_RC, null, rcpolicies );
                sa = new RecoveryCoordinatorServantActivator();
                rcpoa.set_servant_manager( sa );
                txPOAs.put( POA_KEY_RC, rcpoa );
                rcpoa.the_POAManager().activate();
            }else{
                //register txpoa with two kinds of SubCoordinatorResource and RecoveryCoordinator 
                txPOAs.put( POA_KEY_RES, txpoa );
                // Without logging both keys map to the transient factory POA, so getPOA returns
                // the same POA for all three keys.
                txPOAs.put( POA_KEY_RC, txpoa );
            }
        }
        // Publishes whichever factory was chosen, local or remote, under the initial service name.
        ORBService.getInstance().registerInitialService( "TransactionService", factory );
        
        // The ORB must be able to resolve a TransactionManager initial reference, or start fails
        // here.
        TransactionManager txManager =
            (TransactionManager)orb.resolve_initial_references( "TransactionManager" );
        TransactionSynchronizationRegistryImpl registry = new 
            TransactionSynchronizationRegistryImpl( txManager );
        UserTransactionImpl utx = new UserTransactionImpl( txManager );
        
        // Makes the JTA objects available server-wide through Config.
        Config.setTransactionManager( txManager );
        Config.setTransactionSynchronizationRegistry( registry );
        Config.setUserTransaction( utx );

        InitialContext ctx = new InitialContext();
        // rebind replaces any existing binding under this name instead of failing.
        ctx.rebind( "java:/TransactionManager", txManager );
	
        // Recovery starts last, and only when logging is on, after the persistent POAs exist.
        if(enableTxLog){
            RecoveryManager.start();
        }
    }

    /**
     * Stopping leaves the POAs, bindings and registrations created by startService in place.
     */
    public void stop() {
        // nothing to do on stop
    }
    public POA getPOA (String key){
    	return txPOAs.get(key);
    }
}
