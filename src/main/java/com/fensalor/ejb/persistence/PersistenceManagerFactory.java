package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.persistence.jdbc.JDBCPersistenceManagerFactory;

/**
 * Makes the persistence managers of the CMP entity beans of one EJB module.
 */
public abstract class PersistenceManagerFactory {

    /**
     * The factory of a module: CMP state is kept in the module's JDBC data source.
     */
    public static PersistenceManagerFactory newInstance(EJBModule module) {
        return new JDBCPersistenceManagerFactory(module);
    }

    public abstract PersistenceManager newPersistenceManager(EntityContainer ec) throws Exception;

    /**
     * Called when the module is undeployed.
     */
    public abstract void undeploy() throws Exception;
}
