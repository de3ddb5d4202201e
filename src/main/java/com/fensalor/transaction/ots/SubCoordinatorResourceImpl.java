/*
 * Serves the Resource interface for a branch known only by its xid. Each call is forwarded to the
 * SubCoordinator that RecoveryManager has registered for that xid; the coordinator is looked up on
 * first use and then cached. When no control is registered, commit, commit_one_phase, forget and
 * rollback do nothing, and prepare votes rollback.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

public class SubCoordinatorResourceImpl extends ResourcePOA {
    private XID xid;
    private SubCoordinator coord;

    public SubCoordinatorResourceImpl(XID xid) {
        this.xid = xid;
    }

    /**
     * The lookup runs again on every call until a coordinator is found. Unavailable from
     * get_local_coordinator is rethrown as INTERNAL with its cause. The cast throws
     * ClassCastException if the local coordinator is not a SubCoordinator.
     */
    private void fetchCoordinator() {
        if (coord == null) {
            try {
                if(RecoveryManager.getControl(xid) != null) {
                    Coordinator _coord = RecoveryManager.getControl(xid).get_local_coordinator();
                    coord = (SubCoordinator)_coord;
                }
            } catch (Unavailable e) {
                INTERNAL ex = new INTERNAL();
                ex.initCause(e);
                throw ex;
            }
        }
    }

    public void commit() throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard {
        fetchCoordinator();
        if (coord != null)
            coord.commit();
    }

    public void commit_one_phase() throws HeuristicHazard {
        fetchCoordinator();
        if (coord != null)
            coord.commit_one_phase();
    }

    public void forget() {
        fetchCoordinator();
        if (coord != null)
            coord.forget();
    }

    public Vote prepare() throws HeuristicMixed, HeuristicHazard {
        fetchCoordinator();
        // A branch that cannot be found is voted rollback.
        if (coord == null)
            return Vote.VoteRollback;
        return coord.prepare();
    }

    public void rollback() throws HeuristicCommit, HeuristicMixed, HeuristicHazard {
        fetchCoordinator();
        if (coord != null)
            coord.rollback();
    }
}
