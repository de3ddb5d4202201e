/*
 * Finds persistence.xml under each root added to it, registers the units by name, and builds one
 * entity manager factory per unit on first request. Every factory it creates shares one connection
 * pool and connection manager, created with the first factory. Every public method is synchronized
 * on the loader, so the maps and the pool fields are guarded by its lock. Roots must be added
 * before their units can be found, and close destroys the factories, empties both maps and stops
 * the pool.
 */
package com.fensalor.persistence.manager;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarURLStreamHandler;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;

public class PersistenceUnitLoaderImpl
    extends PersistenceUnitLoader
{
    private ClassLoader classLoader;
    /**
     * Holds the directory URL or jar: URL of each root already read, so each root is parsed at
     * most once.
     */
    private Set<URL> loadedRoots;
    private Map<String, PersistenceUnit> persistenceUnits;
    private Map<String, EntityManagerFactoryImpl> entityManagerFactories;
    private ConnectionPool cxPool;
    private ConnectionManagerImpl cxManager;

    PersistenceUnitLoaderImpl(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
        this.loadedRoots = new HashSet<URL>();
        this.persistenceUnits = new HashMap<String, PersistenceUnit>();
        this.entityManagerFactories = new HashMap<String, EntityManagerFactoryImpl>();
    }

    /**
     * Does nothing unless VMOptions.isPersistenceLoad() is set. A jar root becomes a jar: URL
     * ending in "!/" so the descriptor resolves inside the archive: /app/model.jar gives
     * jar:file:/app/model.jar!/META-INF/persistence.xml. A root is marked as loaded before
     * parsing, so a later call skips it even if this parse fails.
     */
    public synchronized void addPersistenceUnitRoot(File rootFile)
        throws IOException, ScanException
    {
        if (!VMOptions.isPersistenceLoad())
            return;
        URL url = rootFile.toURL();
        if (!rootFile.isDirectory())
            url = new URL("jar", null, -1, url.toString() + "!/", new JarURLStreamHandler());
        URL puxml = new URL(url, "META-INF/persistence.xml");
        if (!FileUtil.exists(puxml))
            return;
        if (loadedRoots.contains(url))
            return;
        loadedRoots.add(url);
        XmlReader xmlReader = XmlReader.open(puxml, XmlUtil.getDefaultResolver());
        try {
            xmlReader.takeStart("persistence");
            while (xmlReader.atStart("persistence-unit")) {
                // Each unit gets the plain root file, not the jar: URL, together with this
                // loader's class loader.
                PersistenceUnit persistenceUnit = new PersistenceUnit(rootFile, classLoader);
                persistenceUnit.readXml(xmlReader);
                // Names must be unique across all roots added to this loader, not just this file;
                // units from this file registered before the duplicate stay in the map.
                if (persistenceUnits.containsKey(persistenceUnit.getPersistenceUnitName())) {
                    throw new ScanException("Duplicate persistence unit name '" +
                        persistenceUnit.getPersistenceUnitName() +
                        "' found in the application.", xmlReader.getLocator());
                }
                persistenceUnits.put(persistenceUnit.getPersistenceUnitName(), persistenceUnit);
            }
            xmlReader.takeEnd("persistence");
        }
        finally {
            xmlReader.close();
        }
    }

    public synchronized PersistenceUnit getPersistenceUnit(String unitName)
    {
        return persistenceUnits.get(unitName);
    }

    public synchronized Collection<PersistenceUnit> getPersistenceUnits()
    {
        // Returns the map's live values view, so later additions and close show through it.
        return persistenceUnits.values();
    }

    public synchronized EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
        throws PersistenceException
    {
        // With no name, exactly one unit must be registered: with units "a" and "b" this throws,
        // and with only "a" it resolves to "a". Factories are cached per name, an unknown name
        // returns null, and a failed creation is not cached, so the next call tries again.
        if (unitName == null || unitName.length() == 0) {
            if (persistenceUnits.size() != 1)
                throw new PersistenceException("Persistence unit name must be specified.");
            unitName = persistenceUnits.keySet().iterator().next();
        }
        EntityManagerFactoryImpl factory = entityManagerFactories.get(unitName);
        if (factory != null)
            return factory;
        PersistenceUnit persistenceUnit = persistenceUnits.get(unitName);
        if (persistenceUnit == null)
            return null;
        factory = createEntityManagerFactory(persistenceUnit);
        entityManagerFactories.put(unitName, factory);
        return factory;
    }

    public synchronized void close()
    {
        // Each destroy failure is ignored so the rest of the factories still get destroyed.
        for (EntityManagerFactoryImpl emFactory : entityManagerFactories.values()) {
            try {
                emFactory.destroy();
            }
            catch (Throwable ignore) {}
        }
        persistenceUnits.clear();
        entityManagerFactories.clear();
        // The pool exists only once a factory has been created; cxPool and cxManager are always
        // set together.
        if (cxManager != null) {
            cxPool.stop();
            cxPool = null;
            cxManager = null;
        }
    }

    /**
     * Serves both as the system property name and as the name of the services file.
     */
    private static String providerKey = "javax.persistence.spi.PersistenceProvider";

    /**
     * The provider is chosen in this order: the unit's provider element, then the system property,
     * then the first class named in the services file seen by the unit's loader (the system loader
     * if that is null). A SecurityException or a read failure just moves on to the next choice.
     */
    private EntityManagerFactoryImpl createEntityManagerFactory(PersistenceUnit pu)
        throws PersistenceException
    {
        ClassLoader classLoader = pu.getClassLoader();
        String providerClass = pu.getPersistenceProviderClassName();
        if (providerClass != null) {
            return createFactory(providerClass, pu);
        }
        try {
            providerClass = System.getProperty(providerKey);
            if (providerClass != null) {
                return createFactory(providerClass, pu);
            }
        }
        catch (SecurityException ignore) {}
        // Read from the unit's loader, so a services file inside the application is found.
        String serviceFile = "META-INF/services/" + providerKey;
        try {
            InputStream is;
            if (classLoader == null)
                is = ClassLoader.getSystemResourceAsStream(serviceFile);
            else
                is = classLoader.getResourceAsStream(serviceFile);
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Text after '#' is dropped, then the line is trimmed, and the first non-blank
                    // line wins: "  a.b.Provider # default" gives "a.b.Provider".
                    int hash = line.indexOf('#');
                    if (hash >= 0)
                        line = line.substring(0, hash);
                    line = line.trim();
                    if (line.length() != 0) {
                        providerClass = line;
                        break;
                    }
                }
                reader.close();
            }
        }
        catch (Exception ignore) {}
        // When no services file or usable line is found, providerClass is still null from the
        // system property step, so this throws.
        if (providerClass != null && providerClass.length() != 0)
            return createFactory(providerClass, pu);
        throw new PersistenceException("Cannot find default persistence provider");
    }

    /**
     * Loads the class through the unit's loader, or Class.forName when that is null. A missing
     * class and any other failure to create it become different PersistenceException messages.
     */
    private EntityManagerFactoryImpl createFactory(String providerClass,
        PersistenceUnit pu) throws PersistenceException
    {
        ClassLoader classLoader = pu.getClassLoader();
        PersistenceProvider provider;
        try {
            Class<?> clazz;
            if (classLoader == null)
                clazz = Class.forName(providerClass);
            else
                clazz = classLoader.loadClass(providerClass);
            provider = (PersistenceProvider) clazz.newInstance();
        }
        catch (ClassNotFoundException ex) {
            throw new PersistenceException("Persistence provider " + providerClass + " not found");
        }
        catch (Exception ex) {
            throw new PersistenceException("Persistence provider " + providerClass + " cannot be instantiated");
        }
        // Which property is added depends only on the provider class name's package prefix, and it
        // must happen before the properties are passed to the provider below.
        if (providerClass.startsWith("oracle.toplink.essentials")) {
            pu.setProperty("toplink.server.platform.class.name",
                    "com.fensalor.persistence.toplink.FensalorServerPlatform");
        }
        else if (providerClass.startsWith("org.hibernate")) {
            pu.setProperty("hibernate.transaction.manager_lookup_class",
                    "com.fensalor.persistence.hibernate.FensalorTransactionManagerLookup");
        }
        else if (providerClass.startsWith("org.eclipse")) {
            pu.setProperty("eclipselink.server.platform.class.name",
                    "com.fensalor.persistence.eclipselink.FensalorServerPlatform");
        }
        EntityManagerFactory factory =
            provider.createContainerEntityManagerFactory(pu, pu.getProperties());
        // Created for the first factory only and reused by every later one until close.
        if (cxManager == null) {
            cxPool = new ConnectionPool();
            cxPool.setPoolSize(0, 0, Integer.MAX_VALUE, 0);
            cxPool.setWaitTime(0, Integer.MAX_VALUE);
            cxPool.start();
            cxManager = new ConnectionManagerImpl();
            cxManager.setConnectionPool(cxPool);
            cxManager.setTransactionSupportLevel("LocalTransaction");
        }
        // The provider's factory is wrapped with the unit, the shared connection manager and the
        // server transaction manager.
        ManagedEntityManagerFactory managedFactory = new ManagedEntityManagerFactory(
                factory, pu, cxManager, Config.getTransactionManager());
        return new EntityManagerFactoryImpl(managedFactory);
    }
}
