package com.fensalor.connector.cxmgr;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * A generic connection pool implementation. It provides connection
 * pooling and management of connection pool size.
 */

public class ConnectionPool {
    /**
     * Timeouts here are in seconds; the setters convert them to milliseconds.
     */
    public static final int DEFAULT_IDLE_TIMEOUT = 300;	/* secs */
    public static final int DEFAULT_MIN_WAIT_TIME = 2;	/* secs */
    public static final int DEFAULT_MAX_WAIT_TIME = 60;	/* secs */
    public static final int DEFAULT_MIN_FREE_POOL_SIZE = 5;
    public static final int DEFAULT_MAX_FREE_POOL_SIZE = 30;

    /**
     * -1 means no limit; setPoolSize turns any value of zero or less into Integer.MAX_VALUE.
     */
    public static final int DEFAULT_MAX_POOL_SIZE = -1;
    public static final int DEFAULT_INITIAL_POOL_SIZE = 0;

    /**
     * Milliseconds that stop() waits for active connections to come back before destroying them.
     */
    static final long STOP_TIMEOUT = 5000L;

    /* these fields are mutable. */
    private long idleTimeout;
    /**
     * In milliseconds.
     */
    private long minWaitTime, maxWaitTime;
    private int minFreePoolSize, maxFreePoolSize, maxPoolSize, initialPoolSize;

    /* pooled idle connections and connections currently in use. */
    private ResourceList freeList = new ResourceList();
    /**
     * Holds every handler handed out plus slots reserved for connections still being created.
     * freeList.size() + activeList.size() is the pool size that the limits are checked against.
     */
    private ResourceList activeList = new ResourceList();

    /* map of connection associated with each transaction. */
    private Map<Transaction, ResourceList> txMap = Utils.newMap();

    /* scheduled task to resize down the connection pool. */
    private ScheduledFuture task = null;

    /**
     * Starts true, so getConnection fails until start() is called.
     */
    private boolean stopped = true;
    private ConnectionPoolStats stats = new ConnectionPoolStats();
    private static final Logger log = Logger.getLogger("service.JCA");

    /**
     * Obtain a new resource handler.
     * @param nh the resource handler holding connection factory, subject
     * and connection request information.
     * @param tx the transaction associated with the connection or null.
     */
    public ResourceHandler getConnection(ResourceHandler nh, Transaction tx)
	throws ResourceException {
	ResourceHandler rh;
	long now;
	boolean waited;

	// Checked without the lock so a stopped pool fails fast; the wait loop checks again after each
	// wake-up.
	if (stopped)
	    throw new ResourceAllocationException("Resource unavailable");

	waited = false;
	rh = null;
        synchronized (this) {
            // Within a transaction an enlisted handler is reused first, so the work stays on one
            // managed connection.
            if (tx != null) {
                /* to get a connection for the transaction. */
                if (!isValidTx(tx)) {
                    /* the transaction is not active, fail the request. */
                    IllegalStateException ise = new IllegalStateException();
                    ResourceException ex = new ResourceException(ise);
                    ex.setLinkedException(ise);
                    throw ex;
                }
                /* get a connection holding in the transaction. */
                rh = getConnectionWithTx(tx, nh);
                if (rh != null) {
                    // A handler already in use keeps its timestamp; only an idle one is touched.
                    if (!rh.isActive()) {
                        rh.touch();
                        rh.setActive(true);
                    }
                    return rh;
                }
            }
	    /* get a connection from the free list. */
	    now = System.currentTimeMillis();
	    // wt is the current wait limit measured from now: minWaitTime at first, then maxWaitTime
	    // once the pool is at maxPoolSize. With 2 s and 60 s, only free or new pooled connections
	    // are used for the first 2 s. After that a non-pooled one may be created; otherwise the
	    // thread waits up to 60 s in total.
	    for (long wt = minWaitTime; ; ) {
		rh = getFreeConnection(nh);
		if (rh != null) {
                        rh.touch();
                        rh.setActive(true);
                        addActiveConnection(rh);
                        return rh;
                }

                // The free connections did not match this request; pass the wake-up on to another
                // waiter whose request may match them.
                if (freeList.size() > 0)
                    notify();

		/* if total pool size below maximum free pool size,
		 * then create a new pooled connection. */
		if (freeList.size() + activeList.size() < maxFreePoolSize) {
		    // Below maxFreePoolSize the new connection is pooled and goes back to the free list
		    // when freed.
		    nh.setPooled(true);
		    break;
		}

		/* need to wait for an available connection. */
		long used = System.currentTimeMillis() - now;
		if (used >= maxWaitTime)
		    throw new ResourceAllocationException("Resource unavailable");
		if (used >= minWaitTime) {
		    /* total pool size below maximum pool size,
		     * then create a non-pooled connection. */
		    if (freeList.size() + activeList.size() < maxPoolSize) {
			// A non-pooled connection is destroyed when freed instead of being kept in the free
			// list.
			nh.setPooled(false);
			break;
		    }

		    /* increase the waiting time as no more connections
		     * can be added into the utilized pool. */
		    wt = maxWaitTime;
		}

		// An interrupt only ends the wait early, and the loop runs again.
		try {
		    waited = true;
		    stats.addWaitingThreadCount();
		    // wt - used is always positive here. used is below minWaitTime in the first phase and
		    // below maxWaitTime after it, so wait(0), which waits with no limit, is never reached.
		    wait(wt - used);
		}
		catch (InterruptedException ex) {
		}
		finally {
		    stats.removeWaitingThreadCount();
		}
		// stop() calls notifyAll, so waiters fail here rather than take a connection from a
		// stopping pool.
		if (stopped)
		    throw new ResourceAllocationException("Resource unavailable");
	    }

            // Wait time is recorded only for callers that actually blocked.
            if (waited) {
                long used = System.currentTimeMillis() - now;
                stats.addWaitTime(used);
	    }
	    // The slot is reserved under the lock before create() runs outside it, so concurrent
	    // callers count it against the size limits.
	    addActiveConnection(nh);
	}

	// Creating the physical connection runs without holding the pool lock.
	try {
	    rh = nh;
	    rh.create();
	}
	catch (Throwable ex) {
	    // Release the reserved slot and wake one waiter so it can use the freed capacity.
	    synchronized (this) {
		activeList.remove(nh);
		notify();
	    }
	    // Rethrows the original exception unchanged.
	    if (ex instanceof ResourceException)
		throw (ResourceException) ex;
	    if (ex instanceof RuntimeException)
		throw (RuntimeException) ex;
	    throw (Error) ex;
	}

	// Creation statistics change only after create() succeeded.
	synchronized (this) {
	    rh.touch();
	    rh.setActive(true);
	    stats.addCreateCount();
	    stats.addPoolSize();
	}

	return rh;
    }

    /**
     * Free a connection.
     */
    public synchronized void freeConnection(ResourceHandler rh) {
	// Handlers still enlisted in a transaction must not be freed here.
	assert rh.getTransaction() == null;
	rh.setActive(false);

	// Use time runs from the last touch(), made when getConnection handed the handler out.
	long used = System.currentTimeMillis() - rh.getTimestamp();
	stats.addUseTime(used);

	/* only connections still marked active are returned. */
	if (removeActiveConnection(rh)) {
	    // Reached only for handlers found in activeList. A second free of the same handler, or one
	    // after stop() cleared the lists, does nothing more.
	    boolean free = false;
	    if (rh.isPooled()) {
		// touch() restarts the idle clock that resize() compares with idleTimeout.
		rh.touch();
		free = addFreeConnection(rh);
	    }
	    // Non-pooled handlers are destroyed, and so are pooled ones refused because the free list
	    // is at maxFreePoolSize.
	    if (!free) {
		try  {
		    stats.addCloseCount();
		    stats.removePoolSize();
		    rh.destroyConnection();
		}
		catch (Exception ex) {
		    log.error("Exception on closing connection: " + ex);
		}
	    }
	    // Wakes one waiter in getConnection or stop().
	    notify();
	}
    }

    /**
     * Remove a connection from management.
     */
    public synchronized void removeConnection(ResourceHandler rh) {
        // Drop the handler from its transaction's list so it is neither reused there nor called
        // when the transaction completes.
        Transaction tx = rh.getTransaction();
	if (tx != null) {
            ResourceList xh = txMap.get(tx);
            if (xh != null)
                xh.remove(rh);
        }
	if (removeActiveConnection(rh)) {
	    stats.addCloseCount();
	    stats.removePoolSize();
	    notify();
	}
	// Destroyed even when it was not in activeList; the counters change only when it was.
	rh.destroyConnection();
    }

    /**
     * Resource handler has been enlisted in a transaction.
     */
    void resourceEnlisted(Transaction tx, ResourceHandler rh) throws RollbackException,
		IllegalStateException, SystemException {
	// Only the call that creates the transaction's list registers a listener, so each transaction
	// gets exactly one.
	boolean initialized = false;
        synchronized (this) {
            ResourceList list;
            list = txMap.get(tx);
            if (list == null) {
                initialized = true;
                list = new ResourceList();
                txMap.put(tx, list);
            }
            // contains uses equals; a handler enlisted twice is kept once.
            if (!list.contains(rh))
                list.add(rh);
        }
	/* register synchronization outside the lock. */
	if (initialized)
	    tx.registerSynchronization(new SynchronizationListener(tx));
    }

    /**
     * Mark a resource as active.
     */
    private void addActiveConnection(ResourceHandler rh) {
	activeList.add(rh);
    }

    /**
     * Unmark a resource as active.
     */
    private boolean removeActiveConnection(ResourceHandler rh) {
	// Compares by identity rather than equals, so only this exact handler is removed.
	int len = activeList.size();
	for (int i = 0; i < len; i++) {
	    if (activeList.get(i) == rh) {
		activeList.remove(i);
		return true;
	    }
	}
	return false;
    }

    /**
     * Add a connection to the free list.
     */
    private boolean addFreeConnection(ResourceHandler rh) {
	// Returns false when full; the caller then destroys the handler.
	if (freeList.size() >= maxFreePoolSize)
	    return false;
	// The newest handler at index 0 is reused first by getFreeConnection. resize() scans from the
	// end, where the longest-idle handlers collect.
	freeList.add(0, rh); /* first available. */
	stats.addFreePoolSize();
	return true;
    }

    /**
     * Gets a connection from the free list.
     */
    private ResourceHandler getFreeConnection(ResourceHandler nh) {
	// Called with the pool lock held, so validation and destroying invalid connections block other
	// callers of the pool.
	int len = freeList.size();
	for (int i = 0; i < len; i++) {
	    ResourceHandler rh = freeList.get(i);
	    // Handlers without a managed connection are dropped from the free list.
	    if (rh != null && rh.getManagedConnection() != null) {
		if (nh.matchConnection(rh)) {
		    freeList.remove(i);
		    // Step back after the removal so the entry now at index i is not skipped.
		    len--; i--;
		    stats.removeFreePoolSize();
		    /*
		     * Validate the connection before returning it.
		     */
		    boolean invalid = false;
		    ManagedConnectionFactory f = rh.getManagedConnectionFactory();
		    // Validation runs only when the factory supports it; otherwise a match is returned
		    // unchecked.
		    if (f instanceof ValidatingManagedConnectionFactory) {
			try {
			    ValidatingManagedConnectionFactory vf =
				(ValidatingManagedConnectionFactory)f;
			    Set conns = vf.getInvalidConnections(
					Collections.singleton(rh.getManagedConnection()));
			    invalid = conns!=null && conns.size()>0;
			}
			catch (ResourceException ex) {
			    log.warning("Error in Validating managed connection: " +
					rh.getManagedConnection(), ex);
			    // A failed check counts as invalid, so the connection is destroyed and the search
			    // continues.
			    invalid = true;
			}
		    }
		    if (!invalid)
			return rh;

		    stats.addCloseCount();
		    stats.removePoolSize();
		    rh.destroyConnection();
		}
	    }
	    else {
		freeList.remove(i);
		stats.removeFreePoolSize();
                len--; i--;
	    }
	}
	return null;
    }

    /**
     * Returns a data structure representing the statistics of
     * the connection pool.
     */
    public ConnectionPoolStats getStats() {
	return stats;
    }

    /**
     * Returns a data structure representing the statistics of
     * the connection pool. This is used by the management framework
     * and is returned as CompositeData.
     */
    public synchronized CompositeData getStatsData() {
	// Order must match statItemNames, and every value must be a Long because each item type is
	// SimpleType.LONG.
	Object values[] = new Object[] {
	    new Long(stats.getWaitTime().getCount()),
	    new Long(stats.getWaitTime().getMinTime()),
	    new Long(stats.getWaitTime().getMaxTime()),
	    new Long(stats.getWaitTime().getTotalTime()),
	    new Long(stats.getWaitingThreadCount().getCurrent()),
	    new Long(stats.getWaitingThreadCount().getHighWaterMark()),
	    new Long(stats.getUseTime().getCount()),
	    new Long(stats.getUseTime().getMinTime()),
	    new Long(stats.getUseTime().getMaxTime()),
	    new Long(stats.getUseTime().getTotalTime()),
	    new Long(stats.getCreateCount().getCount()),
	    new Long(stats.getCloseCount().getCount()),
	    new Long(minFreePoolSize),
	    new Long(maxFreePoolSize),
	    new Long(maxPoolSize),
	    new Long(initialPoolSize),
	    new Long(stats.getPoolSize().getCurrent()),
	    new Long(stats.getPoolSize().getHighWaterMark()),
	    new Long(stats.getFreePoolSize().getCurrent()),
	    new Long(stats.getFreePoolSize().getHighWaterMark())
	};
        try {
	    return new CompositeDataSupport(statCompositeType,
					    statItemNames, values);
        }
	catch (OpenDataException ex) {
	    // Both the type and the values are built in this class, so this exception means the two
	    // arrays are out of step.
	    throw new RuntimeException(ex); /* should never happen! */
        }
    }

    /**
     * Get a shareable handle already enrolled in the transaction.
     * Any update in the rh (structural or state) has to be done
     * outside with freeConnection() or removeConnection().
     * @return the shared connection handle.
     */
    public ResourceHandler getSharedConnection(Transaction tx, ResourceHandler rh) {
	// Only shareable handlers already enlisted in tx can match. Returns null when none does or tx
	// has no list.
	assert (tx != null) && rh.isShareable();
	synchronized (this) {
	    ResourceList hs = txMap.get(tx);
	    if (hs != null) {
		int sz = hs.size();
		for (int i = 0; i < sz; i++) {
		    ResourceHandler h = hs.get(i);
		    if (h.isShareable() && rh.matchConnection(h)) {
			if (!h.isActive()) {
                            h.touch();
                            h.setActive(true);
                        }
			return h;
		    }
		}
	    }
	    return null;
	}
    }

    /**
     * Get the number of shared connections in the transaction for the
     * given managed connection factory.
     */
    public int getSharedConnectionCount(ManagedConnectionFactory f, Transaction tx) {
	// Sums getSharedCount() over this factory's handlers in tx; 0 when nothing is enlisted.
	assert tx != null;
	synchronized (this) {
	    int x = 0;
	    ResourceList hs = txMap.get(tx);
	    if (hs != null) {
		int sz = hs.size();
		for (int i = 0; i < sz; i++) {
		    ResourceHandler h = hs.get(i);
		    if (f.equals(h.getManagedConnectionFactory()))
			x += h.getSharedCount();
		}
	    }
	    return x;
	}
    }

    /**
     * Test if the transaction is valid.
     */
    private boolean isValidTx(Transaction tx) throws ResourceException {
        // Only STATUS_ACTIVE is valid. A rollback-only transaction throws with a RollbackException
        // cause. Any other status, or a failure reading it, returns false, and getConnection then
        // reports an IllegalStateException.
        if (tx == null)
            return false;
        try {
            switch (tx.getStatus()) {
            case Status.STATUS_ACTIVE:
                 return true;
            case Status.STATUS_MARKED_ROLLBACK:
		 throw new ResourceException(tx +
                                    " has been marked ROLLBACK ONLY somewhere!",
                                    new RollbackException());
            }
        }
        catch (SystemException ex) {
        }
        return false;
    }

    /**
     * Get a connection enrolled in transaction. The connection is taken
     * from the same manged-connection-factory.
     */
    private ResourceHandler getConnectionWithTx(Transaction tx, ResourceHandler nh) {
        ResourceList hs = txMap.get(tx);
        if (hs != null) {
            int sz = hs.size();
            for (int i = 0; i < sz; i++) {
                ResourceHandler h = hs.get(i);
		// An idle enlisted handler may be reused even if not shareable; one in use is shared only
		// when both sides are shareable.
		if (!h.isActive()) { /* a not-in-use enrolled connection. */
		    if (nh.matchConnection(h))
                        return h;
                }
                else if (h.isShareable() && nh.isShareable()) {
                    if (nh.matchConnection(h))
                        return h;
                }
	    }
	}
	return null;
    }

    /**
     * Handle when a transaction is completed.
     */
    private void transactionCompleted(Transaction tx) {
        /* remove the associated connection handles. */
	ResourceList hs;
        // The mapping is removed under the lock, so a later enlistment in the same transaction
        // starts a new list and registers a new listener.
        synchronized (this) {
            hs = txMap.get(tx);
            if (hs == null)
                return;
            txMap.remove(tx);
        }
        /* now return them outside the lock. */
        int sz = hs.size();
        // Handlers are told of completion without the pool lock held.
        for (int i = 0; i < sz; i++) {
            ResourceHandler h = hs.get(i);
            assert h.isTransactional() && tx.equals(h.getTransaction());
            h.transactionCompleted(tx);
        }
    }

    /**
     * Cleans up on every outcome: status is ignored, and nothing is done before completion.
     */
    private class SynchronizationListener implements Synchronization {
        private Transaction tx;

	SynchronizationListener(Transaction tx) {
	    this.tx = tx;
	}

	@Override
	public void beforeCompletion() {
	}

	@Override
	public void afterCompletion(int status) {
	    transactionCompleted(tx);
	}
    }

    /**
     * Sets the idle timeout for unused connection.
     */
    public void setIdleTimeout(int s) {
	// Zero or negative means the 300 s default; 60, for example, becomes 60000 ms.
	if (s <= 0)
	    s = DEFAULT_IDLE_TIMEOUT;
	idleTimeout = s * 1000L; // in millisec
	// The timer period is idleTimeout, so changing it reschedules the resize task.
	setTimer();
    }

    /**
     * Sets the waiting time for the pool to return a connection.
     */
    public void setWaitTime(int minWait, int maxWait) {
	// Negative values take the defaults; zero is kept. A non-negative maxWait below minWait is
	// raised to it, so (5, 3) gives 5000 ms for both.
	if (minWait < 0)
	    minWait = DEFAULT_MIN_WAIT_TIME;
	if (maxWait < 0)
	    maxWait = DEFAULT_MAX_WAIT_TIME;
	else if (maxWait < minWait)
	    maxWait = minWait;
	minWaitTime = minWait * 1000L;
	maxWaitTime = maxWait * 1000L;
    }

    /**
     * Sets the connection pool size.
     */
    public void setPoolSize(int min, int max, int maxPool, int initial) {
        // (5, 3, 0, -1) gives min 5, max 5, maxPool Integer.MAX_VALUE and initial 0. maxPool 4
        // with max 10 becomes 10.
        if (min < 0)
            min = 0;
        if (initial < 0)
            initial = DEFAULT_INITIAL_POOL_SIZE;
        if (max < min)
            max = min;
        if (maxPool <= 0)
            maxPool = DEFAULT_MAX_POOL_SIZE;
        else if (maxPool < max)
            maxPool = max;
        /* treats maxPool < 0 as unlimited. */
        if (maxPool < 0)
            maxPool = Integer.MAX_VALUE;
        if (initial > maxPool)
            initial = maxPool;

        /* set the JSR-77 connection pool statistics. */
        stats.setMinFreePoolSize((long)min);
        stats.setMaxFreePoolSize((long)max);
        stats.setMinPoolSize(0);
        stats.setMaxPoolSize((long)maxPool);

        // The limits change under the lock and all waiters are woken, so getConnection re-checks
        // against the new sizes.
        synchronized (this) {
            minFreePoolSize = min;
            maxFreePoolSize = max;
            maxPoolSize = maxPool;
            initialPoolSize = initial;
            notifyAll();
        }

        /* resize the connection pool. */
        resize();
    }

    /**
     * Resize the pool. If there are any connections in the free
     * list that has been idle for longer than a minimum amount of
     * time, they will be closed and reduce the size of the pool to
     * that of the minimumFreePoolSize.
     */
    public void resize() {
        int i, len;
	long now;
        ResourceList rh;

        /* get a list of closable resource. */
        synchronized (this) {
	    // A stopped pool is not resized; stop() destroys its connections itself.
	    if (stopped)
		return;

            // At most freeList.size() - minFreePoolSize handlers are closed, and only those idle
            // for at least idleTimeout. With 8 free and a minimum of 5, up to 3 are closed.
            len = freeList.size() - minFreePoolSize;
            if (len <= 0)
                return;
            rh = new ResourceList(len);
            now = System.currentTimeMillis();
            i = freeList.size();
            // Scans from the tail, the least recently freed end.
            while ((len > 0) && (--i >= 0)) {
		ResourceHandler h = freeList.get(i);
                if (now - h.getTimestamp() >= idleTimeout) {
                    freeList.remove(i);
                    stats.removeFreePoolSize();
                    rh.add(h);
                    len--;
                }
            }
        }

        /* now close them outside the lock. */
        len = rh.size();
        for (i = 0; i < len; i++) {
            ResourceHandler h = rh.get(i);
	    try  {
		stats.addCloseCount();
		stats.removePoolSize();
		h.destroyConnection();
	    }
	    catch (Exception ex) {
		log.error("Exception on closing connection: " + ex);
	    }
        }
    }

    /**
     * Set the timer.
     */
    private void setTimer() {
	// Cancels the previous schedule so the resize task is not scheduled twice.
	if (task != null)
	    task.cancel(true);

        class ResizeTask implements Runnable {
            @Override
            public void run() {
                // Catches everything so a failing resize is only reported and does not escape into
                // the timer.
                try {
                    resize();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        // An initial delay of 0 runs the first resize at once; later runs start idleTimeout after
        // the previous one ends.
        task = Config.getTimer().scheduleWithFixedDelay(new ResizeTask(), 0L,
                                       idleTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Start the pool.
     */
    public void start() {
	synchronized (this) {
	    stopped = false;
	}
    }

    /**
     * Stop the pool. All managed connections are destroyed.
     */
    public void stop() {
	if (task != null) {
	    task.cancel(true);
	    task = null;
	}
	
	ResourceList rh = new ResourceList();
	synchronized (this) {
	    stopped = true;
	    // Wakes every waiter in getConnection so it fails with "Resource unavailable".
	    notifyAll();

	    /* allow certain time for active connections to be returned to pool. */
	    long now = System.currentTimeMillis();
	    // freeConnection and removeConnection call notify(), so this loop re-checks as connections
	    // come back. It gives up after STOP_TIMEOUT.
	    while (activeList.size() > 0) {
		long used = System.currentTimeMillis() - now;
		if (used >= STOP_TIMEOUT)
		    break;
		try {
		    wait(STOP_TIMEOUT - used);
		}
		catch (InterruptedException ie) {
		}
	    }
	    // Handlers still active after the timeout are destroyed along with the free ones. A later
	    // freeConnection no longer finds them in activeList and does not pool them again.
	    rh.addAll(activeList);
	    rh.addAll(freeList);
	    activeList.clear();
	    freeList.clear();
	    stats.reset();
	}

	// Connections are destroyed outside the lock; a failure is logged and the rest still close.
	int len = rh.size();
	for (int i = 0; i < len; i++) {
	    ResourceHandler h = rh.get(i);
	    try {
		h.destroyConnection();
	    }
	    catch (Exception ex) {
		log.error("Exception on closing connection: " + ex);
	    }
	}
    }

    /**
     * The sized constructor only presets capacity.
     */
    private static class ResourceList extends ArrayList<ResourceHandler> {
        public ResourceList() {
        }
        public ResourceList(int size) {
            super(size);
        }
    }

    /**
     * Statistics for the connection pool.
     */
    private static final String statItemNames[] = {
	"WaitCount",
	"MinTimeWaited",
	"MaxTimeWaited",
	"TotalTimeWaited",
	"WaitingThreadCount",
	"MaxWaitingThreadCount",
	"UseCount",
	"MinTimeUsed",
	"MaxTimeUsed",
	"TotalTimeUsed",
	"CreateCount",
	"CloseCount",
	"MinFreePoolSize",
	"MaxFreePoolSize",
	"MaxPoolSize",
	"InitialPoolSize",
	"CurrentConnectionCount",
	"MaxConnectionCount",
	"CurrentAvailableConnectionCount",
	"MaxAvailableConnectionCount"
    };

    /* statistics data type for JMX management view. */
    private static final CompositeType statCompositeType;

    static {
	try {
	    // Every item is a long, and the item names double as their descriptions.
	    OpenType types[] = new OpenType[statItemNames.length];
	    for (int i = 0; i < types.length; i++)
		types[i] = SimpleType.LONG;
	    statCompositeType = new CompositeType("ConnectionPoolStats",
				"Connection pool statistics",
				statItemNames, statItemNames, types);
	}
	catch (OpenDataException ex) {
	    throw new ExceptionInInitializerError(ex);
	}
    }
}
