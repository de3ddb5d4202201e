/*
 * Acts as the coordinator for one branch of a distributed transaction. It extends the local
 * coordinator and also implements the CosTransactions Resource interface, so a superior
 * coordinator can drive it through prepare, commit, commit_one_phase, rollback and forget.
 * Instances come from a shared pool through recreate, and return to it through recycle after reset
 * clears the branch-specific fields. prepare runs the before-completion callbacks and records that
 * it did, so a later rollback does not repeat them. For recovery, reconstructSuperior restores the
 * superior's references from the log record, and recover uses them to ask the superior for the
 * outcome.
 */
package com.fensalor.transaction.ots;

import com.fensalor.transaction.TransactionService;
import com.fensalor.util.Pool;

import java.util.List;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.ResourcePOATie;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Vote;
import org.omg.PortableServer.POA;

/**
 * 事务协调器。用于分布式事务中的事务分支。
 */
public class SubCoordinator extends CoordinatorImpl implements Resource {
    /**
     * Set by prepare once the before-completion callbacks have run, even if they failed, so
     * rollback skips running them again. reset clears it for pooled reuse.
     */
    private boolean beforeCompletion = false;

    /**
     * The superior's recovery coordinator, restored from the "SU" log objects. recover asks it for
     * the outcome; while it is null, recover can only report Unknown.
     */
    private RecoveryCoordinator recoveryCoordinator = null;

    /**
     * The reference under which this branch is known as a Resource. It is built lazily by
     * thisResourceObject or restored from the log, and is passed to replay_completion during
     * recovery.
     */
    private Resource recoveryResource = null;

    /**
     * Shared pool, constructed with 100, that both recreate methods draw from and recycle returns
     * to. When get yields null, a new instance is built instead.
     */
    private static Pool<SubCoordinator> pool = new Pool<SubCoordinator>(100); 

    /**
     * Reuses a pooled instance or makes a new one, then initialises it for a fresh branch with the
     * given xid and control.
     */
    public static SubCoordinator recreate(XID xid, ControlImpl control) {
        SubCoordinator coord = pool.get();
        if (coord == null)
            coord = new SubCoordinator();
        coord.init(xid, control);
        return coord;
    }

    /**
     * Like the xid variant, but initialises from a log record and takes the xid from it; this is
     * used for branches rebuilt during recovery.
     */
    public static SubCoordinator recreate(LogRecord log, ControlImpl control) {
        SubCoordinator coord = pool.get();
        if (coord == null)
            coord = new SubCoordinator();
        coord.init(log.getXid(), log, control);
        return coord;
    }

    /**
     * Clears the subclass fields after the base reset, so a pooled instance keeps no flag or
     * superior references from its previous branch.
     */
    protected void reset() {
        super.reset();
        beforeCompletion = false;
        recoveryCoordinator = null;
        recoveryResource = null;
    }

    /**
     * Hands this instance back to the shared pool; the next recreate that receives it
     * re-initialises it through init.
     */
    protected void recycle() {
        pool.put(this);
    }

    /**
     * 准备提交事务分支。
     */
    public synchronized Vote prepare()
        throws HeuristicMixed, HeuristicHazard
    {
        // Only an Active branch really prepares. A MarkedRollback branch is rolled back and votes
        // rollback, and a second prepare on a Prepared branch raises BAD_INV_ORDER. A Committed
        // branch votes commit, and RolledBack or any other state votes rollback.
        switch(get_status().value()) {
        case Status._StatusActive:
            setStatus(Status.StatusPreparing);
            // The callbacks run before the resources lock is taken, and their failure is only
            // remembered here; it is acted on inside the lock.
            boolean beforeCompletionFailed = !do_before_completion();
            beforeCompletion = true;

            // Holding the resources lock keeps the registered resources fixed while votes are
            // collected and any rollback is done.
            synchronized(resources) {
                if (beforeCompletionFailed) {
                    // When a callback failed, the resources are rolled back without heuristic
                    // holders, and the branch votes rollback without asking them to prepare.
                    do_rollback(null, null);
                    return Vote.VoteRollback;
                }

                HeuristicMixedHolder mixedHolder = new HeuristicMixedHolder();
                HeuristicHazardHolder hazardHolder
                            = new HeuristicHazardHolder();
                // do_prepare reports heuristic outcomes through the holders instead of throwing,
                // so a rollback vote can still be acted on before anything is thrown.
                Vote result = do_prepare(mixedHolder, hazardHolder);
                // A rollback vote undoes the resources at once, and any heuristic outcome from
                // that rollback goes into the same holders.
                if (result.value() == Vote._VoteRollback)
                    do_rollback(mixedHolder, hazardHolder);
                // When both holders are filled, HeuristicMixed is thrown and the hazard is
                // dropped; in either case the vote is not returned.
                if (mixedHolder.value != null)
                    throw mixedHolder.value;
                if (hazardHolder.value != null)
                    throw hazardHolder.value;

                return result;
            }
        case Status._StatusMarkedRollback:
            // Heuristic exceptions raised by this rollback propagate out of prepare.
            rollback();
            return Vote.VoteRollback;
        case Status._StatusPrepared:
            throw new BAD_INV_ORDER();
        case Status._StatusCommitted:
            return Vote.VoteCommit;
        case Status._StatusRolledBack:
            return Vote.VoteRollback;
        default:
            // Covers states such as Preparing, Committing, RollingBack or Unknown, which all vote
            // rollback.
            return Vote.VoteRollback;
        }
    }

    /**
     * 回滚事务分支。
     */
    public synchronized void rollback()
        throws HeuristicMixed, HeuristicHazard
    {
        // Active, MarkedRollback or Prepared branches are rolled back. A repeat on a RolledBack
        // branch is a no-op, and every other state raises INVALID_TRANSACTION.
        switch(get_status().value()) {
        case Status._StatusActive:
        case Status._StatusMarkedRollback:
        case Status._StatusPrepared:
            setStatus(Status.StatusRollingBack);
            // The callbacks run only if prepare has not already run them. Their result is ignored
            // because the rollback goes ahead either way.
            if (!beforeCompletion)
                do_before_completion();

            synchronized(resources) {
                HeuristicMixedHolder mixedHolder = new HeuristicMixedHolder();
                HeuristicHazardHolder hazardHolder
                            = new HeuristicHazardHolder();
                do_rollback(mixedHolder, hazardHolder);
                // As in prepare, HeuristicMixed takes precedence over HeuristicHazard when both
                // are reported.
                if (mixedHolder.value != null)
                    throw mixedHolder.value;
                if (hazardHolder.value != null)
                    throw hazardHolder.value;
            }
            break;
        case Status._StatusRolledBack:
            break;
        default:
            throw new INVALID_TRANSACTION();
        }
    }

    /**
     * Synchronized like the public entry points, so the Committed check and the base commit run
     * under the same monitor as commit().
     */
    protected synchronized void do_commit(HeuristicMixedHolder mixedHolder,
                                          HeuristicHazardHolder hazardHolder)
    {
        // 已经提交过的事务分支不再重复提交。
        if (get_status() == Status.StatusCommitted)
            return;
        super.do_commit(mixedHolder, hazardHolder);
    }

    /**
     * 提交已准备好的事务分支。
     */
    public synchronized void commit()
        throws NotPrepared, HeuristicRollback,
               HeuristicMixed, HeuristicHazard
    {
        // Only a Prepared branch can be committed. A repeat on a Committed branch returns quietly,
        // and every other state, Active included, raises NotPrepared.
        switch(get_status().value()) {
        case Status._StatusCommitted:
            return;
        case Status._StatusPrepared:
            break;
        default:
            throw new NotPrepared();
        }

        synchronized(resources) {
            HeuristicMixedHolder mixedHolder = new HeuristicMixedHolder();
            HeuristicHazardHolder hazardHolder = new HeuristicHazardHolder();
            // Heuristic outcomes arrive through the holders and are thrown after the commit, with
            // mixed checked before hazard.
            do_commit(mixedHolder, hazardHolder);
            if (mixedHolder.value != null)
                throw mixedHolder.value;
            if (hazardHolder.value != null)
                throw hazardHolder.value;
        }
    }

    /**
     * Commits through the base overall_commit with heuristic reporting switched on. Because this
     * method may throw only HeuristicHazard, a HeuristicMixed is rewrapped as a HeuristicHazard
     * with the original as its cause. Unlike the other entry points, this method is not
     * synchronized.
     */
    public void commit_one_phase()
        throws HeuristicHazard
    {
        try {
            overall_commit(true);
        } catch (HeuristicMixed e) {
            HeuristicHazard ex = new HeuristicHazard();
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * 释放协调器资源。
     */
    public synchronized void forget()
    {
        // Destroys the coordinator through the base do_destroy.
        do_destroy();
    }

    /**
     * Decides the outcome for a branch found during recovery. If RecoveryManager no longer holds a
     * control for the xid, the branch counts as completed. Finished or in-progress states answer
     * directly; any other state asks the superior.
     */
    protected RecoverResult recover() {
        if (RecoveryManager.getControl(xid) == null)
            return RecoverResult.Completed;

        switch(get_status().value()) {
        case Status._StatusCommitted:
        case Status._StatusRolledBack:
            return RecoverResult.Completed;
        case Status._StatusCommitting:
            return RecoverResult.Commit;
        case Status._StatusRollingBack:
            return RecoverResult.Rollback;
        }

        // The remaining states, for example Prepared or Active, depend on the superior's answer.
        try {
            if (recoveryCoordinator == null)
                return RecoverResult.Unknown;

            // If the superior reports Prepared, Committed or Committing, the branch commits;
            // Unknown leaves it undecided. Any other status, such as RolledBack or NoTransaction,
            // leads to rollback.
            switch(recoveryCoordinator.replay_completion(recoveryResource).value()) {
            case Status._StatusPrepared:
            case Status._StatusCommitted:
            case Status._StatusCommitting:
                return RecoverResult.Commit;
            case Status._StatusUnknown:
                return RecoverResult.Unknown;
            }
            return RecoverResult.Rollback;
        } catch (Throwable e) {
            // COMM_FAILURE and TRANSIENT leave the outcome Unknown, so recovery can ask again
            // later. Any other failure is logged and the branch is rolled back.
            if (e instanceof COMM_FAILURE ||
                e instanceof TRANSIENT)
                return RecoverResult.Unknown;
            logger.warning("*** Recovery ***: SubCoordinator["
                        + xid + "]: Exception occured "
                        + "in RecoveryCoordinator.replay_completion(...), "
                        + "so set status to ROLLEDBACK.", e);
            return RecoverResult.Rollback;
        }
    }

    protected void reconstructSuperior() {
        // Only an "SU" entry with exactly two objects, the recovery coordinator followed by the
        // resource, restores the superior. With any other count both fields keep their current
        // values, which are null after reset.
        List objs = getLogRecord().getObjects("SU");
        switch(objs.size()) {
        case 2:
            recoveryCoordinator = RecoveryCoordinatorHelper.narrow(
                    (org.omg.CORBA.Object)objs.get(0));
            recoveryResource = ResourceHelper.narrow(
                    (org.omg.CORBA.Object)objs.get(1));
            break;
        }
    }

    /**
     * Builds and caches the Resource reference for this branch on the "txResPOA" POA. If the
     * transaction service or that POA is missing, it returns null and caches nothing, so a later
     * call tries again.
     */
    public Resource thisResourceObject() {
        if (recoveryResource == null) {
            int incarnation = 0;
            TransactionService trxService = TransactionService.getInstance();
            if (trxService == null)
                return null;

            boolean enableTxLog = trxService.getEnableTxLog();
            POA poa = trxService.getPOA("txResPOA");
            if (poa == null)
                return null;

            // The object id is the xid's byte form, so the reference identifies the branch by its
            // xid.
            byte[] objectId = xid.toBytes();
            // With the transaction log enabled, the reference is made from the xid-derived id
            // without activating a servant here.
            if (enableTxLog) {
                recoveryResource = ResourceHelper.narrow(poa.create_reference_with_id(
                        objectId, ResourceHelper.id()));
            } else {
                // Without the log, a tie servant that delegates to this object is activated and
                // the POA assigns its id. Any failure is raised as INTERNAL with the cause
                // attached.
                try {
                    ResourcePOATie servant = new ResourcePOATie(this);
                    poa.activate_object(servant);
                    recoveryResource = ResourceHelper.narrow(poa.servant_to_reference(servant));
                } catch (Exception ex) {
                    INTERNAL e = new INTERNAL();
                    e.initCause(ex);
                    throw e;
                }
            }
        }
        return recoveryResource;
    }
}
