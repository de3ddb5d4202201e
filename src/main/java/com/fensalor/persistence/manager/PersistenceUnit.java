/*
 * Represents one persistence-unit entry read from persistence.xml and hands it to a JPA provider
 * through the PersistenceUnitInfo contract. The loader builds one instance per unit and calls
 * readXml, which fills the fields and copies several of them into the properties the provider
 * later receives. Data sources are looked up in JNDI on first request and then cached.
 * addTransformer and getNewTempClassLoader connect the provider to the application's class loader,
 * which both expect to be one of the server's own loader types.
 */
package com.fensalor.persistence.manager;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

public class PersistenceUnit implements PersistenceUnitInfo
{
    /**
     * The directory or jar file the unit was found in; jar-file entries are resolved against it in
     * readXml.
     */
    private File rootFile;
    private ClassLoader classLoader;
    private String unitName;
    private String providerName;
    private PersistenceUnitTransactionType transactionType;
    private String jtaDataSourceName;
    /**
     * Holds either the cached result of the JTA lookup or a value given to setJtaDataSource; once
     * it is non-null, no further lookup happens.
     */
    private DataSource jtaDataSource;
    private String nonjtaDataSourceName;
    private DataSource nonjtaDataSource;
    /**
     * These three lists are created empty in the constructor and their getters return the same
     * instances, so the provider sees exactly what readXml appended.
     */
    private List<String> mappingFileNames;
    private List<URL> jarFileUrls;
    private List<String> managedClassNames;
    private boolean excludeUnlistedClasses;
    /**
     * Starts empty; readXml adds standard javax.persistence keys and the unit's own property
     * elements, and the factory loader later adds provider-specific keys through setProperty.
     */
    private Properties properties;

    public PersistenceUnit(File rootFile, ClassLoader classLoader)
    {
        this.rootFile = rootFile;
        this.classLoader = classLoader;
        this.mappingFileNames = new ArrayList<String>();
        this.jarFileUrls = new ArrayList<URL>();
        this.managedClassNames = new ArrayList<String>();
        this.properties = new Properties();
    }

    public String getPersistenceUnitName()
    {
        return unitName;
    }

    public String getPersistenceProviderClassName()
    {
        return providerName;
    }

    public PersistenceUnitTransactionType getTransactionType()
    {
        return transactionType;
    }

    public String getJtaDataSourceName()
    {
        return jtaDataSourceName;
    }

    /**
     * A RESOURCE_LOCAL unit always gets null here. For JTA, a missing or empty name falls back to
     * the EJB service default. Only a non-null lookup result is cached, so a failed lookup is
     * tried again on the next call.
     */
    public DataSource getJtaDataSource()
    {
        if (getTransactionType() != PersistenceUnitTransactionType.JTA)
            return null;
        if (jtaDataSource == null) {
            String dsName = jtaDataSourceName;
            if (dsName == null || dsName.length() == 0)
                dsName = getDefaultDatasourceName();
            jtaDataSource = lookup(dsName);
        }
        return jtaDataSource;
    }

    public void setJtaDataSource(DataSource ds)
    {
        jtaDataSource = ds;
    }

    public String getNonJtaDataSourceName()
    {
        return nonjtaDataSourceName;
    }

    /**
     * The name is chosen as non-JTA name, then JTA name, then the default; for example, a unit
     * with only jta-data-source "jdbc/App" looks up "jdbc/App" here too. Unlike the JTA getter,
     * the transaction type is not checked.
     */
    public DataSource getNonJtaDataSource()
    {
        if (nonjtaDataSource == null) {
            String dsName;
            if (nonjtaDataSourceName != null && nonjtaDataSourceName.length() != 0)
                dsName = nonjtaDataSourceName;
            else if (jtaDataSourceName != null && jtaDataSourceName.length() != 0)
                dsName = jtaDataSourceName;
            else
                dsName = getDefaultDatasourceName();
            nonjtaDataSource = lookup(dsName);
        }
        return nonjtaDataSource;
    }

    public void setNonJtaDataSource(DataSource ds)
    {
        nonjtaDataSource = ds;
    }

    /**
     * Yields null when no EJB service instance is available.
     */
    private static String getDefaultDatasourceName()
    {
        EJBService ejbService = EJBService.getInstance();
        if (ejbService != null)
            return ejbService.getDefaultEntityPersistenceDataSource();
        else
            return null;
    }

    /**
     * Tries the environment-relative name first, then the name as given: "jdbc/App" is tried as
     * "java:comp/env/jdbc/App" and then as "jdbc/App". A NamingException from the second lookup or
     * from creating the context ends in null.
     */
    private static DataSource lookup(String jndiName)
    {
        try {
            Context context = new InitialContext();
            try {
                return (DataSource) context.lookup("java:comp/env/" + jndiName);
            }
            catch (NamingException ex) {
                return (DataSource) context.lookup(jndiName);
            }
        }
        catch (NamingException ex) {
        }
        return null;
    }

    public List<String> getMappingFileNames()
    {
        return mappingFileNames;
    }

    public List<URL> getJarFileUrls()
    {
        return jarFileUrls;
    }

    /**
     * MalformedURLException is turned into an InternalError, so callers see no checked exception.
     */
    public URL getPersistenceUnitRootUrl()
    {
        try {
            return rootFile.toURL();
        }
        catch (MalformedURLException ex) {
            throw new InternalError();
        }
    }

    public List<String> getManagedClassNames()
    {
        return managedClassNames;
    }

    public boolean excludeUnlistedClasses()
    {
        return excludeUnlistedClasses;
    }

    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Called by the factory loader before the provider is created, so the added keys are in the
     * map passed to the provider.
     */
    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Only a DynamicClassLoader can receive transformers; for any other loader the call does
     * nothing. The adapter's transform declares no checked exception, so
     * IllegalClassFormatException is rethrown as a ClassFormatError with the original as its
     * cause.
     */
    public void addTransformer(final ClassTransformer xformer)
    {
        if (classLoader instanceof DynamicClassLoader) {
            com.fensalor.util.ClassTransformer transformer = new com.fensalor.util.ClassTransformer() {
                public byte[] transform(ClassLoader loader, String className,
                    Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
                {
                    try {
                        return xformer.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
                    }
                    catch (IllegalClassFormatException ex) {
                        ClassFormatError error = new ClassFormatError(ex.getMessage());
                        error.initCause(ex);
                        throw error;
                    }
                }
            };
            ((DynamicClassLoader)classLoader).addTransformer(transformer);
        }
    }

    /**
     * Builds a DynamicClassLoader over a copy of the current loader's classes; for a
     * ServletClassLoader the copy comes from its delegate's classes loader, and any other loader
     * is cast to DynamicClassLoader.
     */
    public ClassLoader getNewTempClassLoader()
    {
        DynamicClassLoader tmpClassLoader = null;
        if (classLoader instanceof ServletClassLoader)
            tmpClassLoader = new DynamicClassLoader(((ServletClassLoader)classLoader).getDelegate().getClassesLoader().copy());
        else
            tmpClassLoader = new DynamicClassLoader(((DynamicClassLoader)classLoader).copy());
        return tmpClassLoader;
    }

    public String getPersistenceXMLSchemaVersion()
    {
        throw new UnsupportedOperationException();
    }

    public SharedCacheMode getSharedCacheMode()
    {
        throw new UnsupportedOperationException();
    }

    public ValidationMode getValidationMode()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Expects the reader at a persistence-unit start tag and consumes through its end tag. Child
     * elements may come in any order and repeat; a repeated single-valued element keeps the last
     * value. The loop stops at the first element it does not recognise, and takeEnd then requires
     * that to be the unit's end tag.
     */
    public void readXml(XmlReader xmlReader)
        throws IOException, ScanException
    {
        xmlReader.takeStart("persistence-unit");
        this.unitName = xmlReader.takeAttribute("name");
        // A missing attribute means JTA, and the match ignores case, so "resource_local" is
        // accepted; the property always gets the upper-case form.
        String txtype = xmlReader.peekAttribute("transaction-type");
        if (txtype == null || txtype.equalsIgnoreCase("JTA")) {
            transactionType = PersistenceUnitTransactionType.JTA;
            properties.setProperty("javax.persistence.transactionType", "JTA");
        }
        else if (txtype.equalsIgnoreCase("RESOURCE_LOCAL")) {
            transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
            properties.setProperty("javax.persistence.transactionType", "RESOURCE_LOCAL");
        }
        else {
            throw new ScanException("Unknown transaction type: " + txtype, xmlReader.getLocator());
        }
        URL resUrl;
        // For a directory root, names resolve against the directory itself; for a jar they resolve
        // against the jar's folder. For example, root /app/lib/model.jar with jar-file "other.jar"
        // gives file:/app/lib/other.jar.
        if (rootFile.isDirectory())
            resUrl = rootFile.toURL();
        else
            resUrl = rootFile.getParentFile().toURL();
        while (true) {
            if (xmlReader.atStart("description")) {
                // The description is consumed and discarded.
                xmlReader.takeLeaf("description");
            }
            else if (xmlReader.atStart("provider")) {
                this.providerName = xmlReader.takeLeaf("provider");
                properties.setProperty("javax.persistence.provider", this.providerName);
            }
            else if (xmlReader.atStart("jta-data-source")) {
                this.jtaDataSourceName = xmlReader.takeLeaf("jta-data-source");
                properties.setProperty("javax.persistence.jtaDataSource", this.jtaDataSourceName);
            }
            else if (xmlReader.atStart("non-jta-data-source")) {
                this.nonjtaDataSourceName = xmlReader.takeLeaf("non-jta-data-source");
                properties.setProperty("javax.persistence.nonJtaDataSource", this.nonjtaDataSourceName);
            }
            else if (xmlReader.atStart("mapping-file")) {
                this.mappingFileNames.add(xmlReader.takeLeaf("mapping-file"));
            }
            else if (xmlReader.atStart("jar-file")) {
                String jarFileName = xmlReader.takeLeaf("jar-file");
                jarFileUrls.add(new URL(resUrl, jarFileName));
            }
            else if (xmlReader.atStart("class")) {
                this.managedClassNames.add(xmlReader.takeLeaf("class"));
            }
            else if (xmlReader.atStart("exclude-unlisted-classes")) {
                excludeUnlistedClasses = xmlReader.takeBoolean("exclude-unlisted-classes");
            }
            else if (xmlReader.atStart("properties"))
            {
                xmlReader.takeStart("properties");
                // Each property needs both name and value attributes. A key already set from an
                // element such as provider is overwritten here, and a later element overwrites it
                // again, so document order decides.
                while (xmlReader.atStart("property")) {
                    xmlReader.takeStart("property");
                    String name = xmlReader.takeAttribute("name");
                    String value = xmlReader.takeAttribute("value");
                    xmlReader.takeEnd("property");
                    properties.setProperty(name, value);
                }
                xmlReader.takeEnd("properties");
            }
            else {
                break;
            }
        }
        xmlReader.takeEnd("persistence-unit");
    }
}
