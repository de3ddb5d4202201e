/*
 * Adapts the JTA TransactionManager contract onto an OTS TransactionCurrent. Each JTA call
 * delegates to current and turns CORBA and CosTransactions exceptions into the matching JTA
 * exceptions, keeping the original as the cause. The Transaction objects handed out are
 * TransactionImpl wrappers, built by getOrCreateTransaction from the associated Control and cached
 * per XID in txXids through SoftRef entries; entries whose soft reference the garbage collector
 * clears arrive on queue and are purged on the next lookup. retainTransaction registers a wrapper
 * with OTS once and pins it strongly, while removeTransaction drops the entry and the pin.
 */
package com.fensalor.transaction.jta;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;
import com.fensalor.transaction.ots.ControlImpl;
import com.fensalor.transaction.ots.TransactionCurrent;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;

import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.PortableServer.POA;

/**
 * Implementation of the javax.transaction.TransactionManager interface.
 *
 * <p>TransactionManagerImpl is layered on top of OTS
 * Current and other OTS objects.
 */
public class TransactionManagerImpl extends LocalObject 
                                    implements TransactionManager {
    /**
     * The OTS Current every JTA method delegates to; it also supplies the ORB that poa() resolves
     * RootPOA from.
     */
    private TransactionCurrent current;
    private POA _poa;

    /**
     * Map<XID, SoftRef> where the SoftRef is never reused.
     * That is, given xid1 mapped to ref1, we make sure that
     * ref1 always indicates xid1.
     */
    private Map<XID, SoftRef> txXids = Utils.newMap();
    /**
     * Receives each SoftRef once the collector clears its TransactionImpl; it is drained only
     * inside getOrCreateTransaction, under the txXids lock, so that stale XIDs leave the map.
     */
    private ReferenceQueue queue = new ReferenceQueue();

    public TransactionManagerImpl(TransactionCurrent current) {
        this.current = current;
    }

    public TransactionCurrent current() {
        return current;
    }

    /**
     * Resolves RootPOA on the first call and activates its manager. Any failure, including
     * activation, is reported as CORBA INTERNAL and leaves _poa unset.
     */
    public POA poa() {
        if (_poa == null) {
            try {
                POA poa = (POA) current.orb().resolve_initial_references("RootPOA");
                poa.the_POAManager().activate();
                // Assigned only after activation succeeds, so a failed attempt is tried again on
                // the next call.
                _poa = poa;
            } catch (Exception e) {
                throw new INTERNAL("Unable to resolve RootPOA");
            }
        }
        return _poa;
    }

    // TransactionManager methods:

    public void begin() throws NotSupportedException, SystemException {
        try {
            current.begin();
        } catch (SubtransactionsUnavailable e) {
            // OTS raises SubtransactionsUnavailable when begin would nest inside an existing
            // transaction, which JTA reports as NotSupportedException.
            throw new NotSupportedException();
        } catch (org.omg.CORBA.SystemException e) {
            SystemException se = new SystemException();
            se.initCause(e);
            throw se;
        }
    }

    public void recreate(Xid xid, long timeout) 
        throws InvalidTransactionException, WorkException {
        int jtaTimeout = 0;
        // The timeout is divided by 1000 into whole seconds, and any non-positive value becomes 0;
        // for example 2500 gives 2 and 999 gives 0.
        if (timeout > 0) jtaTimeout = (int)(timeout/1000);
        try {
            current.recreate(xid,jtaTimeout);
        } catch(org.omg.CORBA.INVALID_TRANSACTION ex) {
            InvalidTransactionException te = new InvalidTransactionException();
            te.initCause(ex);
            throw te;
        } catch(org.omg.CORBA.INVALID_ACTIVITY ex) {
            WorkException we = new WorkException("2");
            we.initCause(ex);
            throw we; 
        } catch( Throwable tw ) {
            WorkException we = new WorkException("3");
            we.initCause(tw);
            throw we;
        }
    }

    public void release(Xid xid) 
        throws InvalidTransactionException, WorkException {
        try {
            // Same exception mapping as recreate.
            current.release(xid);
        } catch(org.omg.CORBA.INVALID_TRANSACTION ex) {
            InvalidTransactionException te = new InvalidTransactionException();
            te.initCause(ex);
            throw te;
        } catch(org.omg.CORBA.INVALID_ACTIVITY ex) {
            WorkException we = new WorkException("2");
            we.initCause(ex);
            throw we; 
        } catch( Throwable tw ) {
            WorkException we = new WorkException("3");
            we.initCause(tw);
            throw we; 
        }
    }

    public XATerminator getXATerminator() {
        return current.getXATerminator();
    }
    
    public void commit() 
           throws RollbackException, HeuristicMixedException, 
                  HeuristicRollbackException, SecurityException, 
                  IllegalStateException, SystemException {
        // Mark the current invocation as completing its transaction.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null)
            inv.setTransactionCompleting(true);
        try {
            // TRANSACTION_ROLLEDBACK and NO_PERMISSION are subclasses of
            // org.omg.CORBA.SystemException, so they must be caught before it; the compiler
            // rejects the reverse order.
            current.commit(true);
        } catch(org.omg.CORBA.TRANSACTION_ROLLEDBACK ex) {
            RollbackException re = new RollbackException();
            re.initCause(ex);
            throw re;
        } catch(org.omg.CosTransactions.NoTransaction ex) {
            IllegalStateException ie = new IllegalStateException("Can't commit, because No Transaction");
            ie.initCause(ex);
            throw ie;
        } catch(org.omg.CosTransactions.HeuristicMixed ex) {
            HeuristicMixedException hme = new HeuristicMixedException();
            hme.initCause(ex);
            throw hme;
        } catch(org.omg.CosTransactions.HeuristicHazard ex) {
            // JTA has no heuristic-hazard exception, so a hazard outcome is reported as a mixed
            // outcome.
            HeuristicMixedException hme = new HeuristicMixedException();
            hme.initCause(ex);
            throw hme;
        } catch(org.omg.CORBA.NO_PERMISSION ex) {
            SecurityException se = new SecurityException();
            se.initCause(ex); 
            throw se;
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        } finally {
            // The transaction is no longer completing.
            if (inv != null)
                inv.setTransactionCompleting(false);
        }
    }
    
    public void rollback() 
           throws IllegalStateException, SecurityException, SystemException {
        // Mark the current invocation as completing its transaction.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null)
            inv.setTransactionCompleting(true);
        try {
            // Same completing flag and exception mapping as commit, except that rollback has no
            // rolled-back or heuristic cases to translate.
            current.rollback();
        } catch(org.omg.CosTransactions.NoTransaction ex) {
            IllegalStateException ie = new IllegalStateException("Can't rollback, because No Transaction");
            ie.initCause(ex);
            throw ie;
        } catch(org.omg.CORBA.NO_PERMISSION ex) {
            SecurityException se = new SecurityException();
            se.initCause(ex);
            throw se;
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        } finally {
            // The transaction is no longer completing.
            if (inv != null)
                inv.setTransactionCompleting(false);
        }
    }
    
    public void setRollbackOnly() 
           throws IllegalStateException, SystemException {
        try {
            current.rollback_only();
        } catch(org.omg.CosTransactions.NoTransaction ex) {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(ex);
            throw ie;
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }
    
    public int getStatus() throws SystemException {
        try {
            // The OTS status is converted by mapStatus, so the value returned is a JTA status
            // code.
            return mapStatus(current.get_status());
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }
    
    public Transaction getTransaction() throws SystemException {
        try {
            Control control = current.get_control();
            // A null Control means the thread has no associated transaction, and JTA expects null
            // in that case.
            if (control == null) {
                return null;
            }
            return getOrCreateTransaction(control);
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }
    
    public Transaction suspend() throws SystemException {
        try {
            // current.suspend disassociates the thread. Because the wrapper comes from the per-XID
            // cache, the object returned here is the one getTransaction returned earlier for the
            // same XID.
            Control control = current.suspend();
            if (control == null) {
                return null;
            }
            return getOrCreateTransaction(control);
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }
    
    public void resume(Transaction tx) 
           throws InvalidTransactionException, IllegalStateException, 
                  SystemException {
        // check for resume when already associated with a transaction
        if (current.get_control() != null)
            throw new IllegalStateException();
        // resume needs the Control held by a TransactionImpl, so any other Transaction type is
        // rejected; a null tx also fails the instanceof test and gets InvalidTransactionException.
        if (!(tx instanceof TransactionImpl))
            throw new InvalidTransactionException();

        Control control = ((TransactionImpl)tx).getControl();
        try {
            current.resume(control);
        } catch(InvalidControl ex) {
            InvalidTransactionException te = new InvalidTransactionException();
            te.initCause(ex);
            throw te;
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }

    public void setTransactionTimeout(int timeout) throws SystemException {
        try {
            current.set_timeout(timeout);
        } catch(org.omg.CORBA.SystemException ex) {
            SystemException se = new SystemException();
            se.initCause(ex);
            throw se;
        }
    }
    
    public int getTransactionTimeout() {
        return current.get_timeout();
    }
    
    /**
     * Returns -1 when no TransactionManagerImpl is configured. A SystemException from
     * getTransaction is swallowed, which leaves tx null, so the configured timeout is returned
     * instead of a remaining time.
     */
    public static final int getTimeoutRemains() {
        TransactionManager txm = Config.getTransactionManager();
        if (txm != null && txm instanceof TransactionManagerImpl) {
            TransactionImpl tx = null;
            try {
                tx = (TransactionImpl)((TransactionManagerImpl)txm).getTransaction();
            } catch (SystemException ex) { }
            // If tx is not present, returns the tx timeout setting of tx manager.
            if (tx == null)
                return ((TransactionManagerImpl)txm).getTransactionTimeout();
            return tx.getTimeoutRemains();
        }
        return -1;
    }

    /**
     * The XID comes straight from a local ControlImpl; for any other Control it is imported from
     * the otid in the coordinator's propagation context. Unavailable and CORBA failures in that
     * lookup become JTA SystemException. The method returns null when a cached wrapper is found
     * already completed.
     */
    TransactionImpl getOrCreateTransaction(Control control) 
        throws SystemException {

        XID xid = null;
        if (control instanceof ControlImpl) {
            xid = ((ControlImpl)control).get_xid();
        } else {
            try {
                xid = XID.importOtid(
                    control.get_coordinator().get_txcontext()
                        .current.otid);
            } catch (org.omg.CosTransactions.Unavailable e) {
                SystemException se = new SystemException();
                se.initCause(e);
                throw se;
            } catch(org.omg.CORBA.SystemException ex) {
                SystemException se = new SystemException();
                se.initCause(ex);
                throw se;
            }
        }
        TransactionImpl tx = null;
        synchronized(txXids) {
            SoftRef ref;
            // Cleared references are purged before the lookup, so a dead entry is never returned
            // for xid. The assert holds because a SoftRef with a non-null referent keeps its
            // TransactionImpl strongly reachable, so the collector cannot clear it.
            while (null != (ref =  (SoftRef)queue.poll())) {
                assert ref.referent == null;
                txXids.remove(ref.xid);
            }

            ref = txXids.get(xid);
            tx = ref != null ? ref.get() : null;
            if (tx != null) {
                // A cached wrapper with no Control is taken to be finished. The thread's
                // association is cleared, the entry is dropped, and the caller gets null; this is
                // why getTransaction and suspend can return null even when OTS returned a Control.
                if (tx.getControl() == null) {
                    // Assume tx has been completed, clean TransactionCurrent
                    current.setCurrent(null);
                    removeTransaction(xid);
                    return null;
                }
                return tx;
            }
            tx = new TransactionImpl(xid, control, this);
            // Register the new transaction with OTS and keep a strong
            // reference to it.
            txXids.put(xid, new SoftRef(xid, tx, queue));
            retainTransaction(xid, tx);
        }
        return tx;
    }

    /**
     * Clearing referent removes the strong pin, so the wrapper becomes only softly reachable
     * through the SoftRef that has just left the map.
     */
    void removeTransaction(XID xid) {
        synchronized (txXids) {
            SoftRef ref = txXids.remove(xid);
            if (ref != null)
                ref.referent = null;
        }
    }

    /**
     * Precondition: txXids already maps xid to a SoftRef whose referent is tx. A non-null referent
     * marks the entry as retained, so repeated calls register with OTS only once.
     */
    void retainTransaction(XID xid, TransactionImpl tx) 
            throws SystemException {
        synchronized (txXids) {
            SoftRef ref = txXids.get(xid);
            assert ref != null && (ref.get() == tx);
            // Register only once, when not retained yet.
            if (ref.referent == null) {
                tx.registerWithOTS();
                ref.referent = tx;
            }
        }
    }

    /**
     * Keeps its XID so that a cleared reference taken from the queue can be removed from txXids by
     * key. The referent field is a strong reference that stays null until the wrapper is retained.
     */
    private static class SoftRef extends SoftReference<TransactionImpl> {
        public XID xid;
        public TransactionImpl referent;

        public SoftRef(XID xid, TransactionImpl tx, ReferenceQueue queue) {
            super(tx, queue);
            this.xid = xid;
            this.referent = null;
        }

    }

    public static final int mapStatus(Status status) {
        // The OTS enum value is returned unchanged as the JTA code, since both standards order
        // their statuses the same way; for example StatusMarkedRollback has value 1, equal to
        // Status.STATUS_MARKED_ROLLBACK.
        return status.value();
    }
}
