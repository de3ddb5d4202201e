/*
 * Adapts a connector LocalTransaction to the XAResource interface so a transaction manager can
 * drive it like an XA participant, tracking one branch Xid at a time. start begins the local
 * transaction only when no branch is current, and end only clears the started flag. commit and
 * rollback finish the local transaction and reset the branch state once the local call has been
 * attempted. prepare always votes XA_OK and recover reports nothing, so the expected order for one
 * Xid is start, end, then commit or rollback.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class LocalXAResource implements XAResource {
    private LocalTransaction localTx = null;

    /**
     * Branch currently bound to the local transaction; null means no local transaction has been
     * begun.
     */
    private Xid curXid = null;

    /**
     * True between start and end for the current branch.
     */
    private boolean xa_started = false;

    private static final Logger log = Logger.getLogger("service.JCA");

    public LocalXAResource(LocalTransaction tx) {
        this.localTx = tx;
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        // A repeated start with the current Xid is accepted without beginning again, while a
        // different Xid is refused as long as a branch is current.
        if (curXid != null && !curXid.equals(xid)) throw new XAException("Mixed transaction is not supported");
        if (curXid == null) {
            try {
                localTx.begin();
            } catch (ResourceException rex) {
                XAException ex = new XAException("Failed to start local transaction");
                // XAException has no cause constructor, so the ResourceException is attached with
                // initCause.
                ex.initCause(rex);
                throw ex;
            }
        }
        curXid = xid;
        xa_started = true;
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        // end without a matching start is a protocol error (XA_RBPROTO); when the flag is set,
        // curXid is non-null, so the equals below cannot fail on null.
        if (!xa_started) throw new XAException(XAException.XA_RBPROTO);
        if (!curXid.equals(xid)) throw new XAException("Mixed transaction is not supported");
        xa_started = false;
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        // Nothing is prepared here; the local transaction is only committed in commit, which
        // ignores onePhase.
        return XA_OK;
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (curXid == null) throw new XAException(XAException.XA_RBPROTO);
        if (!curXid.equals(xid)) throw new XAException("Transaction cannot be mixed");
        // A missing end is tolerated: commit still runs and only logs a warning.
        if (xa_started) log.warning("commit: XA START without XA END");
        try {
            localTx.commit();
        } catch (ResourceException rex) {
            XAException ex = new XAException("Failed to commit local transaction");
            ex.initCause(rex);
            throw ex;
        } finally {
            // Runs even if the local commit throws, so a new branch can be started afterwards.
            curXid = null;
            xa_started = false;
        }
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        if (curXid == null) throw new XAException(XAException.XA_RBPROTO);
        if (!curXid.equals(xid)) throw new XAException("Mixed transaction is not supported");
        if (xa_started) log.warning("rollback: XA START without XA END");
        try {
            localTx.rollback();
        } catch (ResourceException rex) {
            XAException ex = new XAException("Failed to rollback transaction");
            ex.initCause(rex);
            throw ex;
        } finally {
            curXid = null;
            xa_started = false;
        }
    }

    @Override
    public void forget(Xid xid) throws XAException {
        // Drops the branch without committing or rolling back the local transaction.
        curXid = null;
        xa_started = false;
    }

    @Override
    public Xid[] recover(int flags) throws XAException {
        return new Xid[0];
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        return 0;
    }

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
        return true;
    }

    @Override
    public boolean isSameRM(XAResource xares) throws XAException {
        // Only the identical instance counts as the same resource manager, so each instance gets
        // its own branch.
        return xares == this;
    }
}
