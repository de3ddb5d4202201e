package com.fensalor.persistence.manager;

import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * The entity manager factory of one persistence unit as the server hands it out: injected for
 * persistence-unit references, and asked for the entity managers of persistence-context
 * references. The factory belongs to the container: the application cannot close it; destroy
 * does, when the application goes away.
 */
public class EntityManagerFactoryImpl implements EntityManagerFactory
{
    private ManagedEntityManagerFactory factory;

    public EntityManagerFactoryImpl(ManagedEntityManagerFactory factory)
    {
        this.factory = factory;
    }

    /**
     * A TRANSACTION context is one shared entity manager that opens the real one per call (per
     * transaction inside one); an EXTENDED context is a real entity manager of the provider, made
     * with the reference's properties, which joins each transaction it is used in.
     */
    public EntityManager createContainerEntityManager(PersistenceContextType type, Map map)
    {
        if (type == PersistenceContextType.EXTENDED)
            return factory.createApplicationEntityManager(map);
        return new TransactionScopedEntityManager(factory);
    }

    public EntityManager createEntityManager()
    {
        return factory.createApplicationEntityManager(null);
    }

    public EntityManager createEntityManager(Map map)
    {
        return factory.createApplicationEntityManager(map);
    }

    public boolean isOpen()
    {
        return factory.isOpen();
    }

    public void close()
    {
        throw new IllegalStateException("The entity manager factory is managed by the container");
    }

    public void destroy()
    {
        factory.close();
    }

    // Methods of the JPA 2.0 interface that the JPA 1.0 provider does not have

    public CriteriaBuilder getCriteriaBuilder()
    {
        throw new UnsupportedOperationException();
    }

    public Metamodel getMetamodel()
    {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getProperties()
    {
        throw new UnsupportedOperationException();
    }

    public Cache getCache()
    {
        throw new UnsupportedOperationException();
    }

    public PersistenceUnitUtil getPersistenceUnitUtil()
    {
        throw new UnsupportedOperationException();
    }
}
