package com.fensalor.persistence.manager;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Holds the provider's factory of one persistence unit and hands out its entity managers: one per
 * JTA transaction for transaction-scoped persistence contexts, a new one for every other request.
 */
class ManagedEntityManagerFactory
{
    private EntityManagerFactory emf;
    private PersistenceUnit persistenceUnit;
    private ConnectionManagerImpl cxManager;
    private TransactionManager tm;
    private Map<Transaction, EntityManager> txEntityManagers;

    ManagedEntityManagerFactory(EntityManagerFactory emf, PersistenceUnit persistenceUnit,
        ConnectionManagerImpl cxManager, TransactionManager tm)
    {
        this.emf = emf;
        this.persistenceUnit = persistenceUnit;
        this.cxManager = cxManager;
        this.tm = tm;
        this.txEntityManagers = new HashMap<Transaction, EntityManager>();
    }

    TransactionManager getTransactionManager()
    {
        return tm;
    }

    /**
     * A TRANSACTION context is bound to the current transaction: every call within one
     * transaction gets the same entity manager, which the provider joins to that transaction and
     * which is closed when the transaction completes; close() on it does nothing. An EXTENDED
     * context is a new entity manager, owned by its caller.
     */
    EntityManager createContainerEntityManager(PersistenceContextType type)
    {
        if (type == PersistenceContextType.EXTENDED)
            return emf.createEntityManager();
        final Transaction tx;
        try {
            tx = tm.getTransaction();
        }
        catch (Exception ex) {
            throw new PersistenceException(ex);
        }
        if (tx == null)
            throw new PersistenceException("No transaction for the transaction-scoped entity manager");
        synchronized (txEntityManagers) {
            EntityManager em = txEntityManagers.get(tx);
            if (em != null)
                return em;
            final EntityManager delegate = emf.createEntityManager();
            try {
                tx.registerSynchronization(new Synchronization() {
                    public void beforeCompletion() {
                    }
                    public void afterCompletion(int status) {
                        synchronized (txEntityManagers) {
                            txEntityManagers.remove(tx);
                        }
                        if (delegate.isOpen())
                            delegate.close();
                    }
                });
            }
            catch (Exception ex) {
                delegate.close();
                throw new PersistenceException(ex);
            }
            delegate.joinTransaction();
            em = (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class[] { EntityManager.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable
                    {
                        if (method.getName().equals("close") && method.getParameterTypes().length == 0)
                            return null;
                        try {
                            return method.invoke(delegate, args);
                        }
                        catch (InvocationTargetException ex) {
                            throw ex.getTargetException();
                        }
                    }
                });
            txEntityManagers.put(tx, em);
            return em;
        }
    }

    /**
     * An application-managed entity manager: new, owned by the caller, created with the given
     * properties (none when null).
     */
    EntityManager createApplicationEntityManager(Map map)
    {
        if (map == null)
            return emf.createEntityManager();
        return emf.createEntityManager(map);
    }

    boolean isOpen()
    {
        return emf.isOpen();
    }

    void close()
    {
        emf.close();
    }
}
