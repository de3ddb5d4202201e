package com.fensalor.ejb.persistence;

import com.fensalor.ejb.container.EntityContainer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Keeps the state of the container-managed entity beans of one entity container: the generated
 * CMP classes and the container call it to load, store, create, remove and find beans.
 */
public interface PersistenceManager {

    void init(EntityContainer container) throws Exception;

    void destroy();

    Object getPrimaryKey(EntityBean eb) throws EJBException;

    void ejbReset(EntityBean eb) throws EJBException;

    void ejbCreate(Object key, EntityBean eb) throws CreateException, EJBException;

    void ejbLoad(Object key, EntityBean eb) throws EJBException;

    void ejbStore(Object key, EntityBean eb) throws EJBException;

    void ejbRemove(Object key, EntityBean eb) throws RemoveException;

    /** Makes the named cmp-field of the state readable (loads it when it is lazy). */
    void getCmpField(CMPState state, String name);

    /** Marks the named cmp-field of the state as written. */
    void setCmpField(CMPState state, String name);

    void setPrimaryKeyField(CMPState state, String name);

    Object getCmrField(EntityBean eb, String name) throws EJBException;

    boolean setCmrField(EntityBean eb, String name, Object cmr) throws EJBException;

    Object ejbFindByPrimaryKey(Object key) throws FinderException, EJBException;

    Object ejbFind(Method finderMethod, Object[] params) throws FinderException, EJBException;

    Enumeration ejbFindCollection(Method finderMethod, Object[] params)
        throws FinderException, EJBException;

    Object ejbSelect(Method selectMethod, Object[] params) throws FinderException, EJBException;

    Collection ejbQuery(String queryString, boolean isRemote, Class[] paramTypes, Object[] params)
        throws FinderException, EJBException;
}
