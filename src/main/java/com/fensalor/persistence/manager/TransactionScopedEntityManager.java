/*
 * Gives an EntityManager whose work follows the current JTA transaction state: preinvoke reads the
 * transaction manager's status and returns a new container-managed entity manager when a
 * transaction is active, or a new application-managed one when there is none. postinvoke closes
 * that per-call manager. The query-creating methods handle closing themselves: inside a
 * transaction they close the manager and return the provider's query, and outside one they pass
 * the still-open manager to a DetachedQuery. A Cookie carries the operation type in and the
 * transaction flag out.
 */
package com.fensalor.persistence.manager;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;
import javax.transaction.Status;
import javax.transaction.SystemException;

class TransactionScopedEntityManager extends AbstractEntityManager
{
    public TransactionScopedEntityManager(ManagedEntityManagerFactory factory)
    {
        super(factory);
    }

    /**
     * Only an active transaction sets transactionInProgress. A transaction marked for rollback
     * fails, and any other status, such as committing or prepared, ends in "Illegal transaction
     * state". A SystemException from the status call is wrapped in a PersistenceException.
     */
    protected EntityManager preinvoke(Cookie cookie)
    {
        try {
            switch (factory.getTransactionManager().getStatus()) {
            case Status.STATUS_ACTIVE:
                cookie.transactionInProgress = true;
                break;
            case Status.STATUS_MARKED_ROLLBACK:
                throw new PersistenceException("Transaction rolled back");
            case Status.STATUS_NO_TRANSACTION:
                // With no transaction, only operations whose cookie reports transactionRequired
                // fail; the rest run on a fresh application-managed manager.
                if (cookie.transactionRequired())
                    throw new TransactionRequiredException("Transaction required");
                break;
            default:
                throw new PersistenceException("Illegal transaction state");
            }
        }
        catch (SystemException ex) {
            throw new PersistenceException(ex);
        }
        // The manager returned is new for each call, and the caller must close it, either through
        // postinvoke or directly.
        if (cookie.transactionInProgress)
            return factory.createContainerEntityManager(PersistenceContextType.TRANSACTION);
        else
            return factory.createApplicationEntityManager(null);
    }

    protected void postinvoke(EntityManager em, Cookie cookie)
    {
        em.close();
    }

    /**
     * On a RuntimeException or Error the manager is closed before rethrowing. Outside a
     * transaction it stays open and belongs to the DetachedQuery, which also gets the query
     * string.
     */
    public Query createQuery(String qlString)
    {
        Cookie cookie = new Cookie(OpType.CREATE_QUERY);
        EntityManager em = preinvoke(cookie);
        try {
            Query query = em.createQuery(qlString);
            if (cookie.transactionInProgress) {
                em.close();
                return query;
            }
            else {
                return DetachedQuery.createQuery(factory, em, query, qlString);
            }
        }
        catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
        catch (Error er) {
            em.close();
            throw er;
        }
    }

    /**
     * Same flow as createQuery; the DetachedQuery gets the query name instead of a query string.
     */
    public Query createNamedQuery(String name)
    {
        Cookie cookie = new Cookie(OpType.CREATE_NAMED_QUERY);
        EntityManager em = preinvoke(cookie);
        try {
            Query query = em.createNamedQuery(name);
            if (cookie.transactionInProgress) {
                em.close();
                return query;
            }
            else {
                return DetachedQuery.createNamedQuery(factory, em, query, name);
            }
        }
        catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
        catch (Error er) {
            em.close();
            throw er;
        }
    }

    /**
     * Same flow as createQuery, with the SQL string passed on to the DetachedQuery.
     */
    public Query createNativeQuery(String sqlString)
    {
        Cookie cookie = new Cookie(OpType.CREATE_NATIVE_QUERY);
        EntityManager em = preinvoke(cookie);
        try {
            Query query = em.createNativeQuery(sqlString);
            if (cookie.transactionInProgress) {
                em.close();
                return query;
            }
            else {
                return DetachedQuery.createNativeQuery(factory, em, query, sqlString);
            }
        }
        catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
        catch (Error er) {
            em.close();
            throw er;
        }
    }

    /**
     * Same flow, with the result class also passed on to the DetachedQuery.
     */
    public Query createNativeQuery(String sqlString, Class resultClass)
    {
        Cookie cookie = new Cookie(OpType.CREATE_NATIVE_QUERY);
        EntityManager em = preinvoke(cookie);
        try {
            Query query = em.createNativeQuery(sqlString, resultClass);
            if (cookie.transactionInProgress) {
                em.close();
                return query;
            }
            else {
                return DetachedQuery.createNativeQuery(factory, em, query, sqlString, resultClass);
            }
        }
        catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
        catch (Error er) {
            em.close();
            throw er;
        }
    }

    /**
     * Same flow, with the result-set mapping name also passed on to the DetachedQuery.
     */
    public Query createNativeQuery(String sqlString, String resultSetMapping)
    {
        Cookie cookie = new Cookie(OpType.CREATE_NATIVE_QUERY);
        EntityManager em = preinvoke(cookie);
        try {
            Query query = em.createNativeQuery(sqlString, resultSetMapping);
            if (cookie.transactionInProgress) {
                em.close();
                return query;
            }
            else {
                return DetachedQuery.createNativeQuery(factory, em,
                    query, sqlString, resultSetMapping);
            }
        }
        catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
        catch (Error er) {
            em.close();
            throw er;
        }
    }

    // Methods of EntityManager Interface we do not support

    public EntityManagerFactory getEntityManagerFactory()
    {
        throw new UnsupportedOperationException();
    }

    public void detach(Object entity)
    {
        throw new UnsupportedOperationException();
    }

    public <T> T unwrap(Class<T> cls)
    {
        throw new UnsupportedOperationException();
    }

    public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties)
    {
        throw new UnsupportedOperationException();
    }

    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode)
    {
        throw new UnsupportedOperationException();
    }

    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties)
    {
        throw new UnsupportedOperationException();
    }

    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties)
    {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getProperties()
    {
        throw new UnsupportedOperationException();
    }

    public LockModeType getLockMode(Object entity)
    {
        throw new UnsupportedOperationException();
    }

    public Metamodel getMetamodel()
    {
        throw new UnsupportedOperationException();
    }

    public void setProperty(String propertyName, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass)
    {
        throw new UnsupportedOperationException();
    }

    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery)
    {
        throw new UnsupportedOperationException();
    }

    public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass)
    {
        throw new UnsupportedOperationException();
    }

    public CriteriaBuilder getCriteriaBuilder()
    {
        throw new UnsupportedOperationException();
    }

    public void refresh(Object entity, Map<String, Object> properties)
    {
        throw new UnsupportedOperationException();
    }

    public void refresh(Object entity, LockModeType lockMode)
    {
        throw new UnsupportedOperationException();
    }

    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties)
    {
        throw new UnsupportedOperationException();
    }
}
