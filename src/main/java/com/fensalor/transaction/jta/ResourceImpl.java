/*
 * Wraps one XAResource branch, identified by its Xid, as a CosTransactions Resource so that an OTS
 * coordinator can drive two-phase completion on it. Each completion call forwards to the matching
 * XAResource method and turns XA error codes into OTS heuristic exceptions or CORBA system
 * exceptions. For a remote coordinator, thisObject activates a tie servant in a POA and caches the
 * reference. destroy deactivates that servant once the branch is finished. commit,
 * commit_one_phase, forget and rollback call destroy in finally blocks, and prepare calls it for
 * read-only or rollback votes.
 */
package com.fensalor.transaction.jta;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.ResourcePOATie;
import org.omg.CosTransactions.Vote;
import org.omg.PortableServer.POA;

/**
 * XAResource connector class.
 */
public class ResourceImpl extends LocalObject implements Resource {
  /**
   * Branch identifier, passed unchanged to every XAResource call.
   */
  private Xid xid;
  private XAResource xares;
  /**
   * POA captured by the first thisObject call; destroy uses it to deactivate the cached reference.
   */
  private POA poa;
  /**
   * Stays null when the coordinator is handed this object directly rather than a POA reference,
   * and destroy then does nothing.
   */
  private Resource thisRef;

  public ResourceImpl(Xid xid, XAResource xares) {
    this.xid = xid;
    this.xares = xares;
  }

  public Xid getXid() {
    return xid;
  }

  @Override
  public void commit() throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard {
    try {
      // false asks for the second phase of a two-phase commit. Exceptions thrown from the
      // XAException handler below are not caught by the later catch (Exception) clause, because
      // Java matches catch clauses only against exceptions from the try block.
      xares.commit(xid, false);
    } catch (XAException e) {
      // XAER_PROTO means commit came before prepare, so the coordinator is told the branch was not
      // prepared.
      if (e.errorCode == XAException.XAER_PROTO) {
        NotPrepared ex = new NotPrepared();
        ex.initCause(e);
        throw ex;
      }
      else if (e.errorCode == XAException.XA_HEURRB) {
        throw new HeuristicRollback();
      }
      else if (e.errorCode == XAException.XA_HEURMIX) {
        throw new HeuristicMixed();
      }
      else if (e.errorCode == XAException.XA_HEURHAZ) {
        throw new HeuristicHazard();
      }
      else if (e.errorCode >= XAException.XA_RBBASE
          && e.errorCode <= XAException.XA_RBEND) {
        throw new TRANSACTION_ROLLEDBACK();
      }
      else {
        INTERNAL ex = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
        ex.initCause(e);
        throw ex;
      }
    } catch (Exception e) {
      throw new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
    } finally {
      // Runs on every outcome, including thrown heuristics, so the servant is released whether or
      // not commit succeeded.
      destroy();
    }
  }

  @Override
  public void commit_one_phase() throws HeuristicHazard {
    try {
      // true requests a one-phase commit with no prior prepare. The throws clause allows only
      // HeuristicHazard, so rollback, mixed and hazard heuristics are all reported as it.
      xares.commit(xid, true);
    } catch (XAException e) {
      if (e.errorCode == XAException.XA_HEURRB) {
        throw new HeuristicHazard();
      }
      else if (e.errorCode == XAException.XA_HEURMIX) {
        throw new HeuristicHazard();
      }
      else if (e.errorCode == XAException.XA_HEURHAZ) {
        throw new HeuristicHazard();
      }
      else if (e.errorCode >= XAException.XA_RBBASE
          && e.errorCode <= XAException.XA_RBEND) {
        throw new TRANSACTION_ROLLEDBACK();
      }
      else {
        throw new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
      }
    } catch (Exception e) {
      throw new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
    } finally {
      destroy();
    }
  }

  /**
   * Completes the transaction and causes the resource to forget all knowledge of it.
   */
  @Override
  public void forget() {
    try {
      // An XAException from forget is swallowed; the branch is deactivated regardless.
      xares.forget(xid);
    } catch (XAException e) {
    } finally {
      destroy();
    }
  }

  /**
   * Prepares this resource for commit.
   * @return the Vote enum informing the client whether the resource is
   *   ready for commit and, if it is, whether it is read-only (so no need
   *   to commit).
   */
  @Override
  public Vote prepare() throws HeuristicMixed, HeuristicHazard {
    try {
      // XA_OK keeps the servant active because the coordinator still has to call commit or
      // rollback. A read-only vote ends the branch here, and any other return value is treated as
      // a rollback vote.
      int flag = xares.prepare(xid);
      if (flag == XAResource.XA_OK) {
        return Vote.VoteCommit;
      }
      else if (flag == XAResource.XA_RDONLY) {
        destroy();
        return Vote.VoteReadOnly;
      }
      destroy();
      return Vote.VoteRollback;
    } catch (XAException e) {
      if (e.errorCode == XAException.XA_HEURMIX) {
        throw new HeuristicMixed();
      }
      else if (e.errorCode == XAException.XA_HEURHAZ) {
        throw new HeuristicHazard();
      }
      destroy();
      return Vote.VoteRollback;
    }
  }

  /**
   * Rolls back the resource; maybe a heuristic exception will be thrown.
   */
  @Override
  public void rollback() throws HeuristicCommit, HeuristicMixed, HeuristicHazard {
    try {
      xares.rollback(xid);
    } catch (XAException e) {
      // XA_HEURCOM means the resource committed on its own despite the rollback request.
      if (e.errorCode == XAException.XA_HEURCOM) {
        throw new HeuristicCommit();
      }
      else if (e.errorCode == XAException.XA_HEURMIX) {
        throw new HeuristicMixed();
      }
      else if (e.errorCode == XAException.XA_HEURHAZ) {
        throw new HeuristicHazard();
      }
      // Non-heuristic failures, including XA_RB* codes, are wrapped as INTERNAL with the
      // XAException as cause.
      INTERNAL ex = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
      ex.initCause(e);
      throw ex;
    } finally {
      destroy();
    }
  }

  public Resource thisObject(POA poa) {
    // Only the first call activates; later calls return the cached reference and ignore their poa
    // argument.
    if (thisRef == null) {
      this.poa = poa;
      try {
        thisRef = ResourceHelper.narrow(
            poa.id_to_reference(poa.activate_object(new ResourcePOATie(this))));
      } catch (Exception e) {
        throw new INTERNAL();
      }
    }
    return thisRef;
  }
  
  void destroy() {
    if (thisRef != null) {
      try {
        // thisRef is cleared only after deactivation succeeds, so a failed attempt leaves it set
        // and a later destroy tries again.
        poa.deactivate_object(poa.reference_to_id(thisRef));
        thisRef = null;
      } catch (Exception ingored) {}
    }
  }
}
