/*
 * Terminator that forwards commit, together with the caller's heuristic-report flag, and rollback
 * directly to the owning coordinator's overall_commit and overall_rollback.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Terminator;

/**
 * 事务终结器，将提交和回滚请求委托给所属的事务协调器。
 */
public class TerminatorImpl extends LocalObject implements Terminator {
    private CoordinatorImpl coord;

    public TerminatorImpl(CoordinatorImpl coord) {
        this.coord = coord;
    }

    public void commit(boolean reportHeuristic)
        throws HeuristicMixed, HeuristicHazard
    {
        coord.overall_commit(reportHeuristic);
    }

    public void rollback()
    {
        coord.overall_rollback();
    }
}
