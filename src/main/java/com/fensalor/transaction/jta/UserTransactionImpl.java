/*
 * Gives application code the JTA UserTransaction view by delegating to a TransactionManager.
 * Around begin, commit and rollback it also enlists or delists the current invocation's resources
 * through InvocationContext. The manager is transient, so after deserialization readObject fetches
 * the configured one.
 */
package com.fensalor.transaction.jta;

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
 * Implementation of the javax.transaction.UserTransaction interface.
 */
public class UserTransactionImpl
    implements UserTransaction, Serializable
{
    /**
     * Not serialized; readObject restores it from Config after deserialization.
     */
    private transient TransactionManager tm;

    public UserTransactionImpl(TransactionManager txmgr) {
        tm = txmgr;
    }

    public void begin()
        throws NotSupportedException,
               SystemException
    {
        // The transaction must exist before enlistResources runs. A RollbackException from
        // enlisting is printed and not propagated, so begin still succeeds.
        tm.begin();
        // Enlist the resources of the current invocation in the new transaction.
        try {
            InvocationContext.enlistResources();
        } catch( RollbackException e ) {
             e.printStackTrace();
        }
    }

    public void commit()
        throws RollbackException,
               HeuristicMixedException,
               HeuristicRollbackException,
               SecurityException,
               IllegalStateException,
               SystemException
    {
        // Resources are delisted with TMSUCCESS before commit so their work is ended with the
        // transaction; rollback below delists with TMFAIL instead.
        InvocationContext.delistResources(XAResource.TMSUCCESS);
        tm.commit();
    }

    public void rollback()
        throws IllegalStateException,
               SecurityException,
               SystemException
    {
        InvocationContext.delistResources(XAResource.TMFAIL);
        tm.rollback();
    }

    public void setRollbackOnly()
        throws IllegalStateException,
               SystemException
    {
        tm.setRollbackOnly();
    }

    public int getStatus()
        throws SystemException
    {
        return tm.getStatus();
    }

    public void setTransactionTimeout(int seconds)
        throws SystemException
    {
        tm.setTransactionTimeout(seconds);
    }

    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException 
    {
        ois.defaultReadObject();
        tm = Config.getTransactionManager();
        // Without a manager the object could not work, so deserialization fails with IOException
        // instead of yielding an unusable instance.
        if (tm == null) {
            throw new IOException("Transaction manager cannot be obtained");
        }
    }
}
