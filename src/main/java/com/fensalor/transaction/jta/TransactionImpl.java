/*
 * Presents an OTS transaction, reached through its Control, as a JTA Transaction. commit,
 * rollback, setRollbackOnly and getStatus call the local terminator or coordinator when the
 * Control is a ControlImpl and the CORBA objects otherwise, translating OTS and CORBA exceptions
 * into JTA ones. Enlisted XAResources get one branch XID per resource manager, a ResourceImpl
 * registered with the coordinator, and a start/end state kept in a pooled Registry.
 * registerWithOTS hooks this object in as an OTS Synchronization. before_completion then runs JTA
 * synchronizations and ends open branches, and after_completion notifies them, releases the POA
 * servant and returns the Registry to the pool.
 */
package com.fensalor.transaction.jta;

import com.fensalor.logging.Logger;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.ControlImpl;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationHelper;
import org.omg.CosTransactions.SynchronizationPOATie;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;

/**
 * JTA transaction implementation.
 */
public class TransactionImpl extends LocalObject implements Transaction, Synchronization {

  /*
   * RM 在本事务中的状态, 随 XAResource 的 start/end 调用而改变.
   * FAILED 的资源在 beforeCompletion 过程中不会被 end.
   */

  private static final int NOT_STARTED = 0;  // RM 未处于 start 状态
  private static final int STARTED = 1;      // RM 的 Start 已调用
  private static final int SUSPENDED = 2;    // RM 的 End 的 TMSUSPEND 已调用
  /**
   * FAILED is entered on a delist without TMSUCCESS or TMSUSPEND, or on any XAException during
   * start or end. Such a resource can be neither delisted nor enlisted again.
   */
  private static final int FAILED = 3;       // RM 的错误状态

  private XID xid;

  /**
   * Set to null by destroy. getStatus then reports STATUS_NO_TRANSACTION, because a null Control
   * is never an instance of ControlImpl.
   */
  private Control control;

  private TransactionManagerImpl tm;

  private Thread oriThread;                  // 创建本事务对象的线程

  /**
   * Taken from the static pool in the constructor and handed back by destroy, which then sets this
   * field to null.
   */
  private Registry reg;

  /**
   * CORBA reference to this object as a Synchronization, activated lazily by syncRef and only for
   * a coordinator that is not a ControlImpl.
   */
  private org.omg.CosTransactions.Synchronization syncRef;

  /**
   * Shared by all instances. The constructor takes a Registry from it or makes a new one, and
   * destroy puts one back only when its resources plus both synchronization lists hold fewer than
   * 100 entries.
   */
  private static Pool<Registry> pool = new Pool<Registry>(100);

  private static Logger log = Logger.getLogger("Transaction");

  public TransactionImpl(XID xid, Control control, TransactionManagerImpl tm) {
    this.xid = xid;
    this.control = control;
    this.tm = tm;
    this.oriThread = Thread.currentThread();
    reg = pool.get();
    if (reg == null) {
      reg = new Registry();
    }
  }

  /**
   * 取得制定本事务的 OTS Control 对象.
   */
  public Control getControl() {
    return control;
  }

//////////////////////////////////////////////////////////////////////////////
//    javax.transaction.Transaction 接口的方法
//////////////////////////////////////////////////////////////////////////////

  /**
   * 尝试提交本事务.
   */
  public void commit() throws RollbackException,
                              HeuristicMixedException,
                              HeuristicRollbackException,
                              SecurityException,
                              IllegalStateException,
                              SystemException {
    try {
      // With a ControlImpl the in-process terminator is called directly. commit(true) asks the
      // terminator to report heuristic outcomes, which the handlers below map to JTA heuristic
      // exceptions.
      if (control instanceof ControlImpl) {
        ((ControlImpl)control).get_local_terminator().commit(true);
      }
      else {
        control.get_terminator().commit(true);
      }
    } catch (Unavailable e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    } catch (TRANSACTION_ROLLEDBACK e) {
      RollbackException ex = new RollbackException();
      ex.initCause(e);
      throw ex;
    } catch (INVALID_TRANSACTION e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (OBJECT_NOT_EXIST e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (HeuristicMixed e) {
      HeuristicMixedException ex = new HeuristicMixedException();
      ex.initCause(e);
      throw ex;
    } catch (HeuristicHazard e) {
      // HeuristicHazard is reported to JTA callers as HeuristicMixedException.
      HeuristicMixedException ex = new HeuristicMixedException();
      ex.initCause(e);
      throw ex;
    } catch (NO_PERMISSION e) {
      SecurityException ex = new SecurityException();
      ex.initCause(e);
      throw ex;
    } catch (org.omg.CORBA.SystemException e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * 回滚本事务.
   */
  public void rollback() throws IllegalStateException, SystemException {
    try {
      if (control instanceof ControlImpl) {
        ((ControlImpl)control).get_local_terminator().rollback();
      }
      else {
        control.get_terminator().rollback();
      }
    } catch (Unavailable e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    } catch (INVALID_TRANSACTION e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (OBJECT_NOT_EXIST e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (org.omg.CORBA.SystemException e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * 标记本事务回滚.
   */
  @Override
  public void setRollbackOnly() throws IllegalStateException, SystemException {
    try {
      if (control instanceof ControlImpl) {
        ((ControlImpl)control).get_local_coordinator().rollback_only();
      }
      else {
        control.get_coordinator().rollback_only();
      }
    } catch (Unavailable e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    } catch (Inactive e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (OBJECT_NOT_EXIST e) {
      IllegalStateException ex = new IllegalStateException();
      ex.initCause(e);
      throw ex;
    } catch (org.omg.CORBA.SystemException e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * 取得本事务的状态.
   */
  @Override
  public int getStatus() throws SystemException {
    try {
      Status status;
      if (control instanceof ControlImpl) {
        status = ((ControlImpl)control).get_local_coordinator().get_status();
      }
      else {
        // Also reached after destroy, since instanceof is false for a null control.
        if (control == null) {
          return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }
        status = control.get_coordinator().get_status();
      }
      return TransactionManagerImpl.mapStatus(status);
    } catch (INVALID_TRANSACTION e) {
      return javax.transaction.Status.STATUS_NO_TRANSACTION;
    } catch (OBJECT_NOT_EXIST e) {
      return javax.transaction.Status.STATUS_NO_TRANSACTION;
    } catch (Unavailable e) {
      return javax.transaction.Status.STATUS_NO_TRANSACTION;
    } catch (org.omg.CORBA.SystemException e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * 将一个{@link XAResource XA 资源管理器}注册到本事务.
   * @param xar 要注册的 XA 资源
   * @return <tt>true</tt> 注册成功
   */
  @Override
  public synchronized boolean enlistResource(XAResource xar)
      throws RollbackException, IllegalStateException, SystemException {

    assert xar != null;

    int status = getStatus();
    if (status != javax.transaction.Status.STATUS_ACTIVE
        && status != javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
      throw new IllegalStateException("Transaction Status: " + status);
    }

    // Lookup is by object identity. Two distinct XAResource objects for the same resource manager
    // therefore get separate entries, which createBranchID makes share one branch XID.
    ResourceInfo ri = reg.resources.get(xar);
    if (ri == null) {
      // A resource first seen after rollback was marked is refused before anything is registered.
      // A resource already known is still started, and the RollbackException comes at the end.
      if (status == javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
        throw new RollbackException();
      }
      ri = new ResourceInfo();
      ri.state = NOT_STARTED;
      ri.branch = createBranchID(xid, xar);
      reg.resources.put(xar, ri);
    }

    tm.retainTransaction(xid, this);

    try {
      // No branch entry means createBranchID built a new XID, so a ResourceImpl must be registered
      // with the coordinator before starting. Example: enlisting A and then B, where B.isSameRM(A)
      // holds, gives B the branch of A, so B takes the else path and starts with TMJOIN.
      if (reg.branches.get(ri.branch) == null) {
        // 注册没有注册过的资源
        ResourceImpl res = new ResourceImpl(ri.branch, xar);
        try {
          if (control instanceof ControlImpl) {
            ((ControlImpl)control).get_local_coordinator().register_resource(res);
          }
          else {
            // A remote coordinator needs a CORBA reference, so the ResourceImpl is activated in
            // the POA of the manager; on failure it is deactivated again.
            control.get_coordinator().register_resource(res.thisObject(tm.poa()));
          }
        } catch (Exception e) {
          res.destroy();
          SystemException ex = new SystemException();
          ex.initCause(e);
          throw ex;
        }
        // The branch is recorded before start, so if start throws, the entry remains and the
        // resource is marked FAILED.
        reg.branches.put(ri.branch, xar);
        xar.start(ri.branch, XAResource.TMNOFLAGS);
        ri.state = STARTED;
      }
      else {
        // 重复注册资源
        switch (ri.state) {
          // NOT_STARTED with an existing branch covers both a resource already ended with
          // TMSUCCESS and a second instance joining the branch of its resource manager.
          case NOT_STARTED: {
            xar.start(ri.branch, XAResource.TMJOIN);
            ri.state = STARTED;
            break;
          }
          case SUSPENDED: {
            xar.start(ri.branch, XAResource.TMRESUME);
            ri.state = STARTED;
            break;
          }
          // STARTED or FAILED refuses the enlistment; this IllegalStateException is not caught by
          // the XAException handler.
          default: throw new IllegalStateException();
        }
      }
    } catch (XAException e) {
      ri.state = FAILED;
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }

    if (status == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
      throw new RollbackException();

    return true;
  }

  /**
   * Disassociates the specified {@link XAResource XA resource manager} from this
   * transaction.
   * @param xar the resource manager to be disassociated from this transaction
   * @return <tt>true</tt> if the delist was successful without any error.
   * @throws IllegalStateException if the resource manager specified isn't
   * enlisted in the transaction.
   * @throws SystemException if the transaction manager encounters an error
   * or unexpected condition.
   */
  @Override
  public synchronized boolean delistResource(XAResource xar, int flags)
      throws IllegalStateException, SystemException {
    ResourceInfo ri = reg.resources.get(xar);
    if (ri == null) {
      throw new IllegalStateException();
    }

    try {
      switch (ri.state) {
        case NOT_STARTED:
        case FAILED: {
          throw new IllegalStateException();
        }

        case STARTED: {
          // Flags are tested in the order TMSUCCESS, TMSUSPEND, and anything else counts as
          // failure; flags of 0 therefore end the branch with TMFAIL.
          if ((flags & XAResource.TMSUCCESS) != 0) {
            xar.end(ri.branch, XAResource.TMSUCCESS);
            ri.state = NOT_STARTED;
          } else if ((flags & XAResource.TMSUSPEND) != 0) {
            xar.end(ri.branch, XAResource.TMSUSPEND);
            ri.state = SUSPENDED;
          } else {
            xar.end(ri.branch, XAResource.TMFAIL);
            ri.state = FAILED;
          }
          break;
        }

        case SUSPENDED: {
          if ((flags & XAResource.TMSUCCESS) != 0) {
            xar.end(ri.branch, XAResource.TMSUCCESS);
            ri.state = NOT_STARTED;
          } else if ((flags & XAResource.TMSUSPEND) != 0) {
            // A suspended branch cannot be suspended a second time.
            throw new IllegalStateException();
          } else {
            xar.end(ri.branch, XAResource.TMFAIL);
            ri.state = FAILED;
          }
          break;
        }
      }
    } catch (XAException e) {
      ri.state = FAILED;
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }

    // Only an explicit TMFAIL bit marks the transaction rollback-only. An XAException above leaves
    // the resource FAILED and throws before this point.
    if ((flags & XAResource.TMFAIL) != 0) {
      setRollbackOnly();
    }

    return true;
  }

  private XID createBranchID(XID xid, XAResource xar) throws SystemException {
    // 如果该 xar 已经注册过, 即需得到相同的 XID 以确保最终
    // commit/rollback 时被调用一次.

    try {
      // Returns the branch of any recorded resource for the same resource manager, so each
      // resource manager gets one branch and one commit or rollback call.
      for (Map.Entry<XID, XAResource> e : reg.branches.entrySet()) {
        if (xar.isSameRM(e.getValue())) {
          return e.getKey();
        }
      }
    } catch (XAException e) {
      SystemException ex = new SystemException();
      ex.initCause(e);
      throw ex;
    }

    // 创建新的分支 ID

    String sid = TransactionService.getInstance().getTxServerID();
    // UTF-8 is a charset every Java platform must support, so the catch below is not expected to
    // run.
    byte[] gtrid = new byte[0];
    try {
      gtrid = sid.getBytes("utf-8");
    }catch(UnsupportedEncodingException e){
    }
    // The new branch is built by XID.createBranch from the global xid and the bytes of this
    // server's ID.
    return XID.createBranch(xid, gtrid);
  }

  /**
   * 将一个与本事务相知的{@link javax.transaction.Synchronization 同步至}注册到本事务.
   * <br>
   * @param jsync 要去注册的<code>Synchronization</code>对象
   * @exception RollbackException 本事务已被标志回滚
   * @exception IllegalStateException 本事务的状态不允许注册<code>Synchronization</code>
   * @exception SystemException 内部错误
   */
  @Override
  public synchronized void registerSynchronization(javax.transaction.Synchronization jsync) throws
      RollbackException, IllegalStateException, SystemException {
    // Only an active transaction accepts synchronizations. The three rollback-related statuses
    // give RollbackException, and every other status gives IllegalStateException.
    switch (getStatus()) {
      case javax.transaction.Status.STATUS_ACTIVE: {
        tm.retainTransaction(xid, this);
        reg.syncs.add(jsync);
        break;
      }
      case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
      case javax.transaction.Status.STATUS_ROLLEDBACK:
      case javax.transaction.Status.STATUS_ROLLING_BACK: {
        throw new RollbackException();
      }
      default: {
        throw new IllegalStateException();
      }
    }
  }

  /*
   * 以 INTERPOSITION 模式注册同步器, 与普通注册的同步器分开保存
   */
  synchronized void registerInterposedSynchronization(javax.transaction.Synchronization jsync)
      throws IllegalStateException, SystemException {
    // Unlike registerSynchronization, a transaction marked for rollback gets IllegalStateException
    // here, not RollbackException.
    if (getStatus() == javax.transaction.Status.STATUS_ACTIVE) {
      tm.retainTransaction(xid, this);
      reg.interposedSyncs.add(jsync);
    } else {
      throw new IllegalStateException("No transaction is active");
    }
  }

  synchronized void putUserResource(Object key, Object value) throws SystemException {
    tm.retainTransaction(xid, this);
    // Kept in the Registry, so entries are cleared when destroy recycles it.
    reg.userResources.put(key, value);
  }

  synchronized Object getUserResource(Object key) {
    return reg.userResources.get(key);
  }

//////////////////////////////////////////////////////////////////////////////
//    关于 Transaction 实现
//////////////////////////////////////////////////////////////////////////////

  /**
   * Implementation of the <code>before_completion</code> method defined in {@link org.omg.CosTransactions.Synchronization}.
   */
  @Override
  public synchronized void before_completion() {
    // The copies are iterated so that synchronizations registered from inside a callback do not
    // run in this pass and cannot disturb the loop; synchronized methods are reentrant for the
    // same thread, so such registration is possible.
    List<javax.transaction.Synchronization> syncs =
        new ArrayList<javax.transaction.Synchronization>(reg.syncs);
    List<javax.transaction.Synchronization> interposedSyncs =
        new ArrayList<javax.transaction.Synchronization>(reg.interposedSyncs);
    Map<XAResource, ResourceInfo> resources = reg.resources;
    if (syncs.size() > 0 || interposedSyncs.size() > 0) {
      // 调用 syncs 时, 当前线程关联于本事务
      Control ctrl = null;
      boolean r = true;
      try {
        // Temporarily makes this transaction current on the calling thread while the callbacks
        // run; the previously current Control is kept in ctrl to be restored afterwards.
        ctrl = tm.current().suspend();
        tm.current().resume(control);
      } catch (InvalidControl e) {
        // If InvalidControl is thrown, r is false and the saved ctrl is not resumed.
        r = false;
      }
      // Ordinary synchronizations run before interposed ones, as the Registry field comment
      // requires.
      callBeforeCompletion(syncs);
      callBeforeCompletion(interposedSyncs);
      // 不能保证 resume 是有效的
      if (r) {
        try {
          tm.current().resume(ctrl);
        } catch (Exception e) {
          // 如果能 suspend 则有控制权, 此 catch 应不会发生
          assert false;
        }
      }
    }
    // beforeCompletion 阶段, 最后要保证所有已 start 或挂起的资源都 end 过
    for (XAResource xar : resources.keySet()) {
      ResourceInfo ri = resources.get(xar);
      // Only STARTED or SUSPENDED branches are ended; NOT_STARTED and FAILED ones are skipped, and
      // a failed end is logged and leaves the state unchanged.
      if (ri.state == STARTED
          || ri.state == SUSPENDED) {
        try {
          xar.end(ri.branch, XAResource.TMSUCCESS);
          ri.state = NOT_STARTED;
        } catch (XAException e) {
          log.error("exception thrown by a registered XAResource.", e);
        }
      }
    }
  }

  /**
   * Implementation of the <code>after_completion</code> method defined in {@link org.omg.CosTransactions.Synchronization}.
   */
  @Override
  public synchronized void after_completion(Status status) {
    ArrayList<javax.transaction.Synchronization> syncs =
        new ArrayList<javax.transaction.Synchronization>(reg.syncs);
    ArrayList<javax.transaction.Synchronization> interposedSyncs =
        new ArrayList<javax.transaction.Synchronization>(reg.interposedSyncs);
    int jstatus = TransactionManagerImpl.mapStatus(status);
    // Interposed synchronizations are notified first here, the reverse of the order in
    // before_completion.
    callAfterCompletion(interposedSyncs, jstatus);
    callAfterCompletion(syncs, jstatus);

    if (Thread.currentThread() == oriThread) {
      // 只在创建本事务对象的线程里删除事务
      tm.removeTransaction(xid);
    }

    // Releases the Synchronization servant and the Registry; after this, control, tm and reg are
    // null.
    destroy();
  }

  /**
   * Call all javax.transaction.Synchronization's method beforeCompletion().
   */
  private void callBeforeCompletion(List<javax.transaction.Synchronization> syncs) {
    // A failing callback marks the transaction rollback-only and the loop goes on with the
    // remaining ones; a failure of setRollbackOnly itself is ignored.
    for (int i = 0; i < syncs.size(); i++) {
      try {
        syncs.get(i).beforeCompletion();
      } catch (Throwable e) {
        // 如果 beforeCompletion 出错, 事务被设置为回滚
        log.error("unchecked exception thrown by a registered Synchronization object, transaction is aborted", e);
        try {
          setRollbackOnly();
        } catch (Throwable ex) {}
      }
    }
  }

  /**
   * Call all javax.transaction.Synchronization's method afterCompletion().
   */
  private void callAfterCompletion(List<javax.transaction.Synchronization> syncs, int status) {
    // Failures are only logged, so every synchronization in the list is called.
    for (int i = 0; i < syncs.size(); i++) {
      try {
        syncs.get(i).afterCompletion(status);
      } catch (Throwable e) {
        log.warning("unchecked exception thrown by a registered Synchronization object.", e);
      }
    }
  }

  /**
   * 取得本事务的超时时间, 秒为单位.
   */
  int getTimeout() {
    // A Control that is not a ControlImpl has no timeout read here, so the configured timeout of
    // the manager is used.
    if (control instanceof ControlImpl) {
      return ((ControlImpl)control).getTimeout();
    }
    else {
      return tm.getTransactionTimeout();
    }
  }

  /**
   * 取得本事务剩下的超时时间, 秒为单位.
   * @return 事务的剩余超时时间, <tt>-1</tt> 说明无超时.
   */
  public int getTimeoutRemains() {
    if (control instanceof ControlImpl) {
      ControlImpl ctrl = (ControlImpl)control;
      int timeout = ctrl.getTimeout();
      // A timeout of zero or below means none.
      if (timeout <= 0) {
        return -1;
      }
      // Example: a 30 s timeout started 12.5 s ago gives t = 12500 and 12500 / 1000 = 12, so 18
      // remains. After 45 s the result is -15.
      long t = System.currentTimeMillis() - ctrl.getStartTime();
      return timeout - (int)(t / 1000);
    }
    else {
      // For a remote Control this is the full configured timeout, not the time left.
      return tm.getTransactionTimeout();
    }
  }

  /**
   * A local coordinator is given this object itself, and a remote one a POA reference from
   * syncRef. On failure, destroy releases the Registry and sets reg to null before the
   * SystemException is thrown.
   */
  void registerWithOTS() throws SystemException {
    try {
      if (control instanceof ControlImpl) {
        ((ControlImpl)control).get_local_coordinator().register_synchronization(this);
      }
      else {
        control.get_coordinator().register_synchronization(syncRef());
      }
    } catch (Exception e) {
      destroy();
      SystemException e0 = new SystemException();
      e0.initCause(e);
      throw e0;
    }
  }

  private org.omg.CosTransactions.Synchronization syncRef() throws Exception {
    // Activated at most once; destroy clears the reference.
    if (syncRef == null) {
      POA poa = tm.poa();
      syncRef = SynchronizationHelper.narrow(poa.id_to_reference(poa.activate_object(new SynchronizationPOATie(this))));
    }
    return syncRef;
  }

  private void destroy() {
    if (syncRef != null) {
      try {
        POA poa = tm.poa();
        poa.deactivate_object(poa.reference_to_id(syncRef));
      } catch (Exception e) {
        // 不应该发生
        log.error("error destroy transaction object", e);
      } finally {
        // Cleared even when deactivation fails, so destroy never tries twice.
        syncRef = null;
      }
    }
    // Example: 60 resources, 30 syncs and 9 interposed syncs make 99, so the Registry is emptied
    // and pooled; at 100 it is dropped. Every map and list is cleared before reuse.
    if (reg.resources.size() + reg.syncs.size() + reg.interposedSyncs.size() < 100) {
      reg.resources.clear();
      reg.branches.clear();
      reg.syncs.clear();
      reg.interposedSyncs.clear();
      reg.userResources.clear();
      pool.put(reg);
    }
    control = null;
    tm = null;
    reg = null;
  }
  
  @Override
  public int hashCode() {
    // Equality and hashing follow the global XID, so two wrappers for the same transaction are
    // equal and hash alike.
    return xid.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;  // 同一个对象, 必定相等
    }
    if (obj instanceof TransactionImpl) {
      return xid.equals(((TransactionImpl)obj).xid);
    }
    return false;
  }

  @Override
  public String toString() {
    return "Transaction[" + xid + "]";
  }
  
  private static class Registry {
    /**
     * IdentityHashMap compares keys by reference, so equals overrides on XAResource objects do not
     * merge entries.
     */
    Map<XAResource, ResourceInfo> resources =  // 优先使用 == 操作
        new IdentityHashMap<XAResource, ResourceInfo>();
    /**
     * Maps each branch XID to the first XAResource enlisted for it; createBranchID scans this map
     * with isSameRM.
     */
    Map<XID, XAResource> branches = Utils.newMap();
    List<javax.transaction.Synchronization> syncs = Utils.newList();
    // 以 INTERPOSITION 模式注册的事务同步器, 其 beforeCompletion 在普通事务同步器
    // 的 beforeCompletion 之后调用, 而其 afterCompletion 在普通事务同步器的
    // afterCompletion 之前调用
    List<javax.transaction.Synchronization> interposedSyncs = Utils.newList();
    /**
     * Arbitrary key/value data set by putUserResource and read by getUserResource.
     */
    Map<Object, Object> userResources = Utils.newMap();
  }
  
  private static class ResourceInfo {
    /**
     * One of NOT_STARTED, STARTED, SUSPENDED or FAILED.
     */
    public int state;
    public XID branch;
  }
}
