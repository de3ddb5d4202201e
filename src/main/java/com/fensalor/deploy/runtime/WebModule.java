package com.fensalor.deploy.runtime;

import com.fensalor.deploy.runtime.annotation.FensalorExtendAnnotationDetector;
import com.fensalor.logging.Logger;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.persistence.manager.PersistenceUnitLoader;
import com.fensalor.security.Role;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.web.WebService;
import com.fensalor.web.container.MainResourceLoader;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.ResourceLoader;
import com.fensalor.web.container.ResourceLoaderImpl;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.taglib.SimplifiedTagLibraryInfo;
import com.fensalor.web.jsp.taglib.TagFileManager;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModule;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleAnnoDetector;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RunAs;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.j2ee.statistics.Stats;
import javax.naming.NamingException;
import javax.persistence.PersistenceException;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.HttpMethodConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

/**
 * Implements WebModuleMBean for management and EJBModelContainer, so EJB models packaged in the
 * WAR are reached through an EJBModule that is created on first use.
 */
public class WebModule extends J2EEModule 
    implements WebModuleMBean, EJBModelContainer {

    /**
     * Message lookup shared by all instances; load and topoSort fetch messages from it by key with
     * one argument.
     */
    static StringManager sm = StringManager.getManager();

    /**
     * When non-null, getResource, getResourceEx, getResourcePaths and getResourceAsStream hand the
     * lookup to it instead of the local resources.
     */
    private WebContainer container;//associated web container

    /**
     * Created once by initClassLoader; callback resolution, annotation scans and TLD listener
     * discovery check it for null before use.
     */
    private ServletClassLoader loader;

    /**
     * Set twice during load: first to a ResourceLoaderImpl over the docroot, then to a
     * MainResourceLoader once initClassLoader runs.
     */
    private ResourceLoader resources;

    /**
     * Built by load() only when a WebService instance exists; getEntityManagerFactory asks it
     * before the application, and unload() closes it and sets it back to null.
     */
    private PersistenceUnitLoader persistenceLoader;

    /**
     * Created in load(File, URL) right after the docroot is known, with this module as its owner.
     */
    private TagFileManager tagfileManager;

    /**
     * Parsed from the root element by readVersionInfo; zero means no descriptor version was read,
     * and discoverModule then treats the module as Servlet 3.0.
     */
    private int majorVersion;

    /**
     * Minor part of the descriptor version; compared together with majorVersion in isVersion.
     */
    private int minorVersion;

    /**
     * readXml sets it true for every descriptor older than 2.5; while it is true, load(File, URL)
     * skips fragment merging, annotation discovery and servlet annotation resolution.
     */
    private boolean metadataComplete;//ignored if major ver < 2.5

    /**
     * Module-level root, set by setContextRoot or by the context-root leaf in readConfig;
     * getServerContextRoot joins it with the application's base context.
     */
    private String contextRoot;

    //表示在这个web应用中的httpsession是否具有distributable
    //缺省是false
    private boolean distributable;

    /**
     * Holds the session timeout, cookie settings and tracking modes read by SessionConfigAction
     * and filled in by mergeAdditively.
     */
    private SessionConfig sessionConfig = new SessionConfig();

    /**
     * Context init parameters; addInitParameter overwrites a name, while mergeAdditively only adds
     * names that are missing.
     */
    private Map<String, String> contextParams = Utils.newMap();

    /**
     * Listener class names in first-added order; addListener scans this array and appends only
     * names not already present.
     */
    private String listeners[] = new String[0];

    /**
     * Filter models keyed by filter name; adding a model under an existing name replaces it.
     */
    private Map<String, FilterModel> filters = Utils.newMap();

    /**
     * Filter mappings in descriptor order; getAllFilterMappings places them between the before and
     * after sets.
     */
    private FilterMapping[] filterMappings = new FilterMapping[0];

    //这里beforeFilterMappings和afterFilterMappings没有根据优先级排序，
    //使用时可能要注意。只是LinkedHashSet的值可以保证按顺序遍历。
    private LinkedHashSet<FilterMapping> beforeFilterMappings = new LinkedHashSet<FilterMapping>();
    /**
     * Iterated after the descriptor mappings by getAllFilterMappings; a LinkedHashSet drops a
     * mapping equal to one it already holds.
     */
    private LinkedHashSet<FilterMapping> afterFilterMappings = new LinkedHashSet<FilterMapping>();

    /**
     * Insertion order is kept, so getServletList, getServlets and getComponentClasses return
     * servlets in declaration order.
     */
    private Map<String, ServletModel> servlets = new LinkedHashMap<String, ServletModel>();

    /**
     * Servlet mappings in declaration order; one servlet may appear in several entries, one per
     * URL pattern.
     */
    private ServletMapping[] servletMappings = new ServletMapping[0];

    /**
     * Effective JSP settings; populateJspConfig rebuilds it from jspConfigDescriptor, and loadTLD
     * also adds taglib locations to it.
     */
    private JspConfig jspConfig = new JspConfig();

    /**
     * Raw jsp-config as read or merged; TaglibAction and loadTLD create it when they find it null.
     */
    private JspConfigDescriptorImpl jspConfigDescriptor = null; // for Servlet 3.0

    /**
     * Welcome files in declaration order without duplicates, kept by addWelcomeFile.
     */
    private String[] welcomeFiles = new String[0];

    /**
     * Searched front to back by both getErrorPageLocation methods, so the first matching entry
     * wins.
     */
    private ErrorPage[] errorPages = new ErrorPage[0];

    /**
     * Extension to MIME type; a later mapping for the same extension replaces the earlier one.
     */
    private Map<String, String> mimeTypes = Utils.newMap();

    /**
     * Keys are locale strings in Locale.toString form such as "fr_CA", or bare languages such as
     * "fr", as getCharsetFromLocale looks both up.
     */
    private Map<String, String> localeEncodings = Utils.newMap();

    /**
     * Reverse map keyed by upper-case charset name, seeded with the ISO-8859-1 spellings;
     * addLocaleEncodingMapping adds to it and getLocaleFromCharset reads it.
     */
    private Map<String, Locale> encodingLocales = newEncodingLocaleMap();

    private SecurityConstraint[] constraints = new SecurityConstraint[0];

    /**
     * Stays null until a login-config element or a merge supplies one; LoginConfigAction rejects a
     * second one while this is set.
     */
    private LoginConfig loginConfig = null;

    /**
     * Declared roles in order; discoverSecurityRoles checks names before adding, addSecurityRole
     * does not.
     */
    private Role[] securityRoles = new Role[0];

    /**
     * JNDI environment: named objects from the descriptor and from annotations, with their
     * injection targets.
     */
    private EnvContext env = new EnvContext();

    /**
     * One target per component class, found by class name in getCallbackTarget.
     */
    private List<CallbackTarget> callbackTargets = Utils.newList();

    /**
     * Set semantics rest on DataSource equality; combineDatasource uses contains to choose between
     * adding an entry and filling in missing fields.
     */
    private Set<DataSource> datasources = Utils.newSet();

    /**
     * webservice-description name mapped to its WSDL publish location, filled only by readConfig.
     */
    private Map<String, String> serviceDescs = Utils.newMap();

    /**
     * Set by preMergeFragments when this module's own descriptor declares a post-construct, so
     * combineJndiEnvRefGroup takes none from merged modules.
     */
    private boolean postConstructSpecified = false;

    /**
     * Counterpart of postConstructSpecified for pre-destroy callbacks.
     */
    private boolean preDestroySpecified = false;

    // for Servlet 3.0
    private boolean isFragment = false; 

    // for Servlet 3.0
    private String fragmentName;
   
    // for Servlet 3.0
    private LinkedHashSet<String> absoluteOrdering = null; // web-app

    // for Servlet 3.0
    private boolean absoluteOrderingOthers = true; // web-app
   
    // for Servlet 3.0
    private Set<String> afterFragments = Utils.newSet(); // web-fragment*
   
    // for Servlet 3.0
    private Set<String> beforeFragments = Utils.newSet(); // web-fragment*

    // for Servlet 3.0
    private boolean afterOthers = false; // web-fragment*
   
    // for Servlet 3.0
    private boolean beforeOthers = false; // web-fragment*

    // for Servlet 3.0
    private LinkedHashMap<String, WebFragmentInfo> fragmentMap = new LinkedHashMap<String, WebFragmentInfo>(); // web-fragment*
   
    // for Servlet 3.0
    private LinkedHashSet<WebFragmentInfo> fragments = new LinkedHashSet<WebFragmentInfo>();

    // for Servlet 3.0
    private List<String> orderedLibs = Utils.newList();//e.g. ["apple.jar","orange.jar"]

    // Conflict flags for Servlet 3.0, describing which parameters of this module
    // and of its fragments are conflicted.
    private boolean conflictContextParams = false;
    private boolean conflictLoginConfig = false;
    private boolean conflictDataSourceDef = false;
    private boolean conflictEnvironmentEntry = false;
    private boolean conflictEjbRef = false;
    private boolean conflictServiceRef = false;
    private boolean conflictResourceRef = false;
    private boolean conflictJmsDestinationRef = false;
    private boolean conflictMessageDestinationRef = false;
    private boolean conflictEntityManagerRef = false;
    private boolean conflictEntityManagerFactoryRef = false;
  
    /**
     * Returned by getStats as this module's statistics object.
     */
    private WebModuleStats stats = new WebModuleStats();

    /**
     * True between a successful postRegister and destroy; addFilter and addServlet register new
     * models as MBeans only while it is set.
     */
    private boolean registered = false;

    /**
     * Created by discoverModule; null when discovery did not run, for example when moduleFile is
     * not a directory.
     */
    private WebModuleSearcher searcher;
   
    // for Servlet 3.0
    private Set<ServletContainerInitializerInfo> containerInitializers = Utils.newSet();

    /**
     * Created on first use by getEJBModule; load, unload and undeploy pass lifecycle calls to it
     * only when it exists.
     */
    private EJBModule ejbModule;

    // web-jar special dd, for JEE 6
    public static final String WAR_EJB_DD = "WEB-INF/ejb-jar.xml";
    
    // for JEE 6
    public static final String FENSALOR_WAR_EJB_DD = "WEB-INF/fensalor-ejb-jar.xml";
    
    // for Servlet 3.0
    private static final String WEB_FRAGMENT_ENTRY = "META-INF/web-fragment.xml";
   
    /**
     * Named from the application and module by the three-argument constructor, or from the module
     * path by load(File, URL) when still null.
     */
    private Logger logger;

    /**
     * Built in load(File, URL) unless web services are disabled by VM option; stored as Object and
     * cast to WebServiceModule where used.
     */
    private Object wsModule;//针对jax-ws

    /**
     * Used by open and for fragment descriptors; app, loader and logger stay null until load or
     * initClassLoader fills them.
     */
    public WebModule() {}

    /**
     * Copies only the class loader and the logger; every descriptor field starts empty.
     */
    public WebModule(WebModule module) {
        this.loader = module.getClassLoader();
        this.logger = module.getLogger();
    }

    /**
     * The logger name is "web." plus the application name plus ".moduleName" when the module name
     * is non-empty: application "shop" with module "cart" gives "web.shop.cart", and an empty
     * module name gives "web.shop".
     */
    WebModule(J2EEApplication app, String moduleName, String uri) {
        super(app, moduleName, uri);
        String loggerName = "web." + app.getName();
        if (moduleName != null && moduleName.length() > 0) {
            loggerName = loggerName + "." + moduleName;
        }
        this.logger = Logger.getLogger(loggerName);
    }

    /**
     * Opens a standalone module with no application; the null baseURL makes load look up the
     * module descriptor inside the module itself.
     */
    public static WebModule open(File moduleFile)
        throws IOException, ScanException, InvalidModuleException {
        WebModule module = new WebModule();
        module.load(moduleFile, null);
        return module;
    }

    /**
     * Fixed JSR-77 style type name reported for every web module.
     */
    public String getJ2eeType() {
        return "WebModule";
    }

    /**
     * Always WAR, which also fixes the descriptor name that load(File, URL) looks up.
     */
    public ModuleType getModuleType() {
        return ModuleType.WAR;
    }

    // implements J2EEModuleMBean

    public Stats getStats() {
        return stats;
    }

    // implements WebModuleMBean

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    /**
     * Joins the application base context and the module root with exactly one slash at the join:
     * "/app/" with "/shop" gives "/app/shop", "/app" with "shop" gives "/app/shop", and "/app"
     * with "/shop" is a plain join to "/app/shop"; an empty value on either side returns the other
     * one as it is.
     */
    public String getServerContextRoot() {
        if (app == null)
            return this.contextRoot;

        String appContextRoot = app.getBaseContext();
        String moduleContextRoot = this.contextRoot;

        //如果全局root为null,则返回模块contextroot.如果模块root为null,则返回全局root
        if (appContextRoot == null && moduleContextRoot == null) {
            // When neither root is set, the name is the module URI inside an EAR and the
            // application name otherwise, with a trailing ".war" cut off in any case: "shop.WAR"
            // gives "shop", while "shop.jar" stays as it is.
            String str = app.getModuleType() == ModuleType.EAR ? getURI() : app.getName(); 
            int pos = str.lastIndexOf('.');
            if (pos != -1) {
                if (str.substring(pos).equalsIgnoreCase(".war"))
                    str = str.substring(0, pos);
            }
            return str;
        }

        // Only the application root is null at this point if both were not null; an empty or null
        // application root yields the module root, possibly empty.
        if (appContextRoot == null || appContextRoot.length() == 0)
            return moduleContextRoot;

        if (moduleContextRoot == null || moduleContextRoot.length() == 0)
            return appContextRoot;
        
        if (appContextRoot.endsWith("/") && moduleContextRoot.startsWith("/"))
            return appContextRoot + moduleContextRoot.substring(1);

        if (!appContextRoot.endsWith("/") && !moduleContextRoot.startsWith("/"))
            return appContextRoot + "/" + moduleContextRoot;

        return appContextRoot + moduleContextRoot;
    }

    //返回真实的完整的ROOT包括了basecontext
    @Deprecated
    public String getRealContextRoot() {
        return getServerContextRoot();
    }

    /**
     * baseURL is inherited state passed to load; this returns it even when the docroot is an
     * unpacked temp directory.
     */
    public URL getDocumentBase(){
        return baseURL;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    //判断版本是否不低于指定版本
    public boolean isVersion(int major, int minor) {
        // Worked example: at version 3.0, isVersion(2, 5) is true because 3 > 2; at 2.4,
        // isVersion(2, 5) is false because the majors match and 4 < 5.
        return majorVersion > major
            || (majorVersion == major && minorVersion >= minor);
    }

    /**
     * Always true for descriptors below 2.5, as readXml forces it there.
     */
    public boolean metadataComplete() {
        return metadataComplete;
    }

    public WebContainer getContainer() {
        return container;
    }

    public void setContainer(WebContainer container) {
        this.container = container;
    }

    public ServletClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Acts on the existing loader, so it assumes initClassLoader has already created one.
     */
    public void recreateClassLoader() {
        loader.recreate();
    }

    public TagFileManager getTagFileManager() {
        return tagfileManager;
    }

    /**
     * Looks in this module's own persistence units first, then in the application's; returns null
     * when neither knows the name or neither exists.
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String name) 
        throws PersistenceException {
        EntityManagerFactoryImpl factory = null;
        if (persistenceLoader != null) {
            factory = persistenceLoader.getEntityManagerFactory(name);
        }
        if (factory == null && app != null) {
            factory = app.getEntityManagerFactory(name);
        }
        return factory;
    }

    public ResourceLoader getResourceLoader() {
        return resources;
    }

    /**
     * Without a container the path is made absolute before normalizing: null becomes "/", and
     * "img/a.png" becomes "/img/a.png"; with a container the raw path and a true flag go to the
     * container unchanged.
     */
    public Resource getResourceEx(String path)
        throws MalformedURLException {
        if (container != null)
            return container.getResourceEx(path, true);

        if (path == null)
            path = "/";
        else if (!path.startsWith("/"))
            path = "/" + path;
        String normalizedPath = FileUtil.normalize(path);
        return resources.getResource(normalizedPath);
    }
    
    
    /**
     * Returns null for a resource that does not exist, rather than a URL to a missing file.
     */
    public URL getResource(String path) throws MalformedURLException {
        if (container != null) 
            return container.getResource(path);
        
        Resource resource = getResourceEx(path);
        if (resource.exists()) {
            return resource.getURL();
        }
        return null;
    }

    /**
     * Without a container this depends on resources having been set, which load(File, URL) does
     * first.
     */
    public Set<String> getResourcePaths(String path) {
        if (container != null)
            return container.getResourcePaths(path);
        
        return resources.getResourcePaths(path);
    }
    
    /**
     * I/O failures while opening the stream are reported as null, the same value as a missing
     * resource.
     */
    public InputStream getResourceAsStream(String path) {
        if (container != null) 
            return container.getResourceAsStream(path);

        try {
            return getResourceEx(path).getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public boolean getDistributable() {
        return distributable;
    }

    /**
     * Package-private; DistributableAction calls it when the empty distributable element is
     * present.
     */
    void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    /**
     * Delegates to sessionConfig; mergeAdditively treats values of zero or below as unset.
     */
    public int getSessionTimeout() {
        return sessionConfig.getSessionTimeout();
    }

    public void setSessionTimeout(int sessionTimeout) {
        sessionConfig.setSessionTimeout(sessionTimeout);
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public String getInitParameter(String name) {
        return contextParams.get(name);
    }

    /**
     * Enumerates the live key set of contextParams in map order.
     */
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(contextParams.keySet());
    }

    public void addInitParameter(String name, String value) {
        contextParams.put(name, value);
    }

    public String[] getListeners() {
        return listeners;
    }

    /**
     * Comparison uses equals on the stored names, so re-adding a class name, from a TLD for
     * instance, keeps its first position and adds nothing.
     */
    public void addListener(String listener) {
        String[] listenerList = this.listeners;
        for (String  l : listenerList) {
            if (l.equals(listener))
                return;
        }
        this.listeners = Utils.addToList(this.listeners, listener);
    }

    public boolean hasListener(String listener) {
        String[] listenerList = this.listeners;
        for (String  l : listenerList) {
            if (l.equals(listener))
                return true;
        }
        return false;
    }
    
    /**
     * Returns a new array in map iteration order; changing the array does not change the module.
     */
    public FilterModel[] getFilterList() {
        FilterModel fmlist[] = new FilterModel[filters.size()];
        filters.values().toArray(fmlist);
        return fmlist;
    }

    /**
     * Returns each filter's object name from getObjectName, not the filter name used as the map
     * key.
     */
    public String[] getFilters() {
        String[] list = new String[filters.size()];
        int i = 0;
        for (FilterModel fm : filters.values())
            list[i++] = fm.getObjectName();
        return list;
    }

    public FilterModel getFilter(String name) {
        return filters.get(name);
    }

    /**
     * Returns the first filter in map order whose class name equals the argument; className must
     * not be null.
     */
    public FilterModel getFilterByClassName(String className) {
        for (FilterModel fm : filters.values()) {
            if (className.equals(fm.getFilterClass()))
                return fm;
        }
        return null;
    }

    /**
     * Replaces any filter with the same name. While the module is registered the new model is also
     * registered as an MBean; JMX failures are swallowed, so the map update stands even when
     * registration fails.
     */
    public void addFilter(FilterModel fm) {
        // Models must belong to this module, which is why merges rebuild other modules' models
        // with new FilterModel(this, fm).
        assert fm.getModule() == this;
        filters.put(fm.getName(), fm);
        if (registered) {
            try {
                getMBeanServer().registerMBean(fm, null);
            } catch (JMException jmex) {}
        }
    }

    public void addFilter(String name, String className) {
        addFilter(new FilterModel(this, name, className));
    }

    /**
     * An unknown name does nothing; the MBean is unregistered only while the module is registered.
     */
    public void removeFilter(String name) {
        FilterModel fm = filters.remove(name);
        if (fm != null && registered) {
            try {
                getMBeanServer().unregisterMBean(fm.objectName());
            } catch (JMException jmex) {}
        }
    }

    public FilterMapping[] getFilterMappings() {
        return filterMappings;
    }

    /**
     * Appends without a duplicate check; mergeAdditively does its own equals check before calling
     * this.
     */
    public void addFilterMapping(FilterMapping mapping) {
        filterMappings = Utils.addToList(filterMappings, mapping);
    }

    /*package*/ void addBeforeFilterMapping(FilterMapping filter) {
        // Package-private hook for code in this package that adds mappings ahead of the descriptor
        // ones.
        beforeFilterMappings.add(filter);
    }

    /*package*/ void addAfterFilterMapping(FilterMapping filter) {
        afterFilterMappings.add(filter);
    }

    /**
     * Builds a new array: before set, then descriptor mappings, then after set. With 1 before, 3
     * descriptor and 2 after mappings, the result has 6 entries and the descriptor ones sit at
     * indices 1 to 3.
     */
    public FilterMapping[] getAllFilterMappings() {
        int sizeBefore = beforeFilterMappings.size();
        int sizeAfter = afterFilterMappings.size();
        FilterMapping[] fmp = new FilterMapping[sizeBefore + filterMappings.length + sizeAfter];
        int i = 0;
        for (FilterMapping f : beforeFilterMappings) {
            fmp[i++] = f;
        }
        System.arraycopy(filterMappings, 0, fmp, i, filterMappings.length);
        i += filterMappings.length;
        for (FilterMapping f : afterFilterMappings) {
            fmp[i++] = f;
        }
        return fmp;
    }

    /**
     * Snapshot of the servlet models in declaration order.
     */
    public ServletModel[] getServletList() {
        ServletModel[] smlist = new ServletModel[servlets.size()];
        servlets.values().toArray(smlist);
        return smlist;
    }

    /**
     * Object names of the servlet models, in declaration order.
     */
    public String[] getServlets() {
        String[] list = new String[servlets.size()];
        int i = 0;
        for (ServletModel servlet : servlets.values())
            list[i++] = servlet.getObjectName();
        return list;
    }

    public ServletModel getServlet(String name) {
        return servlets.get(name);
    }

    /**
     * First servlet in declaration order whose class equals the argument; servlets with only a
     * jsp-file have a null class and never match.
     */
    public ServletModel getServletByClassName(String className) {
        for (ServletModel servlet : servlets.values()) {
            if (className.equals(servlet.getServletClass()))
                return servlet;
        }
        return null;
    }

    /**
     * Same contract as addFilter: replaces a model of the same name and registers the new one
     * while the module is registered, ignoring JMX errors.
     */
    public void addServlet(ServletModel model) {
        assert model.getModule() == this;
        servlets.put(model.getName(), model);
        if (registered) {
            try {
                getMBeanServer().registerMBean(model, null);
            } catch (JMException jmex) {}
        }
    }

    public void addServlet(String name, String className) {
        addServlet(new ServletModel(this, name, className));
    }

    /**
     * Unknown names do nothing; the servlet's mappings are left in servletMappings.
     */
    public void removeServlet(String name) {
        ServletModel sm = servlets.remove(name);
        if (sm != null && registered) {
            try {
                getMBeanServer().unregisterMBean(sm.objectName());
            } catch (JMException jmex) {}
        }
    }

    public ServletMapping[] getServletMappings() {
        return servletMappings;
    }
    
    /**
     * Returns only the first mapping for the servlet, even when it has several URL patterns.
     */
    public ServletMapping getServletMapping(String servletName) {
        for (ServletMapping sm : servletMappings) {
            if (sm.getServletName().equals(servletName))
                return sm;
        }
        return null; 
    }
    
    /**
     * Every mapping for the servlet in declaration order; an empty array when none exist.
     * discoverServletSecurity builds its URL patterns from this.
     */
    public ServletMapping[] getServletMappings(String servletName) {
        List<ServletMapping> list = Utils.newList();
        for (ServletMapping sm : servletMappings) {
            if (sm.getServletName().equals(servletName))
                list.add(sm);
        }
        return list.toArray(new ServletMapping[list.size()]); 
    }

    /**
     * Neither validates nor deduplicates; ServletMappingAction validates each pattern before
     * calling this.
     */
    public void addServletMapping(String servletName, String urlPattern) {
        ServletMapping mapping = new ServletMapping(servletName, urlPattern);
        servletMappings = Utils.addToList(servletMappings, mapping);
    }

    public JspConfigDescriptorImpl getJspConfigDescriptor() {
        return jspConfigDescriptor;
    }

    /**
     * Private; used by JspConfigAction and by the non-overridable branch of mergeAdditively.
     */
    private void setJspConfigDescriptor(JspConfigDescriptorImpl jspConfigDescriptor) {
        this.jspConfigDescriptor = jspConfigDescriptor;
    }

    private void populateJspConfig(JspConfigDescriptorImpl descriptor) {
        // 每一次调用都要重新初始化JspConfig
        jspConfig.init();

        if (descriptor == null)
            return;

        // Process <taglib> elements
        for (TaglibDescriptor taglibDesc : descriptor.getTaglibs()) {
            jspConfig.setTagLibLocation(taglibDesc.getTaglibURI(), taglibDesc.getTaglibLocation());
        }

        // Process <jsp-property-group> elements
        java.util.Set<String> processedUrlPatterns = Utils.newSet();
        for (JspPropertyGroupDescriptor jspPropertyGroupDesc : descriptor.getJspPropertyGroups()) {
            // One JspPropertyGroup per pattern, so a group with three patterns yields three
            // entries carrying the same settings.
            for (String urlPattern : jspPropertyGroupDesc.getUrlPatterns()) {
                // Check if same urlPattern has already been processed
                if (processedUrlPatterns.contains(urlPattern))
                    continue;

                processedUrlPatterns.add(urlPattern);
                JspPropertyGroup jspPropertyGroup = new JspPropertyGroup(urlPattern);
                jspPropertyGroup.setELIgnored(JspConfig.takeBoolean(jspPropertyGroupDesc.getElIgnored()));
                jspPropertyGroup.setPageEncoding(jspPropertyGroupDesc.getPageEncoding());
                jspPropertyGroup.setScriptingInvalid(JspConfig.takeBoolean(jspPropertyGroupDesc.getScriptingInvalid()));
                // is-xml has three states: true selects "xml" syntax, false selects "jsp", and an
                // absent value leaves the syntax unset.
                Boolean isXml = JspConfig.takeBoolean(jspPropertyGroupDesc.getIsXml());
                if (isXml != null)
                    jspPropertyGroup.setJspSyntax(isXml ? "xml" : "jsp");

                for (String preldue : jspPropertyGroupDesc.getIncludePreludes())
                    jspPropertyGroup.addIncludePrelude(preldue);

                for (String coda : jspPropertyGroupDesc.getIncludeCodas())
                    jspPropertyGroup.addIncludeCoda(coda);

                jspPropertyGroup.setDeferredSyntaxAllowed(JspConfig.takeBoolean(jspPropertyGroupDesc.getDeferredSyntaxAllowedAsLiteral()));
                jspPropertyGroup.setTrimDirectiveWhitespaces(JspConfig.takeBoolean(jspPropertyGroupDesc.getTrimDirectiveWhitespaces()));
                jspPropertyGroup.setDefaultContentType(jspPropertyGroupDesc.getDefaultContentType());
                jspPropertyGroup.setBuffer(jspPropertyGroupDesc.getBuffer());
                jspPropertyGroup.setErrorOnUndeclaredNamespace(JspConfig.takeBoolean(jspPropertyGroupDesc.getErrorOnUndeclaredNamespace()));

                jspConfig.addJspPropertyGroup(jspPropertyGroup);
            }
        }
    }

    public JspConfig getJspConfig() {
        return jspConfig;
    }

    public String[] getWelcomeFiles() {
        return welcomeFiles;
    }

    /**
     * Same rule as addListener: a name already in the list is ignored, and merged files come after
     * the module's own.
     */
    public void addWelcomeFile(String file) {
        String[] welcomeFileList = this.welcomeFiles;
        for (String  f : welcomeFileList) {
            if (f.equals(file))
                return;
        }
        this.welcomeFiles = Utils.addToList(this.welcomeFiles, file);
    }

    public ErrorPage[] getErrorPages() {
        return errorPages;
    }
    
    /**
     * First page whose error code equals the status; null when none matches.
     */
    public String getErrorPageLocation(int statusCode) {
        for (ErrorPage errorPage : errorPages) {
            if (statusCode == errorPage.getErrorCode())
                return errorPage.getLocation();
        }
        return null;
    }
    
    /**
     * Walks the exception's class and then each superclass, comparing exact class names, so a page
     * for java.io.IOException catches a FileNotFoundException when no page names
     * FileNotFoundException itself; interfaces are not checked.
     */
    public String getErrorPageLocation(Throwable cause) {
        Class clazz = cause.getClass();
        do {
            String exceptionName = clazz.getName();
            for (ErrorPage errorPage : errorPages) {
                if (exceptionName.equals(errorPage.getExceptionType()))
                    return errorPage.getLocation();
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        return null;
    }
    
    public void addErrorPage(ErrorPage errorPage) {
        errorPages = Utils.addToList(errorPages, errorPage);
    }
    
    public String getMimeType(String extension) {
        return mimeTypes.get(extension);
    }
    
    public void addMimeType(String extension, String mimeType) {
        mimeTypes.put(extension, mimeType);
    }
    
    /**
     * Tries the full locale string first, then the language alone: for new Locale("fr", "CA") it
     * looks up "fr_CA", then "fr".
     */
    public String getCharsetFromLocale(Locale locale) {
        String elem = localeEncodings.get(locale.toString());
        if (elem != null)
            return elem;
        return localeEncodings.get(locale.getLanguage());
    }
    
    /**
     * Both UTF-8 spellings map to no locale. Other names are upper-cased and looked up directly;
     * on a miss, each registered alias of the charset is tried. An unknown or illegal charset name
     * throws inside Charset.forName, and the catch turns that into null.
     */
    public synchronized Locale getLocaleFromCharset(String charset) {
        String upperCharset = charset.toUpperCase();
        if (upperCharset.equals("UTF-8") || upperCharset.equals("UTF8")) {
            return null;
        }
        Locale locale = encodingLocales.get(upperCharset);
        if (locale != null)
            return locale;// in cache

        try {
            // Aliases come from the JDK's Charset registry, so an alias such as "LATIN1" can reach
            // an entry stored under another spelling of the same charset.
            Iterator<String> it = Charset.forName(upperCharset).aliases().iterator();
            while (it.hasNext()) {
                upperCharset = it.next().toUpperCase();
                locale = encodingLocales.get(upperCharset); 
                if (locale != null) {
                    encodingLocales.put(upperCharset, locale); 
                    return locale;
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Seeds five spellings of ISO-8859-1 with Locale.US before any descriptor is read.
     */
    private static Map<String, Locale> newEncodingLocaleMap() {
        Map<String, Locale> map = Utils.newMap();
        map.put("ISO-8859-1", Locale.US);
        map.put("ISO_8859-1", Locale.US);
        map.put("ISO8859-1", Locale.US);
        map.put("ISO8859_1", Locale.US);
        map.put("8859_1", Locale.US);
        return map;
    }

    /**
     * Always records locale to encoding, but only the first locale given for an encoding enters
     * the reverse map.
     */
    public void addLocaleEncodingMapping(String localeStr, String encoding) {
        localeEncodings.put(localeStr, encoding);
        if (!encodingLocales.containsKey(encoding.toUpperCase())) {
            // Splits on at most two underscores: "ja_JP" gives language ja, country JP and an
            // empty variant; "de_DE_EURO_X" keeps "EURO_X" whole as the variant.
            String[] args = localeStr.split("_", 3);
            String language = args[0];
            String country = (args.length > 1) ? args[1] : "";
            String variant = (args.length > 2) ? args[2] : "";
            Locale locale = new Locale(language, country, variant);
            encodingLocales.put(encoding.toUpperCase(), locale);
        }
    }

    public SecurityConstraint[] getSecurityConstraints() {
        return constraints;
    }
    
    /**
     * Appends in order; no merging of overlapping constraints happens here.
     */
    public void addSecurityConstraint(SecurityConstraint constraint) {
        constraints = Utils.addToList(constraints, constraint);
    }
    
    public LoginConfig getLoginConfig() {
        return loginConfig;
    }
    
    public void setLoginConfig(LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }
    
    public Role[] getSecurityRoles() {
        return securityRoles;
    }
    
    /**
     * First role with that name; roleName must not be null.
     */
    public Role getSecurityRole(String roleName) {
        for (Role r : securityRoles) {
            if (roleName.equals(r.getName()))
                return r;
        }
        return null;
    }
    
    public void addSecurityRole(Role role) {
        securityRoles = Utils.addToList(securityRoles, role);
    }

    /**
     * Filled only by readConfig; null for names it did not see or whose location was null.
     */
    public String getWSDLPublishLocation(String name) {
        return serviceDescs.get(name);
    }

    public EnvContext getEnvContext() {
        return env;
    }
    
    /**
     * Package-private; set semantics drop an entry equal to one already present.
     */
    void addDataSource(DataSource ds) {
        datasources.add(ds);
    }

    /**
     * Linear search by name; returns the first match or null.
     */
    DataSource getDataSource(String name) {
        for (DataSource ds : datasources) {
            if (ds.getName().equals(name))
                return ds;
        }
        return null;
    }

    /**
     * Compares class names rather than Class objects, so a class with the same name from another
     * loader finds the same target.
     */
    public CallbackTarget getCallbackTarget(Class clazz) {
        for (CallbackTarget target : callbackTargets) {
            if (clazz.getName().equals(target.getTargetClass().getName()))
                return target;
        }
        return null;
    }

	//先保存描述符中声明的生命周期回调，类加载器就绪后再解析到具体的组件类
	private void addCallbackDescriptor(String className, String methodName, int type) {
		// The list is created lazily; null means no descriptor callbacks are pending, and
		// combineJndiEnvRefGroup and preMergeFragments both test for that.
		if (callbackDefs == null) {
			callbackDefs = Utils.newList();
		}
		callbackDefs.add(new CallbackDesc(className, methodName, type));
	}

	/**
	 * Pending post-construct and pre-destroy declarations from the descriptor and from merges;
	 * resolveCallbackTargets consumes them and clears the field.
	 */
	private List<CallbackDesc> callbackDefs;

	/**
	 * Matches each declared callback class against every component class and its superclasses, so
	 * a post-construct declared on a base class attaches to every servlet, filter or listener that
	 * extends it. After a full pass the pending list is dropped, so a second call does nothing.
	 */
	private void resolveCallbackTargets() {
		Set componentClasses = getComponentClasses();

		if (callbackDefs != null) {
			Iterator it = callbackDefs.iterator();
			while (it.hasNext()) {
				CallbackDesc d = (CallbackDesc) it.next();
				for (Iterator componentClassIt = componentClasses.iterator(); 
					componentClassIt.hasNext();) {
					Class componentClass = (Class) componentClassIt.next();
					Class clz = componentClass;
					while(clz != null) {
						if (d.className.equals(clz.getName())) {
							// The callback goes on the concrete component class, not on the class
							// that declared it, so each subclass gets its own target.
							addLifecycleCallback(componentClass, d.className, d.methodName, d.type);
						}
						clz = clz.getSuperclass();
					}
				}
			}
			// Reached only when every entry resolved; an IllegalArgumentException from
			// addLifecycleCallback leaves the list in place.
			callbackDefs = null;
		}
	}
    
	/**
	 * Loads servlet, filter and listener classes through the module loader. Classes that fail to
	 * load are logged and left out; servlets with only a jsp-file have no class and are skipped.
	 */
	private Set<Class> getComponentClasses() {
		Set<Class> set = Utils.newSet();
		for (ServletModel servlet : servlets.values()) {
			if (servlet.getServletClass() != null) {
				try {
					set.add(loader.loadClass(servlet.getServletClass()));
				} catch (ClassNotFoundException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		for (FilterModel f : filters.values()) {
			try {
				set.add(loader.loadClass(f.getFilterClass()));
			} catch (ClassNotFoundException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		for (String  listener : listeners) {
			try {
				set.add(loader.loadClass(listener));
			} catch (ClassNotFoundException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		
		return set;
	}
    
	/**
	 * Looks up a no-argument method declared directly on className and files it under type on
	 * moduleClass's target, creating the target on first use. getDeclaredMethod does not see
	 * inherited methods, so the method must be declared by className itself.
	 */
	private void addLifecycleCallback(Class moduleClass, String className, String methodName, int type) {
		Class clazz = null;
		try {
			clazz = loader.loadClass(className);
		} catch (ClassNotFoundException ex) {
			// Unknown classes or methods become IllegalArgumentException, which ends
			// resolveCallbackTargets for the remaining entries.
			throw new IllegalArgumentException("Class not found: " + className);
		}

		Method method = null;
		try {
			method = clazz.getDeclaredMethod(methodName);
		} catch (NoSuchMethodException ex) {
			throw new IllegalArgumentException("Method not found: " + methodName);
		}
		
		CallbackTarget target = getCallbackTarget(moduleClass);
		if (target == null) {
			CallbackTarget cbt = new CallbackTarget(moduleClass);
			cbt.addCallback(type, method);
			callbackTargets.add(cbt);
		} else {
			target.addCallback(type, method);
		}
	}
    
    /** 
     * Discovers annotations in the specified class.
     */
    public void discoverClass(Class clazz) {
        // Any Throwable, including linkage errors raised by annotation scanning, is logged as a
        // warning, so loops calling this go on with the next class.
        try {
            EnvAnnotationProcessor.discoverDependencies(clazz, env);
            discoverCallbacks(clazz);
        } catch (Throwable ex) {
            logger.warning("Error when discovering annotations in class " + clazz.getCanonicalName(), ex); 
        }
    }

    /**
     * Collects the class's dependencies into a fresh EnvContext and binds them into env with
     * initBind(tempEnv, false); unlike discoverClass, failures reach the caller.
     */
    public void discoverAddedClass(Class clazz) throws ClassNotFoundException, NamingException {
        EnvContext tempEnv = new EnvContext();
        EnvAnnotationProcessor.discoverDependencies(clazz, tempEnv);
        discoverCallbacks(clazz);
        env.initBind(tempEnv, false);
    }

    /**
     * Only the first discovery of a class creates a target, and the target is kept only when the
     * annotation scan reports callbacks on it.
     */
    private void discoverCallbacks(Class clazz) {
        if (getCallbackTarget(clazz) == null) {
            CallbackTarget target = new CallbackTarget(clazz);
            if (EnvAnnotationProcessor.discoverCallbacks(clazz, target)) {
                callbackTargets.add(target);
            }
        }
    }

    private void discoverSecurityRoles(Class<?> clazz) {
        DeclareRoles declareRoles = Utils.getAnnotation(clazz, Annotations.DeclareRolesClass);
        if (declareRoles != null) {
            for (String roleName : declareRoles.value()) {
                boolean exists = false;
                for (Role role : securityRoles) {
                    if (roleName.equals(role.getName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                    addSecurityRole(new Role(roleName));
            }
        }
    }

    private void discoverServletSecurity(ServletModel model, Class<?> clazz) {
        // Process annotations
        if (model.getRunAsRole() == null) {
            //如果web.xml已经定义，web.xml比注解优先级高，不作解析。
            RunAs runAs = Utils.getAnnotation(clazz, Annotations.RunAsClass);
            if (runAs != null)
                model.setRunAsRole(runAs.value());
        } 
        
        //Process Annotations
        javax.servlet.annotation.ServletSecurity servletSecurity =
            clazz.getAnnotation(javax.servlet.annotation.ServletSecurity.class);

        if (servletSecurity != null) {
            ServletMapping[] mappings = getServletMappings(model.getName());
            String[] urlPatterns = new String[mappings.length];
            // Create a default security constraint to hold all default settings
            SecurityConstraint defaultSc = new SecurityConstraint(false);
            // Added first and filled in afterwards; the array holds the same object, so later
            // settings apply to it.
            addSecurityConstraint(defaultSc);
            WebResource defaultWebResource = new WebResource();
            defaultWebResource.setName("annotationWebResource");
            defaultWebResource.setHttpMethods(new String[0]);
            for (int i = 0; i < mappings.length; i++) {
                urlPatterns[i] = mappings[i].getUrlPattern();
            }
            defaultWebResource.setUrlPatterns(urlPatterns);
            defaultSc.setWebResources(new WebResource[] { defaultWebResource });

            HttpConstraint defaultAnnotation = servletSecurity.value();
            // Explicit roles win; with no roles, DENY stores an empty allowed-role array, and
            // PERMIT leaves allowed roles as they were.
            if (defaultAnnotation.rolesAllowed().length > 0) {
                defaultSc.setAllowedRoles(defaultAnnotation.rolesAllowed());
            } else {
                if (defaultAnnotation.value() == ServletSecurity.EmptyRoleSemantic.DENY)
                    defaultSc.setAllowedRoles(new String[0]);
            }
            defaultSc.setTransportGuarantee(defaultAnnotation.transportGuarantee().name());

            HttpMethodConstraint[] methodAnnotations =
                servletSecurity.httpMethodConstraints();

            // Example: class constraint rolesAllowed "user" with a GET method constraint gives a
            // default constraint for "user" that omits GET, plus a GET-only constraint with no
            // roles set, since an empty role list with the default PERMIT sets nothing.
            if (methodAnnotations.length == 0) {
                // Simple case - default sc applies to entire resource
                defaultWebResource.setHttpMethodOmissions(new String[0]);
            } else {
                // Hard case - default sc applies to some methods, provided
                // methodAnnotations for others
                List<String> omitList = Utils.newList();
                for (HttpMethodConstraint methodAnnotation : methodAnnotations) {
                    String method = methodAnnotation.value();
                    omitList.add(method);

                    // Create a sc for this method only
                    SecurityConstraint sc = new SecurityConstraint(false);
                    addSecurityConstraint(sc);
                    WebResource webResource = new WebResource();
                    webResource.setName("annotationWebResource");
                    webResource.setUrlPatterns(urlPatterns);
                    webResource.setHttpMethods(new String[] { method });
                    sc.setWebResources(new WebResource[] { webResource });
                    if (methodAnnotation.rolesAllowed().length > 0) {
                        sc.setAllowedRoles(methodAnnotation.rolesAllowed());
                    } else {
                        if (methodAnnotation.emptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY)
                            sc.setAllowedRoles(new String[0]);
                    }
                    sc.setTransportGuarantee(methodAnnotation.transportGuarantee().name());
                }
                String[] omittedMethods = new String[omitList.size()];
                omitList.toArray(omittedMethods);
                defaultWebResource.setHttpMethodOmissions(omittedMethods);
            }
        }
    }

    private void discoverMultipartConfig(ServletModel model, Class<?> clazz) {
        MultipartConfig config = model.getMultipartConfig();
        if (config != null 
            && config.getLocation() != null
            && config.getMaxFileSize() != null
            && config.getMaxRequestSize() != null
            && config.getFileSizeThreshold() != null) {
            return;
        }

        javax.servlet.annotation.MultipartConfig multipartConfig =
            clazz.getAnnotation(javax.servlet.annotation.MultipartConfig.class);

        if (multipartConfig == null)
            return;

        // No descriptor config: all four values come from the annotation, using its defaults where
        // the annotation leaves them out.
        if (config == null) {
            config = new MultipartConfig();
            config.setLocation(multipartConfig.location());
            config.setMaxFileSize(multipartConfig.maxFileSize());
            config.setMaxRequestSize(multipartConfig.maxRequestSize());
            config.setFileSizeThreshold(multipartConfig.fileSizeThreshold());
            model.setMultipartConfig(config);
        } else {
            if (config.getLocation() == null)
                config.setLocation(multipartConfig.location());
            if (config.getMaxFileSize() == null)
                config.setMaxFileSize(multipartConfig.maxFileSize());
            if (config.getMaxRequestSize() == null)
                config.setMaxRequestSize(multipartConfig.maxRequestSize());
            if (config.getFileSizeThreshold() == null)
                config.setFileSizeThreshold(multipartConfig.fileSizeThreshold());
        }
    }

    /**
     * True when any environment entry injects into a class with this name, or when a callback
     * target exists for it.
     */
    public boolean isInjectionTarget(Class clazz) {
        String className = clazz.getName();
        for (NamedObject no : env.getNamedObjects()) { 
            for (InjectionInfo ii :no.getInjections()) {
                if (className.equals(ii.getTargetClass().getName()))
                    return true;
            }
        }

        for (CallbackTarget cb : callbackTargets) {
            if (className.equals(cb.getTargetClass().getName()))
                return true;
        }
        return false;
    }
    
    //================added since Servlet 3.0================

    void addAbsoluteOrdering(String name) {
        // Needs AbsoluteOrderingAction to have created the set first; a null name marks where
        // <others/> appeared.
        absoluteOrdering.add(name);
    }
    
    boolean isAbsoluteOrderingOthers() {
        return absoluteOrderingOthers;
    }

    void setAbsoluteOrderingOthers(boolean absoluteOrderingOthers) {
        this.absoluteOrderingOthers = absoluteOrderingOthers;
    }

    boolean isFragment() {
        return isFragment;
    }

    void setFragment(boolean isFragment) {
        this.isFragment = isFragment;
    }

    void addAfterFragments(String name) {
        afterFragments.add(name);
    }

    void addBeforeFragments(String name) {
        beforeFragments.add(name);
    }

    Set<String> getAfterFragments() {
        return afterFragments;
    }

    Set<String> getBeforeFragments() {
        return beforeFragments;
    }
    
    boolean isAfterOthers() {
        return afterOthers;
    }

    void setAfterOthers(boolean afterOthers) {
        this.afterOthers = afterOthers;
    }

    boolean isBeforeOthers() {
        return beforeOthers;
    }

    void setBeforeOthers(boolean beforeOthers) {
        this.beforeOthers = beforeOthers;
    }

    // For Servlet3.0
    public void mergeDefault(WebModule appModule) {
        // Merges the application defaults with overridable JSP groups. The suffix step then also
        // copies mappings that were just inherited, and populateJspConfig runs last so jspConfig
        // reflects the merged descriptor.
        mergeAdditively(appModule, true);
        
        // 为servlet映射追加special.symbol.suffix后缀
        extendServletMapping();

        // 根据jsp-config生成JspConfig
        populateJspConfig(jspConfigDescriptor);
    }
    
    public void mergeAmongFragments(WebModule appModule) {}
    
    public void mergeFragments(WebModule appModule) {}
    
    //============================================

    public void mergeAdditively(WebModule appModule) {
        // Non-overridable form used for fragments: the other module's JSP property groups are
        // added as they are, without cloning or pattern filtering.
        mergeAdditively(appModule, false);
    }

    /**
     * Folds appModule into this module, and this module wins on conflicts. Maps gain only missing
     * keys, and existing filter and servlet models only fill fields that are still null.
     * Constraints, error pages and roles are appended. overridable decides whether JSP property
     * groups arrive cloned and filtered or shared as they are.
     */
    public void mergeAdditively(WebModule appModule, boolean overridable) { 
        // A module without a name of its own takes the other's name.
        if (this.moduleName == null)
            this.moduleName = appModule.moduleName;

        //Merge the config from the application level
        for (Entry<String, String> entry : appModule.contextParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!contextParams.containsKey(key))
                contextParams.put(key, value);
        }
        
        // merged under SRV13.5.3
        for (FilterModel fm : appModule.getFilterList()) {
            if (!filters.containsKey(fm.getName())) {
                // A model owned by this module is made from the other's, which keeps addFilter's
                // assertion true; it is also registered as an MBean while the module is
                // registered.
                addFilter(new FilterModel(this, fm));
            }
            else {//componentmodule里面有 
                FilterModel moduleFm = filters.get(fm.getName());
                // Only fields still null here are taken; init parameters are added just for names
                // this filter lacks.
                if (moduleFm.getFilterClass() == null)
                    moduleFm.setFilterClass(fm.getFilterClass());

                // Servlet 3.0
                if (moduleFm.getAsyncSupported() == null)
                    moduleFm.setAsyncSupported(fm.getAsyncSupported());
                
                Map<String, String> params = moduleFm.getInitParameters();
                for(Entry<String, String> entry : fm.getInitParameters().entrySet()) {
                    if (!params.containsKey(entry.getKey()))
                        moduleFm.addInitParameter(entry.getKey(), entry.getValue());
                }
            }
        }

        // Deduplicated by FilterMapping.equals against this module's current mappings, which
        // include ones added earlier in this same loop.
        for (FilterMapping mapping : appModule.getFilterMappings()) {
            boolean duplicate = false;
            for (FilterMapping fm : getFilterMappings()) {
                if (fm.equals(mapping)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate)
                addFilterMapping(mapping);
        }

        //listeners 
        for (String listener : appModule.listeners)
            addListener(listener);

        //Servlet merged under SRV13.5.3
        for (ServletModel servlet : appModule.getServletList()) {
            // Servlets missing here are copied in as new models owned by this module.
            if (!servlets.containsKey(servlet.getName())) {
                addServlet(new ServletModel(this, servlet));
            }
            else {//componentmodule里面有
                ServletModel model = getServlet(servlet.getName());
        
                Map<String, String> params = model.getInitParameters();
                for (Entry<String, String> entry : servlet.getInitParameters().entrySet()) {
                    if (!params.containsKey(entry.getKey()))
                        model.addInitParameter(entry.getKey(), entry.getValue());
                }

                // Every per-servlet setting below follows the same rule: the other value is taken
                // only while this servlet's value is still null.
                if (model.getLoadOnStartup() == null)
                    model.setLoadOnStartup(servlet.getLoadOnStartup());

                // Servlet 3.0
                if (model.getEnabled() == null)
                    model.setEnabled(servlet.getEnabled());

                // Servlet 3.0
                if (model.getAsyncSupported() == null)
                    model.setAsyncSupported(servlet.getAsyncSupported());

                if (model.getRunAsRole() == null)
                    model.setRunAsRole(servlet.getRunAsRole());
           
                // Role references are added only for role names this servlet has no link for.
                for (Entry<String,String> entry : servlet.getRoleReferences().entrySet()) {
                    String roleLink = model.getRoleLink(entry.getKey());
                    if (roleLink == null)
                        model.setRoleLink(entry.getKey(), entry.getValue());
                }

                // Without a multipart config here, the other's object is adopted as it is,
                // possibly null; otherwise only the null fields of this one are filled.
                if (model.getMultipartConfig() == null) {
                    model.setMultipartConfig(servlet.getMultipartConfig());
                } else {
                    MultipartConfig thisConfig = model.getMultipartConfig();
                    MultipartConfig thatConfig = servlet.getMultipartConfig();
                    if (thatConfig != null) {
                        if (thisConfig.getLocation() == null)
                            thisConfig.setLocation(thatConfig.getLocation());
                        if (thisConfig.getMaxFileSize() == null)
                            thisConfig.setMaxFileSize(thatConfig.getMaxFileSize());
                        if (thisConfig.getMaxRequestSize() == null)
                            thisConfig.setMaxRequestSize(thatConfig.getMaxRequestSize());
                        if (thisConfig.getFileSizeThreshold() == null)
                            thisConfig.setFileSizeThreshold(thatConfig.getFileSizeThreshold());
                    }
                }
            }
        }

        //servletMapping
        java.util.Set<String> urlPatterns = Utils.newSet();
        // Patterns already mapped here, plus those claimed by this module's JSP property groups,
        // block incoming servlet mappings: if this module maps "*.do", an incoming "*.do" mapping
        // is dropped whatever servlet it names. The same set later filters the JSP groups.
        for (ServletMapping servletMapping : getServletMappings())
            urlPatterns.add(servletMapping.getUrlPattern());
        if (jspConfigDescriptor != null) {
            for (JspPropertyGroupDescriptor jspPropertyGroupDesc : jspConfigDescriptor.getJspPropertyGroups())
                urlPatterns.addAll(jspPropertyGroupDesc.getUrlPatterns());
        }
        for (ServletMapping servletMapping : appModule.getServletMappings())
            if (!urlPatterns.contains(servletMapping.getUrlPattern()))
                addServletMapping(servletMapping.getServletName(), servletMapping.getUrlPattern());

        //sessionConfig
        if (sessionConfig.getSessionTimeout() <= 0)
            sessionConfig.setSessionTimeout(appModule.sessionConfig.getSessionTimeout());
        
        // SRV14.2 
        if (isVersion(3, 0)) {
            // A timeout of zero or below was treated as unset just above. Cookie settings and
            // tracking modes are merged only when this module is at least Servlet 3.0, and each
            // cookie field only while it is still null.
            CookieConfig cookieCfg = sessionConfig.getCookieConfig();
            CookieConfig appCookieCfg = appModule.sessionConfig.getCookieConfig();
            if (cookieCfg.getName() == null) 
                cookieCfg.setName(appCookieCfg.getName());
            if (cookieCfg.getDomain() == null) 
                cookieCfg.setDomain(appCookieCfg.getDomain());
            if (cookieCfg.getPath() == null) 
                cookieCfg.setPath(appCookieCfg.getPath());
            if (cookieCfg.getComment() == null) 
                cookieCfg.setComment(appCookieCfg.getComment());
            if (cookieCfg.getHttpOnly() == null) 
                cookieCfg.setHttpOnly(appCookieCfg.getHttpOnly());
            if (cookieCfg.getSecure() == null) 
                cookieCfg.setSecure(appCookieCfg.getSecure());
            if (cookieCfg.getMaxAge() == null) 
                cookieCfg.setMaxAge(appCookieCfg.getMaxAge());

            // Tracking modes from the other module are added to this module's, not used in place
            // of them.
            Set<SessionTrackingMode> stms = appModule.sessionConfig.getTrackingModes();
            if (stms != null) {
                for (SessionTrackingMode stm : stms) {
                    sessionConfig.addTrackingMode(stm);
                }
            }
        }
            
        //mimeTypes merged under SRV13.5.3
        for (Entry<String, String> entry : appModule.mimeTypes.entrySet())
            if (!mimeTypes.containsKey(entry.getKey()))
                mimeTypes.put(entry.getKey(), entry.getValue());

        // Appended after this module's own files; names already present are skipped by
        // addWelcomeFile.
        String[] welcomeFiles = appModule.getWelcomeFiles();
        for (String welcomeFile : welcomeFiles)
            addWelcomeFile(welcomeFile);

        //ErrorPages merged under SRV13.5.3
        ErrorPage[] errorPages = appModule.getErrorPages();
        // Appended without a duplicate check; since lookups take the first match, this module's
        // own pages keep priority.
        for (ErrorPage errorPage : errorPages)
            addErrorPage(errorPage);

        JspConfigDescriptorImpl appJspConfigDescriptor = appModule.getJspConfigDescriptor();

        if (appJspConfigDescriptor == null) {
            // nothing to merge
        } else if (this.jspConfigDescriptor == null) {
            // This module has no jsp-config yet. For 2.4 and later with overridable, a new
            // descriptor gets the other's taglibs and cloned property groups; without overridable,
            // the other's descriptor object itself is adopted and shared.
            if (isVersion(2, 4)) {
                // Servlet 2.4 or later 
                
                if (overridable) {
                    this.jspConfigDescriptor = new JspConfigDescriptorImpl();

                    // taglib-descriptor
                    for (TaglibDescriptor desc : appJspConfigDescriptor.getTaglibs()) {
                        if (!this.jspConfigDescriptor.containsTaglib(desc))
                            this.jspConfigDescriptor.addTagLib(desc);
                    }

                    // jsp-property-group-descriptor
                    for (JspPropertyGroupDescriptor desc : appJspConfigDescriptor.getJspPropertyGroups()) {
                        JspPropertyGroupDescriptorImpl descImpl = null;
                        try {
                            // Cloning relies on the groups being JspPropertyGroupDescriptorImpl; a
                            // failed clone is printed and that group is skipped.
                            descImpl = (JspPropertyGroupDescriptorImpl) ((JspPropertyGroupDescriptorImpl) desc).clone();
                        } catch (CloneNotSupportedException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        // Patterns are removed from the clone, so the source group stays intact. A
                        // group {"*.jsp", "*.jspx"} with "*.jsp" already claimed here arrives as
                        // {"*.jspx"}, and a group left with no patterns is dropped.
                        Iterator<String> it = descImpl.getUrlPatterns().iterator();
                        while (it.hasNext()) {
                            if (urlPatterns.contains(it.next())) {
                                it.remove();
                            }
                        }
                        if (descImpl.getUrlPatterns().size() == 0) {
                            continue;
                        }
                        this.jspConfigDescriptor.addJspPropertyGroup(descImpl);
                    }
                } else {
                    setJspConfigDescriptor(appJspConfigDescriptor);
                }
            } else {
                // Servlet 2.3
                if (appJspConfigDescriptor.getTaglibs().size() > 0) {
                    // Below 2.4 only taglibs are carried over, and only when there are any;
                    // property groups are ignored.
                    this.jspConfigDescriptor = new JspConfigDescriptorImpl();

                    // taglib-descriptor
                    for (TaglibDescriptor desc : appJspConfigDescriptor.getTaglibs()) {
                        if (!this.jspConfigDescriptor.containsTaglib(desc))
                            this.jspConfigDescriptor.addTagLib(desc);
                    }
                }
            }
        } else {
            // This module already has jsp-config: missing taglibs are added at any version, and
            // property groups are added only from 2.4 on.
            for (TaglibDescriptor desc : appJspConfigDescriptor.getTaglibs()) {
                if (!this.jspConfigDescriptor.containsTaglib(desc))
                    this.jspConfigDescriptor.addTagLib(desc);
            }

            if (isVersion(2, 4)) {
                // Servlet 2.4 or later 
                
                if (overridable) {
                    // jsp-property-group-descriptor
                    for (JspPropertyGroupDescriptor desc : appJspConfigDescriptor.getJspPropertyGroups()) {
                        JspPropertyGroupDescriptorImpl descImpl = null;
                        try {
                            descImpl = (JspPropertyGroupDescriptorImpl) ((JspPropertyGroupDescriptorImpl) desc).clone();
                        } catch (CloneNotSupportedException cnsex) {
                            cnsex.printStackTrace();
                            continue;
                        }
                        Iterator<String> it = descImpl.getUrlPatterns().iterator();
                        while (it.hasNext()) {
                            if (urlPatterns.contains(it.next())) {
                                it.remove();
                            }
                        }
                        if (descImpl.getUrlPatterns().size() == 0) {
                            continue;
                        }
                        this.jspConfigDescriptor.addJspPropertyGroup(descImpl);
                    }
                } else {
                    // Non-overridable path: groups are shared as they are, without pattern
                    // filtering, so this module's config can hold groups whose patterns overlap
                    // its own.
                    for (JspPropertyGroupDescriptor desc : appJspConfigDescriptor.getJspPropertyGroups()) {
                        this.jspConfigDescriptor.addJspPropertyGroup(desc);
                    }
                }
            } 
        }
        

        // Appended as given; overlapping constraints from both modules all stay in the list.
        SecurityConstraint[] sc = appModule.getSecurityConstraints();
        for (SecurityConstraint securityConstraint : sc)
            addSecurityConstraint(securityConstraint);

        // The other login config is adopted whole when this module has none. If this one exists
        // without an auth method, all four fields are copied over from the other, including ones
        // set here.
        LoginConfig loginConfig = appModule.getLoginConfig();
        if (this.loginConfig == null) {
            setLoginConfig(loginConfig);
        } else {
            if (loginConfig != null && this.loginConfig.getAuthMethod() == null) {
                this.loginConfig.setAuthMethod(loginConfig.getAuthMethod());
                this.loginConfig.setRealmName(loginConfig.getRealmName());
                this.loginConfig.setFormLoginPage(loginConfig.getFormLoginPage());
                this.loginConfig.setFormErrorPage(loginConfig.getFormErrorPage());

            }
        }
        
        // Appended as given, without a name check.
        Role[] roles = appModule.getSecurityRoles();
        for (Role role : roles)
            addSecurityRole(role);
        // combine the JNDI env ref from the application level with
        // the module's, they may both exist
        combineJndiEnvRefGroup(appModule);

        // Message destinations go through the inherited addMessageDestination.
        MessageDestination[] dests = appModule.getMessageDestinations();
        for (MessageDestination dest : dests)
            addMessageDestination(dest);
        
        // Only locales missing here are added, through addLocaleEncodingMapping so the reverse
        // encoding map is updated too.
        for (Entry<String, String> entry : appModule.localeEncodings.entrySet()) {
            if (!localeEncodings.containsKey(entry.getKey())) {
                addLocaleEncodingMapping(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Named objects missing here are added as the same object; for a name both modules have, the
     * other's injection targets are added to this module's object. Callback declarations from
     * appModule are considered only while this module has no pending list and has not declared
     * that callback type itself. Data sources follow last.
     */
    private void combineJndiEnvRefGroup(WebModule appModule) {
        //NamedObjects
        for (NamedObject no : appModule.env.getNamedObjects()) {
            // Lookup by name decides whether the object is new or whether its injection targets
            // are combined with this module's object.
            NamedObject no2 = env.getNamedObject(no.getName());
            if (no2 == null) {
                env.addNamedObject(no);
            } else {
                for (InjectionInfo ii : no.getInjections()) {
                    no2.addInjection(ii);
                }
            }
        }
        
        //Callback, post-construct
        if (!postConstructSpecified && appModule.callbackDefs != null) {
            for (CallbackDesc desc : appModule.callbackDefs) {
                if (desc.type == Callback.POST_CONSTRUCT && callbackDefs == null) {
                    callbackDefs = Utils.newList();//save appModule's Callback if this module have no CallbackDesc. 
                    callbackDefs.add(desc);
                }
            }
        }
        
        //pre-destroy
        if (!preDestroySpecified && appModule.callbackDefs != null) {
            for (CallbackDesc desc : appModule.callbackDefs) {
                if (desc.type == Callback.PRE_DESTROY && callbackDefs == null) {
                    callbackDefs = Utils.newList();
                    callbackDefs.add(desc);
                }
            }
        }
        
        //DataSource
        combineDatasource(appModule);
    }

    private void combineDatasource(WebModule appModule) {
        // Set membership through DataSource.equals decides whether to add the other's object or to
        // fill the null fields of the local one found by name.
        for (DataSource appds : appModule.datasources) {
            if (!datasources.contains(appds)) {
                addDataSource(appds);
            } else {
                DataSource ds = getDataSource(appds.getName());
                if (ds.getClassName() == null)
                    ds.setClassName(appds.getClassName());
                if (ds.getServerName() == null)
                    ds.setServerName(appds.getServerName());
                if (ds.getPortNumber() == null)
                    ds.setPortNumber(appds.getPortNumber());
                if (ds.getDatabaseName() == null)
                    ds.setDatabaseName(appds.getDatabaseName());
                if (ds.getUrl() == null)
                    ds.setUrl(appds.getUrl());
                if (ds.getUser() == null)
                    ds.setUser(appds.getUser());
                if (ds.getPassword() == null)
                    ds.setPassword(appds.getPassword());

                // Properties are added only for names the local data source does not already
                // contain.
                for (Entry<String, String> entry : appds.getProperties().entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!ds.containProperty(name))
                        ds.addProperty(name, value);
                }

                if (ds.getLoginTimeout() == null)
                    ds.setLoginTimeout(appds.getLoginTimeout());
                if (ds.getTransactional() == null)
                    ds.setTransactional(appds.getTransactional());
                if (ds.getIsolationLevel() == null)
                    ds.setIsolationLevel(appds.getIsolationLevel());
                if (ds.getInitialPoolSize() == null)
                    ds.setInitialPoolSize(appds.getInitialPoolSize());
                if (ds.getMaxPoolSize() == null)
                    ds.setMaxPoolSize(appds.getMaxPoolSize());
                if (ds.getMinPoolSize() == null)
                    ds.setMinPoolSize(appds.getMinPoolSize());
                if (ds.getMaxIdleTime() == null)
                    ds.setMaxIdleTime(appds.getMaxIdleTime());
                if (ds.getMaxStatements() == null)
                    ds.setMaxStatements(appds.getMaxStatements());
            }
        }
    }

    /**
     * Records the result, then registers every current servlet and filter model; a JMX failure
     * stops the loop and is ignored.
     */
    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);
        // From here on, addFilter and addServlet register newly added models at once.
        registered = registrationDone;
        if (!registered)
            return;

        try {
            MBeanServer mbs = getMBeanServer();
            ServletModel[] servlets = getServletList();
            for (ServletModel servlet : servlets) {
                mbs.registerMBean(servlet, null);
            }
            FilterModel[] filters = getFilterList();
            for (FilterModel filter : filters) {
                mbs.registerMBean(filter, null);
            }
        } catch (JMException jmex) {}
    }

    /**
     * Resolves references in three places: Resolveable env objects, Resolveable EJB models, and
     * the depends-on entries of singleton session beans.
     */
    public void resolveExternalReferences() {
        for (NamedObject no : env.getNamedObjects()) {
            if (no instanceof Resolveable)
                resolveExternalReference((Resolveable) no);
        }
        // getEjbList goes through getEJBModule, so this creates the EJB module if it does not
        // exist yet.
        for (EJBModel model : getEjbList()) {
            if (model instanceof Resolveable)
                resolveExternalReference((Resolveable) model);
            if (model instanceof SessionBeanModel 
                && ((SessionBeanModel)model).isSingleton()) {
                for (DependsOnDesc desc : ((SessionBeanModel) model).getDependsOnEjbList()) {
                    resolveExternalReference(desc);
                }
            }
        }
    }
    
    public void destroy() {
        // Cleared before unregistering so later addFilter and addServlet calls stop registering;
        // each unregister failure is ignored on its own, unlike postRegister.
        registered = false;
        MBeanServer mbs = getMBeanServer();
        for (ServletModel sm : getServletList()) {
            try {
                mbs.unregisterMBean(sm.objectName());
            } catch (Exception ex) {}
        }

        for (FilterModel fm : getFilterList()) {
            try {
                mbs.unregisterMBean(fm.objectName());
            } catch (Exception ex) {}
        }
    }
    
    //Service interface
    protected void load() throws Exception { 
        // Starts the embedded EJB module first, when one was created, so its beans exist before
        // the web service loads this module. Persistence units are searched in WEB-INF/classes and
        // in every jar the class loader lists. None of the web-service steps run when
        // WebService.getInstance() is null.
        if (ejbModule != null) {
            ejbModule.load();
            ejbModule.start();
        }
        
        WebService ws = WebService.getInstance();
        if (ws != null) {
            persistenceLoader = PersistenceUnitLoader.create(loader);
            persistenceLoader.addPersistenceUnitRoot(new File(moduleFile, "WEB-INF/classes"));
            for (File f : loader.getJarFiles()) {
                persistenceLoader.addPersistenceUnitRoot(f);
            }
            
            ws.loadWebModule(this);
        }
    }

    /**
     * Runs in this order: persistence units closed and cleared, HTTP sessions released through the
     * container's virtual host, module unloaded from the web service, embedded EJB module stopped
     * and unloaded last.
     */
    protected void unload() throws Exception {
        if (persistenceLoader != null) {
            persistenceLoader.close();
            persistenceLoader = null;
        }
        
        WebContainer container = getContainer();
        if (container != null) {
            container.getVirtualHost().getSessionManager().releaseHttpSession(container);
        }
        
        WebService ws = WebService.getInstance();
        if (ws != null) {
            ws.unloadWebModule(this);
        }
        
        if (ejbModule != null) {
            ejbModule.stop();
            ejbModule.unload();
        }
    }

    /**
     * Only the embedded EJB module has undeploy work here; without one this does nothing.
     */
    protected void undeploy() throws Exception { 
        if (ejbModule != null) {
            ejbModule.undeploy();
        }
    }
    
    /**
     * An archive file is unpacked into docroot under the temp directory; an earlier unpack is
     * reused when its stamp matches the archive's modification time, and from then on moduleFile
     * names the directory. The steps run in a fixed order: resources need the docroot, the class
     * loader must exist before ejb-jar.xml is read and annotations are scanned, and callbacks
     * resolve after discovery has added the component classes.
     */
    protected void load(File moduleFile, URL baseURL) 
        throws IOException, ScanException, InvalidModuleException {
        if (logger == null) {
            logger = Logger.getLogger("web." + moduleFile.getPath());
        }
       
        if (moduleFile.isFile()) {
            try {
                File docroot = new File(getTempDir(), "docroot");
                // A changed or unstamped archive wipes the docroot and unpacks it again; the stamp
                // is written after unpacking succeeds.
                if (this.isModified(moduleFile, docroot)) {
                    FileUtil.removeDir(docroot, true);
                    FileUtil.unpackJarFile(moduleFile, docroot);
                    this.createModifiedTag(moduleFile, docroot);//for control unpack .
                }
                moduleFile = docroot;
            } catch (IOException cause) {
                // I/O failures while unpacking surface as InvalidModuleException with the archive
                // path in the message.
                throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", moduleFile), cause);
            }
        }

        URL docBase = FileUtil.getFileURL(moduleFile);
        // Provisional resource loader over the docroot, used until initClassLoader sets a
        // MainResourceLoader.
        resources = new ResourceLoaderImpl(docBase);
        tagfileManager = new TagFileManager(this);

        // A missing module path is reported with the module URI rather than the filesystem path.
        if (!moduleFile.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", uri));

        // The inherited load sees the docroot directory, not the original archive.
        super.load(moduleFile, baseURL);
        
        initClassLoader();

        // The embedded ejb-jar.xml, when present, is read into the lazily created EJB module,
        // which now gets the new class loader.
        URL url = getResource(WAR_EJB_DD);
        if (FileUtil.exists(url)) {
            getEJBModule().loadDeploymentDescriptor(url);
        }

        if (!metadataComplete()) {
            // An explicit baseURL is tested for existence instead of the module's own descriptor;
            // discoverModule runs only when that URL exists, while declared components and servlet
            // annotations are resolved either way.
            url = baseURL;
            if (url == null) {
                url = getResource(getModuleType().getModuleDescriptor());
            }
            if (FileUtil.exists(url))
                discoverModule();

            resolveDeclaredComponents();

            resolveServletsSpecialAnnos();
        }

        // Declared lifecycle callbacks need loaded classes, so they are resolved only when a class
        // loader exists.
        if (loader != null) {
            resolveCallbackTargets();
        }
        
        // The web-service module is built over the docroot and told to load this web module.
        if (!VMOptions.isWebServiceDisabled()) {
            wsModule = new com.fensalor.xml.ws.deploy.runtime.WebServiceModule(
                moduleFile, WebServiceModuleType.WEB, this);
            WebServiceModule wsm = (WebServiceModule)wsModule;
            wsm.loadWeb(this);
        }
    }

    /**
     * Compares the archive's lastModified with the number stored in docroot/.archive_lastmodified.
     * A missing stamp, unreadable or non-numeric content, a stored 0 or any difference all count
     * as modified and force a fresh unpack.
     */
    private boolean isModified(File archiveFile, File docroot) {
        BufferedReader reader = null;
        File lastModifyFile = new File(docroot, ".archive_lastmodified");
        if (lastModifyFile.exists()) {
            try {
                reader = new BufferedReader(new FileReader(lastModifyFile));
                if (reader != null) {
                    // An empty stamp file yields a null line, which Long.valueOf rejects with
                    // NumberFormatException, caught below as modified.
                    long archiveModifiedTime = Long.valueOf(reader.readLine());
                    if (archiveModifiedTime != 0 
                        && archiveModifiedTime == archiveFile.lastModified()) {
                        return false;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return true;
    }
    
    /**
     * Writes the archive's lastModified as decimal text, the format isModified reads back; I/O
     * errors are printed and ignored, and the next load then sees no stamp and unpacks again.
     */
    private void createModifiedTag(File archiveFile, File docroot) {
        PrintWriter writer = null;
        File lastModifyFile = new File(docroot, ".archive_lastmodified");
        try {
            lastModifyFile.createNewFile();
            writer = new PrintWriter(new FileWriter(lastModifyFile));
            writer.print(archiveFile.lastModified());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            writer.close();
        }
        
    }

    /**
     * Only directories are scanned. Fragments are collected, sorted and merged before container
     * initializers are looked up, because the initializer class path follows the sorted fragments,
     * and initializer detectors must be registered before the searcher runs.
     */
    public void discoverModule() throws IOException {
        initClassLoader();
        if (!moduleFile.isDirectory())
            return;

        // version not read from a descriptor, treat it as Servlet 3.0
        if (majorVersion == 0) {
            // A module whose version was never read, for example one without web.xml, is scanned
            // as Servlet 3.0 with annotations enabled.
            majorVersion = 3;
            minorVersion = 0;
            metadataComplete = false;
        }

        try {
            processFragments();
        } catch (ScanException ex) {
            // ScanException is wrapped because this method declares only IOException.
            throw new RuntimeException(ex);
        }

        for (WebFragmentInfo fragment : fragments) {
            // Records each fragment's path relative to WEB-INF/lib in sorted fragment order;
            // getOrderedLibs exposes the list.
            String libName = getFileNameInWebInfLib(fragment.getJarFile());
            orderedLibs.add(libName);
        }

        processServletContainerInitializers();

        // The searcher runs after all detectors are registered; processInternalDetectors then
        // copies the internal findings into this module.
        searcher = new WebModuleSearcher(this, moduleFile);
        registerInternalDetectors(searcher);
        registerWebServiceDetector(searcher);
        registerContainerInitializerModuleDetector(searcher);
        searcher.prepare();
        searcher.search();
        processInternalDetectors(searcher);
    }

    /**
     * Registers one detector of each internal class; processInternalDetectors fetches them again
     * by class name.
     */
    private void registerInternalDetectors(WebModuleSearcher searcher) {
        searcher.registerDetector(new GeneralWebModuleDetector());
        searcher.registerDetector(new WebComponentsAnnoDetector());
        searcher.registerDetector(new FensalorExtendAnnotationDetector());
        searcher.registerDetector(new WebEjbDetector());
    }

    /**
     * Applies results in a fixed order: general module findings, web component annotations, the
     * extension annotation detector, then EJBs. The casts rely on registerInternalDetectors having
     * registered each class.
     */
    private void processInternalDetectors(WebModuleSearcher searcher) {
        ((GeneralWebModuleDetector) searcher.getDetector(GeneralWebModuleDetector.class.getName())).discover(this);
        ((WebComponentsAnnoDetector) searcher.getDetector(WebComponentsAnnoDetector.class.getName())).discover(this);
        ((FensalorExtendAnnotationDetector) searcher.getDetector(FensalorExtendAnnotationDetector.class.getName()))
            .discover(this);
        ((WebEjbDetector) searcher.getDetector(WebEjbDetector.class.getName())).discover(this);
    }

    /**
     * The web-service annotation detector is registered only when web services are enabled by VM
     * option.
     */
    private void registerWebServiceDetector(WebModuleSearcher searcher) {
        if (!VMOptions.isWebServiceDisabled()) {
            searcher.registerDetector(new WebServiceModuleAnnoDetector());
        }
    }

    /**
     * Only initializers whose info carries a detector take part in the class scan.
     */
    private void registerContainerInitializerModuleDetector(WebModuleSearcher searcher) {
        for (ServletContainerInitializerInfo info : containerInitializers) {
            if (info.getDetector() != null)
                searcher.registerDetector(info.getDetector());
        }
    }

    /**
     * Live set filled by processServletContainerInitializers; empty when discovery did not run.
     */
    public Set<ServletContainerInitializerInfo> getServletContainerInitializerInfos() {
        return containerInitializers;
    }

    // returns the path of the file relative to /WEB-INF/lib/
    static String getFileNameInWebInfLib(File file) {
        // Returns everything after "/WEB-INF/lib/", with separators normalized to '/':
        // "/x/WEB-INF/lib/apple.jar" gives "apple.jar", and a nested "/x/WEB-INF/lib/a/b.jar"
        // gives "a/b.jar".
        String libDir = "/WEB-INF/lib/";
        int length = libDir.length();
        String path = file.getPath().replace(File.separatorChar, '/');
        return path.substring(path.indexOf(libDir) + length);
    }

    /**
     * Each step reads what the previous one left: collect fills fragmentMap, sort builds fragments
     * from it, merge walks fragments.
     */
    private void processFragments() throws IOException, ScanException {
        collectFragments();
        sortFragments();
        mergeFragments();
    }

    private void collectFragments() throws IOException, ScanException {
        // Every jar or directory on the class loader gets an entry, whether or not it has
        // META-INF/web-fragment.xml. The descriptor stays null for entries without one. Unnamed
        // entries get generated names _fensalor_no_id_1, _fensalor_no_id_2 and so on, counted in class
        // loader order.
        int noNameIndex = 1;
        // Entries come from the class loader, so their order here decides the numbers in the
        // generated names.
        for (File jarFile : loader.getJarFiles()) {
            URL jarURL;
            if (jarFile.isDirectory())
                jarURL = FileUtil.getFileURL(jarFile);
            else
                jarURL = FileUtil.getJarURL(jarFile);
            // The fragment descriptor path is resolved against the directory or jar URL, so both
            // layouts are checked the same way.
            URL fragmentURL = new URL(jarURL, WEB_FRAGMENT_ENTRY);
            String name = null;
            WebModule fragment = null;
            if (FileUtil.exists(fragmentURL)) {
                fragment = new WebModule();
                // Marks the module as a fragment before readXml, so it expects the web-fragment
                // root and applies the fragment-only actions.
                fragment.setFragment(true);
                XmlReader reader = XmlReader.open(fragmentURL, XmlUtil.getDefaultResolver());
                try {
                    fragment.readXml(reader);
                } finally {
                    reader.close();
                }
                name = fragment.getFragmentName();
            }
            if (name == null)
                name = "_fensalor_no_id_" + noNameIndex++;
            // A repeated name aborts the scan with a ScanException that names both locations.
            if (fragmentMap.containsKey(name)) {
                WebFragmentInfo existing = findFragmentByName(name);
                throw new ScanException("Duplicate fragment name \"" + fragment.getFragmentName() + "\" in \"" + jarFile
                    + "\" and \"" + existing.getJarFile() + "\".");
            }
            WebFragmentInfo info = new WebFragmentInfo(name, fragment, jarFile);
            fragmentMap.put(name, info);
        }
    }

    /**
     * With <absolute-ordering>, listed names are placed in order and removed from fragmentMap,
     * names with no fragment are ignored, and unlisted fragments go as a block where <others/>
     * stood, or are dropped when it is absent. Example: ordering [B, others, A] over A, B, C, D
     * gives B, C, D, A.
     */
    private void sortFragments() {
        int othersIndex = -1;
        int total = fragmentMap.size();
        // This branch removes placed entries from fragmentMap, so afterwards the map holds only
        // the fragments the ordering did not name.
        if (absoluteOrdering != null) {
            int found = 0;
            List<WebFragmentInfo> list = Utils.newList(total);
            for (String name : absoluteOrdering) {
                if (name == null) {// <others/>
                    othersIndex = found;
                    continue;
                }
                if (fragmentMap.containsKey(name)) {
                    found++;
                    list.add(fragmentMap.remove(name));
                }
            }
            // othersIndex counts only names that were found, so missing names before <others/> do
            // not shift the insertion point.
            if (found < total && othersIndex != -1)
                list.addAll(othersIndex, fragmentMap.values());
            fragments = new LinkedHashSet<WebFragmentInfo>(list);
        } else {
            // Without absolute ordering, the fragments' relative <ordering> forms a graph that
            // topoSort orders; graph.others is the vertex that stands for <others/>.
            FragmentGraph graph = new FragmentGraph(this);
            List<WebFragmentInfo> list = topoSort(graph);
            if (graph.othersExists()) {
                Set beforeOthers = graph.getBeforeOthers();
                Set afterOthers = graph.getAfterOthers();
                List<WebFragmentInfo> moved = Utils.newList();

                // move the before-others fragments to the head
                Iterator<WebFragmentInfo> it = list.iterator();
                // Before-others fragments found ahead of the others vertex move to the front in
                // their sorted order, and after-others fragments found after it move to the back.
                // Sorted [A, B, others, C] with B before-others and C after-others becomes [B, A,
                // others, C].
                while (it.hasNext()) {
                    WebFragmentInfo info = it.next();
                    if (info == graph.others)
                        break;
                    if (beforeOthers.contains(info)) {
                        it.remove();
                        moved.add(info);
                    }
                }
                if (!moved.isEmpty()) {
                    list.addAll(0, moved);
                    moved.clear();
                }

                // move the after-others fragments to the tail
                boolean othersPassed = false;
                it = list.iterator();
                while (it.hasNext()) {
                    WebFragmentInfo info = it.next();
                    if (!othersPassed) {
                        if (info != graph.others)
                            continue;
                        othersPassed = true;
                    }
                    if (afterOthers.contains(info)) {
                        it.remove();
                        moved.add(info);
                    }
                }
                if (!moved.isEmpty())
                    list.addAll(moved);

                // The others vertex is removed, and its index becomes the insertion point for
                // fragments the sort did not place.
                othersIndex = list.indexOf(graph.others);
                list.remove(othersIndex);
            }
            int sorted = list.size();
            // total counts only fragments, not the others vertex; fragments missing from the
            // sorted list go at othersIndex, or at the end when no others vertex exists.
            if (total > sorted) {
                if (othersIndex == -1)
                    othersIndex = sorted;
                Set<WebFragmentInfo> sortedSet = new HashSet<WebFragmentInfo>(list);
                for (WebFragmentInfo info : fragmentMap.values()) {
                    if (!sortedSet.contains(info))
                        list.add(othersIndex, info);
                }
            }
            fragments = new LinkedHashSet<WebFragmentInfo>(list);
        }
    }

    /**
     * Merges each fragment that has a descriptor, in sorted order; since mergeAdditively lets
     * existing values win, web.xml beats every fragment and an earlier fragment beats a later one.
     */
    private void mergeFragments() {
        preMergeFragments();
        for (WebFragmentInfo fragment : fragments) {
            if (fragment.getDescriptor() != null)
                mergeAdditively(fragment.getDescriptor());
        }
    }

    // records whether post-construct and pre-destroy are declared in web.xml
    private void preMergeFragments() {
        // Must run before any fragment merge, since merges can add callback declarations to
        // callbackDefs that did not come from web.xml.
        if (callbackDefs == null)
            return;
        for (CallbackDesc desc : callbackDefs) {
            if (desc.type == Callback.POST_CONSTRUCT)
                postConstructSpecified = true;
            if (desc.type == Callback.PRE_DESTROY)
                preDestroySpecified = true;
            if (postConstructSpecified && preDestroySpecified)
                break;
        }
    }

    /**
     * Repeatedly takes a vertex the graph reports as a start vertex, marks it done with degrees of
     * -1 and lowers the in-degree of its downstream vertices. If no start vertex remains early,
     * end vertices are stripped from the other side; the vertices still with out-degree above 0
     * lie on a cycle or lead into one, and their names go into the error. Example: A after B and B
     * after A leaves both and both are reported.
     */
    private List<WebFragmentInfo> topoSort(FragmentGraph graph) {
        int size = fragmentMap.size();
        if (graph.othersExists())
            size++;
        List<WebFragmentInfo> list = Utils.newList(size);
        int count = 0;
        while (count < size) {
            // Vertices already taken carry degree -1, which keeps them from being reported as
            // start vertices again.
            WebFragmentInfo start = graph.findNextStartVertex();
            if (start != null) {
                list.add(start);
                start.setInDegree(-1);
                start.setOutDegree(-1);
                for (WebFragmentInfo downstream : start.getDownstream())
                    downstream.decreaseInDegree();
                count++;
                continue;
            }

            // no start vertex left, strip the end vertices to report the circular references
            int removed = 0;
            while (removed < size) {
                WebFragmentInfo end = graph.findNextEndVertex();
                if (end != null) {
                    end.setInDegree(-1);
                    end.setOutDegree(-1);
                    for (WebFragmentInfo upstream : end.getUpstream())
                        upstream.decreaseOutDegree();
                    removed++;
                    continue;
                }
                String names = "";
                for (WebFragmentInfo info : fragmentMap.values()) {
                    if (info.getOutDegree() > 0)
                        names = names + "\n\t" + info.getName();
                }
                if (graph.othersExists() && graph.others.getOutDegree() > 0)
                    names = names + "\n\tothers";
                // The message lists each remaining fragment name on its own tab-indented line,
                // plus "others" when that vertex is involved.
                throw new IllegalStateException(sm.get("WEB_FRAGMENT_CIRCULAR_REFERENCES", names));
            }
            // Reached only when stripping removed every vertex; the partial list collected so far
            // is returned.
            break;
        }
        return list;
    }

    WebFragmentInfo findFragmentByName(String name) {
        return fragmentMap.get(name);
    }

    Map<String, WebFragmentInfo> getFragmentMap() {
        return fragmentMap;
    }

    LinkedHashSet<WebFragmentInfo> getFragments() {
        return fragments;
    }

    public List<String> getOrderedLibs() {
        return orderedLibs;
    }

    /**
     * Builds a URLClassLoader over WEB-INF/classes and the sorted fragment locations, with the
     * servlet loader's parent as its parent, and records each ServletContainerInitializer that
     * ServiceLoader finds there. Needs fragments to be sorted and the class loader to exist.
     */
    private void processServletContainerInitializers() {
        Set<URL> urls = new LinkedHashSet<URL>();
        urls.add(FileUtil.getFileURL(new File(moduleFile, "WEB-INF/classes")));
        for (WebFragmentInfo fragment : fragments) {
            File jarFile = fragment.getJarFile();
            URL url;
            if (jarFile.isDirectory())
                url = FileUtil.getFileURL(jarFile);
            else
                url = FileUtil.getJarURL(jarFile);
            urls.add(url);
        }
        // URL order follows fragment order, which decides the order in which ServiceLoader reads
        // provider files.
        URLClassLoader sciLoader = new URLClassLoader(urls.toArray(new URL[0]), this.loader.getParentClassloader());
        for (ServletContainerInitializer initializer : ServiceLoader.load(ServletContainerInitializer.class, sciLoader)) {
            ServletContainerInitializerInfo info = new ServletContainerInitializerInfo(initializer);
            containerInitializers.add(info);
        }
    }

    /**
     * Looks for TLDs under META-INF of every class loader jar or directory, then under /WEB-INF/
     * except classes, lib and tags. The context param fensalor.tld.notload.path names one direct
     * subdirectory of /WEB-INF/ to skip and must match exactly, trailing slash included, e.g.
     * "/WEB-INF/legacy/". A failure on one jar is ignored and the next jar is tried.
     */
    public void loadImplicitTaglibs() {
        // Jar files are opened and closed one at a time; a directory entry is searched recursively
        // under its META-INF.
        for (File jarFile : loader.getJarFiles()) {
            try {
                if (jarFile.isDirectory()) {
                    loadUnpackedTLDs(new File(jarFile, "META-INF"));
                } else {
                    URL jarURL = FileUtil.getJarURL(jarFile);
                    JarFile jar = new JarFile(jarFile);
                    loadPackagedTLDs(jarURL, jar);
                    jar.close();
                }
            } catch (IOException ex) {}
        }

        // Compared with equals against each direct child path, so "/WEB-INF/legacy" without the
        // trailing slash excludes nothing.
        String excludedPath = getInitParameter("fensalor.tld.notload.path");
        Set<String> paths = getResourcePaths("/WEB-INF/");
        if (paths != null) {
            try {
                for (String path : paths) {
                    // These three children are skipped, and other subdirectories are searched
                    // recursively by loadTLDs.
                    if (path.equals("/WEB-INF/classes/") || path.equals("/WEB-INF/lib/") || path.equals("/WEB-INF/tags/"))
                        continue;
                    if (path.endsWith(".tld"))
                        loadTLD(getResource(path));
                    else if (path.endsWith("/") && !path.equals(excludedPath))
                        loadTLDs(path);
                }
            } catch (MalformedURLException ex) {}
        }
    }

    /**
     * Loads TLDs from jars in the server's lib and lib/ext directories; a missing directory is
     * skipped.
     */
    public void loadStandardTaglibs() {
        loadTaglibs(Config.getFileFromHome("lib"));
        loadTaglibs(Config.getFileFromHome("lib/ext"));
    }

    /**
     * Only top-level .jar files are read, with no recursion; a directory that cannot be listed
     * does nothing.
     */
    private void loadTaglibs(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            try {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    URL jarURL = FileUtil.getJarURL(file);
                    JarFile jar = new JarFile(file);
                    loadPackagedTLDs(jarURL, jar);
                    jar.close();
                }
            } catch (IOException ex) {}
        }
    }

    /**
     * Recurses through subdirectories; the result is true when at least one TLD was registered.
     */
    private boolean loadUnpackedTLDs(File dir) throws MalformedURLException {
        boolean loaded = false;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    loaded |= loadUnpackedTLDs(file);
                else if (file.getName().endsWith(".tld"))
                    loaded |= loadTLD(file.toURL());
            }
        }
        return loaded;
    }

    /**
     * Entries under META-INF at any depth count, for example META-INF/tags/x.tld.
     */
    private boolean loadPackagedTLDs(URL jarURL, JarFile jar) throws MalformedURLException {
        boolean loaded = false;
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!entry.isDirectory() && name.startsWith("META-INF/") && name.endsWith(".tld"))
                loaded |= loadTLD(new URL(jarURL, name));
        }
        return loaded;
    }

    /**
     * Recurses through resource paths that end in "/"; other entries that are not .tld files are
     * ignored.
     */
    private boolean loadTLDs(String path) throws MalformedURLException {
        boolean loaded = false;
        Set<String> paths = getResourcePaths(path);
        if (paths != null) {
            for (String subPath : paths) {
                if (subPath.endsWith(".tld"))
                    loaded |= loadTLD(getResource(subPath));
                else if (subPath.endsWith("/"))
                    loaded |= loadTLDs(subPath);
            }
        }
        return loaded;
    }

    /**
     * A TLD that fails to parse counts as not loaded. A TLD with a URI registers uri to url in
     * both jspConfig and jspConfigDescriptor unless jspConfig already maps that URI; then the
     * first TLD seen wins and the later one adds no listeners. A TLD without a URI still
     * contributes its listeners.
     */
    private boolean loadTLD(URL url) {
        SimplifiedTagLibraryInfo info = null;
        try {
            info = TagLibrary.getSimplifiedTagLibraryInfo(url);
        } catch (Exception ex) {}
        if (info == null)
            return false;

        String uri = info.getURI();
        if (uri != null && uri.length() != 0) {
            // Checked against jspConfig, so a URI from the descriptor's taglib entries, once
            // populated, also blocks an implicit TLD with that URI.
            if (jspConfig.getTagLibLocation(uri) != null)
                return false;
            jspConfig.setTagLibLocation(uri, url.toString());
            if (jspConfigDescriptor == null)
                jspConfigDescriptor = new JspConfigDescriptorImpl();
            jspConfigDescriptor.addTagLib(new TaglibDescriptorImpl(uri, url.toString()));
        }
        addListenersFromTLD(info.getListeners());
        return true;
    }

    /**
     * Listeners from TLDs are added like descriptor listeners and, when a loader exists, scanned
     * for annotations at once; a failure is logged and the remaining listeners still run.
     */
    private void addListenersFromTLD(String[] listenerClasses) {
        for (String listener : listenerClasses) {
            addListener(listener);
            if (loader != null) {
                try {
                    discoverClass(loader.loadClass(listener));
                } catch (Throwable ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Returns at once once a loader exists. Inside an application, the loader's parent is the
     * application's class loader. The context param fensalor.prefer.war.classes overrides the
     * VM-wide preference, and Boolean.parseBoolean makes any value other than "true", in any case,
     * mean false. Manifest class path failures are ignored.
     */
    private void initClassLoader() throws IOException {
        // Later calls, including the one at the start of discoverModule, return here without
        // touching the loader.
        if (loader != null)
            return;
        
        if (app != null) {
            loader = new ServletClassLoader(this, baseURL, app.getClassLoader());
        } else {
            loader = new ServletClassLoader(this, baseURL);
        }
        
        boolean preferWar = VMOptions.preferWar();
        String param = getInitParameter("fensalor.prefer.war.classes");
        // The context param is read from contextParams as filled so far by readXml.
        if (param != null)
            preferWar = Boolean.parseBoolean(param); 

        loader.setPreferWar(preferWar);
        try {
            loadCPFromManifest(moduleFile, loader);
        } catch (Throwable ex) {}

        resources = new MainResourceLoader(this, baseURL);
    }

    /**
     * Scans annotations on every servlet, filter and listener class that loads; discoverClass logs
     * per-class failures.
     */
    private void resolveDeclaredComponents() {
        if (!metadataComplete && loader != null) {
            for (Class clazz : getComponentClasses()) {
                discoverClass(clazz);
            }
        }
    }
 
    /**
     * Servlets with only a jsp-file are skipped; a class that fails to load is logged as a warning
     * and skipped.
     */
    private void resolveServletsSpecialAnnos() {
        if (!metadataComplete && loader != null) {
            for (ServletModel model : servlets.values()) {
                String servletClassName = model.getServletClass();
                if (servletClassName == null)
                    continue;
                
                Class clazz = null;
                try {
                    clazz = loader.loadClass(model.getServletClass());
                } catch (ClassNotFoundException ex) {
                    logger.warning("Error load servlet class "+model.getServletClass(), ex);
                    continue;
                }
                
                resolveServletSpecialAnnos(model, clazz);
            }
        }
    }

    public void resolveServletSpecialAnnos(ServletModel model, Class clazz) {
        discoverSecurityRoles(clazz);
        discoverServletSecurity(model, clazz);
        discoverMultipartConfig(model, clazz);
    }

    /**
     * With special.symbol.suffix set to "~", mappings [a to "/x", b to "*.do"] become [a to "/x",
     * b to "*.do", a to "/x~", b to "*.do~"]: every mapping is kept and a suffixed copy is
     * appended in the same order.
     */
    private void extendServletMapping() {
        String tailSymbol = getInitParameter("special.symbol.suffix");
        // A missing or empty suffix leaves the mappings untouched.
        if (tailSymbol == null || tailSymbol.length() <= 0)
            return;

        ServletMapping[] newMappings = new ServletMapping[servletMappings.length];
        int pos = servletMappings.length;
        for (int i = 0; i < pos; i++) {
            ServletMapping servletMapping = servletMappings[i];
            String servletName = servletMapping.getServletName();
            String urlPattern = servletMapping.getUrlPattern();
            urlPattern += tailSymbol;
            ServletMapping newMapping = new ServletMapping(servletName, urlPattern);
            newMappings[i] = newMapping;
        }

        ServletMapping[] mappings = new ServletMapping[servletMappings.length + newMappings.length];
        System.arraycopy(servletMappings, 0, mappings, 0, servletMappings.length);
        System.arraycopy(newMappings, 0, mappings, servletMappings.length, newMappings.length);
        servletMappings = mappings;
    }

    /**
     * module-name belongs to web.xml only; in a fragment the element is skipped whole.
     */
    static final class ModuleNameAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (module.isFragment) {//not in web-fragment
                reader.skipBranch(); 
                return;
            }
            module.setModuleName(reader.takeLeaf("module-name"));
        }
    }

    /**
     * A later description element replaces an earlier one.
     */
    static final class DescriptionAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            module.setDescription(reader.takeLeaf("description"));
        }
    }

    /**
     * A later display-name element replaces an earlier one.
     */
    static final class DisplayNameAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            module.setDisplayName(reader.takeLeaf("display-name"));
        }
    }

    /**
     * Presence alone sets distributable; the element must be empty.
     */
    static final class DistributableAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeEmpty("distributable");
            module.setDistributable(true);
        }
    }

    /**
     * Descriptions may appear before and after the name-value pair; a repeated name overwrites the
     * earlier value.
     */
    static final class ContextParamAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("context-param");
            Descriptor.skipDescription(reader);
            module.addInitParameter(reader.takeLeaf("param-name"),
                                    reader.takeLeaf("param-value"));
            Descriptor.skipDescription(reader);
            reader.takeEnd("context-param");
        }
    }

    /**
     * From 2.4 the description group comes before filter-name; older descriptors expect an
     * optional icon, filter-name, then optional display-name and description in that order. From
     * 3.0 filter-class and async-supported are optional, while earlier versions require
     * filter-class.
     */
    static final class FilterAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            FilterModel fm = new FilterModel(module);
            reader.takeStart("filter");
            if (module.isVersion(2, 4)) {
                Descriptor descriptor = Descriptor.readDescriptionGroup(reader);
                fm.setDescription(descriptor.getDescription());
                fm.setDisplayName(descriptor.getDisplayName());
                fm.setName(reader.takeLeaf("filter-name"));
            }
            else {
                if (reader.atStart("icon"))
                    reader.skipBranch();
                fm.setName(reader.takeLeaf("filter-name"));
                if (reader.atStart("display-name"))
                    fm.setDisplayName(reader.takeLeaf("display-name"));
                if (reader.atStart("description"))
                    fm.setDescription(reader.takeLeaf("description"));
            }
            if (module.isVersion(3, 0)) {
                //The filter-class is now optional in Servlet 3.0
                if (reader.atStart("filter-class"))
                    fm.setFilterClass(reader.takeLeaf("filter-class"));
                if (reader.atStart("async-supported"))
                    fm.setAsyncSupported(reader.takeBoolean("async-supported"));
            }
            else fm.setFilterClass(reader.takeLeaf("filter-class"));
            while (reader.atStart("init-param")) {
                reader.takeStart("init-param");
                Descriptor.skipDescription(reader);
                fm.addInitParameter(reader.takeLeaf("param-name"),
                                    reader.takeLeaf("param-value", 2));
                Descriptor.skipDescription(reader);
                reader.takeEnd("init-param");
            }
            reader.takeEnd("filter");
            // The model reaches the module only after the closing tag was read, so a filter whose
            // parsing threw is not added.
            module.addFilter(fm);
        }
    }

    /**
     * Before 2.5 exactly one url-pattern or servlet-name is read; from 2.5 the loop takes any mix
     * of them. One FilterMapping is made per pattern and per servlet name, all with the same
     * dispatcher mask: two patterns, one servlet name and REQUEST plus FORWARD give three mappings
     * with mask 3.
     */
    static final class FilterMappingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            List<String> urlPatterns = Utils.newList();
            List<String> servletNames = Utils.newList();

            //filter-mapping的允许在2.5后出现一个以上的url-pattern和servlet-name
            reader.takeStart("filter-mapping");
            String filterName = reader.takeLeaf("filter-name");
            do {
                if (reader.atStart("url-pattern")) {
                    String pattern = reader.takeLeaf("url-pattern", 2);
                    WebModule.validateUrlPattern(pattern);
                    urlPatterns.add(pattern);
                }
                else if (reader.atStart("servlet-name")) {
                    servletNames.add(reader.takeLeaf("servlet-name"));
                }
                else throw new ScanException("url-pattern or servlet-name tag expected", reader.getLocator());
            } while (module.isVersion(2, 5) 
                && (reader.atStart("url-pattern") || reader.atStart("servlet-name")));

            // dispatcher bits: FORWARD=1, REQUEST=2, INCLUDE=4, ERROR=8, ASYNC=0x10
            int dispatch = 0;
            // No dispatcher element leaves the mask at 0; an unknown value aborts the parse.
            while (reader.atStart("dispatcher")) {
                String scope = reader.takeLeaf("dispatcher");
                if (scope.equals("FORWARD")) dispatch |= FilterMapping.FORWARD;
                else if (scope.equals("REQUEST")) dispatch |= FilterMapping.REQUEST;
                else if (scope.equals("INCLUDE")) dispatch |= FilterMapping.INCLUDE;
                else if (scope.equals("ERROR")) dispatch |= FilterMapping.ERROR;
                // Servlet 3.0
                else if(scope.equals("ASYNC")) dispatch |= FilterMapping.ASYNC;
                else throw new ScanException("Unrecognized dispatcher value, must be one of " 
                        + "FORWARD, REQUEST, INCLUDE, or ERROR.", reader.getLocator());
            }

            for (String urlPattern : urlPatterns) {
                FilterMapping mapping = new FilterMapping();
                mapping.setFilterName(filterName);
                mapping.setUrlPattern(urlPattern);
                mapping.setDispatcher(dispatch);
                module.addFilterMapping(mapping);
            }

            for (String servletName : servletNames) {
                FilterMapping mapping = new FilterMapping();
                mapping.setFilterName(filterName);
                mapping.setServletName(servletName);
                mapping.setDispatcher(dispatch);
                module.addFilterMapping(mapping);
            }
            reader.takeEnd("filter-mapping");
        }
    }

    /**
     * The description group is skipped; addListener drops a class already listed.
     */
    static final class ListenerAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("listener");
            Descriptor.skipDesciptionGroup(reader);
            module.addListener(reader.takeLeaf("listener-class"));
            reader.takeEnd("listener");
        }
    }

    /**
     * Exactly one of servlet-class or jsp-file is required; a relative jsp-file is made absolute,
     * so "index.jsp" becomes "/index.jsp".
     */
    static final class ServletAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            ServletModel sm = new ServletModel(module);
            reader.takeStart("servlet");
            if (module.isVersion(2, 4)) {
                Descriptor descriptor = Descriptor.readDescriptionGroup(reader);
                sm.setDescription(descriptor.getDescription());
                sm.setDisplayName(descriptor.getDisplayName());
                sm.setName(reader.takeLeaf("servlet-name"));
            }
            else {
                if (reader.atStart("icon"))
                    reader.skipBranch();
                sm.setName(reader.takeLeaf("servlet-name"));
                if (reader.atStart("display-name"))
                    sm.setDisplayName(reader.takeLeaf("display-name"));
                if (reader.atStart("description"))
                    sm.setDescription(reader.takeLeaf("description"));
            }
            if (reader.atStart("servlet-class"))
                sm.setServletClass(reader.takeLeaf("servlet-class"));
            else if (reader.atStart("jsp-file")) {
                String jsp = reader.takeLeaf("jsp-file");
                if (!jsp.startsWith("/"))
                    jsp = "/" + jsp;
                sm.setJspFile(jsp);
            }
            else throw new ScanException("servlet-class or jsp-file expected", reader.getLocator());
            while (reader.atStart("init-param")) {
                reader.takeStart("init-param");
                Descriptor.skipDescription(reader);
                sm.addInitParameter(reader.takeLeaf("param-name"), reader.takeLeaf("param-value"));
                Descriptor.skipDescription(reader);
                reader.takeEnd("init-param");
            }
         	// In strict mode an unparsable load-on-startup value is swallowed and 0 is stored;
         	// otherwise the ScanException from takeInt propagates.
         	if (reader.atStart("load-on-startup")) {
                if (VMOptions.strict()) {
                    int loadOnStartup = 0;   
                    try{
                        loadOnStartup = reader.takeInt("load-on-startup");
                    }catch(ScanException ignore){}
                   sm.setLoadOnStartup(loadOnStartup);
   
                }
                else
                    sm.setLoadOnStartup(reader.takeInt("load-on-startup"));
                
            }
            // enabled and async-supported are read only from 3.0; in older descriptors they stay
            // null, which merges treat as unset.
            if (module.isVersion(3, 0)) {
                if (reader.atStart("enabled"))
                    sm.setEnabled(reader.takeBoolean("enabled"));
                if (reader.atStart("async-supported"))
                    sm.setAsyncSupported(reader.takeBoolean("async-supported"));
            }
            if (reader.atStart("run-as")) {
                reader.takeStart("run-as");
                Descriptor.skipDescription(reader);
                sm.setRunAsRole(reader.takeLeaf("role-name"));
                reader.takeEnd("run-as");
            }
            // Each security-role-ref must give a role-name followed by a role-link.
            while (reader.atStart("security-role-ref")) {
                reader.takeStart("security-role-ref");
                Descriptor.skipDescription(reader);
                String roleName = reader.takeLeaf("role-name");
                String roleLink = reader.takeLeaf("role-link");
                reader.takeEnd("security-role-ref");
                sm.setRoleLink(roleName, roleLink);
            }

            //Servlet 3.0
            if (module.isVersion(3, 0) && reader.atStart("multipart-config")) {
                // location is optional through peekLeaf, and the other three are read only when
                // present, so missing fields stay null for discoverMultipartConfig and merges to
                // fill.
                MultipartConfig multipartConfig = new MultipartConfig();

                reader.takeStart("multipart-config");
                multipartConfig.setLocation(reader.peekLeaf("location"));
                if (reader.atStart("max-file-size"))
                    multipartConfig.setMaxFileSize(reader.takeLong("max-file-size"));
                if (reader.atStart("max-request-size"))
                    multipartConfig.setMaxRequestSize(reader.takeLong("max-request-size"));
                if (reader.atStart("file-size-threshold"))
                    multipartConfig.setFileSizeThreshold(reader.takeInt("file-size-threshold"));
                reader.takeEnd("multipart-config");

                sm.setMultipartConfig(multipartConfig);
            }

            reader.takeEnd("servlet");
            module.addServlet(sm);
        }
    }

    /**
     * At least one url-pattern is required; each is validated and stored as its own mapping for
     * the same servlet name.
     */
    static final class ServletMappingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("servlet-mapping");
            String servletName = reader.takeLeaf("servlet-name");
            do {
                String urlPattern = reader.takeLeaf("url-pattern", 2);
                WebModule.validateUrlPattern(urlPattern);
                module.addServletMapping(servletName, urlPattern);
            } while (reader.atStart("url-pattern"));
            reader.takeEnd("servlet-mapping");
        }
    }

    /**
     * present belongs to the action instance, and readXml keeps one instance per element name per
     * call, so a second session-config in the same document is rejected.
     */
    static final class SessionConfigAction extends ElementAction {
        private boolean present = false;
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (present)
                throw new ScanException("Multiple session-config element exist in the deployment descriptor",
                    reader.getLocator());
            present = true;
            reader.takeStart("session-config");
            if (reader.atStart("session-timeout"))
                module.sessionConfig.setSessionTimeout(reader.takeInt("session-timeout"));
            
            // for Servlet 3.0
            if (reader.atStart("cookie-config")) {
                // All cookie fields are optional; absent ones stay null, and mergeAdditively fills
                // them from other modules.
                CookieConfig cookieConfig = module.sessionConfig.getCookieConfig(); 
                reader.takeStart("cookie-config");
                cookieConfig.setName(reader.peekLeaf("name"));
                cookieConfig.setDomain(reader.peekLeaf("domain"));
                cookieConfig.setPath(reader.peekLeaf("path"));
                cookieConfig.setComment(reader.peekLeaf("comment"));
                if (reader.atStart("http-only"))
                    cookieConfig.setHttpOnly(reader.takeBoolean("http-only"));
                if (reader.atStart("secure"))
                    cookieConfig.setSecure(reader.takeBoolean("secure"));
                if (reader.atStart("max-age"))
                    cookieConfig.setMaxAge(reader.takeInt("max-age"));
                reader.takeEnd("cookie-config");
            }
            
            // for Servlet 3.0
            while (reader.atStart("tracking-mode")) {
                // Tracking modes must match COOKIE, URL or SSL exactly, case included; anything
                // else aborts the parse.
                String trackingMode = reader.takeLeaf("tracking-mode");
                if (SessionTrackingMode.COOKIE.name().equals(trackingMode)
                    || SessionTrackingMode.URL.name().equals(trackingMode)
                    || SessionTrackingMode.SSL.name().equals(trackingMode)) {
                    module.sessionConfig.addTrackingMode(SessionTrackingMode.valueOf(trackingMode));
                } else {
                    throw new ScanException("Unrecognized tracking mode value, must be one of " 
                        + SessionTrackingMode.COOKIE.name() + ", " + SessionTrackingMode.URL.name() + ", or "
                        + SessionTrackingMode.SSL.name() + ".",
                        reader.getLocator());
                }
            }
            reader.takeEnd("session-config");
        }
    }
    
    /**
     * A repeated extension replaces the earlier MIME type.
     */
    static final class MimeMappingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("mime-mapping");
            module.addMimeType(reader.takeLeaf("extension"),
                                     reader.takeLeaf("mime-type"));
            reader.takeEnd("mime-mapping");
        }
    }
    
    /**
     * Welcome files are added in order, without duplicates.
     */
    static final class WelcomeFileAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("welcome-file-list");
            while (reader.atStart("welcome-file")) {
                module.addWelcomeFile(reader.takeLeaf("welcome-file"));
            }
            reader.takeEnd("welcome-file-list");
        }
    }
        
    /**
     * Exactly one of error-code or exception-type, then location, is required.
     */
    static final class ErrorPageAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            ErrorPage ep = new ErrorPage();
            reader.takeStart("error-page");
            if (reader.atStart("error-code"))
                ep.setErrorCode(reader.takeInt("error-code"));
            else if (reader.atStart("exception-type")) {
                ep.setExceptionType(reader.takeLeaf("exception-type"));
            }
            else throw new ScanException("error-code or exception-type tag expected", reader.getLocator());
            ep.setLocation(reader.takeLeaf("location"));
            reader.takeEnd("error-page");
            module.addErrorPage(ep);
        }
    }

    /**
     * A top-level taglib element is added to jspConfigDescriptor, which is created when still
     * null.
     */
    static final class TaglibAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (module.jspConfigDescriptor == null)
                module.jspConfigDescriptor = new JspConfigDescriptorImpl();
            reader.takeStart("taglib");
            String uri = reader.takeLeaf("taglib-uri");
            String tlocation = reader.takeLeaf("taglib-location");
            module.jspConfigDescriptor.addTagLib(new TaglibDescriptorImpl(uri, tlocation));
            reader.takeEnd("taglib");
        }
    }

    /**
     * Builds a fresh descriptor and installs it at the end, in place of whatever
     * jspConfigDescriptor held; only taglib and jsp-property-group children are read and others
     * are skipped.
     */
    static final class JspConfigAction extends ElementAction {
        private boolean present = false;

        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (present)
                throw new ScanException("Multiple jsp-config element exist in the deployment descriptor",
                    reader.getLocator());
            present = true;
            JspConfigDescriptorImpl descriptor = new JspConfigDescriptorImpl();
            reader.takeStart("jsp-config");
            while (reader.atStart()) {
                String element = reader.peekStart();
                if (element.equals("taglib"))
                    readTaglib(descriptor, reader);
                else if (element.equals("jsp-property-group"))
                    readJspPropertyGroup(descriptor, reader);
                else reader.skipBranch();
            }
            reader.takeEnd("jsp-config");
            module.setJspConfigDescriptor(descriptor);
        }

        private void readTaglib(JspConfigDescriptorImpl descriptor, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("taglib");
            String uri = reader.takeLeaf("taglib-uri");
            String tlocation = reader.takeLeaf("taglib-location");
            descriptor.addTagLib(new TaglibDescriptorImpl(uri, tlocation));
            reader.takeEnd("taglib");
        }

        /**
         * Children may come in any order and unknown ones are skipped; settings stay raw strings
         * here and populateJspConfig converts them with JspConfig.takeBoolean.
         */
        private void readJspPropertyGroup(JspConfigDescriptorImpl descriptor, XmlReader reader) 
            throws IOException, ScanException {
            JspPropertyGroupDescriptorImpl group = new JspPropertyGroupDescriptorImpl();
            reader.takeStart("jsp-property-group");
            while (reader.atStart()) {
                String element = reader.peekStart();
                if (element.equals("url-pattern")) {
                    String urlPattern = reader.takeLeaf("url-pattern", 2);
                    WebModule.validateUrlPattern(urlPattern);
                    group.addUrlPatterns(urlPattern);
                }
                else if (element.equals("el-ignored"))
                    group.setElIgnored(reader.takeLeaf("el-ignored"));
                else if (element.equals("page-encoding"))
                    group.setPageEncoding(reader.takeLeaf("page-encoding"));
                else if (element.equals("scripting-invalid"))
                    group.setScriptingInvalid(reader.takeLeaf("scripting-invalid"));
                else if (element.equals("deferred-syntax-allowed-as-literal"))
                    group.setDeferredSyntaxAllowedAsLiteral(reader.takeLeaf("deferred-syntax-allowed-as-literal"));
                else if (element.equals("trim-directive-whitespaces"))
                    group.setTrimDirectiveWhitespaces(reader.takeLeaf("trim-directive-whitespaces"));
                else if (element.equals("is-xml"))
                    group.setIsXml(reader.takeLeaf("is-xml"));
                else if (element.equals("include-prelude"))
                    group.addIncludePrelude(reader.takeLeaf("include-prelude"));
                else if (element.equals("include-coda"))
                    group.addIncludeCoda(reader.takeLeaf("include-coda"));
                else if (element.equals("default-content-type"))
                    group.setDefaultContentType(reader.takeLeaf("default-content-type"));
                else if (element.equals("buffer"))
                    group.setBuffer(reader.takeLeaf("buffer"));
                else if (element.equals("error-on-undeclared-namespace"))
                    group.setErrorOnUndeclaredNamespace(reader.takeLeaf("error-on-undeclared-namespace"));
                else reader.skipBranch();
            }
            reader.takeEnd("jsp-property-group");
            descriptor.addJspPropertyGroup(group);
        }
    }

    /**
     * Parsing is left to PersistenceContextRef; the result joins the environment by name.
     */
    static final class PersistenceContextRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            PersistenceContextRef pcr = new PersistenceContextRef();
            pcr.readXml(reader);
            module.env.addNamedObject(pcr);
        }
    }
        
    /**
     * Parsing is left to PersistenceUnitRef; the result joins the environment by name.
     */
    static final class PersistenceUnitRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            PersistenceUnitRef pur = new PersistenceUnitRef();
            pur.readXml(reader);
            module.env.addNamedObject(pur);
        }
    }

    /**
     * display-name is read and thrown away; resources, auth constraint and user-data constraint
     * must follow in that order.
     */
    static final class SecurityConstraintAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            SecurityConstraint constraint = new SecurityConstraint();
            reader.takeStart("security-constraint");
            reader.peekLeaf("display-name");
            readWebResources(constraint, reader);
            readAuthConstraint(constraint, reader);
            readUserDataConstraint(constraint, reader);
            reader.takeEnd("security-constraint");
            module.addSecurityConstraint(constraint);
        }
        
        /**
         * Zero or more collections are accepted, giving an empty array when none appear.
         */
        private void readWebResources(SecurityConstraint constraint, XmlReader reader) 
            throws IOException, ScanException {
            List<WebResource> webResources = Utils.newList();
            
            while (reader.atStart("web-resource-collection"))
                webResources.add(readWebResource(reader));
            
            WebResource[] a = new WebResource[webResources.size()];
            webResources.toArray(a);
            constraint.setWebResources(a);
        }

        /**
         * http-method-omission elements are looked for only when no http-method was listed.
         */
        private WebResource readWebResource(XmlReader reader) 
            throws IOException, ScanException {
            WebResource webResource = new WebResource();
            List<String> list = Utils.newList();
            
            reader.takeStart("web-resource-collection");
            
            webResource.setName(reader.takeLeaf("web-resource-name"));
            
            Descriptor.skipDescription(reader);
            
            while (reader.atStart("url-pattern")) {
                String urlPattern = reader.takeLeaf("url-pattern", 2);
                WebModule.validateUrlPattern(urlPattern);
                list.add(urlPattern);
            }
            String[] a = new String[list.size()];
            list.toArray(a);
            webResource.setUrlPatterns(a);
            
            list.clear();
            
            while (reader.atStart("http-method")) {
                String httpMethod = reader.takeLeaf("http-method");
                checkHttpMethod(httpMethod, reader);
                list.add(httpMethod);
            }
            a = new String[list.size()];
            list.toArray(a);
            webResource.setHttpMethods(a);
            list.clear();
            
            if (a.length == 0) {
                while (reader.atStart("http-method-omission")) {
                    String httpMethodOmission = reader.takeLeaf("http-method-omission");
                    checkHttpMethod(httpMethodOmission, reader);
                    list.add(httpMethodOmission);
                }
                a = new String[list.size()];
                list.toArray(a);
                webResource.setHttpMethodOmissions(a);
                list.clear();
            }
            
            reader.takeEnd("web-resource-collection");
            
            return webResource;
        }
        
        /**
         * Accepts any non-empty run of letters, such as "PATCH" or "get", not only the methods
         * named in the message; "M-SEARCH" fails on the hyphen.
         */
        private static void checkHttpMethod(String httpMethod, XmlReader reader) 
            throws ScanException {
            boolean ok = true;
            if (httpMethod.length() == 0) {
                ok = false;
            }
            else {
                for (int i = 0; i < httpMethod.length(); i++) {
                    if (!Character.isLetter(httpMethod.charAt(i))) {
                        ok = false;
                        break;
                    }
                }
            }
            if (!ok) {
                throw new ScanException("Unrecognized HTTP method name, must be one of " 
                        + "DELETE, GET, HEAD, OPTIONS, POST, PUT, TRACE.", reader.getLocator());
            }
        }
        
        /**
         * Roles after "*" are read but dropped, so [admin, *, user] yields [admin, *]. An
         * auth-constraint without role-name gives an empty array, unlike no auth-constraint at
         * all, which leaves roles unset.
         */
        private void readAuthConstraint(SecurityConstraint constraint, XmlReader reader) 
            throws IOException, ScanException {
            if (reader.atStart("auth-constraint")) {
                List<String> list = Utils.newList();
                reader.takeStart("auth-constraint");
                Descriptor.skipDescription(reader);
                boolean star = false;
                while (reader.atStart("role-name")) {
                    String roleName = reader.takeLeaf("role-name");
                    if (!star) {
                        if (roleName.equals("*"))
                            star = true;
                        list.add(roleName);
                    }
                }
                String[] a = new String[list.size()];
                list.toArray(a);
                constraint.setAllowedRoles(a);
                reader.takeEnd("auth-constraint");
            }
        }

        /**
         * The value must be NONE, INTEGRAL or CONFIDENTIAL, case included; it is checked after the
         * closing tag was read.
         */
        private void readUserDataConstraint(SecurityConstraint constraint, XmlReader reader) 
            throws IOException, ScanException {
            if (reader.atStart("user-data-constraint")) {
                reader.takeStart("user-data-constraint");
                Descriptor.skipDescription(reader);
                String transportGuarantee = reader.takeLeaf("transport-guarantee");
                reader.takeEnd("user-data-constraint");
                if ((!transportGuarantee.equals("NONE")) && (!transportGuarantee.equals("INTEGRAL"))
                    && (!transportGuarantee.equals("CONFIDENTIAL"))) {
                    throw new ScanException("Unrecognized transport guarantee value, must be one of " 
                        + "NONE, INTEGRAL, or CONFIDENTIAL.", reader.getLocator());
                }
                constraint.setTransportGuarantee(transportGuarantee);
            }
        }
    }

    /**
     * Rejects a second login-config by checking the module itself. auth-method and realm-name are
     * optional, and form-login-config needs both pages when present.
     */
    static final class LoginConfigAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (module.getLoginConfig() != null) {
                throw new ScanException("Multiple login-config exist in the deployment descriptor",
                    reader.getLocator());
            }
            LoginConfig loginConfig = new LoginConfig();
            reader.takeStart("login-config");
            loginConfig.setAuthMethod(reader.peekLeaf("auth-method"));
            loginConfig.setRealmName(reader.peekLeaf("realm-name"));
            if (reader.atStart("form-login-config")) {
                reader.takeStart("form-login-config");
                loginConfig.setFormLoginPage(reader.takeLeaf("form-login-page"));
                loginConfig.setFormErrorPage(reader.takeLeaf("form-error-page"));
                reader.takeEnd("form-login-config");
            }
            reader.takeEnd("login-config");
            module.setLoginConfig(loginConfig);
        }
    }

    /**
     * Several descriptions are joined with no separator; with none, the description stays null.
     */
    static final class SecurityRoleAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("security-role");
            String description = null;
            while (reader.atStart("description")) {
                if (description == null)
                    description = "";
                description = description + reader.takeLeaf("description");
            }
            String roleName = reader.takeLeaf("role-name");
            reader.takeEnd("security-role");
            Role role = new Role(roleName);
            role.setDescription(description);
            module.addSecurityRole(role);
        }
    }

    /**
     * Parsing is left to EnvEntry; the result joins the environment by name.
     */
    static final class EnvEntryAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            EnvEntry entry = new EnvEntry();
            entry.readXml(reader);
            module.env.addNamedObject(entry);
        }
    }

    /**
     * Parsing is left to EjbRef; the result joins the environment by name.
     */
    static final class EjbRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            EjbRef ejbRef = new EjbRef();
            ejbRef.readXml(reader);
            module.env.addNamedObject(ejbRef);
        }
    }

    /**
     * Local references are parsed by the same EjbRef type as remote ones.
     */
    static final class EjbLocalRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            EjbRef ejbRef = new EjbRef();
            ejbRef.readXml(reader);
            module.env.addNamedObject(ejbRef);
        }
    }

    /**
     * Parsing is left to ServiceRef; readConfig later finds it by name to add server config.
     */
    static final class ServiceRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            ServiceRef serviceRef = new ServiceRef();
            serviceRef.readXml(reader);
            module.env.addNamedObject(serviceRef);
        }
    }

    /**
     * Parsing is left to ResourceRef; the result joins the environment by name.
     */
    static final class ResourceRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            ResourceRef resRef = new ResourceRef();
            resRef.readXml(reader);
            module.env.addNamedObject(resRef);
        }
    }
    
    /**
     * Parsing is left to ResourceEnvRef; the result joins the environment by name.
     */
    static final class ResourceEnvRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            ResourceEnvRef res = new ResourceEnvRef();
            res.readXml(reader);
            module.env.addNamedObject(res);
        }
    }
    
    /**
     * Parsing is left to MessageDestinationRef; the result joins the environment by name.
     */
    static final class MessageDestinationRefAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            MessageDestinationRef res = new MessageDestinationRef();
            res.readXml(reader);
            module.env.addNamedObject(res);
        }
    }
    
    /**
     * The MessageDestination constructor reads the element; readConfig later gives it a JNDI name.
     */
    static final class MessageDestinationAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            module.addMessageDestination(new MessageDestination(reader));
        }
    }
    
    /**
     * The DataSource constructor reads the element; equal data sources collapse in the set.
     */
    static final class DataSourceAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            module.addDataSource(new DataSource(reader));
        }
    }

    /**
     * Only recorded here; resolveCallbackTargets binds the method once the class loader can load
     * the class.
     */
    static final class PostConstructAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
			reader.takeStart("post-construct");
			String clazz = reader.takeLeaf("lifecycle-callback-class");
			String methodName = reader.takeLeaf("lifecycle-callback-method");
			reader.takeEnd("post-construct");
			
			module.addCallbackDescriptor(clazz, methodName, Callback.POST_CONSTRUCT);
		}
    }

    /**
     * Recorded like post-construct and resolved later by resolveCallbackTargets.
     */
    static final class PreDestroyAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
			reader.takeStart("pre-destroy");
			String clazz = reader.takeLeaf("lifecycle-callback-class");
			String methodName = reader.takeLeaf("lifecycle-callback-method");
			reader.takeEnd("pre-destroy");
			
			module.addCallbackDescriptor(clazz, methodName, Callback.PRE_DESTROY);
		}
    }
    
    /**
     * Each locale-encoding pair goes through addLocaleEncodingMapping, so the reverse map is
     * updated too.
     */
    static final class LocaleEncodingMappingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            reader.takeStart("locale-encoding-mapping-list");
            while (reader.atStart("locale-encoding-mapping")) {
                reader.takeStart("locale-encoding-mapping");
                String localeName = reader.takeLeaf("locale");
                String encoding = reader.takeLeaf("encoding");
                reader.takeEnd("locale-encoding-mapping");
                
                module.addLocaleEncodingMapping(localeName, encoding);
            }
            reader.takeEnd("locale-encoding-mapping-list");
        }
    }
    
    /**
     * name belongs to web-fragment.xml only; in web.xml the element is skipped whole.
     */
    static final class NameAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException {
            if (!module.isFragment) {//only in web-fragment
                reader.skipBranch();
                return;
            }
            module.setFragmentName(reader.takeLeaf("name"));
        }
    }

    /**
     * Read only in web.xml. Names are trimmed and blank ones ignored; <others/> is stored as null,
     * which sortFragments reads as the position for unlisted fragments. A second absolute-ordering
     * element appends to the same set.
     */
    static final class AbsoluteOrderingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException{
            if (module.isFragment) {//only in web-app
                reader.skipBranch();
                return;
            }
            if (module.absoluteOrdering == null)
                module.absoluteOrdering = new LinkedHashSet<String>();

            reader.takeStart("absolute-ordering");
            while (reader.atStart()) {
                String element = reader.peekStart();
                if (element.equals("name")) {
                    String name = reader.takeLeaf("name").trim();
                    if (name.length() > 0)
                        module.addAbsoluteOrdering(name);
                }
                else if (element.equals("others")) {
                    reader.takeEmpty("others");
                    module.addAbsoluteOrdering(null);
                    module.setAbsoluteOrderingOthers(true);
                }
                else reader.skipBranch();//ignore
            }
            reader.takeEnd("absolute-ordering");
        }
    }
    
    /**
     * Only read in web-fragment.xml. <others/> is recorded as the reserved name "<_fensalor_others>"
     * in the after or before set, and it sets the matching flag.
     */
    static final class OrderingAction extends ElementAction {
        void readXml(WebModule module, XmlReader reader)
        throws IOException, ScanException {
            if (!module.isFragment) {//only in web-fragment
                reader.skipBranch();
                return;
            }

            reader.takeStart("ordering");
            // after is looked for only ahead of before, each at most once.
            if (reader.atStart("after")) {
                reader.takeStart("after");
                while (reader.atStart()) {
                    String element = reader.peekStart();
                    if (element.equals("name")) {
                        String name = reader.takeLeaf("name");
                        module.addAfterFragments(name);
                    }
                    else if (element.equals("others")) {
                        reader.takeEmpty("others");
                        module.addAfterFragments("<_fensalor_others>");
                        module.setAfterOthers(true);
                    }
                    else reader.skipBranch();//ignore
                }
                reader.takeEnd("after");
            }
            if (reader.atStart("before")) {
                reader.takeStart("before");
                while(reader.atStart()) {
                    String element = reader.peekStart();
                    if (element.equals("name")) {
                        String name = reader.takeLeaf("name");
                        module.addBeforeFragments(name);
                    }
                    else if (element.equals("others")) {
                        reader.takeEmpty("others");
                        module.addBeforeFragments("<_fensalor_others>");
                        module.setBeforeOthers(true);
                    }
                    else reader.skipBranch();//ignore
                }
                reader.takeEnd("before");
            }
            reader.takeEnd("ordering");
        }
    }

    /**
     * Each subclass needs a no-argument constructor, since readXml creates actions through
     * Class.newInstance.
     */
    static abstract class ElementAction {
        abstract void readXml(WebModule module, XmlReader reader) 
            throws IOException, ScanException;
    }

    /**
     * type is Callback.POST_CONSTRUCT or Callback.PRE_DESTROY, as set by PostConstructAction and
     * PreDestroyAction.
     */
    private static class CallbackDesc {
        /**
         * Fully qualified name of the class that declares the callback method;
         * resolveCallbackTargets also matches it against superclasses of components.
         */
        String className;
        String methodName;
        int type;

        CallbackDesc(String c, String m, int type) {
            this.className = c;
            this.methodName = m;
            this.type = type;
        }
    }

    /**
     * Maps descriptor element names to the action class that reads them; filled once in the static
     * block and only read afterwards.
     */
    private static final Map<String, Class<? extends ElementAction>> elementTypes = Utils.newMap();
    static {
        //*******COMMON***************
        elementTypes.put("module-name", ModuleNameAction.class);
        elementTypes.put("description", DescriptionAction.class);
        elementTypes.put("display-name", DisplayNameAction.class);

        //*******WEB USED****************
        elementTypes.put("distributable", DistributableAction.class);
        elementTypes.put("context-param", ContextParamAction.class);
        elementTypes.put("filter", FilterAction.class);
        elementTypes.put("filter-mapping", FilterMappingAction.class);
        elementTypes.put("listener", ListenerAction.class);
        elementTypes.put("servlet", ServletAction.class);
        elementTypes.put("servlet-mapping", ServletMappingAction.class);
        elementTypes.put("session-config", SessionConfigAction.class);
        elementTypes.put("mime-mapping", MimeMappingAction.class);
        elementTypes.put("welcome-file-list", WelcomeFileAction.class);
        elementTypes.put("error-page", ErrorPageAction.class);
        elementTypes.put("taglib", TaglibAction.class);
        elementTypes.put("jsp-config", JspConfigAction.class);
        elementTypes.put("security-constraint", SecurityConstraintAction.class);
        elementTypes.put("login-config", LoginConfigAction.class); 
        elementTypes.put("security-role", SecurityRoleAction.class);
        elementTypes.put("env-entry", EnvEntryAction.class);
        elementTypes.put("ejb-ref", EjbRefAction.class);
        elementTypes.put("ejb-local-ref", EjbLocalRefAction.class);
        elementTypes.put("service-ref", ServiceRefAction.class);
        elementTypes.put("resource-ref", ResourceRefAction.class);
        elementTypes.put("resource-env-ref", ResourceEnvRefAction.class);
        elementTypes.put("message-destination-ref", MessageDestinationRefAction.class);
        elementTypes.put("message-destination", MessageDestinationAction.class);
        elementTypes.put("persistence-context-ref", PersistenceContextRefAction.class);
        elementTypes.put("persistence-unit-ref", PersistenceUnitRefAction.class);
        elementTypes.put("post-construct", PostConstructAction.class);
        elementTypes.put("pre-destroy", PreDestroyAction.class);
        elementTypes.put("data-source", DataSourceAction.class);
        elementTypes.put("locale-encoding-mapping-list", LocaleEncodingMappingAction.class);
        elementTypes.put("name", NameAction.class);
        //Servlet 3.0
        elementTypes.put("absolute-ordering", AbsoluteOrderingAction.class);//web-app's
        elementTypes.put("ordering", OrderingAction.class);//web-fragment's
    }

    /**
     * Reads the web-fragment or web-app root depending on isFragment, parses version info, then
     * hands each child element to its action. One action instance is created per element name per
     * call, so flags such as SessionConfigAction.present cover the whole document. Elements with
     * no action are skipped whole.
     */
    public void readXml(XmlReader reader) 
        throws IOException, ScanException {
        
        Map<String, ElementAction> actionMap = Utils.newMap();
        if (isFragment)
            reader.takeStart("web-fragment");
        else 
            reader.takeStart("web-app");
        readVersionInfo(reader); //get version info
        // From 2.5, metadata-complete counts only when it equals "true" in any letter case; any
        // other value or none means annotations are scanned.
        if (isVersion(2, 5)) {
            if (!Utils.isAnnotationSupported) //check for SDK 1.5 
                throw new ScanException("Servlet 2.5 is not supported under current platform.", reader.getLocator());
            String metadataComplete = reader.peekAttribute("metadata-complete");
            this.metadataComplete = (metadataComplete != null && metadataComplete.equalsIgnoreCase("true"));
        } else {
            this.metadataComplete = true; //ignore metadata-complete in 2.4
        }

        while (!reader.atEnd()) {
            String elementName = reader.peekStart();
            ElementAction action = actionMap.get(elementName);
            if (action == null) {
                Class<? extends ElementAction> actionClass = elementTypes.get(elementName);
                if (actionClass == null) {
                    reader.skipBranch();//逐个处理，需要一个一个的跳过。
                    continue;
                }
                
                try {
                    // Every registered class is a nested type with a no-argument constructor, so a
                    // failure here is treated as impossible.
                    action = actionClass.newInstance();
                } catch (Exception ex) {
                    throw new AssertionError();
                }
                
                actionMap.put(elementName, action);
            }
            action.readXml(this, reader);
        }
        if(isFragment)
            reader.takeEnd("web-fragment");
        else
            reader.takeEnd("web-app");
    }
    
    /**
     * Order of checks: version attribute, then xmlns, then DOCTYPE. "3.0" gives 3 and 0, while
     * "3", "abc" or "3.x" fall back to 2.4. Without a version, the J2EE namespace means 2.4 and
     * any other namespace 2.5. Without either, no DOCTYPE means 2.4, the 2.2 public ID means 2.2
     * and any other DOCTYPE 2.3.
     */
    private void readVersionInfo(XmlReader reader) {
        String versionAttr = reader.peekAttribute("version");
        if (versionAttr != null) {
            // parse and set major/minor version
            int i = versionAttr.indexOf('.');
            if (i > 0) {
                try {
                    majorVersion = Integer.parseInt(versionAttr.substring(0, i));
                    minorVersion = Integer.parseInt(versionAttr.substring(i + 1));
                    return;
                } catch (NumberFormatException nfe) {
                    //ignore
                }
            }
            majorVersion = 2;
            minorVersion = 4;
            return;
        }
        
        String xmlns = reader.peekAttribute("xmlns");
        if (xmlns != null) {
            if (xmlns.equals("http://java.sun.com/xml/ns/j2ee")) {
                majorVersion = 2;
                minorVersion = 4;
            } else {
                majorVersion = 2;
                minorVersion = 5;
            }
            return;
        }
        
        Doctype doctype = reader.getDoctype();
        if (doctype == null) {// no doctype, consider it to be 2.4.
            majorVersion = 2;
            minorVersion = 4;
            return;
        }

        if ("-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN".equals(doctype.getPublicID())) {
            majorVersion = 2;
            minorVersion = 2;
        } else {
            majorVersion = 2;
            minorVersion = 3;
        }
    }

    /**
     * Reads server-side web config in a fixed order: optional context-root, environment config,
     * JNDI names for message destinations, service reference config, then WSDL publish locations.
     * Destinations and service references must already be declared in the descriptor, or a
     * ScanException names the missing one.
     */
    public void readConfig(XmlReader reader) 
        throws IOException, ScanException {
        reader.takeStart("web");

        String rootDir = reader.peekLeaf("context-root");
        if (rootDir != null) this.contextRoot = rootDir;
        env.readConfig(reader);
        
        while (reader.atStart("message-destination")) {
            reader.takeStart("message-destination");
            String destName = reader.takeLeaf("message-destination-name");
            String jndiName = reader.takeLeaf("jndi-name");
            MessageDestination dest = getMessageDestination(destName);
            if (dest == null) {
                throw new ScanException("Undefined message destination: " + destName, reader.getLocator());    
            }
            dest.setJndiName(jndiName);
            reader.takeEnd("message-destination");
        }
        
        while (reader.atStart("service-ref")) {
            reader.takeStart("service-ref");
            String serviceRefName = reader.takeLeaf("service-ref-name");
            ServiceRef serviceRef = env.getNamedObject(serviceRefName, ServiceRef.class);
            if (serviceRef == null)
                throw new ScanException("Undefined service reference: " + serviceRefName, reader.getLocator()); 
            serviceRef.readConfig(reader);
            reader.takeEnd("service-ref");
        }
        
        while (reader.atStart("webservice-description")) {
            reader.takeStart("webservice-description");
            String descName = reader.takeLeaf("webservice-description-name");
            String wsdlPublishLocation = reader.takeLeaf("wsdl-publish-location");
            if (wsdlPublishLocation != null) {
                serviceDescs.put(descName, wsdlPublishLocation);
            }
            reader.takeEnd("webservice-description");
        }
        reader.takeEnd("web");
    }
    
    /**
     * Writes context-root only when set, followed by the environment config.
     */
    public void writeConfig(XmlWriter writer) throws IOException {
        writer.writeStartTag("web");
        if (contextRoot != null) writer.writeTaggedText("context-root", contextRoot);
        env.writeConfig(writer);
        writer.writeEndTag("web");
    }

    // for Servlet3.0
    String getFragmentName() {
        // Set by NameAction in fragments; null for web.xml and for fragments without a name, which
        // collectFragments then names itself.
        return fragmentName;
    }
    
    // for Servlet3.0
    void setFragmentName(String fn) {
        fragmentName = fn;
    }

    // according to Servlet 2.5 and SRV 12.2
    static void validateUrlPattern(String urlPattern) throws ScanException {
        // Rejects only CR and LF; every other string, the empty one included, passes.
        for (int i = 0; i < urlPattern.length(); i++) {
            if (urlPattern.charAt(i) == '\n' ||
                urlPattern.charAt(i) == '\r')
            throw new ScanException("The URL pattern '" + urlPattern +
                "' cannot contains CR(#xD) or LF(#xA) characters");
        }
    }

    /**
     * Null when web services are disabled or before load(File, URL) has run.
     */
    public Object getWebServiceModule() {
        return this.wsModule;
    }

    //EJBModelContainer implements
    public EJBModule getEJBModule() {
        // Created on first call with this module's application, its current class loader and this
        // module as WAR owner; load(File, URL) reaches it only after initClassLoader has run.
        if (ejbModule == null) {
            ejbModule = new EJBModule();
            ejbModule.app = app;
            ejbModule.setClassLoader(loader);
            ejbModule.setWarOwner(this);
            ejbModule.initVersion();
        }
        return ejbModule;
    }

    //EJBModelContainer implements
    public String getDeploymentDescriptorDirName() {
        // Embedded EJB descriptors are looked up under WEB-INF.
        return "WEB-INF";
    }

    /**
     * Null unless discoverModule has run.
     */
    public WebModuleSearcher getWebModuleSearcher() {
        return searcher;
    }
    
    //----------------DEPLOYMENT CONFIG SUPPORT----------------
    public void readModuleConfig(XmlReader reader) 
        throws IOException, ScanException {
        // The reader is closed in every case, so callers must not use it afterwards.
        try {
            reader.takeStart("fensalor-web-app");
            readConfig(reader);
            reader.takeEnd("fensalor-web-app");
        } finally {
            reader.close();
        }
    }

    /**
     * Gives the class loader the effective context root, including the application base context,
     * as its id.
     */
    public void postReadDeployConfig() {
        if (getClassLoader() != null) {
            this.getClassLoader().setId(this.getServerContextRoot());
        }
    }

    //----------------forward to ejbModule----------------
    public boolean addEjb(EJBModel em) {
        // Creates the EJB module on demand, like the other forwarding methods below.
        return getEJBModule().addEjb(em);
    }

    public EJBModel getEjb(String name) {
        return getEJBModule().getEjb(name);
    }

    public EJBModel[] getEjbList() {
        return getEJBModule().getEjbList();
    }

    Logger getLogger() {
        return this.logger;
    }
}
