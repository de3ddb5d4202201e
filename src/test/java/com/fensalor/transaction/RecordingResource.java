package com.fensalor.transaction;

import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Vote;

/**
 * A test OTS resource served by the server ORB: records each call as "name.op" in
 * RecordingXAResource.calls and votes commit.
 */
public class RecordingResource extends ResourcePOA {
    private final String name;

    public RecordingResource(String name) {
        this.name = name;
    }

    private void record(String op) {
        synchronized (RecordingXAResource.calls) {
            RecordingXAResource.calls.add(name + "." + op);
        }
    }

    public Vote prepare() {
        record("prepare");
        return Vote.VoteCommit;
    }

    public void rollback() { record("rollback"); }
    public void commit() { record("commit"); }
    public void commit_one_phase() { record("commit1"); }
    public void forget() { record("forget"); }
}
