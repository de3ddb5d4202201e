/*
 * Serializable base for client proxies that forward to an EJBObjectAdapter target; equality goes
 * through a remote identity call, and remote exceptions are mapped to EJB exceptions.
 */
package com.fensalor.ejb.container;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

public abstract 
class EJBObjectProxy implements Serializable
{
    protected EJBObjectProxy() {
    }

    public abstract EJBObjectAdapter _getTarget();

    public abstract void _setTarget(EJBObjectAdapter adapter);

    public abstract MarshalledEJBObjectProxy _marshal();

    /**
     * Two proxies are equal when their targets report themselves identical; a RemoteException
     * during the check counts as not equal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof EJBObjectProxy) {
        	try {
        		EJBObjectProxy other = (EJBObjectProxy)o;
        		return _getTarget()._isIdentical(other._getTarget());
        	} catch (RemoteException e) {
        		return false;
        	}
        }

        return false;
    }

    /**
     * Uses the target's hash code, so _getTarget must not return null.
     */
    public int hashCode() {
        return _getTarget().hashCode();
    }

    /**
     * Maps each known RemoteException subtype to its matching EJB exception, with the message
     * carried over; for example a NoSuchObjectException becomes a NoSuchEJBException, and unknown
     * kinds become a plain EJBException.
     */
    public static EJBException wrapException(RemoteException e) {
        EJBException ejbEx;

        if (e instanceof NoSuchObjectException) {
            // pass on NOT_EXIST exceptions
            ejbEx = new NoSuchEJBException(e.getMessage());
        } else if (e instanceof AccessException) {
            // pass on NO_PERMISSION exceptions
            ejbEx = new EJBAccessException(e.getMessage());
        } else if (e instanceof TransactionRequiredException) {
            // convert to TRANSACTION_REQUIRED exceptions
            ejbEx = new EJBTransactionRequiredException(e.getMessage());
        } else if (e instanceof TransactionRolledbackException) {
            // pass on TRANSACTION_ROLLEDBACK exceptions
            ejbEx = new EJBTransactionRolledbackException(e.getMessage());
        } else {
            ejbEx = new EJBException(e.getMessage());
        }

        // The new exception takes the remote exception's cause, not the remote exception itself,
        // and reuses its stack trace.
        ejbEx.initCause(e.getCause());
        ejbEx.setStackTrace(e.getStackTrace());

        return ejbEx;
    }
}
