/*
 * Deploys one outbound resource adapter connection definition as a server service. Starting it
 * loads and configures the managed connection factory, sets up a connection pool and manager from
 * the deployment model, creates the connection factory, binds a JNDI reference to it and registers
 * two management beans plus a statistics wrapper. The many getters report pool statistics taken
 * from that wrapper. Stopping it stops the pool, unbinds the name and unregisters the beans,
 * swallowing errors at each step so every step is attempted.
 */
package com.fensalor.connector;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.connector.security.SecurityManagerImpl;
import com.fensalor.deploy.runtime.OutboundResourceAdapterModel;
import com.fensalor.logging.Logger;
import com.fensalor.service.Service;

import java.util.Map;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

public class JCAResource extends Service implements JCAResourceMBean {

    private JCAService service;
    private OutboundResourceAdapterModel model;
    private ResourceAdapter ra;

    /**
     * Filled by startService: cxPool and cxManager are created once and reused across restarts,
     * while the factory, beans and stats are rebuilt on every start.
     */
    private ManagedConnectionFactory mcf;
    private ConnectionPool cxPool;   // connection pool
    private ConnectionManagerImpl cxManager;
    private Object connectionFactoryObj;
    private JCAConnectionFactory jcaConnectionFactory;
    private JCAManagedConnectionFactory jcaManagedConnectionFactory;
    private JCAStats jcaStats;

    public JCAResource(JCAService service, OutboundResourceAdapterModel model, ResourceAdapter ra) {
        this.service = service;
        this.model = model;
        this.ra = ra;
        // The logger name follows the JNDI name, so a resource bound at eis/Orders logs under
        // JCA.eis/Orders.
        setLogger(Logger.getLogger("JCA." + model.getJndiName()));
    }

    public String getJ2eeType() {
        return "JCAResource";
    }

    public String getName() {
        return model.getJndiName();
    }

    public ObjectName getParent() {
        return model.objectName();
    }

    public String[] getConnectionFactories() {
        // No factory bean exists before a start or after a successful stop, so the result is an
        // empty array.
        if (jcaConnectionFactory == null)
            return new String[0];
        return new String[] {jcaConnectionFactory.getObjectName()};
    }

    public Stats getStats() {
        return jcaStats;
    }

    public CompositeData getStatsData() {
        // Reads straight from the pool, so it needs startService to have run at least once.
        return cxPool.getStatsData();
    }

    public long getWaitCount() {
        // This and the following statistics getters read jcaStats, which startService creates
        // last; before a successful start they throw NullPointerException. Counts and times come
        // from the wait and use statistics, and sizes are narrowed from long to int.
        return jcaStats.getWaitTime().getCount();
    }

    public long getMinTimeWaited() {
        return jcaStats.getWaitTime().getMinTime();
    }

    public long getMaxTimeWaited() {
        return jcaStats.getWaitTime().getMaxTime();
    }

    public long getTotalTimeWaited() {
        return jcaStats.getWaitTime().getTotalTime();
    }

    public int getWaitingThreadCount() {
        return (int)jcaStats.getWaitingThreadCount().getCurrent();
    }

    public int getMaxWaitingThreadCount() {
        return (int)jcaStats.getWaitingThreadCount().getHighWaterMark();
    }

    public long getUseCount() {
        return jcaStats.getUseTime().getCount();
    }

    public long getMinTimeUsed() {
        return jcaStats.getUseTime().getMinTime();
    }

    public long getMaxTimeUsed() {
        return jcaStats.getUseTime().getMaxTime();
    }

    public long getTotalTimeUsed() {
        return jcaStats.getUseTime().getTotalTime();
    }

    public long getCreateCount() {
        return jcaStats.getCreateCount().getCount();
    }

    public long getCloseCount() {
        return jcaStats.getCloseCount().getCount();
    }

    public int getMinFreePoolSize() {
        // Free pool minimum and maximum are the bounds of the free pool size statistic; the
        // maximum pool size is the upper bound of the total pool size.
        return (int)jcaStats.getFreePoolSize().getLowerBound();
    }

    public int getMaxFreePoolSize() {
        return (int)jcaStats.getFreePoolSize().getUpperBound();
    }

    public int getMaxPoolSize() {
        return (int)jcaStats.getPoolSize().getUpperBound();
    }

    public int getCurrentConnectionCount() {
        return (int)jcaStats.getPoolSize().getCurrent();
    }

    public int getMaxConnectionCount() {
        return (int)jcaStats.getPoolSize().getHighWaterMark();
    }

    public int getCurrentAvailableConnectionCount() {
        return (int)jcaStats.getFreePoolSize().getCurrent();
    }

    public int getMaxAvailableConnectionCount() {
        return (int)jcaStats.getFreePoolSize().getHighWaterMark();
    }

    public OutboundResourceAdapterModel getOutboundResourceAdapter() {
        return model;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    public Object getConnectionFactoryObject() {
        return connectionFactoryObj;
    }

    public JCAConnectionFactory getJCAConnectionFactory() {
        return jcaConnectionFactory;
    }

    public JCAManagedConnectionFactory getJCAManagedConnectionFactory() {
        return jcaManagedConnectionFactory;
    }

    //--- protected instance methods

    protected synchronized void startService() throws Exception {
        // Synchronized so two concurrent starts cannot both create and bind the factory.
        String jndiName = model.getJndiName();

        // load and configure the managed connection factory

        mcf = createManagedConnectionFactory();

        // create connection pool if not already present

        if (cxManager == null) {
            // Runs only on the first start; later restarts keep this pool and manager and just
            // reconfigure them below.
            cxPool = new ConnectionPool();
            cxManager = new ConnectionManagerImpl();
            cxManager.setConnectionPool(cxPool);
        }

        // now configure connection pool for this resource adapter

        cxManager.setJndiName(jndiName);
        // Idle timeout, wait times and sizes come from the deployment model and are reapplied on
        // every start.
        cxPool.setIdleTimeout(model.getIdleTimeout());
        cxPool.setWaitTime(model.getMinWaitTime(), model.getMaxWaitTime());
        cxPool.setPoolSize(model.getMinFreePoolSize(), model.getMaxFreePoolSize(),
                           model.getMaxPoolSize(), 0);

        Map principalMap = model.getPrincipalMap();
        cxManager.setSecurityManager(new SecurityManagerImpl(principalMap));
        cxManager.setTransactionSupportLevel(model.getTransactionSupport());
        // The pool starts only after security and transaction support are set on the manager.
        cxPool.start();

        // create connection factory

        connectionFactoryObj = mcf.createConnectionFactory(cxManager);

        // bind to JNDI

        Reference reference = new Reference
            (model.getConnectionFactoryImplClass(),
             ResourceObjectFactory.class.getName(), null);

        // Stores this service's management object name in the reference under the address type
        // name.
        reference.add(new StringRefAddr("name", getObjectName()));

        Context ctx = new InitialContext();
        // Binding happens before the beans are registered, so the name is visible to lookups while
        // startService is still running.
        ctx.bind(jndiName, reference);

        // A Referenceable factory is given the same Reference that was bound, so the object and
        // the JNDI entry agree.
        if (connectionFactoryObj instanceof Referenceable) {
            ((Referenceable)connectionFactoryObj).setReference(reference);
        }

        // register mbeans

        jcaConnectionFactory = new JCAConnectionFactory(this);
        // A null ObjectName leaves the name to the bean itself, as JMX requires for registration
        // without a name.
        getMBeanServer().registerMBean(jcaConnectionFactory, null);

        jcaManagedConnectionFactory = new JCAManagedConnectionFactory(this);
        getMBeanServer().registerMBean(jcaManagedConnectionFactory, null);

        // The stats wrap the pool's own statistics and are tagged with both beans' object names,
        // so they must be built after both registrations.
        jcaStats = new JCAStats(cxPool.getStats());
        jcaStats.setConnectionFactory(jcaConnectionFactory.getObjectName());
        jcaStats.setManagedConnectionFactory(jcaManagedConnectionFactory.getObjectName());
    }

    protected void stopService() throws Exception {
        // The pool stops first; it is not discarded, so a later startService restarts this same
        // pool.
        cxPool.stop();

        // Unbind errors are ignored so that bean unregistration below still runs.
        try {
            Context ctx = new InitialContext();
            ctx.unbind(model.getJndiName());
        } catch (Exception ex) {}

        if (jcaConnectionFactory != null) {
            try {
                getMBeanServer().unregisterMBean
                    (jcaConnectionFactory.objectName());
                // Cleared only when unregistering succeeds, so after a failure the old bean stays
                // reported by getConnectionFactories.
                jcaConnectionFactory = null;
            } catch (Exception ex) {}
        }

        if (jcaManagedConnectionFactory != null) {
            try {
                getMBeanServer().unregisterMBean
                    (jcaManagedConnectionFactory.objectName());
                jcaManagedConnectionFactory = null;
            } catch (Exception ex) {}
        }
    }

    //--- private methods

    private ManagedConnectionFactory
        createManagedConnectionFactory() throws ResourceException {
        try {
            // Uses the deployed module's class loader so the adapter's own classes resolve.
            ClassLoader cl = model.getModule().getClassLoader();
            String cls = model.getManagedConnectionFactoryClass();
            ManagedConnectionFactory mcf =
                (ManagedConnectionFactory) cl.loadClass(cls).newInstance();

            // The adapter is linked only when one was supplied and the factory implements
            // ResourceAdapterAssociation; otherwise the factory stays standalone.
            if (ra != null && mcf instanceof ResourceAdapterAssociation) {
                ResourceAdapterAssociation ass =
                    (ResourceAdapterAssociation) mcf;
                ass.setResourceAdapter(ra);
            }
            // Config properties are applied after the adapter link, so setters run on an already
            // associated factory.
            model.getConfigProperties().setJavaBeanProperties(mcf);
            return mcf;
        } catch (ResourceException ex) {
            // ResourceExceptions pass through unchanged; class loading, instantiation and cast
            // failures are wrapped in a ResourceException.
            throw ex;
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }
}
