package com.fensalor.ejb;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the EJB service.
 */
public interface EJBServiceMBean extends ServiceMBean {
    /** The directory, under the server root, of passivated stateful session beans. */
    String getSessionStoreDirectory();
    void setSessionStoreDirectory(String dir);

    /** The most stateful session beans kept in memory. */
    int getSessionCacheSize();
    void setSessionCacheSize(int size);

    /** The most entity beans kept in memory. */
    int getEntityCacheSize();
    void setEntityCacheSize(int size);

    /** Whether CMP 1.1 beans are run as CMP 2.0 beans. */
    boolean getCmp11Promotion();
    void setCmp11Promotion(boolean b);

    /** Whether remote calls inside the server pass arguments by reference. */
    boolean getEnablePassByReference();
    void setEnablePassByReference(boolean b);

    boolean getEnableLocalCallbackReentrant();
    void setEnableLocalCallbackReentrant(boolean b);

    /** Whether CMP 2.0 fields are loaded when first read. */
    boolean getEnableCMP20LazyLoad();
    void setEnableCMP20LazyLoad(boolean b);

    /** JNDI name of the data source of CMP beans (and JPA units) that name none. */
    String getDefaultEntityPersistenceDataSource();
    void setDefaultEntityPersistenceDataSource(String name);

    /** The column of the primary key of CMP beans whose key class is unknown. */
    String getUnknownPKColumnName();
    void setUnknownPKColumnName(String name);
}
