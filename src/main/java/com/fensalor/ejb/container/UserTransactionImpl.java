package com.fensalor.ejb.container;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

/**
 * 此类实现EJB入口类对外实现的javax.transaction.UserTransaction接口。
 */
public final class UserTransactionImpl implements UserTransaction, Serializable
{
    /**
     * context is serialized with this object. tm is transient and is restored in readObject.
     */
    private Context context;
    private transient TransactionManager tm;

    /**
     * 构造UserTransaction.
     *
     * @param ctx EJB Context对象
     * @param tm Transaction Manager
     */
    public UserTransactionImpl(Context ctx, TransactionManager tm) {
        this.context = ctx;
        this.tm = tm;
    }

    /**
     * Begins a new transaction for the current bean. When a new transaction
     * begins, it is also associated with the current thread of execution
     * (replacing any previous transaction associated with that thread).
     *
     * Each bean can have at most one active transaction at a time.
     *
     * @exception NotSupportedException If the calling bean(To be manage by
     *		container only) already has an active transaction associated
     *		with it.
     * @exception SystemException Thrown by the TransactionManager
     *		if an unexpected error occurs.
     */
    public void begin() throws NotSupportedException, SystemException {
	// Every operation first passes checkAccess.
	checkAccess();
	tm.begin();
	try {
	    // Resources already used by the invocation join the new transaction. A RollbackException
	    // rolls the new transaction back and is reported as a SystemException.
	    InvocationContext.enlistResources();
	} catch(javax.transaction.RollbackException re) {
	    re.printStackTrace();
	    tm.rollback();
	    SystemException se = new SystemException(re.getMessage());
	    se.initCause(re);
	    throw se;
	}
    }

    /**
     * Commit the currently active transaction for the invoking bean. After
     * attempting to commit the transaction, the current thread is no longer
     * associated with any transaction - regardless of the outcome of the
     * attempt to commit.
     *
     * @exception RollbackException If the current transaction has been
     *		rolled back instead of committed.
     * @exception HeuristicMixedException If the final outcome of a transaction
     *		is not known because some parts of the transaction have been
     *		committed and others rolled back.
     * @exception HeuristicRollbackException If the final outcome of the
     *		transaction was rolled back.
     * @exception IllegalStateException If the calling bean does not have an
     *		active coantainer-managed transaction associated with it.
     * @exception SystemException Thrown by the TransationManager
     *		if an unexpected error occurs.
     */
    public void commit() throws RollbackException,
				HeuristicMixedException,
				HeuristicRollbackException,
				SecurityException,
				IllegalStateException, SystemException
    {
	checkAccess();
	// Resources are delisted with TMSUCCESS before the commit is attempted.
	InvocationContext.delistResources(XAResource.TMSUCCESS);
	tm.commit();
    }

    /**
     * Roll back the currently active transaction for the invoking bean.
     * After attempting to roll back the transaction, the current thread
     * is no longer associated with any transaction - regardless of the
     * outcome of the attempt to roll back.
     *
     * @exception IllegalStateException If the calling bean does not have an
     *		active container-managed transaction associated with it.
     * @exception SystemException Thrown by the TransactionManager
     *		if an unexpected error occurs.
     */
    public void rollback() throws IllegalStateException,
				SecurityException, SystemException
    {
	checkAccess();
	// Resources are delisted with TMFAIL before rolling back.
	InvocationContext.delistResources(XAResource.TMFAIL);
	tm.rollback();
    }

    /**
     * Modify the transaction associated with the calling bean so that
     * the only possible outcome of the transaction is to roll
     * it back.
     *
     * @exception IllegalStateException If the calling bean does not have an
     *		active container-managed transaction associated with it.
     * @exception SystemException Thrown by the TransactionManager
     *		if an unexpected error occurs.
     */
    public void setRollbackOnly() throws IllegalStateException,
						SystemException {
	checkAccess();
	tm.setRollbackOnly();
    }

    /**
     * Get the status of the transaction associated with the
     * calling bean.
     *
     * @return An int value indicating the status of the transaction
     *		associated with the calling bean.
     * @exception SystemException Thrown by the TransactionManager
     *		if an unexpected error occurs.
     */
    public int getStatus() throws SystemException {
	checkAccess();
	return tm.getStatus();
    }

    /**
     * Modify the value of the timeout value that is associated with
     * transactions started by the application by a subsequent call to
     * begin. If an application calls setTransactionTimeout with a
     * timeout value of 0, the transaction manager will set the desired
     * value to it default value.
     *
     * @exception SystemException Thrown by the TransactionManager
     *		if an unexpected error occurs.
     */
    public void setTransactionTimeout(int timeout) throws SystemException {
	checkAccess();
	tm.setTransactionTimeout(timeout);
    }


    private void checkAccess() {
	// Allowed only for bean-managed transactions, and then only if the context accepts operation
	// 32.
	if (!context.container.isBeanManagedTx)
	    throw new IllegalStateException("UserTransaction can only be used if transaction is managed by bean");
	context.checkAccess(MethodOp.OP_USERTXMETHODS);
    }

    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	in.defaultReadObject();
	// tm is not serialized, so it comes from the server config on deserialization. Without a
	// manager the read fails with an IOException rather than leaving tm null.
	tm = Config.getTransactionManager();
	if (tm == null)
	    throw new IOException("Transaction manager cannot be obtained");
    }
}

// End of UserTransactionImpl.java
