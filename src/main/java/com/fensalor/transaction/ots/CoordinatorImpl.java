/*
 * Coordinates one top-level CORBA transaction: while it is active it collects participant
 * resources and synchronizations, then drives a rollback, a one-phase commit for a single
 * resource, or a two-phase prepare and commit for several, and it reports heuristic outcomes.
 * Resources are held in a list, with a parallel per-index state list that phase two and forget
 * consult, so entries are always added to both together. When transaction logging is on, prepared
 * and final statuses and the prepared resources are written to a LogRecord, and recreate rebuilds
 * a coordinator from such a record during recovery. A one-shot timer rolls back an unfinished
 * transaction once its timeout expires, and a periodic in-doubt timer keeps calling recover()
 * until the outcome is applied. Instances come from a shared pool: create or recreate takes one
 * and calls init, and do_destroy, reached from do_after_completion, resets the instance and puts
 * it back.
 */
package com.fensalor.transaction.ots;

import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.jta.ResourceImpl;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

/**
 * Extends LocalObject, so callers use this coordinator in-process. setStatus checks whether the
 * instance is a SubCoordinator, so subtypes of this class are expected.
 */
public class CoordinatorImpl extends LocalObject implements Coordinator {
    /**
     * Supplies the propagation context and the timeout in seconds for get_txcontext and timedOut.
     * reset() sets it to null when the instance goes back to the pool.
     */
    protected ControlImpl control;

    /**
     * Changed either through setStatus, which may log the change, or by direct assignment, which
     * is never logged (rollback_only, overall_rollback, do_prepare).
     */
    private Status status;
    /**
     * Milliseconds at init. get_txcontext measures the remaining timeout from it, and do_destroy
     * uses it to compute the transaction's duration.
     */
    protected long startTime;
    protected XID xid;
    /**
     * Index i here corresponds to index i in resourceStatus. The order is the order of
     * registration, and prepare, commit, rollback and forget all walk the resources in that order.
     */
    protected List<Resource> resources;
    /**
     * Init means the resource still needs commit or rollback. Completed means no further call is
     * made. Heuristic means forget must still be sent.
     */
    private List<ResourceStatus> resourceStatus;
    /**
     * Incremented on each successful register_resource. The count is used as the running number
     * given to each new RecoveryCoordinatorImpl.
     */
    private int numRes = 0;

    
    /**
     * Synchronizations registered while Active. The before and after callbacks iterate over a copy
     * of this list.
     */
    protected List<Synchronization> syncs;

    /**
     * Created lazily, and only when a resource that is not a ResourceImpl registers. Stays null
     * otherwise, so do_destroy has nothing to destroy.
     */
    private List<RecoveryCoordinatorImpl> rcList;
    /**
     * Pending one-shot timeout task. timedOut sets it to null before acting, so a second call
     * after the timer has fired does nothing.
     */
    protected ScheduledFuture timerTask;
    /**
     * Periodic in-doubt task. A non-null value also marks that the in-doubt count was raised and
     * must be lowered once, in stopIndoubtTimer.
     */
    private ScheduledFuture indoubtTimerTask;
    /**
     * Start of the in-doubt period. indoubtTimedOut compares it with the retry timeout before
     * applying the configured heuristic decision.
     */
    private long indoubtStartTime;

    /**
     * Set once any resource reports a heuristic outcome. do_commit and do_rollback then call
     * do_forget.
     */
    protected boolean heuristic = false;
    private boolean enableTxLog;
    private LogRecord logRecord;

    /**
     * Shared by all coordinators. create and recreate take an instance from it, and recycle
     * returns one after do_destroy has reset it.
     */
    private static Pool<CoordinatorImpl> pool = new Pool<CoordinatorImpl>(100);
    
    /** Logger for transaction package */
    Logger logger = Logger.getLogger("service.Transaction");

    /**
     * Instances get their state only through init, called from create or recreate.
     */
    protected CoordinatorImpl() {
    }

    /**
     * Reuses a pooled instance when the pool has one and starts it as a new Active transaction
     * with no log record to restore from.
     */
    public static CoordinatorImpl create(XID xid, ControlImpl ctrl) {
        CoordinatorImpl o = pool.get();
        if (o == null) {
            o = new CoordinatorImpl();
        }
        o.init(xid, ctrl);
        return o;
    }

    /**
     * Rebuilds a coordinator from a logged record during recovery. init throws
     * NeedNotRecoverException, which must be unchecked since init declares nothing, when the log
     * already shows Committed or RolledBack.
     */
    public static CoordinatorImpl recreate(LogRecord log, ControlImpl ctrl) {
        CoordinatorImpl o = pool.get();
        if (o == null) {
            o = new CoordinatorImpl();
        }
        o.init(log.getXid(), log, ctrl);
        return o;
    }

    protected void init(XID xid, ControlImpl ctrl) {
        init(xid, null, ctrl);
    }

    /**
     * In the recovery path the order matters. The status is rebuilt first so that finished
     * transactions are dropped before any resource is contacted. Then the logged resources are
     * re-registered, and the superior is restored last. LogException from either path surfaces as
     * CORBA INTERNAL.
     */
    protected synchronized void init(XID xid, LogRecord log, ControlImpl ctrl) {
        control = ctrl;
        this.xid = xid;
        // The time is taken again on recovery, so timeouts and durations count from the rebuild,
        // not from the original begin.
        startTime = System.currentTimeMillis();
        if (JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Begin", null, startTime, null, xid.toString(), null);
        }
        // New lists are created on each init, so a pooled instance carries no entries from its
        // previous transaction.
        resources = Utils.newList();
        resourceStatus = Utils.newList();
        syncs = Utils.newList();
        try {
            if (log != null) {
                enableTxLog = true;
                logRecord = log;
                reconstructStatus();
                if (status == Status.StatusCommitted || status == Status.StatusRolledBack) {
                    // The logged outcome is final, so the record is removed and the exception
                    // tells the caller there is nothing to replay.
                    LogRecord.removeLog(log.getXid());
                    /* Need not recover any position, just complete transaction */
                    throw new NeedNotRecoverException();
                }
                reconstructResource();
                reconstructSuperior();
            } else {
                // A pooled instance may still hold true from an earlier transaction, so the flag
                // is cleared for a new one.
                heuristic = false;
                logRecord = null;
                // Logging is decided per transaction from the service setting read at begin. Only
                // then is a LogRecord created and registered under this xid.
                enableTxLog = TransactionService.getInstance().getEnableTxLog();              
                if (enableTxLog) {
                    logRecord = new LogRecord();
                    logRecord.setXid(xid);
                    LogRecord.addLog(logRecord);
                }
                status = Status.StatusActive;
            }
        } catch (LogException e) {
            INTERNAL ex = new INTERNAL(e.getMessage());
            throw ex;
        }
    }

    /**
     * Clears only the collections and references. Status, xid and log record stay until the next
     * init overwrites them, and do_destroy has already stopped the timers before it calls this.
     */
    protected void reset() {
        resources.clear();
        resourceStatus.clear();
        syncs.clear();
        rcList = null;
        control = null;
    }

    protected void recycle() {
        pool.put(this);
    }

    LogRecord getLogRecord() {
        return logRecord;
    }

    /**
     * Only Prepared, Committed and RolledBack are persisted, plus Committing and RollingBack for a
     * SubCoordinator. Each persisted status is stored as a 2-byte little-endian bit mask, for
     * example Prepared (value 2) gives n = 4 and bytes {4, 0}, and RollingBack (value 9) gives n =
     * 512 and bytes {0, 2}.
     */
    protected synchronized void setStatus(Status st) {
        status = st;
        if (logRecord != null) {
            if (st == Status.StatusPrepared || st == Status.StatusCommitted || st == Status.StatusRolledBack
                    || (st == Status.StatusCommitting && this instanceof SubCoordinator)
                    || (st == Status.StatusRollingBack && this instanceof SubCoordinator)) {
                int n = 1 << st.value();
                byte[] b = new byte[2];
                b[0] = (byte) (n & 0xff);
                b[1] = (byte) ((n & 0xff00) >> 8);
                logRecord.addData("ST", b);
                if (st == Status.StatusPrepared) {
                    // Of the persisted statuses, only the prepared one is written with true.
                    logRecord.write(true);
                } else {
                    logRecord.write(false);
                }
            }
        }
    }

    /**
     * ORs every logged 2-byte mask into one set of bits, then picks a status by fixed priority,
     * with RolledBack over Committed over Prepared and so on. For example, entries {4, 0} and {8,
     * 0} give s = 12, so Committed wins. No entries give StatusUnknown, and an entry of any other
     * length raises INTERNAL.
     */
    void reconstructStatus() {
        int s = 0;
        for (Iterator<byte[]> i = logRecord.getData("ST").iterator(); i.hasNext();) {
            byte[] b = i.next();
            if (b.length == 2) {
                int l = (b[0] & 0xff) | (b[1] & 0xff) << 8;
                s |= l;
            } else {
                throw new INTERNAL("Error log data format: transaction status");
            }
        }
        if ((s & (1 << Status._StatusRolledBack)) != 0) {
            status = Status.StatusRolledBack;
        } else if ((s & (1 << Status._StatusCommitted)) != 0) {
            status = Status.StatusCommitted;
        } else if ((s & (1 << Status._StatusPrepared)) != 0) {
            status = Status.StatusPrepared;
        } else if ((s & (1 << Status._StatusActive)) != 0) {
            status = Status.StatusActive;
        } else if ((s & (1 << Status._StatusMarkedRollback)) != 0) {
            status = Status.StatusMarkedRollback;
        } else if ((s & (1 << Status._StatusNoTransaction)) != 0) {
            status = Status.StatusNoTransaction;
        } else if ((s & (1 << Status._StatusPreparing)) != 0) {
            status = Status.StatusPreparing;
        } else if ((s & (1 << Status._StatusCommitting)) != 0) {
            status = Status.StatusCommitting;
        } else if ((s & (1 << Status._StatusRollingBack)) != 0) {
            status = Status.StatusRollingBack;
        } else {
            status = Status.StatusUnknown;
        }
    }

    /** Reconstruct resources registered on recovery if this is a top coordinator */
    protected final void reconstructResource() {
        TransactionService service = TransactionService.getInstance();
        int retryTimeout = service.getRetryTimeout();
        int retryInterval = service.getRetryInterval();
        List l = logRecord.getObjects("RE");
        for (Iterator i = l.iterator(); i.hasNext();) {
            org.omg.CORBA.Object ref = (org.omg.CORBA.Object) i.next();
            register_resource_on_recovery(ref, retryTimeout, retryInterval, false);
        }
        List l2 = logRecord.getObjects("HR"); 
        if (l2.size() > 0) {
            heuristic = true;
            for (Iterator j = l2.iterator(); j.hasNext();) {
                org.omg.CORBA.Object ref = (org.omg.CORBA.Object) j.next();
                register_resource_on_recovery(ref, retryTimeout, retryInterval, true);
            }
        }
    }
 
    /**
     * Retries only TRANSIENT and COMM_FAILURE, sleeping retryInterval seconds between attempts.
     * Any other failure is wrapped in INTERNAL at once. With retryTimeout 30 and retryInterval 5,
     * attempts run about every 5 s until a failure comes more than 30 s after the first try. A
     * retryTimeout of zero or less retries without limit.
     */
    private void register_resource_on_recovery(org.omg.CORBA.Object ref, 
                                               int retryTimeout, 
                                               int retryInterval,
                                               boolean isHeuristic) {
        boolean succeed = false;
        long t = System.currentTimeMillis();
        while (succeed == false) {
            try {
                Resource resource = ResourceHelper.narrow(ref);
                // TODO: how to know the status of the resources
                if (isHeuristic) {
                    register_prepared_resource(resource, ResourceStatus.Heuristic);
                } else {
                    register_prepared_resource(resource);
                }
                succeed = true;
            } catch (Throwable e) {
                if (!(e instanceof TRANSIENT) && !(e instanceof COMM_FAILURE)) {
                    INTERNAL internalException = new INTERNAL();
                    internalException.initCause(e);
                    throw internalException;
                }
                long cur = System.currentTimeMillis();
                // The timeout is measured from the first attempt for this one reference, not from
                // the start of recovery.
                if (retryTimeout > 0 && cur - t > retryTimeout * 1000) {
                    INTERNAL internalException = new INTERNAL("*** Recovery ***: [" 
                                                    + xid + "] Retry timed out after " 
                                                    + retryTimeout 
                                                    + " seconds while reconstruct resource: "
                                                    + ref + ".");
                    internalException.initCause(e);
                    throw internalException;
                }
                try {
                    long interval = TransactionService.getInstance().getRetryInterval();
                    logger.warning("*** Recovery ***: [" + xid 
                                    + "] Communication with resource fails , retry will start in " 
                                    + interval + " seconds. \nResource: [" + ref + "]");
                    Thread.sleep(retryInterval * 1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * A top-level coordinator has no superior to restore. This is a protected hook that init calls
     * last in the recovery path.
     */
    protected void reconstructSuperior() {
    }

    // ---------------
    // Coordinator
    // ---------------

    public synchronized Status get_status() {
        return status;
    }

    public synchronized Status get_parent_status() {
        return status;
    }

    public synchronized Status get_top_level_status() {
        return status;
    }

    /**
     * Local coordinators are compared by xid. Others are compared by transaction name, which here
     * is the xid's string, so both branches agree for coordinators of this class. A null argument
     * returns false.
     */
    public boolean is_same_transaction(Coordinator tc) {
        if (tc == null) {
            return false;
        }
        if (tc instanceof CoordinatorImpl) {
            return xid.equals(((CoordinatorImpl) tc).xid);
        } else {
            return get_transaction_name().equals(tc.get_transaction_name());
        }
    }

    /**
     * With no nesting, being an ancestor, descendant or related transaction reduces to being the
     * same transaction.
     */
    public boolean is_ancestor_transaction(Coordinator tc) {
        return is_same_transaction(tc);
    }

    public boolean is_descendant_transaction(Coordinator tc) {
        return is_same_transaction(tc);
    }

    public boolean is_related_transaction(Coordinator tc) {
        return is_same_transaction(tc);
    }

    public boolean is_top_level_transaction() {
        return true;
    }

    /**
     * Derived from the xid, so it agrees with is_same_transaction for coordinators of this class.
     */
    public int hash_transaction() {
        return xid.hashCode();
    }

    public int hash_top_level_tran() {
        return hash_transaction();
    }

    /**
     * Accepts resources only while Active, adding each with state Init. Resources other than
     * ResourceImpl also get a RecoveryCoordinator numbered by numRes, while ResourceImpl gets
     * null. A transaction that is rolling back or marked for rollback raises
     * TRANSACTION_ROLLEDBACK, and any other status raises Inactive.
     */
    public synchronized RecoveryCoordinator register_resource(Resource r) throws Inactive {
        switch (status.value()) {
        case Status._StatusActive:
            resources.add(r);
            resourceStatus.add(ResourceStatus.Init);
            numRes++;
            RecoveryCoordinator rc = null;
            if (!(r instanceof ResourceImpl)) {
                RecoveryCoordinatorImpl rci = new RecoveryCoordinatorImpl(xid, numRes);
                if (rcList == null) {
                    rcList = Utils.newList();
                }
                rcList.add(rci);
                rc = rci.thisObject();
            }
            return rc;

        case Status._StatusRolledBack:
        case Status._StatusMarkedRollback:
        case Status._StatusRollingBack:
            throw new TRANSACTION_ROLLEDBACK();

        default:
            throw new Inactive();

        }
    }

    /**
     * Skips the status check that register_resource makes, so recovery can add resources to a
     * transaction that is no longer Active.
     */
    public synchronized RecoveryCoordinator register_prepared_resource(Resource r) {
        return register_prepared_resource(r, ResourceStatus.Init);
    }

    /**
     * Used directly by recovery to pass Heuristic for resources logged under "HR". Adds to both
     * lists together to keep their indexes aligned.
     */
    public synchronized RecoveryCoordinator register_prepared_resource(Resource r, ResourceStatus rstatus) {
        resources.add(r);
        resourceStatus.add(rstatus);
        return null;// TODO: recovery coordinator
    }

    /**
     * Follows the same status rules as register_resource. A synchronization added inside a
     * before_completion callback is not called in that round, because the callbacks iterate over a
     * copy.
     */
    public synchronized void register_synchronization(Synchronization s) throws Inactive {
        switch (status.value()) {
        case Status._StatusActive:
            syncs.add(s);
            break;

        case Status._StatusRolledBack:
        case Status._StatusMarkedRollback:
        case Status._StatusRollingBack:
            throw new TRANSACTION_ROLLEDBACK();

        default:
            throw new Inactive();
        }
    }

    public void register_subtran_aware(SubtransactionAwareResource r) throws NotSubtransaction {
        throw new NotSubtransaction();
    }

    /**
     * Marks Active as MarkedRollback without logging it, so overall_commit and
     * do_before_completion later turn the commit into a rollback. Transactions already rolling
     * back are left unchanged, and any other status raises Inactive.
     */
    public synchronized void rollback_only() throws Inactive {
        switch (status.value()) {
        case Status._StatusActive:
            status = Status.StatusMarkedRollback;
            break;

        case Status._StatusRolledBack:
        case Status._StatusMarkedRollback:
        case Status._StatusRollingBack:
            break;

        default:
            throw new Inactive();
        }
    }

    public String get_transaction_name() {
        return xid.toString();
    }

    public Control create_subtransaction() throws SubtransactionsUnavailable {
        throw new SubtransactionsUnavailable();
    }

    /**
     * Remaining time is the timeout in ms minus elapsed time. With a 30 s timeout and 12,500 ms
     * elapsed, remain is 17,500 and pc.timeout becomes 17. A timeout of 0 skips the expiry check
     * and sends 0.
     */
    public synchronized PropagationContext get_txcontext() throws Unavailable {
        PropagationContext pc = control.get_txcontext();
        // timed out
        long curTime = System.currentTimeMillis();
        long timeout = control.getTimeout() * 1000;
        long remain = timeout > 0 ? timeout - (curTime - startTime) : 0;

        /*
         * cancel the transaction if no time remains and the transaction is
         * unfinished
         */
        if (remain <= 0 && timeout > 0) {
            try {
                // timedOut acts only while a timeout timer is pending and rolls back only Active
                // or MarkedRollback transactions, but the caller is told the transaction rolled
                // back either way.
                timedOut();
            } catch (Inactive ex) {
                logger.error(ex.getMessage(), ex);
            }
            // XXX: is right to throw TRANSACTION_ROLLEDBACK If a transaction is
            // timeout while execute get_txcontext ?
            throw new TRANSACTION_ROLLEDBACK(0, CompletionStatus.COMPLETED_NO);
        }
        pc.timeout = (int) remain / 1000;
        return pc;
    }

    // ---------
    // Common
    // ---------

    public synchronized void overall_commit(boolean report_heuristics) throws HeuristicMixed, HeuristicHazard {
        switch (status.value()) {
        case Status._StatusActive:
            boolean rb = !do_before_completion();
            if (rb) {
                do_rollback(null, null);
                throw new TRANSACTION_ROLLEDBACK();
            }
            // With nothing to prepare, the transaction is logged as Committed and completed.
            if (resources.size() == 0) {
                setStatus(Status.StatusCommitted);
                do_after_completion();
            } else if (resources.size() == 1) {
                try {
                    do_commit_one_phase(resources.get(0));
                } catch (HeuristicHazard hh) {
                    // A heuristic hazard from one-phase commit is swallowed unless the caller
                    // asked for heuristics.
                    if (report_heuristics) {
                        throw hh;
                    }
                }
            } else {
                HeuristicMixedHolder hm = new HeuristicMixedHolder();
                HeuristicHazardHolder hh = new HeuristicHazardHolder();
                // A VoteReadOnly result matches neither case because do_prepare has already
                // committed and completed the transaction.
                Vote result = do_prepare(hm, hh);
                switch (result.value()) {
                case Vote._VoteCommit:
                    // Cancelled once every vote is in, so the timeout task no longer runs during
                    // phase two.
                    stopTimeoutTimer();
                    do_commit(hm, hh);
                    break;

                case Vote._VoteRollback:
                    do_rollback(hm, hh);
                    throw new TRANSACTION_ROLLEDBACK();
                }
                if (report_heuristics) {
                    if (hm.value != null) {
                        throw hm.value;
                    }
                    if (hh.value != null) {
                        throw hh.value;
                    }
                }
            }
            break;

        // The rollback is carried out before the caller is told the commit failed.
        case Status._StatusMarkedRollback:
            overall_rollback();
            throw new TRANSACTION_ROLLEDBACK();

        case Status._StatusRolledBack:
            throw new TRANSACTION_ROLLEDBACK();

        default:
            throw new INVALID_TRANSACTION();
        }
    }

    /**
     * Status is set to RollingBack before the synchronizations run, so their result cannot change
     * the outcome and is ignored. A transaction already RolledBack returns quietly, and other
     * statuses raise INVALID_TRANSACTION.
     */
    public synchronized void overall_rollback() {
        switch (status.value()) {
        case Status._StatusActive:
        case Status._StatusMarkedRollback:
            status = Status.StatusRollingBack;
            do_before_completion();
            do_rollback(null, null);
            break;

        case Status._StatusRolledBack:
            return;
        default:
            throw new INVALID_TRANSACTION();
        }
    }

    // ---------
    // CoordinatorImpl
    // ---------

    /** Start the timer of transaction */
    protected synchronized void startTimer(final int timeout) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    timedOut();
                } catch (Throwable ex) {
                    logger.error(ex.getMessage() + " " + xid.toString() + " Status: " + status.value());
                }
            }
        };
        timerTask = Config.getTimer().schedule(task, timeout * 1000L, TimeUnit.MILLISECONDS);
    }

    /** Start the indoubt timer of transaction */
    protected synchronized void startIndoubtTimer(long indoubtInterval) {
        if (indoubtTimerTask == null) {
            indoubtStartTime = System.currentTimeMillis();
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        indoubtTimedOut();
                    } catch (Throwable ex) {
                        logger.error(ex.getMessage() + " " + xid.toString() + " Status: " + status.value());
                    }
                }
            };
            indoubtTimerTask = Config.getTimer().scheduleAtFixedRate(task, indoubtInterval, indoubtInterval, TimeUnit.SECONDS);
        }
    }

    /** Stop all timers of transaction */
    protected synchronized void stopTimer() {
        stopTimeoutTimer();
        stopIndoubtTimer();
    }

    /** Stop the timeout timer of transaction */
    protected synchronized void stopTimeoutTimer() {
        if (timerTask != null) {
            // May interrupt a timeout task that is already running.
            timerTask.cancel(true);
            timerTask = null;
        }
    }

    /** Stop the indoubt timer of transaction */
    protected synchronized void stopIndoubtTimer() {
        // Runs its bookkeeping only when an in-doubt timer exists, so the in-doubt count and the
        // recovery statistics change once per in-doubt period. cancel(false) lets a task that
        // reached this method from indoubtTimedOut finish without interrupting its own thread.
        if (indoubtTimerTask != null) {
            indoubtTimerTask.cancel(false);
            indoubtTimerTask = null;
            RecoveryManager.decreaseIndoubtCnt();
            logger.info("*** Recovery ***: Transaction[" + xid + "] has been completed with Status[" 
                                     + statusString(status) + "] by it's superior coordinator.");
            // FIXME: maybe it is not right !
            if (status.value() == Status._StatusCommitted) {
                RecoveryManager.stats().addCommittedRecoveredTxCount();
            } else {
                RecoveryManager.stats().addRolledbackRecoveredTxCount();
            }
            RecoveryManager.stats().addResolvedIndoubtTxCount();
            RecoveryManager.stats().addSuccessfulRecoveredTxCount();
        }
    }

    /**
     * Clearing timerTask first makes repeated calls from the timer and from get_txcontext act at
     * most once. Other statuses are only logged.
     */
    private synchronized void timedOut() throws Inactive {
        if (timerTask == null) {
            return;
        }
        timerTask = null;
        logger.warning("Transaction timeout. " + xid + ". Timeout value : " 
                        + control.getTimeout() + " seconds.");
        if (JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Timeout", "", startTime, null, xid.toString(), "Transaction Complete. Status is: "
                    + status.value());
        }
        switch (status.value()) {
        case Status._StatusActive:
        case Status._StatusMarkedRollback:
            RecoveryManager.stats().addTimedOutCount();
            overall_rollback();
        }
    }

    /**
     * Each tick asks recover() for an outcome. Completed stops the timer. Unknown past
     * retryTimeout seconds (for example 90 s in with a timeout of 60) switches to the configured
     * decision, where "commit" in any case means commit and anything else means rollback. In this
     * class recover() returns only Commit or Rollback, so the other branches are reached only when
     * it is overridden.
     */
    private synchronized void indoubtTimedOut() {
        if (indoubtTimerTask == null) {
            return;
        }
        long curTime = System.currentTimeMillis();
        TransactionService service = TransactionService.getInstance();
        int retryTimeout = service.getRetryTimeout();

        RecoverResult rr = recover();
        if (rr == RecoverResult.Completed) {
            stopIndoubtTimer();
            return;
        }
        if (rr == RecoverResult.Unknown && retryTimeout > 0 
            && (curTime - indoubtStartTime) > retryTimeout * 1000) {
            String heuristic = service.getHeuristicDecision();
            if ("commit".equalsIgnoreCase(heuristic)) {
                rr = RecoverResult.Commit;
            } else {
                rr = RecoverResult.Rollback;
            }
            logger.warning("*** Recovery ***: In-doubt transaction[" + xid 
                            + "] retry timed out(" + retryTimeout 
                            + " seconds), so the heuritic decision '" + heuristic
                            + "' will be taken."
                            + " You can configure it in TransactionService of fensalor.conf");
        }

        // Every failure is logged here, so the task keeps its schedule and tries again on the next
        // tick. A commit or rollback that completes ends in do_destroy, which stops this timer.
        try {
            if (rr == RecoverResult.Unknown) {
                logger.warning("*** Recovery ***: Transaction replay_completion," 
                                + " StatusUnknown: " + xid);
            } else if (rr == RecoverResult.Commit) {
                HeuristicMixedHolder heuristicMixedHolder = new HeuristicMixedHolder();
                HeuristicHazardHolder heuristicHazardHolder = new HeuristicHazardHolder();
                do_commit(heuristicMixedHolder, heuristicHazardHolder);
                if (heuristicMixedHolder.value != null) {
                    logger.warning(heuristicMixedHolder.value.getMessage(), heuristicMixedHolder.value);
                }
                if (heuristicHazardHolder.value != null) {
                    logger.warning(heuristicHazardHolder.value.getMessage(), heuristicHazardHolder.value);
                }
            } else if (rr == RecoverResult.Rollback) {
                HeuristicMixedHolder heuristicMixedHolder = new HeuristicMixedHolder();
                HeuristicHazardHolder heuristicHazardHolder = new HeuristicHazardHolder();
                do_rollback(heuristicMixedHolder, heuristicHazardHolder);
                if (heuristicMixedHolder.value != null) {
                    logger.warning(heuristicMixedHolder.value.getMessage(), heuristicMixedHolder.value);
                }
                if (heuristicHazardHolder.value != null) {
                    logger.warning(heuristicHazardHolder.value.getMessage(), heuristicHazardHolder.value);
                }
            }
        } catch (Throwable ex) {
            logger.warning(ex.getMessage(), ex);
        }
    }

    /**
     * Success, or OBJECT_NOT_EXIST, ends as Committed with after_completion run.
     * TRANSACTION_ROLLEDBACK ends as RolledBack and is rethrown. HeuristicHazard first goes
     * through the forget step and is rethrown afterwards. Any other system error leaves the
     * transaction uncompleted and raises INTERNAL.
     */
    protected void do_commit_one_phase(Resource r) throws HeuristicHazard {
        HeuristicHazard hh = null;
        Throwable im = null;
        try {
            // Committing is persisted only for a SubCoordinator, because setStatus filters the
            // statuses it logs.
            setStatus(Status.StatusCommitting);
            r.commit_one_phase();
        } catch (HeuristicHazard e) {
            hh = e;
        } catch (SystemException e) {
            if (e instanceof OBJECT_NOT_EXIST) {
                // TODO
                // Servers and resource managers should use the OBJECT_NOT_EXIST exception
                // only when they are certain that, due to failures, the transactions in the
                // transaction context has been rolled back.
                setStatus(Status.StatusCommitted);
                do_after_completion();
                return;
            } else if (e instanceof TRANSACTION_ROLLEDBACK) {
                setStatus(Status.StatusRolledBack);
                do_after_completion();
                throw new TRANSACTION_ROLLEDBACK();
            } else if (im == null) {
                im = e;
            }
        }
        if (hh != null) {
            try {
                do_forget();
            } catch (Throwable e) {
                if (im == null) {
                    im = e;
                }
            }
        }
        if (im == null) {
            setStatus(Status.StatusCommitted);
            do_after_completion();
        }
        // A heuristic hazard takes precedence, so a failure from the forget step is not reported
        // when both occur.
        if (hh != null) {
            throw hh;
        } else if (im != null) {
            INTERNAL exc = new INTERNAL();
            exc.initCause(im);
            throw exc;
        }
    }

    /**
     * The vote starts as ReadOnly and becomes Commit on the first commit vote. For example,
     * [ReadOnly, Commit, Commit] gives Commit, while [Commit, Rollback, Commit] stops at the
     * second resource and never asks the third. Resources that are never asked, or that threw an
     * ordinary exception, stay Init, so the later do_rollback calls rollback on them.
     */
    protected Vote do_prepare(HeuristicMixedHolder hm, HeuristicHazardHolder hh) {
        status = Status.StatusPreparing;
        Vote vote = Vote.VoteReadOnly;
        boolean heuristicRB = false;

        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            Vote v;
            try {
                v = res.prepare();
            } catch (HeuristicMixed e) {
                // A heuristic report from prepare forces a rollback vote and returns at once. The
                // resource is marked for forget and, unless it is a ResourceImpl, logged under
                // "HR" so recovery can send forget too.
                hm.value = e;
                v = Vote.VoteRollback;
                heuristic = true;
                heuristicRB = true;
            } catch (HeuristicHazard e) {
                hh.value = e;
                v = Vote.VoteRollback;
                heuristic = true;
                heuristicRB = true;
            } catch (Exception e) {
                logger.warning(e.getMessage(), e);
                vote = Vote.VoteRollback;
                break;
            }

            if (heuristicRB) {
                resourceStatus.set(i, ResourceStatus.Heuristic);
                if (logRecord != null && !(res instanceof ResourceImpl)) {
                    logRecord.addObject("HR", res);
                }
                return Vote.VoteRollback;
            }

            if (v == Vote.VoteCommit) {
                if (vote == Vote.VoteReadOnly) {
                    vote = Vote.VoteCommit;
                }
                // Only commit voters need phase two, so only they are logged under "RE" for
                // recovery to re-register. ResourceImpl participants are left out of the log.
                if (logRecord != null && !(res instanceof ResourceImpl)) {
                    logRecord.addObject("RE", res);
                }
            } else if (v == Vote.VoteRollback) {
                // A rollback or read-only voter is already finished, so it is marked Completed and
                // skipped by later rollback and commit passes.
                resourceStatus.set(i, ResourceStatus.Completed);
                vote = Vote.VoteRollback;
                break;
            } else if (v == Vote.VoteReadOnly) {
                resourceStatus.set(i, ResourceStatus.Completed);
            }
        }

        if (vote == Vote.VoteReadOnly) {// 只读事务
            // With no commit votes, nothing needs phase two, so the transaction completes here.
            setStatus(Status.StatusCommitted);
            do_after_completion();
        } else if (vote == Vote.VoteCommit) {
            setStatus(Status.StatusPrepared);
        }
        return vote;
    }

    /**
     * The holders must not be null because they are written directly, unlike in do_rollback. Only
     * Init resources get commit. A heuristic rollback is turned into HeuristicMixed. NotPrepared
     * and other failures leave the transaction without a Committed status. The first failure is
     * thrown as INTERNAL even when completion ran.
     */
    protected synchronized void do_commit(HeuristicMixedHolder hm, HeuristicHazardHolder hh) {
        boolean haveOther = false;
        Throwable im = null;
        setStatus(Status.StatusCommitting);
        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            if (resourceStatus.get(i) == ResourceStatus.Init) {
                try {
                    res.commit();
                } catch (HeuristicRollback e) {
                    if (im == null) {
                        im = e;
                    }
                    heuristic = true;
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    HeuristicMixed m = new HeuristicMixed();
                    m.initCause(e);
                    hm.value = m;
                } catch (HeuristicMixed e) {
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    hm.value = e;
                } catch (HeuristicHazard e) {
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    hh.value = e;
                } catch (NotPrepared e) {
                    haveOther = true;
                    if (im == null) {
                        im = e;
                    }
                } catch (Throwable e) {
                    // OBJECT_NOT_EXIST counts as done, so it neither blocks completion nor is
                    // reported.
                    if (e instanceof OBJECT_NOT_EXIST) {
                        // FIXME
                        // Servers and resource managers should use the OBJECT_NOT_EXIST exception
                        // only when they are certain that, due to failures, the transactions in the
                        // transaction context has been rolled back.
                    } else {
                        haveOther = true;
                        if (im == null) {
                            im = e;
                        }
                    }
                }
            }
        }
        if (heuristic) {
            try {
                do_forget();
            } catch (Throwable e) {
                haveOther = true;
                if (im == null) {
                    im = e;
                }
            }
        }
        // Committed is logged and synchronizations are told only when no resource failed outside
        // the heuristic cases.
        if (!haveOther) {
            setStatus(Status.StatusCommitted);
            do_after_completion();
        }
        if (im != null) {
            INTERNAL exc = new INTERNAL();
            exc.initCause(im);
            throw exc;
        }
    }

    /**
     * Holders may be null, as in overall_rollback, and then heuristic reports are dropped. Only
     * Init resources get rollback, so read-only and rollback voters are skipped. HeuristicMixed
     * and HeuristicHazard keep the first report, while a heuristic commit replaces hm with a new
     * HeuristicMixed.
     */
    protected synchronized void do_rollback(HeuristicMixedHolder hm, HeuristicHazardHolder hh) {
        boolean haveOther = false;
        Throwable im = null;
        setStatus(Status.StatusRollingBack);
        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            ResourceStatus state = resourceStatus.get(i);
            if (state == ResourceStatus.Init) {
                try {
                    res.rollback();
                } catch (HeuristicMixed e) {
                    heuristic = true;
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    if (hm != null && hm.value == null) {
                        hm.value = e;
                    }
                } catch (HeuristicHazard e) {
                    heuristic = true;
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    if (hh != null && hh.value == null) {
                        hh.value = e;
                    }
                } catch (HeuristicCommit e) {
                    heuristic = true;
                    resourceStatus.set(i, ResourceStatus.Heuristic);
                    if (hm != null) {
                        HeuristicMixed m = new HeuristicMixed();
                        m.initCause(e);
                        hm.value = m;
                    }
                } catch (Exception e) {
                    if (e instanceof OBJECT_NOT_EXIST) {
                        // FIXME
                        // Servers and resource managers should use the OBJECT_NOT_EXIST exception
                        // only when they are certain that either the transaction has already
                        // been committed or the transaction was prepared successfully but has
                        // not been committed. In this case this coordinator can consider the
                        // Resource to have completed its work on behalf of the transaction.
                    } else {
                        haveOther = true;
                        if (im == null) {
                            im = e;
                        }
                    }
                }
            }
        }
        if (heuristic) {
            try {
                do_forget();
            } catch (Throwable e) {
                haveOther = true;
                if (im == null) {
                    im = e;
                }
            }
        }
        // RolledBack is logged and completion runs only when every rollback either succeeded or
        // ended in a heuristic or OBJECT_NOT_EXIST.
        if (!haveOther) {
            setStatus(Status.StatusRolledBack);
            do_after_completion();
        }
        if (im != null) {
            INTERNAL exc = new INTERNAL();
            exc.initCause(im);
            throw exc;
        }
    }

    /**
     * Sends forget to each resource marked Heuristic and marks it Completed on success or
     * OBJECT_NOT_EXIST, so a repeat call skips it. All resources are tried, and the first other
     * failure is thrown afterwards.
     */
    private void do_forget() throws Throwable {
        Throwable im = null;
        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            ResourceStatus status = resourceStatus.get(i);
            if (status == ResourceStatus.Heuristic) {
                boolean e = false;
                try {
                    res.forget();
                } catch (Throwable t) {
                    if (t instanceof OBJECT_NOT_EXIST) {
                        // FIXME
                        // Servers and resource managers should use the OBJECT_NOT_EXIST exception
                        // only when they are certain that either the transaction has already
                        // been committed or the transaction was prepared successfully but has
                        // not been committed. In this case this coordinator can consider the
                        // Resource to have completed its work on behalf of the transaction.

                    } else {
                        e = true;
                        if (im == null) {
                            im = t;
                        }
                    }
                }
                if (!e) {
                    resourceStatus.set(i, ResourceStatus.Completed);
                }
            }
        }
        if (im != null) {
            throw im;
        }
    }

    /**
     * Timers are stopped first so that no scheduled task can run against a reset or reused
     * instance. Coordinators with 100 or more resources plus synchronizations are not returned to
     * the pool. Once recycled, the instance may be handed out again by create, so it must not be
     * used afterwards.
     */
    protected synchronized void do_destroy() {
        stopTimer();
        long spend = System.currentTimeMillis() - startTime;
        RecoveryManager.stats().addTransactionTime(status, spend);
        if (JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Complete", "", startTime, null, xid.toString(), "Transaction Complete. Status is: "
                    + status.value());
        }
        RecoveryManager.removeControl(xid);
        LogRecord.removeLog(xid);
        if (rcList != null) { // this coordinator was propagated
            for (Iterator<RecoveryCoordinatorImpl> i = rcList.iterator(); i.hasNext();) {
                RecoveryCoordinatorImpl rec = i.next();
                rec.destroy();
            }
        }
        if (resources.size() + syncs.size() < 100) {
            reset();
            recycle();
        }
    }

    /**
     * Iterates a copy, so synchronizations registered during a callback cannot disturb the loop.
     * Every callback runs even after one fails. It returns false if any callback threw or if the
     * status is now MarkedRollback, for example because a callback called rollback_only.
     */
    protected boolean do_before_completion() {
        List<Synchronization> ss = new ArrayList<Synchronization>(syncs);
        boolean b = false;
        for (Iterator<Synchronization> i = ss.iterator(); i.hasNext();) {
            Synchronization s = i.next();
            try {
                s.before_completion();
            } catch (Exception e) {
                logger.warning(e.getMessage(), e);
                b = true;
            }
        }
        if (status.value() == Status._StatusMarkedRollback) {
            b = true;
        }
        return !b;
    }

    /**
     * Passes the final status to each synchronization, logs their failures only, and then destroys
     * the coordinator. Paths that reach a final status end here.
     */
    protected void do_after_completion() {
        for (Iterator<Synchronization> i = new ArrayList<Synchronization>(syncs).iterator(); i.hasNext();) {
            Synchronization s = i.next();
            try {
                s.after_completion(status);
            } catch (Exception e) {
                logger.warning(e.getMessage(), e);
            }
        }
        do_destroy();
    }

    boolean isEnableTxLog() {
        return enableTxLog;
    }

    /** Recover a coordinator. Return commit, rollback, unknown or completed. */
    protected RecoverResult recover() {
        if (status == Status.StatusPrepared) {
            /* here no subordinator tx, so just return commit */
            return RecoverResult.Commit;
        } else {
            /*
             * Default rollback; we do not care about sub-tx here, because sub
             * tx is responsible for itself
             */
            return RecoverResult.Rollback;
        }
    }

    /**
     * Includes resources added through register_prepared_resource during recovery.
     */
    int getCountOfResources() {
        return resources.size();
    }

    /**
     * Readable status names for the recovery log message in stopIndoubtTimer. Values not listed
     * fall back to "Unknown".
     */
    private static String statusString(Status status) {
        switch (status.value()) {
        case Status._StatusActive:
            return "Active";
        case Status._StatusMarkedRollback:
            return "MarkedRollback";
        case Status._StatusPrepared:
            return "Prepared";
        case Status._StatusCommitted:
            return "Committed";
        case Status._StatusRolledBack:
            return "RolledBack";
        case Status._StatusUnknown:
            return "Unknown";
        case Status._StatusNoTransaction:
            return "NoTransaction";
        case Status._StatusPreparing:
            return "Preparing";
        case Status._StatusCommitting:
            return "Committing";
        case Status._StatusRollingBack:
            return "RollingBack";
        default:
            return "Unknown";
        }
    }
    
    /** Result of recovering a transaction */
    enum RecoverResult {
        Commit, Rollback, Unknown, Completed
    };

    /**
     * Per-resource state kept in resourceStatus at the same index as its resource.
     */
    private enum ResourceStatus {
        Init, Completed, Heuristic
    }
}
