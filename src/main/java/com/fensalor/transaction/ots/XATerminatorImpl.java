/*
 * Serves the connector XATerminator contract for imported transactions: each call finds the local
 * SubCoordinator through the factory and drives it, translating CORBA transaction outcomes into
 * XAException error codes. getCoordinator is the shared first step of commit, forget, prepare and
 * rollback, so an unknown Xid fails with XAER_PROTO before any coordinator work starts.
 */
package com.fensalor.transaction.ots;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

public class XATerminatorImpl implements XATerminator {
    private TransactionFactoryImpl factory;
    
    public XATerminatorImpl(TransactionFactoryImpl factory) {
        this.factory = factory;
    }
    
    /**
     * Converts a foreign Xid to XID so it can key the factory's control lookup. A missing control,
     * an Unavailable coordinator, or a coordinator that is not a SubCoordinator all end in
     * XAER_PROTO.
     */
    private SubCoordinator getCoordinator(Xid xid) throws XAException {
        XID ourXid = XID.importXid(xid);
        ControlImpl control = factory.getControl(ourXid);
        if ( control != null ) {
            try {
                Coordinator coordinator = control.get_local_coordinator();
                if ( coordinator instanceof SubCoordinator ) {
                    return (SubCoordinator) coordinator;
                }
            }
            catch ( Unavailable e ) {
                throw new XAException(XAException.XAER_PROTO);
            }
        }
        throw new XAException(XAException.XAER_PROTO);        
    }
    
    /**
     * one_phase chooses commit_one_phase over commit. Catch clauses are tried top down, so the
     * specific rollback, heuristic and NotPrepared cases must come before Throwable, which turns
     * every other failure, runtime exceptions included, into XA_RBOTHER; each wrapped exception
     * keeps the original as its cause.
     */
    public void commit(Xid xid, boolean one_phase) throws XAException {
        SubCoordinator coordinator = getCoordinator(xid);
        try {
            if ( one_phase ) {
                coordinator.commit_one_phase();
            } else {
                coordinator.commit();
            }
        }
            
        catch ( TRANSACTION_ROLLEDBACK e ) {
            XAException ex = new XAException(XAException.XA_RBROLLBACK);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( HeuristicHazard e ) {
            XAException ex = new XAException(XAException.XA_HEURHAZ);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( HeuristicMixed e ) {
            XAException ex = new XAException(XAException.XA_HEURMIX);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( HeuristicRollback e ) {
            XAException ex = new XAException(XAException.XA_HEURRB);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( NotPrepared e ) {
            XAException ex = new XAException(XAException.XAER_PROTO);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( Throwable e ) {
            XAException ex = new XAException(XAException.XA_RBOTHER);
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * No exception translation happens here: whatever forget throws reaches the caller unchanged.
     */
    public void forget(Xid xid) throws XAException {
        SubCoordinator coordinator = getCoordinator(xid);
        coordinator.forget();
    }
    
    /**
     * Maps the vote: VoteCommit gives XA_OK, VoteReadOnly gives XA_RDONLY, and anything else
     * raises XA_RBROLLBACK.
     */
    public int prepare(Xid xid) throws XAException {
        SubCoordinator coordinator = getCoordinator(xid);
        try {
            switch ( coordinator.prepare().value() ) {
                case Vote._VoteCommit:
                    return XAResource.XA_OK;
                    
                case Vote._VoteReadOnly:
                    return XAResource.XA_RDONLY;                    
            }
            throw new XAException(XAException.XA_RBROLLBACK); // VoteRollback or an unknown vote
        }
        
        catch ( XAException e ) {
            // Rethrows the XA_RBROLLBACK raised above untouched; without this clause the Throwable
            // handler would catch it and replace it with XA_RBOTHER.
            throw e;
        }
        
        catch ( HeuristicHazard e ) {
            XAException ex = new XAException(XAException.XA_HEURHAZ);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( HeuristicMixed e ) {
            XAException ex = new XAException(XAException.XA_HEURMIX);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( Throwable e ) {
            XAException ex = new XAException(XAException.XA_RBOTHER);
            ex.initCause(e);
            throw ex;
        }
    }
    
    public Xid[] recover(int flags) throws XAException {
        // Reports no transactions: every call returns a new empty array whatever the flags.
        return new Xid[0];
    }
    
    /**
     * Rollback maps only the hazard and mixed heuristics; any other failure becomes XA_RBOTHER
     * with the original as its cause.
     */
    public void rollback(Xid xid) throws XAException {
        SubCoordinator coordinator = getCoordinator(xid);
        try {
            coordinator.rollback();
        }
        
        catch ( HeuristicHazard e ) {
            XAException ex = new XAException(XAException.XA_HEURHAZ);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( HeuristicMixed e ) {
            XAException ex = new XAException(XAException.XA_HEURMIX);
            ex.initCause(e);
            throw ex;
        }
        
        catch ( Throwable e ) {
            XAException ex = new XAException(XAException.XA_RBOTHER);
            ex.initCause(e);
            throw ex;
        }
    }
}
