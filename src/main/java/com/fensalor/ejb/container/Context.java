/*
 * EJBContext for one bean instance, pairing the instance with the component it currently serves,
 * its key, its transaction and its list links. Operations such as getEJBObject,
 * getCallerPrincipal, getUserTransaction, setRollbackOnly and lookup first call checkAccess. It
 * requires the thread's current invocation to be an EJBInvocation bound to this context, then lets
 * the container judge the operation against the invocation's invoke type. Timer service and user
 * transaction objects are cached through soft references and rebuilt after collection.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.timer.TimerServiceImpl;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.IdentityImpl;
import com.fensalor.util.StringManager;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.TimerService;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class Context implements EJBContext {

  /**
   * Lifecycle states; the constructor starts at NEW and no other code in this class changes state.
   */
  public static final int NEW = 0;
  public static final int POOLED = 1;
  public static final int READY = 2;
  public static final int INVOKING = 3;
  public static final int INCOMPLETE = 4;
  public static final int DESTROYED = 5;

  Container container;
  Component component;
  Object key;

  Object ejb;
  Map<String, Object> contextData;
  Object[] interceptorTargets;
  RuntimeCallback[] classLevelCallbacks;
  Map<Method, RuntimeCallback> methodLevelCallbacks;
  int state;
  Transaction currentTx;
  /**
   * Links into a doubly linked list of contexts; reset detaches a context by clearing both.
   */
  Context next;
  Context prev;

  /**
   * Soft references let the garbage collector drop these helpers under memory pressure; the
   * getters then build new ones.
   */
  private SoftReference<UserTransaction> cachedUserTransaction;
  private SoftReference<TimerService> cachedTimerService;

  static StringManager sm = StringManager.getManager();

  /**
   * Leaves every field null and state at 0, which equals NEW.
   */
  protected Context() {
  }

  Context(Container container, Object ejb) {
    this.container = container;
    this.ejb = ejb;
    this.state = NEW;
    reset();
  }

  /**
   * Clears only the per-use binding, keeping container, bean instance, state, interceptor data and
   * cached helpers, so the context can serve another component with the same bean instance.
   */
  void reset() {
    component = null;
    this.key = null;
    this.contextData = null;
    this.currentTx = null;
    this.prev = null;
    this.next = null;
  }

  public final Container getContainer() {
    return container;
  }
  
  public final Component getComponent() {
    return component;
  }

  public final Object getKey() {
    return key;
  }

  public final Object getEJB() {
    return ejb;
  }

  /**
   * The map is created on first put; a null result means either no entry or a stored null.
   */
  public Object getContextData(String key) {
    if (contextData == null)
      return null;
    return contextData.get(key);
  }

  public void setContextData(String key, Object data) {
    if (contextData == null)
      contextData = new HashMap<String, Object>();
    contextData.put(key, data);
  }

  public void removeContextData(String key) {
    if (contextData != null)
      contextData.remove(key);
  }

  /**
   * A RemoteException from the component becomes EJBException, and a missing component or stub
   * gives IllegalStateException; a component that no longer exists throws its own
   * IllegalStateException.
   */
  public EJBObject getEJBObject() {
    checkAccess(MethodOp.OP_GETEJBOBJECT);
    EJBObject obj = null;
    if (component != null) {
        try {
            obj = component.getEJBObject();
        } catch (RemoteException e) {
            throw new EJBException(e);
        }
    }
    if (obj == null)
      throw new IllegalStateException(sm.get("NO_REMOTE_OBJECT"));
    return obj;
  }

  public EJBLocalObject getEJBLocalObject() {
    checkAccess(MethodOp.OP_GETEJBOBJECT);
    EJBLocalObject obj = null;
    if (component != null)
        obj = component.getEJBLocalObject();
    if (obj == null)
      throw new IllegalStateException(sm.get("NO_LOCAL_OBJECT"));
    return obj;
  }

  public final int getState() {
    return state;
  }

  public EJBHome getEJBHome() {
    checkAccess(MethodOp.OP_GETEJBHOME);
    EJBHome home = container.getEJBHome();
    if (home == null)
      throw new IllegalStateException(sm.get("NO_REMOTE_HOME"));
    return home;
  }

  public EJBLocalHome getEJBLocalHome() {
    checkAccess(MethodOp.OP_GETEJBHOME);
    EJBLocalHome home = container.getEJBLocalHome();
    if (home == null)
      throw new IllegalStateException(sm.get("NO_LOCAL_HOME"));
    return home;
  }

  public Properties getEnvironment() {
    throw new RuntimeException("deprecated method 'getEnvironment' called");
  }

  public Principal getCallerPrincipal() {
    checkAccess(MethodOp.OP_CALLERPRINCIPAL);
    EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
    // checkAccess has already confirmed the current invocation belongs to this context, so the
    // cast and principal refer to this bean's caller.
    return inv.getCallerPrincipal();
  }

  public boolean isCallerInRole(String roleName) {
    checkAccess(MethodOp.OP_CALLERPRINCIPAL);
    EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
    return container.checkRoleRefPermission(roleName, inv.getCallerPrincipal());
  }

  /**
   * Goes through getCallerPrincipal, so the same access check applies; only the principal's name
   * is kept.
   */
  public Identity getCallerIdentity() {
    return new IdentityImpl(getCallerPrincipal().getName());
  }

  public boolean isCallerInRole(Identity role) {
    return isCallerInRole(role.getName());
  }

  /**
   * A cached service is reused until its soft reference is cleared, after which a new one bound to
   * this context is made.
   */
  public TimerService getTimerService() throws IllegalStateException {
    checkAccess(MethodOp.OP_GETTIMERSERVICE);
    TimerService service = null;
    if (cachedTimerService != null)
      service = cachedTimerService.get();
    if (service == null) {
      service = new TimerServiceImpl(this);
      cachedTimerService = new SoftReference<TimerService>(service);
    }
    return service;
  }

  public UserTransaction getUserTransaction() throws IllegalStateException {
    // The access check runs before the bean-managed test, so an operation the container forbids
    // fails there first.
    checkAccess(MethodOp.OP_GETUSERTRANSACTION);
    if (!container.isBeanManagedTx()) {
      throw new IllegalStateException("UserTransaction can only be obtained "
                                    + "if transaction is managed by bean");
    }

    UserTransaction userTx = null;
    if (cachedUserTransaction != null)
      userTx = cachedUserTransaction.get();
    if (userTx == null) {
      userTx = new UserTransactionImpl(this, container.getTransactionManager());
      cachedUserTransaction = new SoftReference<UserTransaction>(userTx);
    }
    return userTx;
  }

  /**
   * Only for container-managed transactions. An active transaction is marked for rollback, and an
   * already marked one is left alone. No transaction or unknown status means "No current
   * transaction", and any other status, such as committing, is refused. A SystemException from the
   * manager is wrapped in EJBException.
   */
  public void setRollbackOnly() throws IllegalStateException {
    checkAccess(MethodOp.OP_ROLLBACKONLY);
    if (container.isBeanManagedTx())
      throw new IllegalStateException("Transaction is managed by bean");
    // Obtains the transaction manager and checks the status
    try {
      TransactionManager tm = container.getTransactionManager();
      switch (tm.getStatus()) {
      case Status.STATUS_ACTIVE:
        tm.setRollbackOnly();
        break;
      case Status.STATUS_MARKED_ROLLBACK:
        break;
      case Status.STATUS_UNKNOWN:
        // Fall through
      case Status.STATUS_NO_TRANSACTION:
        throw new IllegalStateException("No current transaction");
      default:
        throw new IllegalStateException("Operation not allowed");
      }
    } catch (SystemException e) {
      throw new EJBException(e);
    }
  }

  /**
   * Same status rules as setRollbackOnly, answering true only for a marked transaction and false
   * for an active one.
   */
  public boolean getRollbackOnly() throws IllegalStateException {
    checkAccess(MethodOp.OP_ROLLBACKONLY);
    if (container.isBeanManagedTx())
      throw new IllegalStateException("Transaction is managed by bean");
    // Obtains the transaction and checks the status
    try {
      TransactionManager tm = container.getTransactionManager();
      switch (tm.getStatus()) {
      case Status.STATUS_MARKED_ROLLBACK:
        return true;
      case Status.STATUS_ACTIVE:
        return false;
      case Status.STATUS_UNKNOWN:
        // Fall through
      case Status.STATUS_NO_TRANSACTION:
        throw new IllegalStateException("No current transaction");
      default:
        throw new IllegalStateException("Operation not allowed");
      }
    } catch (SystemException e) {
      throw new EJBException(e);
    }
  }

  /**
   * Names resolve against the EJB manager's environment context; a NamingException becomes
   * IllegalArgumentException carrying only its message.
   */
  public Object lookup(String jndiName) {
    checkAccess(MethodOp.OP_JNDIACCESS);
    if (jndiName == null)
      throw new IllegalArgumentException();

    try {
      return container.getEJBManager().getEnvironmentContext().lookup(jndiName);
    } catch (NamingException ne) {
      throw new IllegalArgumentException(ne.getMessage());
    }
  }

  /**
   * Fails when the thread has no EJB invocation or is running an invocation bound to a different
   * context. Otherwise the container decides from the pair of invokeType and accessType.
   */
  public void checkAccess(int accessType) throws IllegalStateException {
    Invocation invocation = InvocationContext.currentInvocation();
    if (!(invocation instanceof EJBInvocation))
      throw new IllegalStateException("Operation not allowed");
    EJBInvocation inv = (EJBInvocation)invocation;
    if (inv.context != this)
      throw new IllegalStateException("Operation not allowed");
    container.checkAccess(inv.invokeType, accessType);
  }

  public Map<String, Object> getContextData() {
      throw new UnsupportedOperationException();
  }

}
