/*
 * Drives transaction recovery through static, process-wide state. start resets the phase waiters
 * and launches a RecoveryThread. recover first reads all log records and waits until
 * recoverXAResources supplies the XA resources. It then collects this server's in-doubt branches,
 * constructs a ControlImpl per log record, and gives each branch to its coordinator or rolls it
 * back as standalone. Last, it drives each coordinator to commit, rollback or an in-doubt retry
 * timer. Three ThreadWaiters gate the phases: resources supplied, controls rebuilt, recovery over.
 * getControl and getAllControls block on the second when the tx log is enabled.
 */
package com.fensalor.transaction.ots;

import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.jta.ResourceImpl;
import com.fensalor.util.ThreadWaiter;
import com.fensalor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.Unavailable;

public class RecoveryManager {
  /** flag of manager running statue */
  private static boolean started = false;

  /**
   * Every access synchronizes on the map itself.
   */
  private static Map<XID_IgnoreFormatID, ControlImpl> controlMap = Utils.newMap();

  /**
   * Null until recoverXAResources runs; recover reads it only after waitForRecoverXAResources
   * returns.
   */
  private static Set<XAResource> xaResources = null;
 
  private static ThreadWaiter recoverXAResourcesWaiter = new ThreadWaiter();
 
  /**
   * all txs has been successfully reconstructed.
   */
  private static ThreadWaiter reconstructControlsWaiter = new ThreadWaiter();
 
  /**
   * end of recovery.
   */
  private static ThreadWaiter recoveryEndWaiter = new ThreadWaiter();
 
  static Logger logger = Logger.getLogger("service.Transaction");

  private static volatile TransactionStats stats = new TransactionStats();
  
  /** in-doubt transaction's count */
  private static volatile int indoubtCnt = 0;
  
  /**
   * Lets decreaseIndoubtCnt tell whether recover has finished counting, so the end signal fires
   * only when recover is done and no transaction is in doubt.
   */
  private static volatile boolean recoverMethodEnd = false;
 
  /**
   * start recovery manager.
   */
  public static void start() {
    // A second start before shutdown does nothing.
    if (started)
      return;
    
    started = true;

    // Reset before the thread starts so signals from an earlier start/shutdown cycle don't let the
    // new waits pass at once.
    recoverXAResourcesWaiter.reset();
    reconstructControlsWaiter.reset();
    recoveryEndWaiter.reset();
    
    RecoveryThread thread = new RecoveryThread();
    thread.start();
  }
 
  /**
   * shutdown recovery manager.
   */
  public static void shutdown() {
    // Blocks until recovery, including in-doubt retries, has ended before the log is renewed and
    // cleaned up.
    waitForRecoveryEnd();
 
    LogRecord.renew();
    try {
      LogRecord.cleanup();
    } catch (LogException e) {
      logger.error(e.getMessage(), e);
    }

    started = false;
  }
 
  /**
   * Put the given control/id pair into the map.
   */
  public static void addControl(XID xid, ControlImpl impl) {
    synchronized (controlMap) {
      // Only a new key raises the active count; replacing an existing entry leaves it unchanged.
      if (controlMap.put(xid.getXidIgnoreFormatID(), impl) == null)
        stats.addActiveCount();
    }
  }
 
  /**
   * Remove the given control/id pair from the map.
   */
  public static void removeControl(XID xid) {
    synchronized (controlMap) {
      ControlImpl c = controlMap.remove(xid.getXidIgnoreFormatID());
      if (c != null) {
        c.destroy();
        stats.removeActiveCount();
      }
    }
  }
 
  /**
   * Get the Control which maps to the given id.
   */
  public static ControlImpl getControl(XID xid) {
    boolean enableTxLog = false;
    TransactionService service = TransactionService.getInstance();
    if (service != null)
      enableTxLog = service.getEnableTxLog();
    // With the tx log on, lookups wait for reconstruction, so a transaction known only from the
    // log is not missed.
    if (enableTxLog)
      waitForReconstructControls();
    synchronized (controlMap) {
      return controlMap.get(xid.getXidIgnoreFormatID());
    }
  }

  /**
   * Get all Controls reconstructed by recovery.
   */
  public static Collection<ControlImpl> getAllControls() {
    boolean enableTxLog = false;
    TransactionService service = TransactionService.getInstance();
    if (service != null)
      enableTxLog = service.getEnableTxLog();
    if (enableTxLog)
      waitForReconstructControls();
    synchronized (controlMap) {
      // Returns the map's values view, not a copy; the lock covers only getting it.
      return controlMap.values();
    }
  }
  
  /**
   * recover xaResources.
   */
  public static void recoverXAResources(List<XAResource> rs) {
    xaResources = Utils.newSet();
    // Keeps one resource per resource manager. A resource is skipped if isSameRM matches one
    // already kept, and an isSameRM failure counts as no match. Example: three resources whose
    // last two match the first leave one in the set.
    resource : for (XAResource o : rs) {
      for (XAResource xaRes : xaResources) {
        try {
          if (o.isSameRM(xaRes))
            continue resource;
        } catch (XAException e) {
          logger.debug(e.getMessage(), e);
        }
      }
      xaResources.add(o);
    }
    // Releases recover, then blocks this caller until recovery ends.
    recoverXAResourcesWaiter.signalAll();
    waitForRecoveryEnd();
  }
  
  static void recover() {
    try {
      recoverMethodEnd = false;
      // Log records are read before waiting for the XA resources.
      Collection<LogRecord> records = LogRecord.readAllRecords();
      int logSize = records.size();      
      waitForRecoverXAResources();
      
      // before we do recovery, we need to list all transactions known by xaResources.
      List<ResourceImpl> indoubtXids = Utils.newList();
      Set<XID> recoveredXids = Utils.newSet();
      for (XAResource resource : xaResources) {
        try {
          // TMSTARTRSCAN and TMENDRSCAN are passed together, so one scan call per resource opens and
          // closes the scan.
          Xid[] xids = resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
          for (Xid xid2 : xids) {
            XID xid3 = XID.importXid(xid2);
            String branchQualifier = "";
            try {
              branchQualifier = new String(xid3.getBranchQualifier(), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            // only those in the same server will be added to indoubt list.
            if (branchQualifier.startsWith(TransactionService.getInstance().getTxServerID()) == false)
              continue;
            // A branch reported by several resources is listed once, under the first resource that
            // reported it.
            if (recoveredXids.contains(xid3))
              continue;
            else
              recoveredXids.add(xid3);
            indoubtXids.add(new ResourceImpl(xid2, resource));
          }
        } catch (XAException e) {
          logger.error("XA recover failed", e);
        }
      }
      
      // tx log records
      boolean hasLog = false;
      if (logSize > 0) {
        hasLog = true;
        // 1. reconstruct control
        for (LogRecord log : records) {
          try {
            new ControlImpl(log);
          } catch (NeedNotRecoverException nnre) {
            // this tx's recovery is over, so just ignore it.
          }
        }
      }
      // Signalled even with no log or failed reconstructions. Step 2's getControl waits on this
      // when logging is on and would otherwise never return.
      reconstructControlsWaiter.signalAll();
      
      // 2. to distribute in-doubt resources
      int rolledback = 0, count_xa1 = 0, committedCount = 0, failedingCnt = 0, forgotCount = 0; 
      for (ResourceImpl impl : indoubtXids) {
        Xid xid = impl.getXid();
        byte[] bs = xid.getGlobalTransactionId();
        // The lookup key is built from the branch's format id, with its global id used as both the
        // global id and the branch qualifier.
        XID xid2 = XID.create(xid.getFormatId(), bs, bs);
        
        ControlImpl control;
        if ((control = getControl(xid2)) == null) {
          stats.addNeedRecoveredStandaloneXAResourceCount();
          // log record has been deleted, so this xid is a
          // standalone transaction. just rollback it.
          try {
            // If rollback reports a heuristic outcome, the branch is forgotten. Other failures are
            // only logged.
            impl.rollback();
            rolledback++;
            stats.addRolledbackStandaloneXAResourceCount();
          } catch (Throwable e) {
            logger.warning(e.getMessage(), e);
            if (e instanceof HeuristicCommit ||
                e instanceof HeuristicMixed  ||
                e instanceof HeuristicHazard) {
              impl.forget();
              forgotCount++;
              stats.addForgottenStandaloneXAResourceCount();
            }
          }
        } else {
          try {
            ((CoordinatorImpl) control.get_local_coordinator()).register_prepared_resource(impl);
          } catch (Unavailable e) {
            logger.debug(e.getMessage(), e);
          }
        }
      }
      if (rolledback > 0) {
        logger.info( "*** Recovery ***: Rolledback " + rolledback + " XA transaction branches.");
        // Reset so step 3 counts only rolled-back transactions.
        rolledback = 0;
      }
      if (forgotCount > 0) {
        logger.info("*** Recovery ***: Forgot " + forgotCount + " XA transaction branches.");
      }
      
      // 3. for tx log
      int all = getAllControls().size();
      // With no controls, the log is renewed only if there was one. The finally block still
      // signals the end when nothing is in doubt.
      if (all == 0) {
        if (hasLog)  {
          LogRecord.renew();
        }
        return;
      }
      
      CountStatisticImpl statsNeedRecoverTxCount = (CountStatisticImpl) stats().getNeedRecoveredTxCount();
      // Iterates over a copy, so the loop does not depend on the map's live view while
      // coordinators run.
      for (ControlImpl c : new ArrayList<ControlImpl>(getAllControls())) {
        try {
          CoordinatorImpl coord = (CoordinatorImpl) c.get_local_coordinator();
          int resourceNum = coord.getCountOfResources();
          // Only transactions with resources count toward the summary and the committed or
          // rolled-back tallies.
          if (resourceNum > 0) {
            count_xa1++;
            statsNeedRecoverTxCount.add();
          }
          CoordinatorImpl.RecoverResult result = coord.recover();
          // Unknown outcome: a timer retries after the configured interval. indoubtCnt holds back
          // the end signal until decreaseIndoubtCnt brings it back to zero.
          if (result == CoordinatorImpl.RecoverResult.Unknown) {
            long interval = TransactionService.getInstance().getRetryInterval();
            logger.warning("*** Recovery ***: Transaction status unknown: ["+coord.xid+"]. May be due to communication failure. Transaction recovery pauses, next recovery will start in " + interval + " seconds. ");
            coord.startIndoubtTimer(interval);
            
            increaseIndoubtCnt();
            stats().addIndoubtRecoveredTxCount();
          } else if (result == CoordinatorImpl.RecoverResult.Commit) {
            HeuristicMixedHolder hmh = new HeuristicMixedHolder();
            HeuristicHazardHolder hhh = new HeuristicHazardHolder();
            coord.do_commit(hmh, hhh);
            // HeuristicMixed & HeuristicHazard throwable will be ignored.
            if (hmh.value != null)
              logger.warning(hmh.value.getMessage(), hmh.value);
            if (hhh.value != null)
              logger.warning(hhh.value.getMessage(), hhh.value);
            if (resourceNum > 0) {
              committedCount++;
              stats().addCommittedRecoveredTxCount();
              stats().addSuccessfulRecoveredTxCount();
            }
          } else if (result == CoordinatorImpl.RecoverResult.Rollback) {
            HeuristicMixedHolder hmh = new HeuristicMixedHolder();
            HeuristicHazardHolder hhh = new HeuristicHazardHolder();
            coord.do_rollback(hmh, hhh);
            if (hmh.value != null)
              logger.warning(hmh.value.getMessage(), hmh.value);
            if (hhh.value != null)
              logger.warning(hhh.value.getMessage(), hhh.value);
            if (resourceNum > 0) {
              rolledback++;
              stats().addRolledbackRecoveredTxCount();
              stats().addSuccessfulRecoveredTxCount();
            }
          }
        } catch (Throwable e) {
          failedingCnt++;
          stats().addFailingRecoveredTxCount();
          logger.warning(e.getMessage(), e);
        }
      }
      // Set before the summary so in-doubt retries that finish from here on can signal the end.
      recoverMethodEnd = true;
      if (count_xa1 > 0) {
        // Same lock as the count methods, so indoubtCnt cannot change while the message is built.
        synchronized(RecoveryManager.class) {
          if (committedCount > 0 || rolledback > 0 || indoubtCnt > 0 || failedingCnt > 0) {
            // Example: 5 to recover, 2 committed, 1 rolled back, 1 in doubt gives "Total amount of
            // transactions to be recovered is 5. Committed 2 and rolledback 1 transaction(s) and 1
            // transaction(s) in doubt".
            String infoMessage = "*** Recovery ***: Total amount of transactions to be recovered is " + all + ". ";
            if (committedCount > 0 || rolledback > 0) {
              infoMessage += "Committed " + committedCount + " and rolledback " + rolledback + " transaction(s)";
            }
            
            if (indoubtCnt > 0) {
              if (committedCount > 0 || rolledback > 0) {
                infoMessage += " and ";
              }
              infoMessage += indoubtCnt + " transaction(s) in doubt";
            }
            
            if (failedingCnt > 0) {
              if (committedCount > 0 || rolledback > 0 || indoubtCnt > 0) {
                infoMessage += " and ";
              }
              infoMessage += (failedingCnt + " uncompleted transaction recovery");
            }
            logger.info(infoMessage);
          }
        }
      } 
      // The log is renewed only if some transaction reached a final outcome.
      if (committedCount > 0 || rolledback > 0) {
        LogRecord.renew();
      }
      
    } finally {
      recoverMethodEnd = true;
      // While transactions remain in doubt, decreaseIndoubtCnt sends the end signal instead. This
      // also runs when recover throws early.
      if (indoubtCnt == 0) {
        recoveryEndWaiter.signalAll();
      }
    }
  }
  
  static boolean recoverMethodEnd() {
    return recoverMethodEnd;
  }
  
  static synchronized void decreaseIndoubtCnt() {
    indoubtCnt--;
    // Signals only after recover has finished, so a retry that completes early cannot end recovery
    // before all transactions are counted.
    if (recoverMethodEnd && indoubtCnt == 0) {
      recoveryEndWaiter.signalAll();
    }
  }
  
  static synchronized void increaseIndoubtCnt() {
    indoubtCnt++;
  }
  
  public static void waitForRecoverXAResources() {
    try {
      recoverXAResourcesWaiter.await();
    }
    catch (InterruptedException ie) {
      // Interruption surfaces as a CORBA INTERNAL exception carrying the interrupt's text.
      throw new INTERNAL("recoverXAResourcesWaiter is interrupted: " + ie.toString());
    }
  }
  
  public static void waitForReconstructControls() {
    try {
      reconstructControlsWaiter.await();
    }
    catch (InterruptedException ie) {
      throw new INTERNAL("reconstructControlsWaiter is interrupted: " + ie.toString());
    }
  }
  
  public static void waitForRecoveryEnd() {
    try {
      recoveryEndWaiter.await();
    }
    catch (InterruptedException ie) {
      throw new INTERNAL("recoveryEndWaiter is interrupted: " +ie.toString());
    }
  }
  
  public static void postRecoveryEnd() {
    // Releases recovery-end waiters without checking the in-doubt count.
    recoveryEndWaiter.signalAll();
  }
  
  public static TransactionStats stats() {
    return stats;
  }
  
  public static void resetStats() {
    // Replaces the stats object; volatile makes the new instance visible to other threads.
    stats = new TransactionStats();
  }
}
