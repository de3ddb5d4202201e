/*
 * Chooses the loader implementation once, when the class initializes, by checking whether the JPA
 * EntityManager class can be loaded. create returns the full implementation when it can; otherwise
 * it returns this base class, whose methods do nothing and return null or an empty list.
 */
package com.fensalor.persistence.manager;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.persistence.PersistenceException;

public class PersistenceUnitLoader
{
    /**
     * Evaluated once per class initialization, not on each create call.
     */
    private static final boolean ejb3_supported = Utils.classAvailable("javax.persistence.EntityManager");

    public static PersistenceUnitLoader create(ClassLoader classLoader)
    {
        if (ejb3_supported)
            return new PersistenceUnitLoaderImpl(classLoader);
        else
            return new PersistenceUnitLoader();
    }

    protected PersistenceUnitLoader()
    {
    }

    public void addPersistenceUnitRoot(File rootFile)
        throws IOException, ScanException
    {
    }

    public PersistenceUnit getPersistenceUnit(String unitName)
    {
        return null;
    }

    public Collection<PersistenceUnit> getPersistenceUnits()
    {
        return Utils.emptyList();
    }

    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
        throws PersistenceException
    {
        return null;
    }

    public void close()
    {
    }
}
