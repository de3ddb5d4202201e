/*
 * Answers replay_completion calls from resources asking for a transaction's outcome after a
 * failure, finding the transaction's Control through RecoveryManager by XID. The object id is a
 * 4-byte little-endian sequence number followed by the XID bytes: thisObject builds it, and the
 * byte[] constructor strips the prefix to get the XID back. With the transaction log enabled, the
 * reference is made from that id without activating this servant; otherwise this servant is
 * activated in the POA.
 */
package com.fensalor.transaction.ots;

import com.fensalor.logging.Logger;
import com.fensalor.transaction.TransactionService;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.RecoveryCoordinatorPOA;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectNotActive;

/**
 * RecoveryCoordinatorImpl is a CORBA object which is responsible for replying
 * replay_completion method.
 */
@SuppressWarnings("serial")
public class RecoveryCoordinatorImpl extends RecoveryCoordinatorPOA {

  /** the XID associated with recovery coordinator */
  private XID xid;

  /**
   * Stays 0 when built from an object id, since that constructor discards the 4-byte prefix.
   */
  private int seqNum;

  private RecoveryCoordinator thisRef = null;

  private POA poa = null;

  private static Logger logger = Logger.getLogger("service.Transaction");

  /**
   * Constructs a RecoveryCoordinatorImpl according to the given object_uid in
   * the IOR. The xid is derived from the object_uid.
   */
  public RecoveryCoordinatorImpl(byte[] objectId) {
    // skip the first 4 bytes.
    byte[] data = new byte[objectId.length - 4];
    // Example: a 24-byte id gives a 20-byte data array holding only the XID encoding. An id
    // shorter than 4 bytes makes the array size negative and throws.
    System.arraycopy(objectId, 4, data, 0, data.length);
    xid = XID.importXid(data);
  }

  /**
   * Constructs a RecoveryCoordinatorImpl according to the given XID.
   */
  public RecoveryCoordinatorImpl(XID xid, int seqNum) {
    this.xid = xid;
    this.seqNum = seqNum;
  }

  /**
   * {@inheritDoc}
   */
  public Status replay_completion(Resource r) throws NotPrepared {
    // getControl may block until recovery has rebuilt controls when logging is on. No Control
    // means the transaction is unknown and is reported as rolled back.
    ControlImpl control = RecoveryManager.getControl(xid);
    if (control == null) 
      return Status.StatusRolledBack;
    
    // Stays StatusRolledBack if the coordinator is unavailable. The default branch then returns it
    // without touching the null coord.
    Status status = Status.StatusRolledBack;
    Coordinator coord = null;
    try {
      coord = control.get_local_coordinator();
      status = coord.get_status();
    } catch (Unavailable e) {
      logger.error(e.getMessage(), e);
    }
    
    switch (status.value()) {
      // A still-active transaction is marked rollback-only and the caller is told it is not
      // prepared. A failure while marking is ignored.
      case Status._StatusActive:
        try {
          coord.rollback_only();
        } catch (Throwable ex) { 
        }
        throw new NotPrepared();
      case Status._StatusMarkedRollback:
        throw new NotPrepared();
      // Any other status, such as committed or prepared, is returned unchanged.
      default:
        return status;
    } 
  }
 
  public RecoveryCoordinator thisObject(){
    if (thisRef == null) {
      boolean enableTxLog = false;
      // The POA is looked up once and cached. Later calls only reread the log flag.
      if (poa == null) {
        TransactionService service = TransactionService.getInstance();
        // A missing service or POA returns null without caching anything, so a later call tries
        // again.
        if (service == null)
          return null;
        enableTxLog = service.getEnableTxLog();
        
        poa = service.getPOA("txRCPOA");
        if (poa == null)
          return null;
      } else {
        TransactionService service = TransactionService.getInstance();
        enableTxLog = service != null && service.getEnableTxLog();
      }
      byte[] bytes = xid.toBytes();
      byte[] id = new byte[bytes.length + 4];
      System.arraycopy(bytes, 0, id, 4, bytes.length);
      // The sequence number is written low byte first. For example, 0x01020304 becomes bytes 04 03
      // 02 01.
      id[0] = (byte) seqNum;
      id[1] = (byte) (seqNum >> 8);
      id[2] = (byte) (seqNum >> 16);
      id[3] = (byte) (seqNum >> 24);

      if (enableTxLog) {
        thisRef = RecoveryCoordinatorHelper.narrow(poa.create_reference_with_id(id, RecoveryCoordinatorHelper.id()));
      
      } else {
        try {
          poa.activate_object(this);
          thisRef = RecoveryCoordinatorHelper.narrow(poa.servant_to_reference(this));
        } catch (Exception e) {
          // Activation failures are rethrown as a CORBA INTERNAL exception, with the original as
          // its cause.
          INTERNAL internal = new INTERNAL();
          internal.initCause(e);
          throw internal;
        }
      }
    }
    return thisRef;
  }

  void destroy() {
    if (poa != null && thisRef != null) {
      try {
        // ObjectNotActive is ignored, as happens when no servant is active under that id; other
        // failures are logged. The cached reference is cleared either way.
        poa.deactivate_object(poa.reference_to_id(thisRef));
      } catch (ObjectNotActive ignored) {
      } catch (Exception e) {
        logger.warning(e.getMessage(), e);
      }
      thisRef = null;
    }
  }
}
