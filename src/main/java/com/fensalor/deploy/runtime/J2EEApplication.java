package com.fensalor.deploy.runtime;

import com.fensalor.cdi.DeploymentImpl;
import com.fensalor.cdi.ServletServicesImpl;
import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.cdi.ejb.EjbServicesImpl;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.SingletonContainer;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.persistence.manager.PersistenceUnitLoader;
import com.fensalor.security.Role;
import com.fensalor.security.RoleMapper;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.ServerLifeCycleManager;
import com.fensalor.service.Service;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.LauncherUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.WebServiceEjbRegistry;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.naming.InitialContext;
import javax.persistence.PersistenceException;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.transaction.Transaction;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.SingletonProvider;
import org.jboss.weld.bootstrap.api.helpers.TCCLSingletonProvider;
import org.jboss.weld.context.api.helpers.ConcurrentHashMapBeanStore;
import org.jboss.weld.ejb.spi.EjbServices;
import org.jboss.weld.servlet.api.ServletServices;
import org.xml.sax.InputSource;

/**
 * The <code>J2EEApplication</code> represents J2EE application.
 *
 */
public class J2EEApplication extends Service implements J2EEApplicationMBean
{
    private String name;
    private String path;
    private String configPath;
    private ModuleType moduleType;
    private File sourceFile;
    private File installDir;
    private File extendDir;
    /**
     * Set by loadEAR to the extraction directory when a packed EAR is exploded; once set,
     * getResource, getRootDir and startWeld resolve against it instead of the source file.
     */
    private File explodeDir;        // for ear only
    /**
     * Holds the value of application.xml's library-directory, or "lib"; addJars and startWeld also
     * fall back to "lib" while it is null, and scanModules skips a top-level entry with exactly
     * this URI.
     */
    private String libraryDirectory; // for ear only
    private String applicationName;
    private String defaultAppName;
    private String smallIcon;    // optional
    private String largeIcon;    // optional
    private String displayName;  // optional
    private String description;  // optional
    private String virtualHost;
    private String[] virtualHostAlias;
    /**
     * Built by setDenyHosts and setAllowHosts; null means the rule is not configured, which
     * isAllowHost treats as allow-all and isDenyHost as deny-none.
     */
    private Pattern[] denyHostsPattern;
    private Pattern[] allowHostsPattern;
    private String baseContext;
    /**
     * setStartType maps null back to this same "auto" default.
     */
    private String startType = "auto";
    /**
     * Last-modified time of the source, set by load for a single module and by loadEAR when it
     * explodes an archive; otherwise it keeps its previous value.
     */
    private long timestamp = 0;
    private String deploymentDescriptor = null;
    /**
     * Cached XML text built by getDeploymentConfigurator; clear() resets it so that it is rebuilt
     * on the next call.
     */
    private String deploymentConfigurator = null;
    /**
     * Starts empty and is replaced as a whole by load or loadEAR; clear() puts an empty array
     * back, so the loops over modules do nothing between a stop and the next load.
     */
    private J2EEModule[] modules = new J2EEModule[0];
    private PersistenceUnitLoader persistenceLoader;
    /**
     * Keyed by JNDI name, so a second mail-session with the same name replaces the first one.
     */
    private Map<String,JavaMailResource> mailResources = Utils.newMap();
    /**
     * Keyed by role name; roles from application.xml go in first, and load then adds module roles
     * only for names not yet present.
     */
    private Map<String,Role> securityRoles = Utils.newMap();
    private RoleMapper roleMapper = new RoleMapper();
    private PolicyConfiguration policyConfig;
    private DynamicClassLoader loader;
    private String realmName;
    /**
     * Stays true unless the config's password-encrypt-transport reads "false" in any letter case.
     */
    private boolean isPwdTransEncrypted = true;
    private AppContext appContext;
    static StringManager sm = StringManager.getManager();
    /**
     * Built on the first call to getComparator and reused afterwards.
     */
    private static Comparator<? super J2EEApplication> comparator;

    private static final String CLASSLOADER_SHARED_MODE = "share";

    /**
     * When true, createClassLoader skips the config lookup and parents the loader on the server
     * class loader.
     */
    private boolean isSysApp = false;
    private boolean isGlobalSession = false;
    /**
     * 50 is the default start order; getLoadOn reports it as null and setLoadOn falls back to it
     * for unparsable input.
     */
    private int loadOn = 50;
    /**
     * Newest first, because addInitializedSingleton always inserts at index 0;
     * destroySingletonEJBs walks it front to back.
     */
    private List<SingletonContainer> singletonInitReverseOrder;

    /**
     * Created by loadConfig only when a lifecycle file is found; it is started after the modules
     * and shut down before them.
     */
    private ServerLifeCycleManager slcmanager = null;

    private String allowHosts;
    private String denyHosts;

    private WeldBootstrap weldBootstrap;
    /** The context class loader that Weld keeps the container of this application for. */
    private ClassLoader weldLoader;
    /** Whether Weld keeps a container for each context class loader (set once, at the first start). */
    private static boolean weldPerLoader;

    /**
     * Null until startWeld finds a beans.xml, and set back to null when stopApplication shuts Weld
     * down.
     */
    public DeploymentImpl getWeldDepolyment() {
        return weldDepolyment;
    }

    private DeploymentImpl weldDepolyment;
    /**
     * Returns the weld bootstrap object.
     */
    public WeldBootstrap getWeldBootstrap()
    {
        // Null while Weld is not running for this application, for example when no module or
        // library jar has a beans.xml.
        return weldBootstrap;
    }

    /**
     * Constructs an <code>J2EEApplication</code>.
     */
    public J2EEApplication()
    {
    }

    /**
     * Constructs an <code>J2EEApplication</code>.
     *
     * @param name the application name
     * @param path the application file
     * @param configPath the config file path
     */
    public J2EEApplication(String name, String path, String configPath)
    {
        // Registers the service under the server's object name as its parent; the no-argument
        // constructor leaves everything unset for open() to fill in directly.
        super("J2EEApplication", name, J2EEServer.OBJECT_NAME);

        this.name = name;
        this.path = path;
        this.sourceFile = Config.getFile(path);
        this.configPath = configPath;
        // The logger name is "application." plus the application name, e.g.
        // "application.shop.ear".
        setLogger(Logger.getLogger("application." + name));
    }

    /**
     * Opens up a J2EE application file.
     *
     * @param file the J2EE application file
     * @return the new application
     * @exception IOException break on error
     */
    public static J2EEApplication open(File file)
            throws IOException, ScanException, InvalidModuleException
    {
        // Same as open(file, null), so the configuration comes from the archive or from the
        // install-directory copy.
        return open(file, null);
    }

    public static J2EEApplication open(File sourceFile, File configFile)
            throws IOException, ScanException, InvalidModuleException
    {
        // The temporary install directory is removed by a shutdown hook, so it lasts until the JVM
        // exits rather than as long as the returned object.
        final File temp = FileUtil.makeTempDir("app", null);
        Thread hook = new Thread() {
            public void run() {
                FileUtil.removeDir(temp);
            }
        };
        Runtime.getRuntime().addShutdownHook(hook);

        J2EEApplication application = new J2EEApplication();
        application.name = sourceFile.getName();
        application.path = sourceFile.getAbsolutePath();
        application.sourceFile = sourceFile;
        application.configPath = configFile == null
                ? null
                : configFile.getAbsolutePath();
        application.installDir = temp;
        application.extendDir = new File(new File(Config.getFile("deploy"),
                ".extends"), application.name);
        // Loads the modules and the configuration only; no modules are started, and nothing is
        // registered with an MBean server here.
        application.load();
        return application;
    }

    /**
     * Returns the application name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the application path.
     *
     * @return the application path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Sets the application path.
     *
     * @param path the application path
     * @exception IllegalStateException break if the application is in the
     * <code>STARTED</code> state
     */
    public void setPath(String path)
    {
        // Changing the source is refused while RUNNING, because the loaded modules still
        // refer to the current file.
        if (getState() == RUNNING)
            throw new IllegalStateException();
        this.path = path;
        this.sourceFile = Config.getFile(path);
    }

    /**
     * Returns the configuration file path.
     *
     * @return the configuration file path
     */
    public String getConfigPath()
    {
        return configPath;
    }

    /**
     * Sets the configuration file path.
     *
     * @param configPath the configuration file path
     * @exception IllegalStateException break if the application is in the
     * <code>STARTED</code> state
     */
    public void setConfigPath(String configPath)
    {
        // The configuration path cannot change while RUNNING, for the same reason as
        // setPath.
        if (getState() == RUNNING)
            throw new IllegalStateException();
        this.configPath = configPath;
    }

    /**
     * Returns the module type.
     *
     * @return the module type.
     */
    public ModuleType getModuleType()
    {
        return moduleType;
    }

    /**
     * Sets the default application name, used when no
     * <code>application-name</code> was given.
     *
     * @param defaultAppName the default application name
     */
    public void setDefaultApplicationName(String defaultAppName)
    {
        this.defaultAppName = defaultAppName;
    }

    /**
     * Returns the application name.
     *
     * @return the application name
     */
    public String getApplicationName()
    {
        // When application.xml gives no application-name, the default set through
        // setDefaultApplicationName is returned, which may be null.
        return applicationName == null ? defaultAppName : applicationName;
    }

    /**
     * Returns the display name, or <code>null</code> if not supplied.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the description, or <code>null</code> if not supplied.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the virtual host, or <code>null</code> if not supplied.
     * If <code>null</code>, the default virtual host will be used.
     *
     * @return virtual host for the application
     */
    public String getVirtualHost()
    {
        return virtualHost;
    }

    public String getDenyHosts() {
        return denyHosts;
    }

    /**
     * 设置此应用的限制访问的域名，以","分割，支持*通配符
     *
     * @param denyHosts 限制访问的地址
     */
    public void setDenyHosts(String denyHosts) {
        this.denyHosts = denyHosts;
        // A null or empty value clears the rule; otherwise each comma-separated entry becomes its
        // own pattern, with entries used exactly as written and not trimmed.
        if (denyHosts != null && denyHosts.length() > 0) {
            String[] ss = denyHosts.split(",");
            denyHostsPattern = new Pattern[ss.length];
            int i = 0;
            for (String s : ss) {
                // Dots are escaped first and each * then becomes .*, so "a.b.*" compiles to
                // a\.b\..*, which matches "a.b.c" but not "axb.c".
                String pat = s.replaceAll("\\.", "\\\\.");
                pat = pat.replaceAll("\\*", ".\\*");
                denyHostsPattern[i++] = Pattern.compile(pat);
            }
        } else {
            denyHostsPattern = null;
        }
    }

    public String getAllowHosts() {
        return allowHosts;
    }

    /**
     * 设置此应用的可以访问的域名，以","分割，支持*通配符，不设置为所有地址可以访问
     * @param allowHosts 可以访问的地址
     */
    public void setAllowHosts(String allowHosts) {
        this.allowHosts = allowHosts;
        // Uses the same conversion as setDenyHosts; a null or empty value sets the patterns to
        // null, which lets every address through.
        if (allowHosts != null && allowHosts.length() > 0) {
            String[] ss = allowHosts.split(",");
            allowHostsPattern = new Pattern[ss.length];
            int i = 0;
            for (String s : ss) {
                String pat = s.replaceAll("\\.", "\\\\.");
                pat = pat.replaceAll("\\*", ".\\*");
                allowHostsPattern[i++] = Pattern.compile(pat);
            }
        } else {
            allowHostsPattern = null;
        }
    }

    /**
     * 判断给定的地址是否可访问此应用
     */
    public boolean isAllowHost(String ip) {
        // With a list set, the address must match at least one pattern over its whole length,
        // since matches() is anchored at both ends.
        if (allowHostsPattern == null) {
            return true;
        } else {
            for (Pattern p : allowHostsPattern) {
                if (p.matcher(ip).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 判断给定的地址是否被限制
     */
    public boolean isDenyHost(String ip) {
        // True as soon as any pattern matches; with no list set, nothing is denied.
        if (denyHostsPattern == null) {
            return false;
        } else {
            for (Pattern p : denyHostsPattern) {
                if (p.matcher(ip).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the virtual host alias.
     *
     * @return virtual host alias
     */
    public String[] getVirtualHostAlias()
    {
        return virtualHostAlias;
    }

    /**
     * Sets the virtual host for the application.
     * If not supplied, the default virtual host will be used.
     *
     * @param virtualHost the virtual host
     */
    public void setVirtualHost(String virtualHost)
    {
        // A null value leaves no virtual host and an empty alias array, never a null one.
        if (virtualHost == null) {
            this.virtualHost = virtualHost;
            this.virtualHostAlias = new String[0];
        } else {
            //按逗号分割，第一个是主Host，其它所有都是Alias
            String[] hosts = virtualHost.split(",");
            // For "main, a1 ,a2" the host becomes "main" and the aliases become {"a1","a2"}; for
            // "main" alone n is 0 and the alias array stays empty.
            this.virtualHost = hosts[0].trim();
            int n = hosts.length - 1;
            this.virtualHostAlias = new String[hosts.length - 1];
            if (n > 0) {
                for (int i = 1; i < hosts.length; i++) {
                    hosts[i] = hosts[i].trim();
                }
                System.arraycopy(hosts, 1, this.virtualHostAlias, 0, n);
            }
        }
    }

    /**
     * Returns base context, or <code>null</code> if not supplied.
     *
     * @return base context
     */
    public String getBaseContext()
    {
        return baseContext;
    }

    /**
     * Sets the base context for the application.
     *
     * @param baseContext the base context
     */
    public void setBaseContext(String baseContext)
    {
        this.baseContext = baseContext;
    }

    /**
     * Returns the start type.
     *
     * @return the start type
     */
    public String getStartType()
    {
        return startType;
    }

    /**
     * Sets the start type.
     *
     * @param startType the start type
     */
    public void setStartType(String startType)
    {
        // A null start type is stored as "auto", so getStartType never returns null.
        if (startType == null)
            startType = "auto";
        this.startType = startType;
    }

    /**
     * Returns the application timestamp.
     *
     * @return the application timestamp
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns the application file.
     *
     * @return the application file
     */
    public File getSourceFile()
    {
        return sourceFile;
    }

    /**
     * Returns the application install directory.
     *
     * @return the application install directory
     */
    public File getInstallDir()
    {
        return installDir;
    }

    /**
     * Sets the application install directory.
     *
     * @param installDir the application install directory
     */
    public void setInstallDir(File installDir)
    {
        this.installDir = installDir;
    }

    /**
     * Returns the temp directory.
     *
     * @return the temp directory
     */
    public File getTempDir()
    {
        File tempDir;
        // Falls back to the process working directory when no install directory is set; either way
        // the result is its "tmpfiles" subdirectory.
        if (installDir != null)
            tempDir = installDir;
        else
            tempDir = new File(System.getProperty("user.dir"));
        return new File(tempDir, TEMP_DIR);
    }

    /**
     * Returns the resource <code>URL</code> of the specified resource name
     * of the J2EE application.
     *
     * @param name the resource name
     * @return the resource <code>URL</code>
     * @exception MalformedURLException break on errors to formulate a
     * proper <code>URL</code>
     */
    public URL getResource(String name) throws MalformedURLException
    {
        // A packed archive that has not been exploded is read through a jar URL; for example,
        // "META-INF/application.xml" resolves inside the archive, and an empty or null name
        // returns the archive URL itself.
        if (sourceFile.isFile() && explodeDir == null) {
            URL furl = FileUtil.getJarURL(sourceFile);
            if (name == null || name.length() == 0)
                return furl;
            else
                return new URL(furl, name);
        }
        // Otherwise the name is resolved on disk, under the explode directory when one exists or
        // else under the source directory, with '/' turned into the platform separator.
        File dir;
        if (explodeDir != null)
            dir = explodeDir;
        else
            dir = sourceFile;
        File file;
        if (name == null || name.length() == 0)
            file = dir;
        else {
            String path = name.replace('/', File.separatorChar);
            file = new File(dir, path);
        }
        return FileUtil.getFileURL(file);
    }

    /**
     * Returns the class loader used for the application.
     *
     * @return the class loader
     */
    public DynamicClassLoader getClassLoader()
    {
        return loader;
    }

    /**
     * Returns the deployment descriptor.
     *
     * @return the deployment descriptor
     */
    public String getDeploymentDescriptor()
    {
        return deploymentDescriptor;
    }

    /**
     * Returns the deployment configurator.
     *
     * @return the deployment configurator
     */
    public String getDeploymentConfigurator()
    {
        // The configurator is produced only while RUNNING and is cached until clear() runs. A write
        // failure caches the text "<error>".
        if (getState() != RUNNING)
            return null;
        if (deploymentConfigurator == null) {
            try {
                StringWriter sw = new StringWriter();
                XmlWriter out = new XmlWriter(sw);
                writeServerConfig(out);
                out.flush();
                deploymentConfigurator = sw.toString();
            } catch (IOException e) {
                deploymentConfigurator = "<error>";
            }
        }
        return deploymentConfigurator;
    }

    /**
     * Returns the J2EE server which contains this application.
     *
     * @return the J2EE server
     */
    public String getServer()
    {
        return J2EEServer.OBJECT_NAME.toString();
    }

    /**
     * Returns the list of J2EE modules deployed as part of this
     * J2EE application.
     *
     * @return the list of J2EE modules
     */
    public String[] getModules()
    {
        // Returns MBean object names, one for each module, in the same order as the module array.
        String[] name = new String[modules.length];
        for (int i = 0; i < name.length; i++)
            name[i] = modules[i].getObjectName();
        return name;
    }

    /**
     * Returns the list of J2EE modules deployed as part of this J2EE application.
     *
     * @return the list of J2EE modules
     */
    public J2EEModule[] getModuleList()
    {
        return modules;
    }

    /**
     * Returns the module of the specified uri in the application.
     *
     * @param uri the module uri
     * @return the module, or <code>null</code> if not found
     */
    public J2EEModule getModule(String uri)
    {
        // Compares with equals on the given uri, so uri must not be null; the single module of a
        // non-EAR application has the URI "".
        for (J2EEModule module : modules) {
            if (uri.equals(module.getURI()))
                return module;
        }
        return null;
    }

    /**
     * Returns the module with the specified source file.
     *
     * @param file the module source file
     * @return the module, or <code>null</code> if not found
     */
    public J2EEModule getModule(File file)
    {
        // Matches each module's source file by File.equals, which compares path names and does not
        // check whether they denote the same file.
        for (J2EEModule module : modules) {
            if (file.equals(module.getSourceFile()))
                return module;
        }
        return null;
    }

    /**
     * Returns the web module with the specified uri in the application.
     *
     * @param uri the web module uri
     * @return the web module, or <code>null</code> if not found
     */
    public WebModule getWebModule(String uri)
    {
        // Returns null both when no module has the URI and when that module is of a different
        // type.
        J2EEModule module = getModule(uri);
        if (module instanceof WebModule)
            return (WebModule)module;
        return null;
    }

    /**
     * Returns the EJB module with the specified uri in the application.
     *
     * @param uri the EJB module uri
     * @return the EJB module, or <code>null</code> if not found
     */
    public EJBModule getEJBModule(String uri)
    {
        J2EEModule module = getModule(uri);
        if (module instanceof EJBModule)
            return (EJBModule)module;
        return null;
    }

    /**
     * Returns the client module with the specified uri in the application.
     *
     * @param uri the client module uri
     * @return the client module, or <code>null</code> if not found
     */
    public AppClientModule getAppClientModule(String uri)
    {
        J2EEModule module = getModule(uri);
        if (module instanceof AppClientModule)
            return (AppClientModule)module;
        return null;
    }

    /**
     * Returns the resource adapter module with the specified uri.
     *
     * @param uri the resource adapter module uri
     * @return the resource adapter module, or <code>null</code> if not found
     */
    public ConnectorModule getConnectorModule(String uri)
    {
        J2EEModule module = getModule(uri);
        if (module instanceof ConnectorModule)
            return (ConnectorModule)module;
        return null;
    }

    /**
     * Returns the list of JavaMail resources in the application.
     *
     * @return the list of JavaMail resources
     */
    public JavaMailResource[] getMailResources()
    {
        // Returns a new array on each call, so changing it does not touch the stored resources.
        return mailResources.values().toArray(new JavaMailResource[mailResources.size()]);
    }

    /**
     * Returns the JavaMail resource of the specified JNDI name in the
     * application.
     *
     * @param jndiName the JNDI name
     * @return the JavaMail resource, or <code>null</code> if not found
     */
    public JavaMailResource getMailResource(String jndiName)
    {
        return mailResources.get(jndiName);
    }

    /**
     * Returns the entity manager factory with specified unit name.
     *
     * @param unitName the persistence unit name
     * @return the EntityManagerFactory
     * @exception PersistenceException break if the factory can not be found
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
            throws PersistenceException
    {
        // Needs a completed load() with no stop since, because stopApplication closes the
        // persistence loader and sets it to null.
        return persistenceLoader.getEntityManagerFactory(unitName);
    }

    /**
     * Returns the current application on this thread.
     *
     * @return the current application on this thread
     */
    public static J2EEApplication getCurrentApplication()
    {
        // Set only inside startService, between enter and leave, so it is non-null only on a
        // thread that is starting an application.
        return currentApp.get();
    }

    private void enter()
    {
        currentApp.set(this);
    }

    private void leave()
    {
        currentApp.set(null);
    }

    /**
     * Starts the J2EE application.
     */
    protected void startService() throws Exception
    {
        // The thread-local is set for the whole start, including load(), and leave() in the
        // finally block clears it even when the start fails.
        enter();
        try {
            DeploymentNotification notif = new DeploymentNotification(
                    "deploy.start", name, this);
            notif.setState(DeploymentNotification.RUNNING);
            // Listeners get a RUNNING notification first and then COMPLETED or FAILED for the same
            // notification object.
            sendNotification(notif);
            try {
                // Every start loads from the source again, since the previous stop ended with
                // clear(), which emptied the modules, roles and mail resources.
                load();
                startApplication();
                // The lifecycle manager starts only after every module and eager singleton is up.
                if(slcmanager !=null)
                {
                    slcmanager.start();
                }
                notif.setState(DeploymentNotification.COMPLETED);
                sendNotification(notif);
            } catch (Exception e) {
                // silence logging while cleaning up after a failed start
                Level level = log.getLevel();
                log.setLevel(Level.OFF);
                try {
                    stopApplication();
                } finally {
                    log.setLevel(level);
                }
                // FAILED is sent only after the cleanup, and the original exception is rethrown
                // unchanged.
                notif.setState(DeploymentNotification.FAILED);
                sendNotification(notif);
                throw e;
            }
        } finally {
            leave();
        }
    }

    /**
     * Stops the J2EE application.
     */
    protected void stopService() throws Exception
    {
        DeploymentNotification notif = new DeploymentNotification(
                "deploy.stop", name, this);
        notif.setState(DeploymentNotification.RUNNING);
        sendNotification(notif);
        try {
            // Runs in the reverse order of startService: the lifecycle manager shuts down before
            // any module stops.
            if(slcmanager !=null)
            {
               slcmanager.shutdown();            
            }
            stopApplication();
            notif.setState(DeploymentNotification.COMPLETED);
            sendNotification(notif);
        } catch (Exception e) {
            notif.setState(DeploymentNotification.FAILED);
            sendNotification(notif);
            throw e;
        }
    }

    /**
     * Undeploys the J2EE application.
     */
    public void undeploy() throws Exception
    {
        DeploymentNotification notif = new DeploymentNotification(
                "deploy.undeploy", name, this);
        notif.setState(DeploymentNotification.RUNNING);
        sendNotification(notif);
        try {
            // Only EJB and web modules are undeployed, EJB modules first; failures of single
            // modules are logged inside undeployModules and do not make the notification FAILED.
            undeployApplication();
            notif.setState(DeploymentNotification.COMPLETED);
            sendNotification(notif);
        } catch (Exception e) {
            notif.setState(DeploymentNotification.FAILED);
            sendNotification(notif);
            throw e;
        }
    }

    private void startApplication() throws Exception
    {
        // A fresh AppContext is made on every start, so nothing in it survives a restart.
        appContext = new AppContext();

        // Under the JACC API, passing true opens the configuration for this context with any
        // earlier policy statements removed, and commit() puts it in service.
        policyConfig = PolicyConfigurationFactory.
                getPolicyConfigurationFactory().
                getPolicyConfiguration(getName(), true);
        policyConfig.commit();

        // bind mail resources
        JavaMailResource[] resources = getMailResources();
        for (JavaMailResource resource : resources)
            bindMailResource(resource);

        // register mbean (before load for EJB)
        MBeanServer mbeanServer = getMBeanServer();
        // MBeans are registered before any module loads, so that a module can find its own
        // registration while it loads.
        if (mbeanServer != null) {
            for (J2EEModule module : modules) {
                try {
                    mbeanServer.registerMBean(module, null);
                    //设置WebService的Root模块信息
                    String dn = module.getDisplayName();
                    // The WAR module whose display name is exactly "public_html" is given to the
                    // web-service registry; if several have that name, the last one registered
                    // wins.
                    if(dn!=null && dn.compareTo("public_html")==0  && module.getModuleType() == ModuleType.WAR)
                    {
                        WebServiceEjbRegistry.getRegistry().setWebModule((WebModule)module);
                    }
                } catch (MBeanException e) {
                    // The three JMX wrapper exceptions are unwrapped, so startService sees the
                    // module's own exception or error.
                    throw e.getTargetException();
                } catch (RuntimeMBeanException e) {
                    throw e.getTargetException();
                } catch (RuntimeErrorException e) {
                    throw e.getTargetError();
                }
            }
        }

        // load and start modules
        loadModules(ModuleType.RAR);
        loadModules(ModuleType.EJB);
        startWeld();
        loadModules(ModuleType.WAR);
        startModules(ModuleType.EJB);
        initEagerSingleton();
    }

    /**
     * Starts Weld when a module or library jar of the application has a beans.xml, before the
     * web modules load, so that they find the bean manager.
     */
    private void startWeld() throws IOException
    {
        // Each non-client module is added with its own class loader, so that Weld can scan it for
        // a beans.xml.
        DeploymentImpl deployment = new DeploymentImpl(getName());
        // weldLoader changes at most once, to the first WAR module whose class loader differs from
        // the application loader; if there is no such module it stays the application loader.
        weldLoader = loader;
        for (J2EEModule module : modules) {
            // application clients run their beans in the client container
            if (module.getModuleType() == ModuleType.CAR)
                continue;
            deployment.addModule(module.getModuleFile(), module.getClassLoader());
            // the requests of the (first) web module run with its class loader as context loader
            if (module.getModuleType() == ModuleType.WAR && weldLoader == loader)
                weldLoader = module.getClassLoader();
            // Only session beans are passed to Weld as EJB descriptors; other bean kinds in the
            // module are left out.
            if (module.getModuleType() == ModuleType.EJB) {
                for (EJBModel model : ((EJBModule) module).getEjbList()) {
                    if (model.isSession())
                        deployment.addEjb(new EjbDescriptorImpl(model));
                }
            }
        }
        // Jars in the library directory are added with the application loader; a non-exploded
        // application adds none, and listFiles() returns null when the directory is missing.
        if (explodeDir != null) {
            File[] files = new File(explodeDir, libraryDirectory != null ? libraryDirectory : "lib").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jar"))
                        deployment.addModule(file, loader);
                }
            }
        }
        // With no beans.xml anywhere, weldBootstrap stays null and stopApplication skips the Weld
        // shutdown.
        if (!deployment.hasBeansXml())
            return;
        // The TCCL singleton provider keeps Weld's singletons per thread context class loader, so
        // each application gets its own container; it is installed once per JVM, guarded by the
        // static flag under the class lock.
        synchronized (J2EEApplication.class) {
            if (!weldPerLoader)
                SingletonProvider.initialize(new TCCLSingletonProvider());
            weldPerLoader = true;
        }
        // These services connect Weld to this application's servlet side and to the EJB container.
        deployment.getServices().add(ServletServices.class, new ServletServicesImpl(this));
        deployment.getServices().add(EjbServices.class, new EjbServicesImpl());
        weldDepolyment = deployment;
        weldBootstrap = new WeldBootstrap();
        // Weld finds its container through the context class loader, so that loader is switched to
        // weldLoader for the startup and restored in finally afterwards.
        ClassLoader caller = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(weldLoader);
        try {
            // The five steps follow the order that Weld's bootstrap API requires; any exception,
            // for example from validateBeans, goes to startService, which then runs
            // stopApplication.
            weldBootstrap.startContainer(Environments.SERVLET, deployment, new ConcurrentHashMapBeanStore());
            weldBootstrap.startInitialization();
            weldBootstrap.deployBeans();
            weldBootstrap.validateBeans();
            weldBootstrap.endInitialization();
        } finally {
            Thread.currentThread().setContextClassLoader(caller);
        }
    }

    private void stopApplication() throws Exception
    {
        // shut Weld down while the beans it calls are still there
        if (weldBootstrap != null) {
            // weldBootstrap is already assigned before startContainer runs, so a Weld start that
            // failed partway is still shut down here, under the same context loader it was started
            // with.
            ClassLoader caller = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(weldLoader);
            try {
                weldBootstrap.shutdown();
            } finally {
                Thread.currentThread().setContextClassLoader(caller);
            }
            // Clearing both fields lets a later start build a new Weld container, and makes a
            // second stop skip this block.
            weldBootstrap = null;
            weldDepolyment = null;
        }

        // stop and unload modules
        destroySingletonEJBs();
        // Singletons are destroyed newest first before the EJB modules stop, and then every
        // module, of any type, is unloaded.
        stopModules(ModuleType.EJB);
        unloadModules(null);

        // unregister mbeans
        MBeanServer mbeanServer = getMBeanServer();
        // Also runs after a failed start, when some modules may never have been registered; those
        // failures are only logged at debug level.
        if (mbeanServer != null) {
            for (J2EEModule module: modules) {
                try {
                    mbeanServer.unregisterMBean(module.objectName());
                } catch (Exception e) {
                    log.debug("Unregister J2EE module failed.", e);
                }
            }
        }

        // unbind mail resources
        JavaMailResource[] resources = getMailResources();
        for (JavaMailResource resource : resources)
            unbindMailResource(resource);

        // clear persistence loader
        if (persistenceLoader != null) {
            // Closing the persistence loader and setting it to null means getEntityManagerFactory
            // cannot be used until the next load().
            persistenceLoader.close();
            persistenceLoader = null;
        }

        // delete policy configuration
        if (policyConfig != null) {
            // Deleting the JACC configuration removes this context's policy; the next start
            // creates it again.
            policyConfig.delete();
            policyConfig = null;
        }

        // clear() empties the module array, so it has to come after every step above that loops
        // over modules.
        clear();

        // delete extend explode dir
        if (extendDir != null && extendDir.exists())
            FileUtil.removeDir(extendDir, false);

        // Both calls only ask the JVM to finalize and collect, so the class loader and modules
        // just dropped can be freed sooner.
        System.runFinalization();
        System.gc();
    }

    private void undeployApplication() throws Exception
    {
        // EJB modules are undeployed before web modules; connector and client modules are left
        // alone here.
        undeployModules(ModuleType.EJB);
        undeployModules(ModuleType.WAR);
    }

    /**
     * A null type selects every module; modules are handled in array order, which is the order of
     * application.xml or of the directory scan.
     */
    private void loadModules(ModuleType moduleType) throws DeploymentException
    {
        for (J2EEModule module : modules) {
            if (moduleType != null && module.getModuleType() != moduleType)
                continue;
            DeploymentNotification notif = new DeploymentNotification(
                    "deploy.start", name, this,
                    sm.get("NOTIF_LOAD_MODULE",
                    module.getModuleReadableName()));
            notif.setState(DeploymentNotification.RUNNING);
            sendNotification(notif);
            try {
                module.load();
            } catch (Exception e) {
                // The first failure ends the loop, so later modules of the type stay unloaded, and
                // startService's error handler then runs stopApplication.
                throw new DeploymentException(sm.get("LOAD_MODULE_FAILED",
                        module.getModuleReadableName()), e);
            }
        }
    }

    /**
     * Unlike loading, a failure here is logged and the loop goes on, so one bad module does not
     * keep the others loaded.
     */
    private void unloadModules(ModuleType moduleType)
    {
        for (J2EEModule module : modules) {
            if (moduleType != null && module.getModuleType() != moduleType)
                continue;
            DeploymentNotification notif = new DeploymentNotification(
                    "deploy.stop", name, this,
                    sm.get("NOTIF_UNLOAD_MODULE",
                    module.getModuleReadableName()));
            notif.setState(DeploymentNotification.RUNNING);
            sendNotification(notif);
            try {
                module.unload();
            } catch (Exception e) {
                log.error(sm.get("UNLOAD_MODULE_FAILED",
                        module.getModuleReadableName()), e);
            }
        }
    }

    /**
     * The first failing module stops the loop and is reported as a DeploymentException that names
     * the module.
     */
    private void startModules(ModuleType moduleType)
            throws DeploymentException
    {
        for (J2EEModule module : modules) {
            if (moduleType != null && module.getModuleType() != moduleType)
                continue;
            try {
                module.start();
            } catch (Exception e) {
                throw new DeploymentException(sm.get("START_MODULE_FAILED",
                        module.getModuleReadableName()), e);
            }
        }
    }

    /**
     * Errors are logged and skipped, so every matching module gets its stop call.
     */
    private void stopModules(ModuleType moduleType)
    {
        for (J2EEModule module : modules) {
            if (moduleType != null && module.getModuleType() != moduleType)
                continue;
            try {
                module.stop();
            } catch (Exception e) {
                log.error(sm.get("STOP_MODULE_FAILED",
                        module.getModuleReadableName()), e);
            }
        }
    }

    /**
     * Errors are logged and skipped, the same as in stopModules.
     */
    private void undeployModules(ModuleType moduleType)
    {
        for (J2EEModule module : modules) {
            if (moduleType != null && module.getModuleType() != moduleType)
                continue;
            try {
                module.undeploy();
            } catch (Exception e) {
                log.error(sm.get("UNDEPLOY_MODULE_FAILED",
                        module.getModuleReadableName()), e);
            }
        }
    }

    /**
     * Create initialized singleton EJBs on startup.
     */
    private void initEagerSingleton() throws Exception
    {
        // Web modules are searched as well as EJB modules, because both are handled through
        // EJBModelContainer here.
        for (J2EEModule module : modules) {
            if (module.getModuleType() != ModuleType.EJB &&
                module.getModuleType() != ModuleType.WAR)
                continue;
            for (EJBModel ejb : ((EJBModelContainer)module).getEjbList()) {
                // isSession() is checked first, so the SessionBeanModel cast only happens for
                // session beans; only singletons marked to initialize on startup are created.
                if (ejb.isSession() && ((SessionBeanModel)ejb).isSingleton() &&
                    ((SessionBeanModel)ejb).initOnStartup) {
                    SessionBeanModel model = (SessionBeanModel)ejb;
                    SingletonContainer container =
                            (SingletonContainer)model.getContainer();
                    // Each eager singleton is created inside its own invocation context.
                    EJBInvocation ejbInv = new EJBInvocation(container,
                            null, container.getComponent(null), null);
                    // outside the caller's transaction (appctl's call of the management EJB has one)
                    Transaction tx = container.getTransactionManager().suspend();
                    // The caller's transaction is suspended first, so the singleton is created
                    // outside it; a failure is logged and the loop goes on with the next bean.
                    try {
                        InvocationContext.enter(ejbInv);
                        container.createContext(ejbInv);
                    } catch (Exception e) {
                        log.error("Error initializing singleton session bean: " +
                                model.getName(), e);
                    } finally {
                        // The invocation context is left and the suspended transaction, if there
                        // was one, is resumed, whether creation succeeded or not.
                        InvocationContext.leave(null);
                        if (tx != null)
                            container.getTransactionManager().resume(tx);
                    }
                }
            }
        }
    }

    /**
     * Any failure is ignored: if the JNDI bind fails, for example because the name is already
     * bound, no MBean is registered for the resource and the start goes on.
     */
    private void bindMailResource(JavaMailResource resource)
    {
        try {
            new InitialContext().bind(resource.getJndiName(), resource);

            MBeanServer mbeanServer = getMBeanServer();
            if (mbeanServer != null)
                mbeanServer.registerMBean(resource, null);
        } catch (Exception e) {
        }
    }

    /**
     * Failures are ignored as in bindMailResource, so stopping goes on even if the resource was
     * never bound.
     */
    private void unbindMailResource(JavaMailResource resource)
    {
        try {
            new InitialContext().unbind(resource.getJndiName());

            MBeanServer mbeanServer = getMBeanServer();
            if (mbeanServer != null)
                mbeanServer.unregisterMBean(resource.objectName());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the security roles in the application.
     */
    public Role[] getSecurityRoles()
    {
        // Works on a copy, so securityRoles is not changed; for declared {admin} and mapped
        // {admin, ops}, the result holds the declared admin role and a new plain Role for ops.
        Map<String,Role> map = new HashMap<String,Role>(securityRoles);

        for (String name : roleMapper.getRoles()) {
            if (!map.containsKey(name))
                map.put(name, new Role(name));
        }

        return map.values().toArray(new Role[map.size()]);
    }

    /**
     * Returns the security role with the specified name, or <code>null</code>
     * if not supplied.
     *
     * @param name the security role name
     */
    public Role getSecurityRole(String name)
    {
        // Looks only at declared roles, so a role that exists only in the role mapper gives null
        // here, even though getSecurityRoles lists it.
        return securityRoles.get(name);
    }

    /**
     * Returns the role mapper.
     */
    public RoleMapper getRoleMapper()
    {
        return roleMapper;
    }

    /**
     * Returns the realm name for the application.
     */
    public String getRealmName()
    {
        return realmName;
    }

    public boolean isPwdTransEncrypted()
    {
        return isPwdTransEncrypted;
    }

    /**
     * Returns the policy configuration.
     *
     * @return the policy configuration, or null if not obtained
     */
    public PolicyConfiguration getPolicyConfiguration()
    {
        return policyConfig;
    }

    /**
     * Assigns the principals roles.
     *
     * @param roleName the role name
     * @param users the principal names
     * @param groups the group names
     */
    public void assignRole(String roleName, String[] users, String[] groups)
    {
        // Null arrays are skipped; the new mappings are added to any mappings the role already
        // has.
        if (users != null) {
            for (String user : users)
                roleMapper.addUserMapping(roleName, user);
        }

        if (groups != null) {
            for (String group : groups)
                roleMapper.addGroupMapping(roleName, group);
        }

        // The whole configuration is written to disk; if that fails it is only logged, so the
        // mapping stays in memory but is lost on the next load.
        try {
            saveConfig();
        } catch (IOException e) {
            log.error("Failed to save application config", e);
        }
    }

    /**
     * Unassigns the principal roles.
     *
     * @param roleName the role name
     */
    public void unassignRole(String roleName)
    {
        // Removes all users and groups of the role at once, then saves the same way as assignRole.
        roleMapper.removeMapping(roleName);

        try {
            saveConfig();
        } catch (IOException e) {
            log.error("Failed to save application config", e);
        }
    }

    /**
     * Returns the principal list that has the role name.
     *
     * @param roleName the role name
     * @return the principal list
     */
    public String[] getAssignedUsers(String roleName)
    {
        // Users are the mapped principals that are not java.security.acl.Group instances;
        // getAssignedGroups returns the others.
        List<String> assignedUsers = Utils.newList();
        for (Principal p : roleMapper.getMappedPrincipals(roleName)) {
            if (!(p instanceof java.security.acl.Group))
                assignedUsers.add(p.getName());
        }
        return assignedUsers.toArray(new String[assignedUsers.size()]);
    }

    /**
     * Returns the group list that has the role name.
     *
     * @param roleName the role name
     * @return the group list
     */
    public String[] getAssignedGroups(String roleName)
    {
        // Mirrors getAssignedUsers and keeps only the Group principals.
        List<String> assignedGroups = Utils.newList();
        for (Principal p : roleMapper.getMappedPrincipals(roleName)) {
            if (p instanceof java.security.acl.Group)
                assignedGroups.add(p.getName());
        }
        return assignedGroups.toArray(new String[assignedGroups.size()]);
    }

    /**
     * Loads from application file.
     */
    public void load() throws IOException, ScanException,
            InvalidModuleException
    {
        // The module type is taken from the source file itself, and it picks between the EAR path
        // and the single-module path.
        moduleType = ModuleType.getModuleType(sourceFile);

        // create class loader
        loader = createClassLoader();

        // The persistence loader is built on the new class loader, and the roots added below and
        // in addJars are where it finds persistence units.
        persistenceLoader = PersistenceUnitLoader.create(loader);

        if (moduleType == ModuleType.EAR)
            loadEAR();
        else  {
            J2EEModule module = null;

            // A standalone archive becomes one module with the empty URI "" and no alternate
            // descriptor.
            if (moduleType == ModuleType.EJB)
                module = new EJBModule(this, "", null);
            else if (moduleType == ModuleType.CAR)
                module = new AppClientModule(this, "", null);
            else if (moduleType == ModuleType.RAR)
                module = new ConnectorModule(this, "", null);
            else if (moduleType == ModuleType.WAR)
                module = new WebModule(this, "", null);
            else
                assert false;

            module.load(sourceFile, null);

            displayName = module.getDisplayName();
            description = module.getDescription();
            deploymentDescriptor = module.getDeploymentDescriptor();
            // For an EAR this timestamp is set in loadEAR, and only when the archive is exploded.
            timestamp = sourceFile.lastModified();

            modules = new J2EEModule[] { module };
        }

        // add persistence root
        File rootDir = explodeDir != null ? explodeDir : sourceFile;
        // EJB and client modules add their own location as a persistence root; for a standalone
        // module the URI is "", so the root is the source itself.
        for (J2EEModule module : modules) {
            if (module.getModuleType() == ModuleType.EJB || module.getModuleType() == ModuleType.CAR)
                persistenceLoader.addPersistenceUnitRoot(new File(rootDir, module.getURI()));
        }

        // load configure file
        loadConfig();

        // Runs after loadConfig, so each module's post-processing and reference resolution see the
        // deployment configuration that was just read.
        for (J2EEModule module : modules) {
            module.postReadDeployConfig();
            module.resolveExternalReferences();
        }

        // copy roles
        for (J2EEModule module : modules) {
            // Module roles are added only under names not yet present, so a role from
            // application.xml, or from an earlier module, keeps its own description.
            for (Role role : module.getSecurityRoles()) {
                if (!securityRoles.containsKey(role.getName()))
                    securityRoles.put(role.getName(), role);
            }
        }
    }

    private void loadEAR() throws IOException, ScanException, InvalidModuleException
    {
        // Only a packed archive with an install directory is exploded; an EAR directory, or an
        // archive without an install directory, is read where it lies.
        if (installDir != null && sourceFile.isFile()) {
            long time = sourceFile.lastModified();
            File dir = new File(installDir, EXPLODE_DIR);

            // Example: lastModified 255 gives "-ff", so the directory becomes "shop.ear-ff"; a
            // longer name is cut so that name plus suffix is 255 characters at most.
            String name = this.name;
            String hex = "-" + Long.toHexString(time);
            if (name.length() + hex.length() > MAX_PATH_LENGTH)
                name = name.substring(0, MAX_PATH_LENGTH - hex.length());

            File file = new File(dir, name + hex);

            // check if exists
            if (!file.exists()) {
                // An existing directory of this name is reused as it is, so an unchanged archive
                // is not extracted again, while a changed archive gets a new timestamp and so a
                // new directory.
                try {
                    file.mkdirs();
                    FileUtil.unpackJarFile(sourceFile, file);
                } catch (IOException e) {
                    throw new InvalidModuleException(
                            sm.get("INVALID_MODULE_FILE", sourceFile), e);
                }
            }

            explodeDir = file;
            timestamp = time;

            // Every other entry in the jarfiles directory, such as an extract of an older
            // timestamp, is removed, so only the current one is kept.
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i< files.length; i++) {
                    if (!files[i].equals(file))
                        FileUtil.removeFile(files[i]);
                }
            }
        }

        File rootDir = explodeDir != null ? explodeDir : sourceFile;
        // Resolved through getResource, so it comes from the explode directory when there is one
        // and from inside the archive otherwise.
        URL furl = getResource("META-INF/application.xml");

        List<J2EEModule> modlist = Utils.newList();

        if (FileUtil.exists(furl)) {
            // The raw text is kept for getDeploymentDescriptor, and the file is then opened a
            // second time to be parsed.
            Reader r = new InputStreamReader(furl.openStream());
            try {
                StringBuffer sb = new StringBuffer(1024);
                int ch;
                while ((ch = r.read()) != -1)
                    sb.append((char)ch);
                deploymentDescriptor = sb.toString();
            } finally {
                r.close();
            }

            XmlReader in = XmlReader.open(furl, XmlUtil.getDefaultResolver());
            try {
                in.takeStart("application");

                // The reader moves forward through the elements in document order, so the reads
                // below have to follow the element order of application.xml.
                applicationName = in.peekLeaf("application-name");

                // The description, display name and icons of the description group are stored on
                // the application itself.
                Descriptor desc = Descriptor.readDescriptionGroup(in);
                description = desc.getDescription();
                displayName = desc.getDisplayName();
                smallIcon = desc.getSmallIcon();
                largeIcon = desc.getLargeIcon();

                // Java EE 6: not used, modules load in the order given
                in.peekLeaf("initialize-in-order");

                // Each connector, ejb or java child holds the module URI as its text; any other
                // child tag makes the parse fail with a ScanException.
                while (in.atStart("module")) {
                    J2EEModule module;
                    in.takeStart();
                    if (in.atStart("connector")) {
                        String uri = in.takeLeaf("connector");
                        String altDD = in.peekLeaf("alt-dd");
                        module = new ConnectorModule(this, uri, altDD);
                    } else if (in.atStart("ejb")) {
                        String uri = in.takeLeaf("ejb");
                        String altDD = in.peekLeaf("alt-dd");
                        module = new EJBModule(this, uri, altDD);
                    } else if (in.atStart("java")) {
                        String uri = in.takeLeaf("java");
                        String altDD = in.peekLeaf("alt-dd");
                        module = new AppClientModule(this, uri, altDD);
                    } else if (in.atStart("web")) {
                        // A web entry nests web-uri and context-root, and the context root is set
                        // on the module right away.
                        in.takeStart("web");
                        String uri = in.takeLeaf("web-uri");
                        String context = in.takeLeaf("context-root");
                        in.takeEnd("web");
                        // alt-dd is read after the closing web tag, because it belongs to the
                        // module element and not to web.
                        String altDD = in.peekLeaf("alt-dd");
                        WebModule wm = new WebModule(this, uri, altDD);
                        wm.setContextRoot(context);
                        module = wm;
                    } else
                        throw new ScanException("Unexpected tag", in.getLocator());
                    in.takeEnd();
                    modlist.add(module);
                }

                // Roles declared here go into securityRoles before any module role, so these take
                // precedence.
                while (in.atStart("security-role")) {
                    in.takeStart();
                    String descr = Descriptor.readDescription(in);
                    String name = in.takeLeaf("role-name");
                    in.takeEnd();
                    Role role = new Role(name);
                    role.setDescription(descr);
                    securityRoles.put(name, role);
                }

                // The element's text is used when it is present, and "lib" otherwise.
                if (in.atStart("library-directory"))
                    libraryDirectory = in.peekLeaf("library-directory");
                else
                    libraryDirectory = "lib";

                // Java EE 6 environment entries and data sources of the application: not read
                while (in.atStart())
                    in.skipBranch();

                in.takeEnd("application");
            } finally {
                in.close();
            }
        } else {
            // Without application.xml, "lib" is set before the scan so that scanModules skips the
            // lib directory.
            libraryDirectory = "lib";
            scanModules(rootDir, "", modlist);
        }

        // The module array is published here, before any module loads its own file below.
        modules = modlist.toArray(new J2EEModule[modlist.size()]);

        addJars(rootDir);

        for (J2EEModule module : modlist) {
            String uri = module.getURI();
            String altDD = module.getAltDD();

            // URIs are resolved under the root directory; if nothing exists there and the URI is
            // absolute, it is used as a path of its own.
            String path = uri.replace('/', File.separatorChar);
            File file = new File(rootDir, path);
            if (!file.exists() && FileUtil.isAbsoluteURI(path))
                file = new File(path);
            URL furl_ = null;
            // An alternate descriptor is resolved inside the application, through getResource, and
            // not against the module.
            if (altDD != null && altDD.length() > 0)
                furl_ = getResource(altDD);
            module.load(file, furl_);
        }
    }

    public File getRootDir() {
        // Gives the same root that load and loadEAR use: the explode directory when there is one,
        // otherwise the source file.
        return explodeDir != null ? explodeDir : sourceFile;
    }

    private void scanModules(File dir, String prefix, List<J2EEModule> modlist)
    {
        // A directory that cannot be listed adds nothing; entries whose module type cannot be
        // determined are skipped silently.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String uri = prefix + file.getName();
            // Only an exact URI match is skipped; for example "sub/lib" does not equal "lib" and
            // is scanned like any other directory.
            if (uri.equals(libraryDirectory))
                continue;
            ModuleType type = null;
            try {
                type = ModuleType.getModuleType(file);
            } catch (InvalidModuleException e) {
                continue;
            }

            J2EEModule module = null;
            if (type == ModuleType.RAR)
                module = new ConnectorModule(this, uri, null);
            else if (type == ModuleType.EJB)
                module = new EJBModule(this, uri, null);
            else if (type == ModuleType.WAR)
                module = new WebModule(this, uri, null);
            else if ( type == ModuleType.CAR)
                module = new AppClientModule(this, uri, null);
            // A plain directory without META-INF is scanned recursively with its path as prefix,
            // so "web/app.war" gets that whole string as its URI.
            if (module != null)
                modlist.add(module);
            else if (file.isDirectory() &&
                    !(new File(file, "META-INF").isDirectory()))
                scanModules(file, uri + "/", modlist);
        }
    }

    private void addJars(File rootDir) throws IOException, ScanException
    {
        // The root itself and every top-level jar that is not a module go on both the class path
        // and the list of persistence roots.
        loader.addFile(rootDir);
        persistenceLoader.addPersistenceUnitRoot(rootDir);

        // add jars under the application dir
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (getModule(file) == null &&
                    file.getName().endsWith(".jar")) {
                    loader.addFile(file);
                    persistenceLoader.addPersistenceUnitRoot(file);
                }
            }
        }
        // add jars under the library dir
        String libDir = libraryDirectory != null ? libraryDirectory : "lib";
        // An empty library directory value turns the lib scan off; only files ending in ".jar" are
        // added.
        if (libDir.length() > 0) {
            File libFile = new File(rootDir, libDir);
            files = libFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].getName().endsWith(".jar"))
                        continue;
                    loader.addFile(files[i]);
                    persistenceLoader.addPersistenceUnitRoot(files[i]);
                }
            }
        }
    }

    /**
     * Creates the class loader used for the application.
     *
     * @return the new class loader
     */
    public DynamicClassLoader createClassLoader()
            throws ScanException, IOException
    {
        DynamicClassLoader loader;

        // A system application always uses the server class loader as parent and does not read the
        // configuration.
        if (isSysApp) {
            loader = new DynamicClassLoader(
                LauncherUtil.getServerClassLoader());
            return loader;
        }

        // By default the parent is the loader that loaded this class; the application config can
        // switch it to the server loader.
        loader = new DynamicClassLoader(J2EEApplication.class.getClassLoader());

        URL furl = getConfigURL();

        // Without a configuration file the default loader is kept.
        if (furl == null)
            return loader;

        XmlReader in = openReader(furl);
        try {
            in.takeStart("fensalor-application");
            // Only a classloader element directly after the root tag is checked, and only the
            // exact value "share" switches the parent.
            if (CLASSLOADER_SHARED_MODE.equals(in.peekLeaf("classloader"))) {
                loader = new DynamicClassLoader(
                        LauncherUtil.getServerClassLoader());
            }
        } finally {
            in.close();
        }
        return loader;
    }

    /**
     * Returns the configuration file URL.
     */
    private URL getConfigURL() throws IOException, ScanException
    {
        URL furl;
        // An explicit configPath is always turned into a file URL, without checking whether it is
        // a file or a directory.
        if (configPath != null && configPath.length() > 0) {
            furl = new File(configPath).toURL();
        } else {
            furl = getResource(CONFIG_URI);
        }
        // This block decides which configuration file wins. An explicit configPath is used first,
        // and otherwise the file packaged at META-INF/fensalor-application.xml. A copy under
        // installDir, which is where saveConfig writes, replaces the packaged one in two cases:
        // when the packaged URL is not a plain file, or when the copy is newer. Null is returned
        // when the chosen URL does not exist.
        if (installDir != null) {
            File file = new File(installDir, CONFIG_FILE);
            if (file.exists()) {
                // Example: a copy modified at time 200 replaces a packaged file modified at time
                // 100, while a copy with time 100 or older is ignored.
                if (furl.getProtocol().equals("file")) {
                    File bakFile = new File(furl.getFile());
                    if (file.lastModified() > bakFile.lastModified())
                        furl = FileUtil.getFileURL(file);
                } else {
                    furl = FileUtil.getFileURL(file);
                }
            }
        }
        // Returning null for a missing file is what makes loadConfig fall back to the per-module
        // configuration files.
        if (!FileUtil.exists(furl))
            return null;
        return furl;
    }

    private URL getLifeCycleURL()throws IOException, ScanException
    {
        URL furl;
        // Has the same precedence as getConfigURL, except that no explicit path can override the
        // packaged lifecycle file.
        furl = getResource(LIFECYCLE_URI);
        if (installDir != null) {
            File file = new File(installDir, LIFECYCLE_FILE);
            if (file.exists()) {
                if (furl.getProtocol().equals("file")) {
                    File bakFile = new File(furl.getFile());
                    if (file.lastModified() > bakFile.lastModified())
                        furl = FileUtil.getFileURL(file);
                } else {
                    furl = FileUtil.getFileURL(file);
                }
            }
        }
        if (!FileUtil.exists(furl))
            return null;
        return furl;
    }

    /**
     * Opens configuration file reader.
     */
    private XmlReader openReader(URL furl) throws IOException, ScanException
    {
        // A reader whose document does not match the check below is returned as it was opened.
        XmlReader in = XmlReader.open(furl, XmlUtil.getDefaultResolver());
        Doctype doctype = in.getDoctype();
        // A fensalor-application document with no doctype, or with one of the three older public
        // IDs listed, is rewritten in memory into the 4.0 layout before it is parsed. The system
        // ID is kept so that relative references still resolve against the original location.
        if (doctype == null ? "fensalor-application".equals(in.peekStart()) :
                "-//Fensalor//DTD Fensalor Application 2.0//EN".equals(doctype.getPublicID()) ||
                "-//Fensalor//DTD Fensalor Application 1.2//EN".equals(doctype.getPublicID()) ||
                "-//Fensalor//DTD Fensalor Application 1.0//EN".equals(doctype.getPublicID())) {

            Reader r;
            try {
                // The original reader is closed in finally even if the conversion fails; the
                // converted document is held entirely in memory.
                r = convertConfig(in);
            } finally {
                in.close();
            }

            // The input source gets the original URL as system ID, so relative references resolve
            // the same way as before.
            InputSource is = new InputSource(r);
            is.setSystemId(furl.toString());

            in = XmlReader.open(is, XmlUtil.getDefaultResolver());
        }
        return in;
    }

    /**
     * Loads configuration file.
     */
    private void loadConfig() throws IOException, ScanException
    {
        // The lifecycle manager gets the application loader, and it is created only when a
        // lifecycle file was found.
        URL lifePath = getLifeCycleURL();
        if(lifePath != null)
        {
            slcmanager = new ServerLifeCycleManager(lifePath, loader);
        }

        // When there is no application-level configuration, each module reads its own
        // configuration file if one exists. WAR modules also read WEB-INF/fensalor-ejb-jar.xml.
        URL furl = getConfigURL();
        if (furl == null) {
            // load the module config files
            for (J2EEModule module : modules) {
                URL url = module.getModuleConfig();
                if (url != null && FileUtil.exists(url))
                    module.readModuleConfig(openReader(url));

                // for war file,  read fensalor-ejb-jar.xml
                if (module instanceof WebModule) {
                    WebModule wm = (WebModule)module;
                    URL ejbConfig = wm.getResource("WEB-INF/fensalor-ejb-jar.xml");
                    if (FileUtil.exists(ejbConfig))
                        wm.readModuleConfig(openReader(ejbConfig));
                }
            }
            return;
        }

        // From here on the reader has to find the elements in the order module, mail-session, then
        // the role mapping section.
        XmlReader in = openReader(furl);
        try {
            in.takeStart("fensalor-application");

            // Unused
            in.peekLeaf("classloader");

            // EAR module elements are matched by their uri attribute; the application config does
            // not have to list every module.
            if (moduleType == ModuleType.EAR) {
                while (in.atStart("module")) {
                    in.takeStart("module");
                    String uri = in.takeAttribute("uri");
                    J2EEModule module = getModule(uri);
                    // An unknown URI is logged as a warning, and its children are skipped so that
                    // the read can go on with the next element.
                    if (module == null) {
                        log.warning(sm.get("MODULE_NOT_FOUND", uri, path));
                        while (in.atStart())
                            in.skipBranch();
                    } else {
                        // A module that has its own configuration file reads that file, and the
                        // matching section of the application config is skipped.
                        URL config = module.getModuleConfig();
                        if (config != null && FileUtil.exists(config)) {
                            module.readModuleConfig(openReader(config));
                            while (in.atStart())
                                in.skipBranch();
                        } else
                            module.readConfig(in);
                    }

                    in.takeEnd("module");
                }
            } else {
                // A standalone application has exactly one module, and its module element in the
                // application config may be left out.
                assert (modules.length == 1);
                URL config = modules[0].getModuleConfig();
                if (config != null && FileUtil.exists(config)) {
                    modules[0].readModuleConfig(openReader(config));
                    // The section is skipped here because the module's own file has already been
                    // read.
                    if (in.atStart("module")) {
                        in.takeStart("module");
                        in.skipBranch();
                        in.takeEnd("module");
                    }
                } else if (in.atStart("module")) {
                    // The module reads its configuration directly from the shared reader, between
                    // the module tags.
                    in.takeStart("module");
                    modules[0].readConfig(in);
                    in.takeEnd("module");
                }
            }

            // Mail sessions have to come before the role mapping elements, since the reader only
            // moves forward.
            readMailResources(in);

            readRoleMapper(in);

            in.takeEnd("fensalor-application");
        } finally {
            in.close();
        }
    }

    private void readMailResources(XmlReader in)
        throws IOException, ScanException
    {
        // The description is read and dropped; each property element gives a name and a value
        // attribute, and these become the session's properties.
        while (in.atStart("mail-session")) {
            in.takeStart("mail-session");

            @SuppressWarnings("unused")
            String description = in.peekLeaf("description");

            String jndiName = in.takeLeaf("jndi-name");
            Properties props = new Properties();

            while (in.atStart("property")) {
                in.takeStart();
                String name = in.takeAttribute("name");
                String value = in.takeAttribute("value");
                props.put(name, value);
                in.takeEnd();
            }

            // The resource is stored under its JNDI name, so a later mail-session with the same
            // name replaces the earlier one.
            mailResources.put(jndiName, new JavaMailResource(jndiName, props));

            in.takeEnd("mail-session");
        }
    }

    private void readRoleMapper(XmlReader in) throws IOException, ScanException
    {
        // Only "false", in any letter case, turns transport encryption off; any other value, or no
        // element at all, keeps the current setting.
        realmName = in.peekLeaf("realm-name");
        String attr = in.peekLeaf("password-encrypt-transport");
        if (attr != null && attr.equalsIgnoreCase("false"))
            isPwdTransEncrypted = false;

        // The role's principal and group children may come in any mix, and the loop stops at the
        // first child that is neither.
        while (in.atStart("security-role")) {
            in.takeStart("security-role");
            String roleName = in.takeLeaf("role-name");
            while (in.atStart()) {
                if (in.atStart("principal")) {
                    String name = in.takeLeaf("principal");
                    roleMapper.addUserMapping(roleName, name);
                } else if (in.atStart("group")) {
                    String name = in.takeLeaf("group");
                    roleMapper.addGroupMapping(roleName, name);
                } else
                    break;
            }
            in.takeEnd("security-role");
        }
    }

    private Reader convertConfig(XmlReader in) throws IOException, ScanException
    {
        CharArrayWriter cw = new CharArrayWriter();
        XmlWriter out = new XmlWriter(cw);

        // Writes the 4.0 doctype, so the output passes the doctype check in openReader when it is
        // read again.
        out.writeDocType("fensalor-application",
                "-//Fensalor//DTD Fensalor Application 4.0//EN",
                "http://dtd.vendor.example/dtds/app-config_4_0.dtd");
        out.writeln();

        in.takeStart("fensalor-application");
        out.writeStartTag("fensalor-application");

        @SuppressWarnings("unused")
        String smallIcon, largeIcon, displayName, description;
        // Icons, display name and description are read and not copied, so they are missing from
        // the converted document.
        smallIcon = in.peekLeaf("small-icon");
        largeIcon = in.peekLeaf("large-icon");
        displayName = in.peekLeaf("display-name");
        description = in.peekLeaf("description");

        // Turns <module><ejb><ejb-uri>x</ejb-uri>...</ejb></module> into <module
        // uri="x"><ejb>...</ejb></module>; a module that already has a uri attribute keeps it.
        while (in.atStart("module")) {
            in. takeStart("module");
            // a module of the 4.0 layout already has its uri attribute
            String uri = in.peekAttribute("uri");

            // The URI element is named after the child tag plus "-uri", e.g. "web-uri" for a web
            // child.
            String tag = in.takeStart();
            if (uri == null)
                uri = in.takeLeaf(tag + "-uri");
            // alt-dd is read and dropped, so the converted module has no alternate descriptor.
            String altDD = in.peekLeaf("alt-dd");

            out.writeStartTag("module");
            out.writeAttribute("uri", uri);
            out.writeStartTag(tag);

            // All remaining children of the module are copied unchanged.
            while (in.atStart())
                copyBranch(in, out);

            in.takeEnd(tag);
            in.takeEnd("module");
            out.writeEndTag(tag);
            out.writeEndTag("module");
        }

        // Elements after the modules, such as mail sessions and roles, are copied unchanged.
        while (in.atStart())
            copyBranch(in, out);

        in.takeEnd("fensalor-application");
        out.writeEndTag("fensalor-application");

        out.flush();

        // The converted document is kept in memory and returned as a reader, so no temporary file
        // is needed.
        return new CharArrayReader(cw.toCharArray());
    }

    private void copyBranch(XmlReader in, XmlWriter out)
        throws IOException, ScanException
    {
        // Copies one element, with its attributes, its text runs and its nested elements,
        // recursively and in document order.
        assert (in.atStart());
        String tag = in.takeStart();
        out.writeStartTag(tag);

        if (in.atAttributes()) {
            Attributes attrs = in.takeAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
                out.writeAttribute(attrs.getName(i), attrs.getValue(i));
        }

        while (true) {
            if (in.atChars(2))
                out.writeText(in.takeChars(2));
            else if (in.atStart())
                copyBranch(in, out);
            else
                break;
        }

        in.takeEnd(tag);
        out.writeEndTag(tag);
    }

    private void saveConfig() throws IOException
    {
        // Without an install directory nothing is saved; open() always sets one.
        if (installDir == null)
            return;

        // The temp file sits next to the config file in META-INF, with .tmp in place of .xml.
        File tmpFile = new File(installDir, TEMP_CONFIG_FILE);
        File cfgFile = new File(installDir, CONFIG_FILE);

        // Creates the META-INF directory under the install directory if it does not exist yet.
        cfgFile.getParentFile().mkdirs();

        XmlWriter out = null;
        try {
            out = new XmlWriter(new OutputStreamWriter(
                    new FileOutputStream(tmpFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            writeServerConfig(out);
            out.close();
        } catch (IOException e) {
            // If the writer could not be created, no temp file was opened and nothing is deleted.
            if (out != null) {
                out.close();
                tmpFile.delete();
            }
            throw e;
        }

        // The config file is replaced only after the whole document has been written, so a failed
        // write leaves the previous file in place.
        Files.move(tmpFile.toPath(), cfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void writeServerXml(XmlWriter out) throws IOException
    {
        // The server view lists every module; writeClientXml lists only application client
        // modules.
        writeXml(out, false);
    }

    public void writeClientXml(XmlWriter out) throws IOException
    {
        writeXml(out, true);
    }
    
    private void writeXml(XmlWriter out, boolean isclient)
        throws IOException
    {
        // Writes a standard application.xml in the 1.3 layout, with an icon element only when at
        // least one icon is set.
        out.writeDocType("application",
                "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN",
                "http://java.sun.com/dtd/application_1_3.dtd");
        out.writeln();

        out.writeStartTag("application");

        if (smallIcon != null || largeIcon != null) {
            out.writeStartTag("icon");
            if (smallIcon != null)
                out.writeTaggedText("small-icon", smallIcon);
            if (largeIcon != null)
                out.writeTaggedText("large-icon", largeIcon);
            out.writeEndTag("icon");
        }
        if (displayName != null)
            out.writeTaggedText("display-name", displayName);
        if (description != null)
            out.writeTaggedText("description", description);

        // Each module kind writes its URI under the tag that loadEAR reads, and web modules also
        // write their context root.
        for (J2EEModule module : modules) {
            if (!isclient &&
                    module instanceof ConnectorModule) {
                out.writeStartTag("module");
                out.writeTaggedText("connector", module.getURI());
                if (module.getAltDD() != null)
                    out.writeTaggedText("alt-dd", module.getAltDD());
                out.writeEndTag("module");
            } else if (!isclient &&
                    module instanceof EJBModule) {
                out.writeStartTag("module");
                out.writeTaggedText("ejb", module.getURI());
                if (module.getAltDD() != null)
                    out.writeTaggedText("alt-dd", module.getAltDD());
                out.writeEndTag("module");
            } else if (!isclient &&
                    module instanceof WebModule) {
                out.writeStartTag("module");
                out.writeStartTag("web");
                out.writeTaggedText("web-uri", module.getURI());
                out.writeTaggedText("context-root", 
                        ((WebModule)module).getContextRoot());
                out.writeEndTag("web");
                if (module.getAltDD() != null)
                    out.writeTaggedText("alt-dd", module.getAltDD());
                out.writeEndTag("module");
            } else if (module instanceof AppClientModule) {
                out.writeStartTag("module");
                out.writeTaggedText("java", module.getURI());
                if (module.getAltDD() != null)
                    out.writeTaggedText("alt-dd", module.getAltDD());
                out.writeEndTag("module");
            }
        }
        out.writeEndTag("application");
    }

    public void writeServerConfig(XmlWriter out) throws IOException
    {
        // Writes the 4.0 layout with uri attributes that loadConfig reads directly; this output is
        // used both by saveConfig and by getDeploymentConfigurator.
        out.writeDocType("fensalor-application",
                "-//Fensalor//DTD Fensalor Application 4.0//EN",
                "http://dtd.vendor.example/dtds/app-config_4_0.dtd");
        out.writeln();

        out.writeStartTag("fensalor-application");
        for (J2EEModule module : modules) {
            out.writeStartTag("module");
            out.writeAttribute("uri", module.getURI());
            module.writeConfig(out);
            out.writeEndTag("module");
        }
        writeMailResources(out);
        writeRoleMapper(out);
        out.writeEndTag("fensalor-application");
    }

    public void writeClientConfig(XmlWriter out) throws IOException
    {
        // Like writeServerConfig, but only client modules and mail sessions are written, without
        // role mappings.
        out.writeDocType("fensalor-application",
                "-//Fensalor//DTD Fensalor Application 4.0//EN",
                "http://dtd.vendor.example/dtds/app-config_4_0.dtd");
        out.writeln();

        out.writeStartTag("fensalor-application");
        for (J2EEModule module : modules) {
            if (module instanceof AppClientModule) {
                out.writeStartTag("module");
                out.writeAttribute("uri", module.getURI());
                module.writeConfig(out);
                out.writeEndTag("module");
            }
        }
        writeMailResources(out);
        out.writeEndTag("fensalor-application");
    }

    private void writeMailResources(XmlWriter out)
        throws IOException
    {
        // Property order follows the key enumeration of Properties, so it is not fixed from one
        // run to the next.
        for (JavaMailResource resource : getMailResources()) {
            out.writeStartTag("mail-session");
            out.writeTaggedText("jndi-name", resource.getJndiName());

            Properties props = resource.getMailProperties();
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = props.getProperty(name);
                out.writeStartTag("property");
                out.writeAttribute("name", name);
                out.writeAttribute("value", value);
                out.writeEndTag("property");
            }
            out.writeEndTag("mail-session");
        }
    }

    private void writeRoleMapper(XmlWriter out) throws IOException
    {
        // Writes the same security-role layout that readRoleMapper reads, using principal for
        // users and group for Group principals.
        for (String roleName : roleMapper.getRoles()) {
            out.writeStartTag("security-role");
            out.writeTaggedText("role-name", roleName);
            for (Principal p : roleMapper.getMappedPrincipals(roleName)) {
                if (p instanceof java.security.acl.Group)
                    out.writeTaggedText("group", p.getName());
                else
                    out.writeTaggedText("principal", p.getName());
            }
            out.writeEndTag("security-role");
        }
    }
    
    public void clear()
    {
        // Name, paths, install and explode directories, host rules, start type and load order are
        // kept, so the next load() can rebuild from the same source.
        smallIcon = null;
        largeIcon = null;
        displayName = null;
        description = null;
        loader = null;
        modules = new J2EEModule[0];
        mailResources.clear();
        securityRoles.clear();
        roleMapper.clear();
        deploymentDescriptor = null;
        deploymentConfigurator = null;
    }

    public File getExplodeDir()
    {
        return explodeDir;
    }

    public boolean isSysApp()
    {
        return isSysApp;
    }

    public void setSysApp(boolean isSysApp)
    {
        // Takes effect at the next createClassLoader, which load() calls.
        this.isSysApp = isSysApp;
    }

    public File getExtendDir()
    {
        return extendDir;
    }

    public void setExtendDir(File extendDir)
    {
        // stopApplication deletes this directory, if it exists, on every stop.
        this.extendDir = extendDir;
    }

    public void setGlobalSession(String value)
    {
        // Only "true", in any letter case, gives true; null and any other text give false.
        isGlobalSession = Boolean.parseBoolean(value);
    }

    public boolean isGlobalSession()
    {
        return isGlobalSession;
    }

    public void setLoadOn(String value)
    {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so null also gives
            // the default 50.
            loadOn = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            loadOn = 50;
        }
    }

    private int getLoadOnInt()
    {
        return loadOn;
    }

    public String getLoadOn()
    {
        // 50 is reported as null, e.g. after setLoadOn("abc").
        return loadOn == 50 ? null : Integer.toString(loadOn);
    }

    public AppContext getAppContext()
    {
        // Null before the first start; startApplication replaces it on every start.
        return appContext;
    }

    public static Comparator<? super J2EEApplication> getComparator()
    {
        // The comparator is built on the first call and cached in the static field.
        if (comparator != null)
            return comparator;

        comparator = new Comparator<J2EEApplication>() {
            public int compare(J2EEApplication app1, J2EEApplication app2) {
                int load1 = app1.getLoadOnInt();
                int load2 = app2.getLoadOnInt();
                // Compares instead of subtracting, so extreme values still order right; loadOn 10
                // against 50 gives -1, so lower values sort first.
                return load1 < load2 ? -1 : load1 == load2 ? 0 : 1;
            }
        };

        return comparator;
    }

    public synchronized void addInitializedSingleton(SingletonContainer s)
    {
        // The list is created on first use.
        if (singletonInitReverseOrder == null)
            singletonInitReverseOrder = Utils.newList();

        // Inserting at the front keeps the newest first: with A added before B, the list is [B,
        // A].
        singletonInitReverseOrder.add(0, s);
    }

    private synchronized void destroySingletonEJBs()
    {
        // Destroys the containers in reverse order of addition and then empties the list, so a
        // second call does nothing.
        if (singletonInitReverseOrder == null)
            return;

        for (SingletonContainer s : singletonInitReverseOrder)
            s.destroyContext();
        singletonInitReverseOrder.clear();
    }

    /**
     * The application being started on the current thread.
     */
    private static final ThreadLocal<J2EEApplication> currentApp =
            new ThreadLocal<J2EEApplication>();

    /**
     * Maximum length of an explode directory name, counting the timestamp suffix.
     */
    private static final int MAX_PATH_LENGTH = 255;

    /**
     * J2EE application explode directory.
     */
    private static final String EXPLODE_DIR = "jarfiles";

    /**
     * J2EE application temp directory.
     */
    private static final String TEMP_DIR = "tmpfiles";

    /**
     * J2EE application configuration file URI.
     */
    private static final String CONFIG_URI =
            "META-INF/fensalor-application.xml";

    /**
     * J2EE application configuration file.
     */
    private static final String CONFIG_FILE =
            CONFIG_URI.replace('/', File.separatorChar);

    /**
     * The lifecycle file is looked up in the application, or as a newer copy under the install
     * directory.
     */
    private static final String LIFECYCLE_URI = "META-INF/fensalor-lifecycle.xml";

    private static final String LIFECYCLE_FILE =
            LIFECYCLE_URI.replace('/', File.separatorChar);


    /**
     * J2EE application temp configuration file.
     */
    private static final String TEMP_CONFIG_FILE =
            CONFIG_URI.replace('/', File.separatorChar)
                      .replace(".xml", ".tmp");

}
