/*
 * Keeps the server's deployed applications in two ordered maps, user and system, guarded by a
 * private lock, and mirrors the user applications that were not auto-deployed into the
 * config/server.xml list file. Each deploy form first resolves or uploads the module into a file,
 * then hands it to deployApplication. That method creates, registers and starts the application,
 * rolls everything back on failure, and saves the list when the application is persistent. Removal
 * runs the other way: drop from the maps, stop, undeploy, unregister, delete work and upload
 * files, save. Starting the service reads the list, starts applications in comparator order and
 * launches the AutoDeployer thread, which calls back into deploy(File) and undeploy(File).
 */
package com.fensalor.deploy.runtime;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.FileUtil;
import com.fensalor.util.RemoteBuffer;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The deployer service. It keeps the deployed applications (user and system ones), reads and
 * writes their list in config/server.xml, deploys and undeploys applications given as a path, a
 * RemoteBuffer or bytes, runs the AutoDeployer over the watched directories, and sends the
 * DeploymentNotifications of its applications again under its own name.
 * <p>
 * The callers pass the deploy parameters by position: name, module file, configuration file
 * (the fensalor-application.xml to use), virtual host, base context and start type; any further
 * parameters are not used.
 */
public class J2EEDeployer extends Service implements J2EEDeployerMBean
{
    public static final String SERVICE_NAME = "J2EEDeployer";
    /**
     * Used as the source of every notification this deployer sends, including the relayed copies.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /** The application list, relative to the server root. */
    private static final String CONFIG_FILE = "config/server.xml";
    /**
     * Each save writes here, and the finished file is then renamed onto the list file, so a write
     * that fails part way leaves the old list in place.
     */
    private static final String TEMP_CONFIG_FILE = "config/server.tmp";

    /** Where the applications keep their work files, relative to the server root. */
    private static final String INSTALL_ROOT = "store/applications";

    private static StringManager sm = StringManager.getManager();

    /**
     * These settings are read only by startService, so a change takes effect at the next start of
     * the service.
     */
    private boolean enableAutoDeployment = true;
    private int scanInterval = 5000;
    private String watchedDirectories = "deploy";
    /**
     * Resolved through Config.getFile at each use; every uploaded application gets its own
     * subdirectory named after it.
     */
    private String uploadDirectory = "applications";

    /** User applications by name, in the order of the list file. */
    private Map<String,J2EEApplication> userApps = new LinkedHashMap<String,J2EEApplication>();
    /** System applications by name. */
    private Map<String,J2EEApplication> systemApps = new LinkedHashMap<String,J2EEApplication>();
    /** Names of the applications that the AutoDeployer deployed (not kept in the list file). */
    private List<String> autoApps = Utils.newList();

    /**
     * Guards the application maps and the list file. Not the service's own monitor: the
     * AutoDeployer thread deploys through this object while the service stops it.
     */
    private final Object lock = new Object();

    /** Whether the list file was read (the system applications are known). */
    private boolean loaded;

    /**
     * Set only while the service runs with auto deployment enabled; stopService stops it and
     * clears it.
     */
    private AutoDeployer autoDeployer;
    /**
     * A single shared listener instance, so unregister removes exactly the listener that register
     * added to each application.
     */
    private NotificationListener relay = new NotificationRelay();

    public J2EEDeployer()
    {
        super(SERVICE_NAME);
    }

    /**
     * Ignores the proposed name, so the service always registers under OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName on)
    {
        return OBJECT_NAME;
    }

    // ------------------------------------------------------------ attributes

    public boolean getEnableAutoDeployment()
    {
        return enableAutoDeployment;
    }

    public void setEnableAutoDeployment(boolean enable)
    {
        this.enableAutoDeployment = enable;
    }

    public int getScanInterval()
    {
        return scanInterval;
    }

    public void setScanInterval(int interval)
    {
        this.scanInterval = interval;
    }

    public String getWatchedDirectories()
    {
        return watchedDirectories;
    }

    public void setWatchedDirectories(String directoryList)
    {
        this.watchedDirectories = directoryList;
    }

    public String getUploadDirectory()
    {
        return uploadDirectory;
    }

    public void setUploadDirectory(String uploadDirectory)
    {
        this.uploadDirectory = uploadDirectory;
    }

    // ------------------------------------------------------------ service

    protected void startService() throws Exception
    {
        // Fills both maps from the list file before anything starts; a missing file leaves no
        // applications.
        loadConfig();

        // System and user applications are sorted together by one comparator, not system ones
        // first.
        List<J2EEApplication> apps = Utils.newList();
        apps.addAll(systemApps.values());
        apps.addAll(userApps.values());
        // Collections.sort is stable, so applications of the same loadOn start in list order.
        Collections.sort(apps, J2EEApplication.getComparator());
        // Every application is initialized and registered before any of them starts.
        for (J2EEApplication app : apps) {
            initApplication(app);
            register(app);
        }
        // Only start type "auto" starts here; a failing start is logged and the remaining
        // applications still start.
        for (J2EEApplication app : apps) {
            if (!"auto".equals(app.getStartType()))
                continue;
            try {
                app.start();
            } catch (Exception e) {
                log.error(sm.get("START_APPLICATION_FAILED", app.getName()), e);
            }
        }

        // The scanner runs as a daemon thread, so it does not keep the JVM alive; it deploys
        // through this object, which is why the maps use a separate lock.
        if (enableAutoDeployment) {
            autoDeployer = new AutoDeployer(this, scanInterval);
            Thread t = new Thread(autoDeployer, "AutoDeployer");
            t.setDaemon(true);
            t.start();
        }
    }

    protected void stopService() throws Exception
    {
        // The scanner is stopped first so it cannot deploy or undeploy while the maps are being
        // emptied.
        if (autoDeployer != null) {
            autoDeployer.stop();
            autoDeployer = null;
        }

        // The maps are copied and cleared under the lock in reverse start order, and the
        // applications are stopped outside it, so a slow stop does not hold the lock.
        List<J2EEApplication> apps = Utils.newList();
        synchronized (lock) {
            apps.addAll(systemApps.values());
            apps.addAll(userApps.values());
            Collections.sort(apps, J2EEApplication.getComparator());
            Collections.reverse(apps);
            userApps.clear();
            systemApps.clear();
            autoApps.clear();
        }
        // The applications are only stopped and unregistered here: not undeployed, their files
        // kept, and the list file not rewritten.
        for (J2EEApplication app : apps) {
            app.stop();
            unregister(app);
        }
    }

    // ------------------------------------------------------------ applications

    /**
     * Returns the user application of the given name, or null.
     */
    public J2EEApplication getApplication(String name)
    {
        synchronized (lock) {
            return userApps.get(name);
        }
    }

    /**
     * Returns the system application of the given name, or null.
     */
    public J2EEApplication getSystemApplication(String name)
    {
        synchronized (lock) {
            return systemApps.get(name);
        }
    }

    /**
     * Returns the user application deployed from the given file, or null.
     */
    public J2EEApplication getApplication(File file)
    {
        // A linear scan comparing absolute files; only user applications are searched, and an
        // application without a source file never matches.
        synchronized (lock) {
            File f = file.getAbsoluteFile();
            for (J2EEApplication app : userApps.values()) {
                File src = app.getSourceFile();
                if (src != null && f.equals(src.getAbsoluteFile()))
                    return app;
            }
            return null;
        }
    }

    public Iterable<J2EEApplication> getUserApplications()
    {
        synchronized (lock) {
            // Returns a copy, so callers can iterate without holding the lock while deploys change
            // the map.
            return new ArrayList<J2EEApplication>(userApps.values());
        }
    }

    /**
     * Returns the user applications of the list file (read by loadConfig).
     */
    public List<J2EEApplication> getUserApps()
    {
        synchronized (lock) {
            List<J2EEApplication> list = Utils.newList();
            // Leaves out the auto-deployed applications, matching what saveConfig writes.
            for (J2EEApplication app : userApps.values()) {
                if (!autoApps.contains(app.getName()))
                    list.add(app);
            }
            return list;
        }
    }

    /**
     * Replaces the user applications that saveConfig writes.
     */
    public void setUserApps(List<J2EEApplication> apps)
    {
        // Clearing autoApps makes every given application persistent. Nothing is started, stopped
        // or registered, and null empties the user applications.
        synchronized (lock) {
            userApps.clear();
            autoApps.clear();
            if (apps != null) {
                for (J2EEApplication app : apps)
                    userApps.put(app.getName(), app);
            }
        }
    }

    // ------------------------------------------------------------ list file

    /**
     * Reads config/server.xml: one application element per user application and one
     * system-application element per system application. A missing file is an empty list.
     */
    public void loadConfig() throws IOException, ScanException
    {
        // userApps is emptied here and readConfig empties systemApps, so a reload replaces both
        // instead of merging; loaded then lets saveConfig skip its own read.
        synchronized (lock) {
            userApps.clear();
            autoApps.clear();
            readConfig(userApps);
            loaded = true;
        }
    }

    /**
     * Reads the list file: the system applications, and the user applications into the given
     * map (null to skip them).
     */
    private void readConfig(Map<String,J2EEApplication> users) throws IOException, ScanException
    {
        // Cleared even when the file is missing, so the system map always matches the file.
        systemApps.clear();
        File file = Config.getFile(CONFIG_FILE);
        if (!file.exists())
            return;

        XmlReader in = XmlReader.open(file, XmlUtil.getDefaultResolver());
        try {
            in.takeStart("server");
            // Child elements are taken until the next token is not a start tag. Any tag other than
            // the two kinds aborts the read with a ScanException, leaving the maps partly filled.
            while (in.atStart()) {
                String tag = in.takeStart();
                boolean sys;
                if (tag.equals("application"))
                    sys = false;
                else if (tag.equals("system-application"))
                    sys = true;
                else
                    throw new ScanException(sm.get("UNEXPECTED_ELEMENT", tag), in.getLocator());
                // The end tag is taken before the application is stored; a later entry with the
                // same name replaces the earlier one but keeps its position in the LinkedHashMap.
                J2EEApplication app = readApplication(in);
                in.takeEnd(tag);
                app.setSysApp(sys);
                // When saveConfig passes null for users, user entries are still read and checked
                // but not kept.
                if (sys)
                    systemApps.put(app.getName(), app);
                else if (users != null)
                    users.put(app.getName(), app);
            }
            in.takeEnd("server");
        } finally {
            in.close();
        }
    }

    private J2EEApplication readApplication(XmlReader in) throws IOException, ScanException
    {
        // Every child element is read as a leaf keyed by its tag; unknown tags are stored but
        // ignored, and a repeated tag keeps its last value.
        Map<String,String> values = Utils.newMap();
        while (in.atStart()) {
            String tag = in.peekStart();
            values.put(tag, in.takeLeaf(tag));
        }
        String name = values.get("name");
        String path = values.get("path");
        // Only name and path are required; every other setting may be null.
        if (name == null || path == null)
            throw new ScanException(sm.get("APPLICATION_NAME_PATH_REQUIRED"), in.getLocator());
        J2EEApplication app = new J2EEApplication(name, path, values.get("config-path"));
        app.setVirtualHost(values.get("virtual-host"));
        app.setBaseContext(values.get("base-context"));
        app.setStartType(values.get("start-type"));
        app.setLoadOn(values.get("load-on"));
        app.setGlobalSession(values.get("global-session"));
        app.setAllowHosts(values.get("allow-hosts"));
        app.setDenyHosts(values.get("deny-hosts"));
        return app;
    }

    /**
     * Writes config/server.xml (the applications that the AutoDeployer deployed are not written).
     * The file is written aside first and then moved over the old one.
     */
    public void saveConfig() throws IOException
    {
        synchronized (lock) {
            // The domain tools set the user applications without a load: the system applications
            // of the file are kept.
            if (!loaded) {
                try {
                    // Reads only the system applications from the file so they are written back;
                    // the user applications in memory are kept, and a ScanException is reported as
                    // an IOException.
                    readConfig(null);
                } catch (ScanException e) {
                    throw new IOException(e.getMessage(), e);
                }
                loaded = true;
            }

            File cfgFile = Config.getFile(CONFIG_FILE);
            File tmpFile = Config.getFile(TEMP_CONFIG_FILE);
            // Creates the config directory on the first save.
            cfgFile.getParentFile().mkdirs();

            XmlWriter out = null;
            try {
                // Written as UTF-8, the encoding the XML declaration names.
                out = new XmlWriter(new OutputStreamWriter(
                        new FileOutputStream(tmpFile), "UTF-8"));
                out.writeXmlDeclaration("UTF-8");
                out.writeDocType("server", XmlUtil.SERVER_PUBLIC_ID, XmlUtil.SERVER_SYSTEM_ID);
                out.writeln();
                out.writeStartTag("server");
                // System applications are written first, then the user applications in map order,
                // leaving out the names in autoApps.
                for (J2EEApplication app : systemApps.values())
                    writeApplication(out, "system-application", app);
                for (J2EEApplication app : userApps.values()) {
                    if (!autoApps.contains(app.getName()))
                        writeApplication(out, "application", app);
                }
                out.writeEndTag("server");
                out.close();
            } catch (IOException e) {
                if (out != null) {
                    out.close();
                    tmpFile.delete();
                }
                throw e;
            }

            // The old file is deleted before the rename because File.renameTo may fail when the
            // target exists, depending on the platform; a failed rename is reported as an
            // IOException.
            cfgFile.delete();
            if (!tmpFile.renameTo(cfgFile))
                throw new IOException(sm.get("SAVE_CONFIG_FAILED", cfgFile));
        }
    }

    private void writeApplication(XmlWriter out, String tag, J2EEApplication app)
            throws IOException
    {
        out.writeStartTag(tag);
        out.writeTaggedText("name", app.getName());
        out.writeTaggedText("path", app.getPath());
        writeOptional(out, "config-path", app.getConfigPath());
        // The virtual host and its aliases go into one comma-separated value built by joinHosts.
        writeOptional(out, "virtual-host", joinHosts(app));
        writeOptional(out, "base-context", app.getBaseContext());
        writeOptional(out, "start-type", app.getStartType());
        writeOptional(out, "load-on", app.getLoadOn());
        // global-session is written only when true, so false and unset read back the same way.
        if (app.isGlobalSession())
            out.writeTaggedText("global-session", "true");
        writeOptional(out, "allow-hosts", app.getAllowHosts());
        writeOptional(out, "deny-hosts", app.getDenyHosts());
        out.writeEndTag(tag);
    }

    private static void writeOptional(XmlWriter out, String tag, String value)
            throws IOException
    {
        // Null and empty values are both left out.
        if (value != null && value.length() > 0)
            out.writeTaggedText(tag, value);
    }

    // ------------------------------------------------------------ deploy

    /**
     * Deploys a file of a watched directory (AutoDeployer). The application is named after the
     * file; a file deployed already is deployed again.
     */
    public void deploy(File file) throws Exception
    {
        // The absolute path becomes the stored path; because the application is not persisted,
        // that path never reaches the list file.
        deploy(file, file.getAbsolutePath());
    }

    /**
     * Deploys a file of a watched directory; path is its path relative to the server root.
     */
    public void deploy(File file, String path) throws Exception
    {
        // The file name, extension included, is the application name, so a later auto deploy of
        // the same file name replaces the earlier one.
        String name = file.getName();
        J2EEApplication old;
        synchronized (lock) {
            old = userApps.get(name);
            // A name held by a persistent user application is refused instead of being replaced.
            if (old != null && !autoApps.contains(name))
                throw new DeploymentException(sm.get("APPLICATION_EXISTS", name));
        }
        if (old != null)
            removeApplication(old, false);
        // persist false records the name in autoApps, start type "auto" starts the application at
        // once, and uploaded false keeps the watched file if a failed deploy cleans up.
        deployApplication(name, path, null, null, null, "auto", false, false);
    }

    /**
     * Undeploys the application deployed from the given file (AutoDeployer).
     */
    public void undeploy(File file) throws Exception
    {
        J2EEApplication app = getApplication(file);
        if (app != null)
            removeApplication(app, false);
    }

    public ObjectName deploy(String name, String path, String configPath, String virtualHost,
            String baseContext) throws DeploymentException, IOException, InvalidModuleException
    {
        // A null start type means the application is registered but not started.
        return deploy(name, path, configPath, virtualHost, baseContext, null, null, null, null,
                null);
    }

    public ObjectName deploy(String name, String path, String configPath, String virtualHost,
            String baseContext, String startType, Integer unused1, Boolean unused2,
            String unused3, String unused4)
            throws DeploymentException, IOException, InvalidModuleException
    {
        // The name is rejected before any file is copied.
        checkName(name);
        File file = Config.getFile(path);
        if (!file.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", path));
        // uploaded is set only when the module was copied, so a failed deploy deletes the copy but
        // never the caller's original file.
        String appPath = relativePath(file);
        boolean uploaded = (appPath == null);
        if (uploaded) {
            // A file outside the server root is copied into the upload directory.
            File dir = uploadDir(name);
            // A directory module keeps its own name inside the upload directory.
            File dest = new File(dir, file.getName());
            if (file.isDirectory())
                FileUtil.copyDir(file, dest);
            else
                FileUtil.copyFile(file, dest);
            // Falls back to the absolute path when the upload directory lies outside the server
            // root.
            appPath = relativePath(dest);
            if (appPath == null)
                appPath = dest.getAbsolutePath();
        }
        return deployApplication(name, appPath, configPath, virtualHost, baseContext,
                startType, true, uploaded);
    }

    public ObjectName deploy(String name, RemoteBuffer file, String configPath,
            String virtualHost, String baseContext)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException
    {
        checkName(name);
        // The file name comes from the buffer; the config path is used as the caller gave it.
        File dest = upload(name, file.getName(), file);
        return deployApplication(name, uploadPath(dest), configPath, virtualHost, baseContext,
                null, true, true);
    }

    public ObjectName deploy(String name, RemoteBuffer file, RemoteBuffer config,
            String virtualHost, String baseContext, String startType)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException
    {
        checkName(name);
        File dest = upload(name, file.getName(), file);
        String configPath = null;
        // An uploaded configuration is stored beside the module and passed on by its absolute
        // path.
        if (config != null)
            configPath = upload(name, config.getName(), config).getAbsolutePath();
        return deployApplication(name, uploadPath(dest), configPath, virtualHost, baseContext,
                startType, true, true);
    }

    public ObjectName deploy(String name, byte[] module, String configPath,
            String virtualHost, String baseContext)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException
    {
        // Unlike the other forms, an existing user application of this name is removed first,
        // upload included, so these forms act as a redeploy.
        replaceExisting(name);
        File dest = upload(name, module);
        return deployApplication(name, uploadPath(dest), configPath, virtualHost, baseContext,
                null, true, true);
    }

    public ObjectName deploy(String name, byte[] module, byte[] config, String virtualHost,
            String baseContext, String startType, Integer unused1, Boolean unused2,
            String unused3, String unused4)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException
    {
        replaceExisting(name);
        File dest = upload(name, module);
        String configPath = null;
        if (config != null) {
            // The configuration bytes are saved in the upload directory under the EAR
            // module-config name with its META-INF/ prefix removed, whatever the module's own
            // type.
            File cfg = new File(uploadDir(name), ModuleType.EAR.getModuleConfig()
                    .substring("META-INF/".length()));
            writeFile(cfg, config);
            configPath = cfg.getAbsolutePath();
        }
        return deployApplication(name, uploadPath(dest), configPath, virtualHost, baseContext,
                startType, true, true);
    }

    /**
     * Deploys the application again from its file (or from the given path), keeping its
     * settings where no new one is given. Returns false if there is no such application.
     */
    public Boolean reDeploy(String name, String path, String configPath, String virtualHost,
            Integer unused1, Boolean unused2, String unused3, String unused4)
            throws DeploymentException, IOException
    {
        // Only user applications can be redeployed; a system application answers false, just like
        // an unknown name.
        J2EEApplication old = getApplication(name);
        if (old == null)
            return Boolean.FALSE;

        // The REDEPLOY notification spans the remove and deploy steps; deployApplication still
        // sends its own DISTRIBUTE notifications in between.
        DeploymentNotification notif = new DeploymentNotification(
                DeploymentNotification.REDEPLOY, name, OBJECT_NAME,
                sm.get("NOTIF_REDEPLOY", name));
        notif.setState(DeploymentNotification.RUNNING);
        sendNotification(notif);

        // Each null argument keeps the old value, while the base context and start type always
        // come from the old application.
        String newPath = (path != null) ? path : old.getPath();
        String newConfig = (configPath != null) ? configPath : old.getConfigPath();
        String vhost = (virtualHost != null) ? virtualHost : joinHosts(old);
        boolean auto;
        // The application keeps its kind: an auto-deployed one is deployed again with persist
        // false, a listed one with persist true.
        synchronized (lock) {
            auto = autoApps.contains(name);
        }
        try {
            // keepFiles true keeps an uploaded module so newPath can still point at it, and
            // uploaded false means a failed deploy does not delete it either.
            removeApplication(old, true);
            // Passing old as like carries over load-on, global session and the allowed and denied
            // hosts.
            deployApplication(name, newPath, newConfig, vhost, old.getBaseContext(),
                    old.getStartType(), !auto, false, old);
        } catch (DeploymentException e) {
            notif.setState(DeploymentNotification.FAILED);
            sendNotification(notif);
            throw e;
        } catch (InvalidModuleException e) {
            notif.setState(DeploymentNotification.FAILED);
            sendNotification(notif);
            // InvalidModuleException is wrapped because this method declares only
            // DeploymentException and IOException.
            throw new DeploymentException(e.getMessage(), e);
        }
        notif.setState(DeploymentNotification.COMPLETED);
        sendNotification(notif);
        return Boolean.TRUE;
    }

    public void undeploy(String name) throws DeploymentException, IOException
    {
        // Only user applications are looked up; unlike undeploy(File), an unknown name is an error
        // here.
        J2EEApplication app = getApplication(name);
        if (app == null)
            throw new DeploymentException(sm.get("APPLICATION_NOT_FOUND", name));
        removeApplication(app, false);
    }

    /**
     * Returns the settings of the application deployed from the given path.
     */
    public Properties fetchAppDeployConfig(String path) throws DeploymentException
    {
        // The path goes through Config.getFile and is matched against each user application's
        // source file.
        J2EEApplication app = getApplication(Config.getFile(path));
        if (app == null)
            throw new DeploymentException(sm.get("APPLICATION_NOT_FOUND", path));
        Properties props = new Properties();
        props.setProperty("name", app.getName());
        props.setProperty("path", app.getPath());
        setOptional(props, "config-path", app.getConfigPath());
        setOptional(props, "virtual-host", joinHosts(app));
        setOptional(props, "base-context", app.getBaseContext());
        setOptional(props, "start-type", app.getStartType());
        setOptional(props, "load-on", app.getLoadOn());
        // global-session is always present as true or false; the other optional keys are left out
        // only when null, so empty values are kept here, unlike in writeApplication.
        props.setProperty("global-session", String.valueOf(app.isGlobalSession()));
        setOptional(props, "allow-hosts", app.getAllowHosts());
        setOptional(props, "deny-hosts", app.getDenyHosts());
        return props;
    }

    private static void setOptional(Properties props, String key, String value)
    {
        if (value != null)
            props.setProperty(key, value);
    }

    private static String joinHosts(J2EEApplication app)
    {
        // Without a virtual host the aliases are dropped too; e.g. host a with aliases b and c
        // gives "a,b,c".
        String vhost = app.getVirtualHost();
        if (vhost == null)
            return null;
        StringBuilder sb = new StringBuilder(vhost);
        String[] aliases = app.getVirtualHostAlias();
        if (aliases != null) {
            for (String alias : aliases)
                sb.append(',').append(alias);
        }
        return sb.toString();
    }

    /**
     * For the byte forms: the JSR-88 manager redeploys by deploying under the name in use, so an
     * application of that name is removed first.
     */
    private void replaceExisting(String name) throws DeploymentException, IOException
    {
        // The removal happens before checkName, so a rejected name still loses its old
        // application; checkName then still refuses an empty name or the name of a system
        // application.
        J2EEApplication old = getApplication(name);
        if (old != null)
            removeApplication(old, false);
        checkName(name);
    }

    /**
     * Refuses a name that is empty or in use, before anything is written for it.
     */
    private void checkName(String name) throws DeploymentException
    {
        synchronized (lock) {
            if (name == null || name.length() == 0)
                throw new DeploymentException(sm.get("APPLICATION_NAME_REQUIRED"));
            if (userApps.containsKey(name) || systemApps.containsKey(name))
                throw new DeploymentException(sm.get("APPLICATION_EXISTS", name));
        }
    }

    /**
     * Creates, registers and (for start type "auto") starts an application. If it does not
     * start, it is removed again and the failure is thrown.
     */
    private ObjectName deployApplication(String name, String path, String configPath,
            String virtualHost, String baseContext, String startType, boolean persist,
            boolean uploaded) throws DeploymentException, IOException, InvalidModuleException
    {
        return deployApplication(name, path, configPath, virtualHost, baseContext, startType,
                persist, uploaded, null);
    }

    /**
     * As above; a redeployed application keeps the other settings of the one it replaces (like).
     */
    private ObjectName deployApplication(String name, String path, String configPath,
            String virtualHost, String baseContext, String startType, boolean persist,
            boolean uploaded, J2EEApplication like)
            throws DeploymentException, IOException, InvalidModuleException
    {
        // Checked again here because the AutoDeployer path reaches this method without checkName.
        if (name == null || name.length() == 0)
            throw new DeploymentException(sm.get("APPLICATION_NAME_REQUIRED"));

        // One notification object reports the whole deploy; its state moves from RUNNING to either
        // COMPLETED or FAILED.
        DeploymentNotification notif = new DeploymentNotification(
                DeploymentNotification.DISTRIBUTE, name, OBJECT_NAME);
        notif.setState(DeploymentNotification.RUNNING);
        sendNotification(notif);

        J2EEApplication app;
        // The name check, the source-file check and the insertion into userApps happen in one hold
        // of the lock, so two deploys of the same name cannot both pass.
        synchronized (lock) {
            if (userApps.containsKey(name) || systemApps.containsKey(name)) {
                notif.setState(DeploymentNotification.FAILED);
                sendNotification(notif);
                throw new DeploymentException(sm.get("APPLICATION_EXISTS", name));
            }
            app = new J2EEApplication(name, path, configPath);
            // A missing module fails before anything is registered or recorded.
            if (!app.getSourceFile().exists()) {
                notif.setState(DeploymentNotification.FAILED);
                sendNotification(notif);
                throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", path));
            }
            app.setVirtualHost(virtualHost);
            app.setBaseContext(baseContext);
            app.setStartType(startType);
            // Only a redeploy passes like; a fresh deploy does not set load-on, global session or
            // the host lists here.
            if (like != null) {
                app.setLoadOn(like.getLoadOn());
                app.setGlobalSession(String.valueOf(like.isGlobalSession()));
                app.setAllowHosts(like.getAllowHosts());
                app.setDenyHosts(like.getDenyHosts());
            }
            initApplication(app);
            // The application is recorded before it starts, so a deploy of the same name running
            // at the same time already fails the check above.
            userApps.put(name, app);
            if (!persist)
                autoApps.add(name);
        }

        // register logs its own MBean-server failures, so whatever reaches this catch comes from
        // addNotificationListener or from start.
        try {
            register(app);
            if ("auto".equals(app.getStartType()))
                app.start();
        } catch (Exception e) {
            // The rollback mirrors the setup: forget the name, drop the MBean, delete the install
            // and extend directories, and delete the copied module when this call made it.
            synchronized (lock) {
                userApps.remove(name);
                autoApps.remove(name);
            }
            unregister(app);
            removeWorkFiles(app);
            if (uploaded)
                removeUpload(app);
            notif.setState(DeploymentNotification.FAILED);
            sendNotification(notif);
            // The message carries the deepest cause's message, not that of the outermost wrapper.
            throw new DeploymentException(sm.get("DEPLOY_FAILED", name, rootMessage(e)), e);
        }

        // Saved only after success; auto-deployed applications are never written to the file.
        if (persist)
            saveConfig();

        notif.setState(DeploymentNotification.COMPLETED);
        sendNotification(notif);
        return app.objectName();
    }

    /**
     * Stops, undeploys and unregisters an application and removes its work files; an uploaded
     * copy is removed too unless keepFiles is set.
     */
    private void removeApplication(J2EEApplication app, boolean keepFiles)
            throws DeploymentException, IOException
    {
        boolean persisted;
        synchronized (lock) {
            // List.remove reports whether the name was present, so persisted is true for listed
            // applications and false for auto-deployed ones. The name is freed in the maps before
            // the application shuts down.
            persisted = !autoApps.remove(app.getName());
            userApps.remove(app.getName());
        }
        app.stop();
        try {
            // An undeploy failure is logged and removal goes on, so the application leaves the
            // deployer either way.
            app.undeploy();
        } catch (Exception e) {
            log.warning(sm.get("UNDEPLOY_FAILED", app.getName()), e);
        }
        unregister(app);
        removeWorkFiles(app);

        if (!keepFiles)
            removeUpload(app);

        // Rewrites the list so it no longer names the application.
        if (persisted)
            saveConfig();
    }

    /**
     * Removes the upload directory of an application (UploadDirectory/name), if its file is
     * there.
     */
    private void removeUpload(J2EEApplication app)
    {
        // The parent directory is deleted only when it is exactly UploadDirectory/<application
        // name>; e.g. applications/shop/shop.ear of application shop goes with its directory,
        // while a module deployed in place elsewhere is left alone.
        File upload = Config.getFile(uploadDirectory).getAbsoluteFile();
        File dir = app.getSourceFile().getAbsoluteFile().getParentFile();
        if (dir != null && upload.equals(dir.getParentFile()) &&
                dir.getName().equals(app.getName()))
            FileUtil.removeDir(dir);
    }

    private void initApplication(J2EEApplication app)
    {
        String name = app.getName();
        // Work files go to store/applications/<name>, with .extends inside it; removeWorkFiles
        // deletes both.
        app.setInstallDir(new File(Config.getFile(INSTALL_ROOT), name));
        app.setExtendDir(new File(app.getInstallDir(), ".extends"));
        // The default application name (java:app) is the name without a module extension.
        String appName = name;
        // dot > 0 keeps a name whose only dot comes first, and the extension test ignores case;
        // e.g. Shop.EAR gives Shop, while shop.zip stays shop.zip.
        int dot = appName.lastIndexOf('.');
        if (dot > 0) {
            String ext = appName.substring(dot).toLowerCase();
            if (ext.equals(".ear") || ext.equals(".war") || ext.equals(".jar") ||
                    ext.equals(".rar"))
                appName = appName.substring(0, dot);
        }
        app.setDefaultApplicationName(appName);
    }

    private void removeWorkFiles(J2EEApplication app)
    {
        // Each directory is checked on its own, since it may never have been set or may already be
        // gone.
        if (app.getInstallDir() != null && app.getInstallDir().exists())
            FileUtil.removeDir(app.getInstallDir());
        if (app.getExtendDir() != null && app.getExtendDir().exists())
            FileUtil.removeDir(app.getExtendDir());
    }

    private void register(J2EEApplication app)
    {
        // The listener is added before MBean registration, and also when there is no MBean server,
        // so notifications are relayed in both cases.
        app.addNotificationListener(relay, null, null);
        MBeanServer server = getMBeanServer();
        if (server == null)
            return;
        try {
            // With a null ObjectName the MBean server asks the application itself for its name
            // during registration.
            server.registerMBean(app, null);
        } catch (Exception e) {
            log.error(sm.get("REGISTER_APPLICATION_FAILED", app.getName()), e);
        }
    }

    private void unregister(J2EEApplication app)
    {
        try {
            // Removing a listener that was never added throws; that is ignored, so unregister can
            // run after a partial register.
            app.removeNotificationListener(relay);
        } catch (Exception e) {
            // not added
        }
        MBeanServer server = getMBeanServer();
        ObjectName on = app.objectName();
        // MBean removal is skipped when there is no server or the application never got an object
        // name.
        if (server == null || on == null)
            return;
        try {
            server.unregisterMBean(on);
        } catch (Exception e) {
            log.debug("Unregister application failed.", e);
        }
    }

    private static String rootMessage(Throwable e)
    {
        Throwable t = e;
        // Walks to the deepest cause, stopping at a cause that points to itself; a root without a
        // message falls back to its toString.
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    // ------------------------------------------------------------ uploads

    /**
     * The directory of an uploaded application: UploadDirectory/name.
     */
    private File uploadDir(String name) throws IOException
    {
        // Names holding a path separator, and the names "." and "..", are refused so the name
        // cannot step out of the upload directory; e.g. ../x is refused.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 ||
                name.indexOf('\\') >= 0 || name.equals("..") || name.equals("."))
            throw new IOException(sm.get("INVALID_APPLICATION_NAME", name));
        File dir = new File(Config.getFile(uploadDirectory), name);
        // An existing directory is reused, and files from earlier uploads stay in it.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException(sm.get("CREATE_DIR_FAILED", dir));
        return dir;
    }

    private File upload(String name, String fileName, RemoteBuffer buffer) throws IOException
    {
        // Only the last path component of the sent name is used, so a name like a/b.ear is stored
        // as b.ear.
        fileName = new File(fileName).getName();
        File dest = new File(uploadDir(name), fileName);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] data;
            // Reads up to 64 KiB per call until the buffer returns null; the stream is closed even
            // when a read fails, leaving a partial file behind.
            while ((data = buffer.read(65536)) != null)
                out.write(data);
        } finally {
            out.close();
        }
        return dest;
    }

    /**
     * Writes uploaded bytes; the file gets the extension of its module type.
     */
    private File upload(String name, byte[] module) throws IOException, InvalidModuleException
    {
        File dir = uploadDir(name);
        // The bytes are written under a temporary name first, because the module type, and with it
        // the final extension, is known only after the file is inspected.
        File temp = new File(dir, name + ".tmp");
        writeFile(temp, module);
        ModuleType type;
        try {
            type = ModuleType.getExactModuleType(temp);
        } catch (InvalidModuleException e) {
            // An unrecognised module removes the temporary file and the directory; the directory
            // delete succeeds only when nothing else is left in it.
            temp.delete();
            dir.delete();
            throw e;
        }
        String fileName = name;
        // The extension is added unless the lower-cased name already ends with it, so it is not
        // doubled.
        if (!fileName.toLowerCase().endsWith(type.getModuleExtension()))
            fileName = fileName + type.getModuleExtension();
        File dest = new File(dir, fileName);
        // Any file of that name left from an earlier upload is deleted so the rename can take its
        // place.
        dest.delete();
        if (!temp.renameTo(dest))
            throw new IOException(sm.get("CREATE_FILE_FAILED", dest));
        return dest;
    }

    private static void writeFile(File file, byte[] data) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private String uploadPath(File file)
    {
        String path = relativePath(file);
        // Falls back to the absolute path for files outside the server root.
        return path != null ? path : file.getAbsolutePath();
    }

    /**
     * The path of a file relative to the server root, or null if it lies outside.
     */
    private static String relativePath(File file)
    {
        String f = FileUtil.normalize(file.getAbsolutePath());
        String root = FileUtil.normalize(Config.getServerRoot().getAbsolutePath());
        // The trailing slash keeps a sibling that shares the prefix from matching: with root
        // /srv/app, /srv/app2/x.ear counts as outside, while /srv/app/x.ear gives x.ear.
        if (!root.endsWith("/"))
            root = root + "/";
        if (!f.startsWith(root))
            return null;
        return f.substring(root.length());
    }

    // ------------------------------------------------------------ notifications

    /**
     * Sends the deployment notifications of the applications again under the deployer's name,
     * where appctl and the JSR-88 tools listen.
     */
    private class NotificationRelay implements NotificationListener
    {
        public void handleNotification(Notification n, Object handback)
        {
            // Other kinds of notification from the applications are not relayed.
            if (!(n instanceof DeploymentNotification))
                return;
            DeploymentNotification dn = (DeploymentNotification)n;
            // The copy keeps the type, application name, message and state but names the deployer
            // as its source, so listeners need only subscribe to OBJECT_NAME.
            DeploymentNotification copy = new DeploymentNotification(dn.getType(),
                    dn.getApplicationName(), OBJECT_NAME, dn.getMessage());
            copy.setState(dn.getState());
            sendNotification(copy);
        }
    }
}
