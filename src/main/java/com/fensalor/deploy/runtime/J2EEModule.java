/*
 * Base class for one module of a deployed application. It holds the module's file, base URL,
 * descriptor text and message destinations, and resolves paths through its owning J2EEApplication.
 * Loading runs through load(File, URL): the file is validated, baseURL is set, and then either the
 * descriptor is read and handed to the subclass's readXml, or discoverModule runs when no
 * descriptor exists and annotations are supported. Subclasses supply the module type, class loader
 * and XML reading and writing. This class adds manifest Class-Path loading into a
 * DynamicClassLoader and resolution of cross-module links for Resolveable objects.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.security.Role;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.management.ObjectName;
import javax.persistence.PersistenceException;

abstract public class J2EEModule extends J2EEManagedObject
    implements J2EEModuleMBean {

    public static final String EAR_DD = "META-INF/application.xml";
    public static final String EJB_DD = "META-INF/ejb-jar.xml";
    public static final String CAR_DD = "META-INF/application-client.xml";
    public static final String RAR_DD = "META-INF/ra.xml";

    public static final String WAR_DD = "WEB-INF/web.xml";

    /**
     * Owning application. Most path, name and server lookups dereference it, so it must be set
     * before those methods are called.
     */
    protected J2EEApplication app;
    /**
     * Module path inside the application, separated by '/'. When null or empty, getTempDir and
     * getExtendDir return the application's own directories.
     */
    protected String uri;
    protected String altdd;
    protected String moduleName;
    protected String displayName;
    protected String description;
    protected File moduleFile;
    /**
     * Base that getResource resolves relative paths against; it is set in load(File, URL), so
     * getResource and getModuleConfig rely on load having run.
     */
    protected URL baseURL;
    protected String deploymentDescriptor;
    /**
     * Cached result of getDeploymentConfigurator, built on the first call.
     */
    protected String deploymentConfigurator;

    private ModuleContext moduleContext = new ModuleContext();
    /**
     * Replaced by a longer copy on each add, so an array obtained earlier from
     * getMessageDestinations keeps its old contents.
     */
    protected MessageDestination[] messageDestinations = new MessageDestination[0];

    static StringManager sm = StringManager.getManager();
    
    public J2EEModule() {
    }

    protected J2EEModule(J2EEApplication app, String uri, String altdd) {
        this.app = app;
        this.uri = uri;
        this.altdd = altdd;
    }

    public String getName() {
        return uri;
    }

    public File getModuleFile() {
        return moduleFile;
    }
    
    public abstract ModuleType getModuleType();

    public ObjectName getParent() {
        return app.objectName();
    }

    public J2EEApplication getApplication() {
        return app;
    }

    public String getURI() {
        return uri;
    }
    
    /**
     * 获取模块可读名称
     */
    public String getModuleReadableName(){
        // Falls back to the name of the directory above the temp dir. With an empty uri,
        // getTempDir returns the application's temp dir, so this is that directory's parent name.
        String name = this.getURI();
        if(name == null || name.length() == 0){
            name = this.getTempDir().getParentFile().getName();
        }
        return name;
    }

    public String getAltDD() {
        return altdd;
    }

    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    public File getSourceFile() {
        return moduleFile;
    }

    public File getTempDir() {
        File dir = app.getTempDir();
        if (uri != null && uri.length() != 0) {
            // Example: uri "web/shop.war" becomes the child path web/shop.war under the
            // application's temp dir, with '/' swapped for the platform separator.
            return new File(dir, uri.replace('/', File.separatorChar));
        }
        return dir;
    }

    public File getExtendDir() {
        File dir = app.getExtendDir();
        if (uri != null && uri.length() != 0) {
            return new File(dir, uri.replace('/', File.separatorChar));
        }
        return dir;
    }

    public URL getArchiveURL() throws MalformedURLException {
        return app.getResource(uri);
    }

    public URL getResource(String path) throws MalformedURLException {
        return new URL(baseURL, path);
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String name) {
        this.moduleName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDeploymentDescriptor() {
        return deploymentDescriptor;
    }

    public String getDeploymentConfigurator() {
        // If writing fails, "<error>" is cached and returned from then on, because the field is no
        // longer null.
        if (deploymentConfigurator == null) {
            try {
                StringWriter sw = new StringWriter();
                XmlWriter w = new XmlWriter(sw);
                // The subclass's writeConfig output is wrapped in a single module element.
                w.writeStartTag("module");
                writeConfig(w);
                w.writeEndTag("module");
                w.flush();
                deploymentConfigurator = sw.toString();
            } catch (IOException e) {
                deploymentConfigurator = "<error>";
            }
        }
        return deploymentConfigurator;
    }

    public Role[] getSecurityRoles() {
        return new Role[0];
    }

    public Role getSecurityRole(String name) {
        return null;
    }

    public MessageDestination[] getMessageDestinations() {
        return messageDestinations;
    }

    public void addMessageDestination(MessageDestination md) {
        // Names are compared with equals, so a destination whose name already exists is ignored
        // and the first one is kept.
        for (MessageDestination m : messageDestinations) {
            if (m.getName().equals(md.getName())) {
                return;
            }
        }
        MessageDestination[] nmds = new MessageDestination[messageDestinations.length + 1];
        System.arraycopy(messageDestinations, 0, nmds, 0, messageDestinations.length);
        nmds[nmds.length - 1] = md;
        messageDestinations = nmds;
    }

    public MessageDestination getMessageDestination(String name) {
        for (MessageDestination m : messageDestinations) {
            // The name must be non-null. Destinations are searched in the order they were added.
            if (name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * 根据持久化单元名称从 App 中获取相应的 EntityManagerFactory 对象
     * @param unitName
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName) throws PersistenceException {
        // Without an owning application there is nothing to look up, so null is returned.
        if (app != null) {
            return app.getEntityManagerFactory(unitName);
        } else {
            return null;
        }
    }
    
    public String getServer() {
        return app.getServer();
    }

    public String[] getJavaVMs() {
        return findNames("j2eeType=JVM");
    }

    /**
     * Lifecycle hooks with empty defaults, for subclasses to override.
     */
    protected void load() throws Exception {
    }

    protected void unload() throws Exception {
    }

    protected void start() throws Exception {
    }

    protected void stop() throws Exception {
    }

    protected void undeploy() throws Exception {
    }
    
    /**
     * 读取部署配置后的回调方法,
     * 具体的J2EEModule子类根据自己的需求重写该方法
     */
    public void postReadDeployConfig(){
        
    }

    protected void load(File module, URL dd) throws IOException, ScanException, InvalidModuleException {
        moduleFile = module;
        // The module file must pass validation before any URL is built from it; a file that is not
        // a readable jar stops loading here.
        validateModule(module);
        if (module.isDirectory()) {
            // Directories and archives get different URL forms. Every relative path below,
            // including the default descriptor, is resolved against this base.
            baseURL = FileUtil.getFileURL(module);
        } else {
            baseURL = FileUtil.getJarURL(module);
        }

        // Without an alternate descriptor, the module type's default descriptor path is resolved
        // against baseURL.
        if (dd == null) {
            dd = getResource(getModuleType().getModuleDescriptor());
        }
        if (FileUtil.exists(dd)) {
            loadDeploymentDescriptor(dd);
        } else if (Utils.isAnnotationSupported) {
            discoverModule();
        }
    }

    /**
     * 在MANIFEST.MF中读class path
     * @param f
     * @param cl
     * @throws IOException 
     */
    protected void loadCPFromManifest(File f, DynamicClassLoader cl) throws IOException {
        List<String> cps = new ArrayList<String>();
        if (f.isFile()) {//打成包的模块
            JarFile jar = null;
            try {
                jar = new JarFile(f);
                // An archive without a manifest entry adds no class path entries.
                JarEntry je  = jar.getJarEntry("META-INF/MANIFEST.MF");
                InputStream is = null;
                if(je != null){
                    try {
                        is = jar.getInputStream(je);
                        readMenifestFile(cps, is);
                    } finally {
                        if (is != null)
                            is.close();
                    }
                }
            } finally {
                if (jar != null)
                    jar.close();
            }
        } else {//目录,没有打成包
            File mf = new File(f, "META-INF/MANIFEST.MF");
            if (mf.exists()) {
                InputStream is = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(mf));
                    readMenifestFile(cps, is);
                } finally {
                    if (is != null)
                        is.close();
                }
            }
        }
        J2EEApplication app = getApplication();
        File apFile = app.getSourceFile();
        if(apFile.isFile()){
            apFile = app.getExplodeDir();//for an archived application, relative class paths are resolved against the explode directory
        }
        for (String s : cps) {
            String fileName = null;
            // Absolute entries are used as they are. Relative ones are joined to the canonical
            // application root before normalizing, e.g. entry lib/a.jar with root /apps/shop
            // becomes /apps/shop/lib/a.jar.
            if((new File(s)).isAbsolute()){
                fileName = s;
            }else{
                fileName = apFile.getCanonicalFile()+File.separator+s;
            }
            String path = FileUtil.normalize(fileName);
            File url = new File(path);
            // Entries whose file does not exist are logged as a warning and skipped, so one bad
            // manifest entry does not stop loading.
            if (url.exists()) {
                cl.addFile(url);
            } else {
                getApplication().getLogger().warning(
                    "according to the definition of class-path section in MENIFEST.MF, the file "+s+" with absolute path is "+path+ ", does not exsit");
            }
        }
    }


    private void readMenifestFile(List<String> cps, InputStream is) throws IOException {
        LineNumberReader in = null;
        try {
            in = new LineNumberReader(new InputStreamReader(new BufferedInputStream(is)));
            String s = null, jarName = null;
            StringBuffer sb = new StringBuffer("");
            boolean  hasNext = false, checkNext = false;
            while ((s = in.readLine()) != null) {
                // Only these three spellings of the header name are recognised.
                if (s.startsWith("Class-Path") ||
                    s.startsWith("class-path") ||
                    s.startsWith("CLASS-PATH")) {
                    jarName = s.substring(s.indexOf(":")+1).trim();
                    checkNext = jarName.toLowerCase().endsWith(".jar");
                    sb.append(jarName);
                    hasNext = true;
                } else if (hasNext && s.indexOf(" ") == 0) {
                    // A space is inserted only when the text so far ended in .jar, so a name split
                    // across lines is joined back together: "Class-Path: a.jar b.ja" followed by "
                    // r c.jar" gives "a.jar b.jar c.jar".
                    if(checkNext){
                        sb.append(" ");
                    }
                    sb.append(s.trim());
                    checkNext = s.trim().toLowerCase().endsWith(".jar");
                } else if (hasNext) {
                    break;
                }
            }
            // The joined text is split on whitespace, keeping manifest order.
            StringTokenizer st = new StringTokenizer(sb.toString());
            while(st.hasMoreTokens()){
                cps.add(st.nextToken());
            }
        } finally {
            if (in != null)
                in.close();
        }
    }



    private void validateModule(File f) throws InvalidModuleException {
        // Directories pass without checks. A file must open as a JarFile, and an error while
        // closing it is ignored.
        if (f.isFile()) {
            JarFile jar = null;
            try {
                jar = new JarFile(f);
            } catch (IOException e) {
                throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", f), e);
            } finally {
                try {
                    if (jar != null)
                        jar.close();
                } catch (IOException e) {}
            }
        }
    }

    protected void loadDeploymentDescriptor(URL url) throws IOException, ScanException {
        // The descriptor is opened twice: once to keep its raw text, decoded with the platform
        // default charset, and once more for XmlReader to parse.
        Reader r = new InputStreamReader(url.openStream());
        try {
            StringBuffer sb = new StringBuffer(1024);
            int ch;
            while ((ch = r.read()) != -1) {
                sb.append((char) ch);
            }
            deploymentDescriptor = sb.toString();
        } finally {
            r.close();
        }

        XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());
        try {
            readXml(in);
        } finally {
            in.close();
        }
    }

    abstract public void readXml(XmlReader in) throws IOException, ScanException;

    public void discoverModule() throws IOException {
    }
    
    
    /**
     * 从配置文件中读取模块配置
     * @param in
     * @throws IOException
     * @throws ScanException 
     */
    abstract public void readConfig(XmlReader in) throws IOException, ScanException;

    abstract public void writeConfig(XmlWriter out) throws IOException;

    abstract protected void resolveExternalReferences();

    /**
     * A plain link "name" is tried on this module first and then on each module of the
     * application, stopping at the first resolve that returns true. A link "path#name" is resolved
     * only on the module whose archive URL equals the path.
     */
    protected final void resolveExternalReference(Resolveable r) {
        String link = r.getLink();
        if (link == null) {
            return;
        }

        String externalURI = null, ref = null;
        int i = link.indexOf('#');
        if (i != -1) {
            // Example: "/lib/ejb.jar#Foo" gives externalURI "lib/ejb.jar" and ref "Foo".
            if (link.startsWith("/")) {
                externalURI = link.substring(1, i);
            } else {
                // Relative paths start from the directory part of this module's uri. Any leading
                // "../" segments left after normalizing are removed.
                externalURI = FileUtil.normalize(
                    uri.substring(0, uri.lastIndexOf('/') + 1) +
                    link.substring(0, i));
                while (externalURI.startsWith("../")) {
                    externalURI = externalURI.substring(3);
                }
            }
            ref = link.substring(i + 1);
        } else {
            ref = link;
        }
        J2EEModule[] modules = app.getModuleList();

        // An empty path, as in "#Foo", is handled like a plain name.
        if (externalURI == null || externalURI.length() == 0) {
            if (r.resolve(this, ref)) {
                return;
            }
            for (J2EEModule module : modules) {
                if (r.resolve(module, ref)) {
                    return;
                }
            }
        } else {
            try {
                URL url = app.getResource(externalURI);
                for (J2EEModule module : modules) {
                    if (url.equals(module.getArchiveURL())) {
                        // Only the first module with a matching URL is tried, and its resolve
                        // result is not checked.
                        r.resolve(module, ref);
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("malformed reference link: " +
                                                   externalURI);
            }
        }
    }
    
    
    public String getDeploymentDescriptorDirName() {
        return "META-INF";
    }

    public abstract ClassLoader getClassLoader();
    
    /**
     * Returns null when the type's config path cannot form a URL against baseURL.
     */
    public URL getModuleConfig() {
        try {
            return getResource(getModuleType().getModuleConfig());
        } catch (MalformedURLException e) {
            return null;
        }
    }
    
    /**
     * 读取并解析扩展部署描述符文件
     * @param in
     * @throws IOException
     * @throws ScanException 
     */
    public abstract void readModuleConfig(XmlReader in) throws IOException, ScanException;
}
