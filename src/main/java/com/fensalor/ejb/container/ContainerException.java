/*
 * Carries a container-side failure together with the rule for turning it into the exception a
 * client receives. getClientException chooses the type from two flags, local versus remote and
 * afterEJBEx, and copies this exception's message and stack trace onto the result. The nested
 * subclasses refine that choice for rolled-back transactions, missing transactions, denied access
 * and missing objects. For example, a ROLLEDBACK mapped for a remote client becomes a CORBA
 * TRANSACTION_ROLLEDBACK whatever afterEJBEx says.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;

public class ContainerException extends EJBException {
    
    ContainerException(String message) {
        super(message);
    }
    
    ContainerException(Exception e) {
        super(e);
    }
    
    /**
     * The base mapping ignores afterEJBEx: local clients get a plain EJBException, remote clients
     * a RemoteException.
     */
    public Exception getClientException(boolean local, boolean afterEJBEx) {
        Exception e = local
        				? new EJBException(getMessage()) 
                        : new RemoteException(getMessage());
        // Copying the stack trace makes the client exception point at where the container failure
        // arose, not at this conversion call.
        e.setStackTrace(getStackTrace());
        return e;
    }
    
    static class ROLLEDBACK extends ContainerException {
        ROLLEDBACK(String message) {
            super(message);
        }
        
        /**
         * Three outcomes, repeated by each nested class. Local with afterEJBEx gives
         * EJBTransactionRolledbackException. Local without it gives
         * TransactionRolledbackLocalException. Remote gives the CORBA system exception.
         */
        public Exception getClientException(boolean local, boolean afterEJBEx) {
            Exception e = (local && afterEJBEx)
            				? new EJBTransactionRolledbackException(getMessage())
                            : (local 
                                 ? new TransactionRolledbackLocalException(
                                       getMessage())
                                 : new TRANSACTION_ROLLEDBACK(getMessage()));
            e.setStackTrace(getStackTrace());
            return e;
        }
    }
    
    static class TRANSACTION_REQUIRED extends ContainerException {
        TRANSACTION_REQUIRED(String message) {
            super(message);
        }
        
        public Exception getClientException(boolean local, boolean afterEJBEx) {
            // The CORBA type is written fully qualified because inside this class the simple name
            // TRANSACTION_REQUIRED refers to the nested class itself.
            Exception e = (local && afterEJBEx)
            				? new EJBTransactionRequiredException(getMessage())
                            : (local 
                                 ? new TransactionRequiredLocalException(
                                       getMessage())
                                 : new org.omg.CORBA.TRANSACTION_REQUIRED(
                                           getMessage()));
            e.setStackTrace(getStackTrace());
            return e;
        }
    }
    
    static class ACCESS extends ContainerException {
        ACCESS(String message) {
            super(message);
        }
        
        public Exception getClientException(boolean local, boolean afterEJBEx) {
            Exception e = (local && afterEJBEx)
            				? new EJBAccessException(getMessage())
                            : (local 
                                ? new AccessLocalException(getMessage())
                                : new NO_PERMISSION(getMessage()));
            e.setStackTrace(getStackTrace());
            return e;
        }
    }
    
    /**
     * Missing objects map to NoSuchEJBException, NoSuchObjectLocalException or CORBA
     * OBJECT_NOT_EXIST, by the same flag rule.
     */
    static class NO_SUCH_OBJECT extends ContainerException {
        NO_SUCH_OBJECT(String message) {
            super(message);
        }
        
        public Exception getClientException(boolean local, boolean afterEJBEx) {
            Exception e = (local && afterEJBEx)
                            ? new NoSuchEJBException(getMessage())
                            : (local 
                                ? new NoSuchObjectLocalException(getMessage())
                                : new OBJECT_NOT_EXIST(getMessage()));
            e.setStackTrace(getStackTrace());
            return e;
        }
    }
}
