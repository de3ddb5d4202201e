/*
 * Acts as the ServletContext for one web module on a virtual host. start() merges descriptors and
 * builds the servlet, filter, JSP and constraint mappers. It then runs container initializers and
 * listeners and loads filters and startup servlets, and processRequest routes each request to a
 * servlet component wrapped in its filter chain. Servlet, invoker and filter components are
 * created lazily and cached in synchronized maps keyed by name; checkReload can destroy those tied
 * to an invalid class loader and load them again. The sciLoaded and listenersLoaded flags decide
 * whether programmatic registration (listeners, servlets, filters, roles) is still allowed, and
 * the broadcaster that reports context, attribute and request events exists only after
 * loadListeners has run.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.CallbackTarget;
import com.fensalor.deploy.runtime.DispatcherTypeEnumUtil;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.deploy.runtime.FilterModel;
import com.fensalor.deploy.runtime.FilterRegistrationDynamicImpl;
import com.fensalor.deploy.runtime.FilterRegistrationImpl;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.LoginConfig;
import com.fensalor.deploy.runtime.ServletContainerInitializerInfo;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.ServletRegistrationDynamicImpl;
import com.fensalor.deploy.runtime.ServletRegistrationImpl;
import com.fensalor.deploy.runtime.SessionCookieConfigImpl;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.security.Role;
import com.fensalor.server.VMOptions;
import com.fensalor.util.ConfigurationException;
import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarFileFactory;
import com.fensalor.util.Utils;
import com.fensalor.web.container.wrapper.AttributeWrapper;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.jsp.JspServlet;
import com.fensalor.web.jsp.runtime.JspApplicationContextImpl;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;
import javax.servlet.jsp.JspApplicationContext;

import org.jboss.weld.servlet.WeldListener;

public class WebContainer implements ServletContext {
    private String contextRoot;
    private WebModule webapp;
    private ResourceLoader resources;
    private ServletClassLoader loader;
    /**
     * Values are stored wrapped in AttributeWrapper; getAttribute, setAttribute and
     * removeAttribute all cast to that type and unwrap before returning or reporting a value.
     */
    private Map<String, Object> attributes;
    private VirtualHost vhost;
    private Logger log;
    /**
     * Declared servlets, keyed by their name in the module; entries are created in loadServlet and
     * removed by destroyComponents or destroyLoadedComponents.
     */
    private Map<String, ServletComponent> servlets = Utils.synchronizedMap();
    /**
     * Invoker servlets, keyed by the name passed to loadInvokerServlet and held apart from
     * declared servlets, so the same name can resolve to different components in the two maps.
     */
    private Map<String, ServletComponent> invokers = Utils.synchronizedMap();
    /**
     * Filters keyed by filter name; loadFilter fills it lazily and stop or a reload empties it.
     */
    private Map<String, FilterComponent> filters = Utils.synchronizedMap();
    private ServletMapper servletMapper;
    private FilterMapper filterMapper;
    private JspPropertyGroupMapper jspMapper;
    private ConstraintMapper constraintMapper;
    private EventBroadcaster broadcaster;
    private JspApplicationContext jspContext;
    /**
     * Seconds between class-reload checks; a negative value turns off the periodic check, so
     * checkReload only acts when forced.
     */
    private int reloadCheckInterval = -1;
    /**
     * Time of the last reload check, in whole seconds since the epoch, compared against
     * reloadCheckInterval in checkReload.
     */
    private int lastReloadCheckTime = 0;
    private boolean running = false;
    /**
     * Set by processRequest once a request passes the running and host checks; start clears it
     * again at the end of a successful startup.
     */
    private boolean requestMade = false;
    private String sessionCtx;
    /**
     * Stays false until every container initializer has been offered the context; while false,
     * addListener validates listeners and queues them in addedListenerSet instead of handing them
     * to the broadcaster. Volatile so request threads see the change.
     */
    private volatile boolean sciLoaded = false;
    /**
     * Set once the context-initialized event has fired; from then on checkContextInitialized and
     * addListener reject further registration with IllegalStateException.
     */
    private volatile boolean listenersLoaded = false;
    /**
     * Created on the first queued listener and kept in insertion order; read through
     * getAddedListenerSet and dropped by clearAddedListenerSet.
     */
    private LinkedHashSet<Object> addedListenerSet = null;
    private SessionCookieConfigImpl sessionCookieConfig = null;
    /**
     * Version reported by getMajorVersion and getMinorVersion; the module's own declared version
     * is returned separately by getEffectiveMajorVersion and getEffectiveMinorVersion.
     */
    public static final int SERVLET_MAJOR_VERSION = 2;
    public static final int SERVLET_MINOR_VERSION = 5;
    public static final String DEFAULT_SERVLET_NAME = "file";
    public static final String DEFAULT_SERVLET_CLASS_NAME = "com.fensalor.web.servlet.FileServlet";
    public static final String JSP_SERVLET_NAME = "jsp";
    public static final String JSP_SERVLET_CLASS_NAME = "com.fensalor.web.jsp.JspServlet";
    /**
     * Upper bound on nested include dispatches checked in invoke; reaching it aborts the include
     * with a ServletException.
     */
    public static final int MAX_INCLUDE_DEPTH = 50;
    /**
     * Used by getEffectiveSessionTrackingModes when the module's session config declares no
     * tracking modes.
     */
    private static final Set<SessionTrackingMode> DEFAULT_SESSION_TRACKING_MODES =
                EnumSet.of(SessionTrackingMode.COOKIE, SessionTrackingMode.URL);
    private static final String SECURITY_CHECK_SERVLET_NAME = "com.fensalor.servlet.SecurityCheck";

    public WebContainer(VirtualHost vhost, String contextRoot, WebModule webapp) {
        this.vhost = vhost;
        this.webapp = webapp;
        this.contextRoot = contextRoot;
        this.loader = webapp.getClassLoader();
        this.resources = webapp.getResourceLoader();
        this.attributes = Utils.concurrentMap();
        this.servletMapper = new ServletMapper(this);
        this.filterMapper = new FilterMapper(this);
        this.jspMapper = new JspPropertyGroupMapper();
        this.constraintMapper = new ConstraintMapper(this);
        this.jspContext = new JspApplicationContextImpl(this);

        // Without a server configuration the interval keeps its initial -1, so periodic reload
        // checks stay off.
        HttpServerConfig serverConfig = vhost.getServer().getServerConfig();
        if (serverConfig != null) {
            this.reloadCheckInterval = serverConfig.getServletReloadCheckInterval();
        }

        J2EEApplication application = webapp.getApplication();
        // Logger name is "web." + application name + "." + context root, with "/" standing in for
        // the empty root: application "shop" with root "/store" gives "web.shop./store", and root
        // "" gives "web.shop./".
        StringBuffer buffer = new StringBuffer("web.");
        buffer.append(application.getName());
        buffer.append(".");
        if (contextRoot.length() == 0) {
            buffer.append("/");
        }
        else {
            buffer.append(contextRoot);
        }
        this.log = Logger.getLogger(buffer.toString());
    }

    public void start() throws Exception {
        // A second start on a running container does nothing.
        if (running)
            return;
        // The module's class loader becomes the thread's context loader for the whole startup, so
        // classes loaded by initializers, listeners, filters and servlets resolve through it; the
        // finally block restores the caller's loader even when startup throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            // Registered on the module first, so the module can reach this container during the
            // rest of startup; stop clears it again.
            webapp.setContainer(this);
            WebModule defaultDescriptor = getServer().getDefaultDescriptor();
            if (defaultDescriptor != null) {
                // merge the default descriptor into the web descriptor.
                webapp.mergeDefault(defaultDescriptor);
            }
            // The 'file' servlet handles requests for static files which are
            // not mapped to other servlets.
            if (webapp.getServlet(DEFAULT_SERVLET_NAME) == null) {
                // Added only after the default descriptor is merged, so a merged or
                // application-declared servlet named "file" or "jsp" takes precedence over these
                // built-in classes.
                ServletModel defaultServlet = new ServletModel(webapp,
                        DEFAULT_SERVLET_NAME, DEFAULT_SERVLET_CLASS_NAME);
                webapp.addServlet(defaultServlet);
            }
            if (webapp.getServlet(JSP_SERVLET_NAME) == null) {
                ServletModel jspServlet = new ServletModel(webapp,
                        JSP_SERVLET_NAME, JSP_SERVLET_CLASS_NAME);
                webapp.addServlet(jspServlet);
            }

            // Must run before servletMapper.populate, because it can add the j_security_check
            // mapping to the module's servlet mappings that populate reads.
            initSecurityCheckServlet();

            servletMapper.setDefaultServletName(DEFAULT_SERVLET_NAME);
            servletMapper.setJspServletName(JSP_SERVLET_NAME);
            servletMapper.populate(webapp.getServletMappings(),
                    webapp.getJspConfig().getJspPropertyGroups());

            // JSP property groups are loaded both into the servlet mapper, where their patterns
            // route to the JSP servlet, and into jspMapper for getJspPropertyGroup lookups.
            jspMapper.populate(webapp.getJspConfig().getJspPropertyGroups());

            webapp.loadStandardTaglibs();
            webapp.loadImplicitTaglibs();

            // Environment bindings and injections are prepared before any listener, filter or
            // servlet instance is created, so those instances can receive injected resources.
            setupEnv();

            // the application runs Weld: its listener opens the CDI request and session contexts
            if (webapp.getApplication().getWeldBootstrap() != null)
                addListener(WeldListener.class);
            // Initializers run while sciLoaded is false, so listeners they add are validated and
            // queued. loadListeners then builds the broadcaster and fires context-initialized,
            // after which listenersLoaded blocks further registration.
            loadServletContainerInitializers();
            loadListeners();

            // Filter and constraint mappings are read only after initializers and listeners have
            // run, so they see the module's mappings as those calls left them.
            filterMapper.populate(webapp.getAllFilterMappings());
            constraintMapper.populate();
            loadFilters();

            loadStartupServlets();
            // Loading startup servlets does not set this flag; clearing it here means a restarted
            // container reports no request until processRequest runs again.
            requestMade = false;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }

        J2EEApplication application = webapp.getApplication();
        // With a global session the session context is the application's base context, falling
        // back to "/" when that is null or blank; otherwise each module scopes sessions to its own
        // context root, e.g. "/store".
        if (application.isGlobalSession()) {
            this.sessionCtx = application.getBaseContext();
            if (sessionCtx == null || sessionCtx.trim().length() == 0) {
                sessionCtx = "/";
            }
        }
        else {
            this.sessionCtx = contextRoot;
        }

        String rootPath = "".equals(contextRoot) ? "/" : contextRoot;
        log.info("Context Root [" + rootPath + "]");
        // Set only after everything above succeeded: if start throws, running stays false and
        // processRequest keeps answering 404.
        running = true;
    }

    public void stop() {
        if (!running)
            return;
        // Cleared first so processRequest answers 404 to new requests while teardown proceeds.
        running = false;
        // Servlets and filters are destroyed before the context-destroyed event fires, so
        // listeners see the context after its components are gone.
        destroyServlets();
        destroyFilters();

        TagLibrary.resetCacheForContext(webapp);
        resetResourceCache();

        if (broadcaster != null) {
            broadcaster.fireContextDestroyedEvent();
            // Dropping the broadcaster stops attribute changes made after shutdown from firing
            // events.
            broadcaster = null;
        }

        try {
            // A failure to remove the environment bindings is only logged, so the constraint
            // mapper, class loader and jar files are still released.
            cleanEnv();
        }
        catch (Exception e) {
            log.error("cleanEnv exception", e);
        }
        constraintMapper.destroy();
        // The loader is invalidated before the archive is closed; destroyLoadedComponents uses
        // this validity to tell stale components apart.
        loader.invalidate();
        closeJarFiles();
        webapp.setContainer(null);
    }

    private void closeJarFiles() {
        String path = webapp.getApplication().getPath();
        // Only archive deployments (.jar, .war, .ear) have a cached jar file to close; a directory
        // deployment is skipped.
        if (path.endsWith(".jar") || path.endsWith(".war") || path.endsWith(".ear")) {
            URL jarURL = FileUtil.getJarURL(new File(path));
            JarFileFactory.getFactory().closeJarFile(jarURL);
        }
    }

    private void cleanEnv() throws Exception {
        webapp.getEnvContext().removeBind();
    }

    private void setupEnv() throws Exception {
        // Any failure while setting up injections or binding is rethrown as a
        // ConfigurationException carrying the original cause, which aborts start.
        try {
            EnvContext envContext = webapp.getEnvContext();
            envContext.initializeInjections(webapp, loader);
            envContext.initBind();
        }
        catch (Exception e) {
            throw new ConfigurationException(Resources._T("ERR_ENV_INIT_FAILED"), e);
        }
    }

    public HttpServer getServer() {
        return vhost.getServer();
    }

    public VirtualHost getVirtualHost() {
        return vhost;
    }

    public String getSessionContext() {
        return sessionCtx;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    @Override
    public String getContextPath() {
        return contextRoot;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public File getTempDir() {
        return webapp.getTempDir();
    }

    public WebModule getWebModule() {
        return webapp;
    }

    public EnvContext getEnvContext() {
        return webapp.getEnvContext();
    }

    public JspApplicationContext getJspApplicationContext() {
        return jspContext;
    }

    @Override
    public int getMajorVersion() {
        return SERVLET_MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return SERVLET_MINOR_VERSION;
    }

    @Override
    public String getServletContextName() {
        return webapp.getDisplayName();
    }

    public Logger getLogger() {
        return log;
    }

    public WebModuleStats getStats() {
        return (WebModuleStats) webapp.getStats();
    }

    public int getSessionTimeout() {
        // The module stores minutes; a value of 30 gives 1800 seconds.
        return webapp.getSessionTimeout() * 60; // unit is second
    }

    public int getServletReloadCheckInterval() {
        return reloadCheckInterval;
    }

    @Override
    public ServletContext getContext(String path) {
        return vhost.findContext(path);
    }

    @Override
    public String getMimeType(String path) {
        // The extension is whatever follows the last dot, so "/docs/a.tar.gz" looks up "gz"; a
        // path without a dot yields null without consulting the module.
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex != -1) {
            String extension = path.substring(dotIndex + 1);
            return webapp.getMimeType(extension);
        }
        else
            return null;
    }

    /**
     * The resource cache belongs to the virtual host and is shared by its contexts, which is why
     * innerGetResourceEx prefixes cache keys with the context root.
     */
    protected ResourceCache getResourceCache() {
        return vhost.getResourceCache();
    }

    protected void resetResourceCache() {
        ResourceCache resourceCache = getResourceCache();
        if (resourceCache != null)
            resourceCache.reset();
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        return resources.getResourcePaths(path);
    }

    public Resource innerGetResourceEx(String path, boolean noCache)
            throws MalformedURLException {
        // A missing leading slash is added, so "img/a.png" and "/img/a.png" resolve to the same
        // resource.
        if (!path.startsWith("/"))
            path = "/" + path;
        String normalized = FileUtil.normalize(path);

        Resource resource;
        ResourceCache resourceCache;
        // A resource is fetched directly when the caller asks to bypass the cache or the host has
        // no cache; otherwise the cache is consulted first.
        if (noCache || (resourceCache = getResourceCache()) == null) {
            resource = resources.getResource(normalized);
        }
        else {
            // The key joins context root and normalized path, e.g. "/shop" and "/img/a.png" give
            // "/shop/img/a.png", so equal paths in different contexts of the same host do not
            // share entries.
            String cacheKey = contextRoot + normalized;
            CachedResource cached = resourceCache.retrieve(cacheKey);
            if (cached != null)
                return cached;
            resource = resources.getResource(normalized);
            // store may hand back a cached wrapper, which is returned in preference; when it
            // returns null the freshly loaded resource is returned uncached.
            CachedResource stored = resourceCache.store(cacheKey, resource);
            if (stored != null)
                return stored;
        }
        return resource;
    }

    public Resource getResourceEx(String path, boolean noCache) throws MalformedURLException {
        // When the init parameter special.symbol.suffix is set, a path that does not resolve to an
        // existing resource is retried with one copy of the suffix removed, repeating while the
        // path still ends with it. With suffix "~", "/a.jsp~~" tries "/a.jsp~~", then "/a.jsp~",
        // then "/a.jsp"; the last lookup's result is returned even when it is null or does not
        // exist.
        String suffix = getInitParameter("special.symbol.suffix");
        if (suffix != null && suffix.length() > 0) {
            Resource resource = null;
            while ((((resource = innerGetResourceEx(path, noCache)) == null)
                || !resource.exists()) && path.endsWith(suffix)) {
                path = path.substring(0, path.length() - suffix.length());
            }
            return resource;
        }
        else
            return innerGetResourceEx(path, noCache);
    }

    @Override
    public URL getResource(String path) throws MalformedURLException {
        // Unlike getResourceEx, this method requires the leading slash and throws
        // MalformedURLException without one; the lookup bypasses the cache and a missing resource
        // yields null.
        if (path == null || !path.startsWith("/"))
            throw new MalformedURLException(
                "path " + path + " does not start with \"/\".");

        Resource resource = getResourceEx(path, true);
        if (resource.exists()) {
            return resource.getURL();
        }
        else {
            return null;
        }
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        try {
            // Uses the resource cache; a malformed path or an I/O error while opening the stream
            // yields null instead of an exception.
            Resource resource = getResourceEx(path, false);
            return resource.getInputStream();
        }
        catch (MalformedURLException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getRealPath(String path) {
        try {
            // Bypasses the cache; null when the resource has no file on disk. A trailing "/" or
            // "\" in the request is kept as the platform separator, so "/img/" gives the absolute
            // directory path followed by a separator.
            File file = getResourceEx(path, true).getFile();
            if (file == null)
                return null;
            return file.getAbsolutePath().concat(
                    (path != null && (path.endsWith("/") || path.endsWith("\\")))
                        ? File.separator : "");
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public String getInitParameter(String name) {
        return webapp.getInitParameter(name);
    }

    @Override
    public Enumeration getInitParameterNames() {
        return webapp.getInitParameterNames();
    }

    @Override
    public void log(String message) {
        log.info(message);
    }

    public void log(Exception e, String message) {
        log.notice(message, e);
    }

    @Override
    public void log(String message, Throwable e) {
        log.notice(message, e);
    }

    @Override
    public String getServerInfo() {
        return HttpServer.SERVER_NAME;
    }

    @Override
    public Object getAttribute(String name) {
        // These reserved names are answered from container state before the attribute map is
        // consulted, so a value stored under one of them with setAttribute is not what
        // getAttribute returns.
        if (name.equals("javax.servlet.tmpdir"))
            return webapp.getTempDir();
        if (name.equals("javax.servlet.context.tempdir"))
            return webapp.getTempDir();
        if (name.equals("javax.servlet.context.orderedLibs"))
            return webapp.getOrderedLibs();

        // Internal attributes
        if (name.equals("com.fensalor.servlet.context_root"))
            return contextRoot;
        if (name.equals("com.fensalor.servlet.document_base"))
            return webapp.getDocumentBase();
        if (name.equals("com.fensalor.servlet.class_loader"))
            return loader;
        if (name.equals("com.fensalor.servlet.webapp"))
            return webapp;

        // A wrapper whose value cannot be unwrapped is logged and reported as null.
        AttributeWrapper wrapper = (AttributeWrapper)attributes.get(name);
        if (wrapper != null) {
            try {
                return wrapper.getObject();
            }
            catch (Exception e) {
                log.error(e.toString());
                return null;
            }
        }
        else
            return null;
    }

    @Override
    public Enumeration getAttributeNames() {
        // Lists only the names held in the attribute map; the reserved names answered by
        // getAttribute are not included.
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value behaves as a removal, and the removed-event is fired only when something
        // was actually stored under the name.
        if (value == null) {
            Object old = attributes.remove(name);
            if (old != null) {
                AttributeWrapper wrapper = (AttributeWrapper)old;
                try {
                    // If unwrapping fails, the event receives the wrapper itself rather than the
                    // stored object.
                    old = wrapper.getObject();
                }
                catch (Exception e) {
                    log.error(e.toString());
                }
                if (broadcaster != null)
                    broadcaster.fireContextAttributeRemovedEvent(name, old);
            }
        }
        else {
            // The added-event fires only for a new name; replacing an existing value fires the
            // replaced-event carrying the previous, unwrapped value. No event fires before
            // loadListeners has created the broadcaster.
            Object old = attributes.put(name, new AttributeWrapper(value));
            if (old == null) {
                if (broadcaster != null)
                    broadcaster.fireContextAttributeAddedEvent(name, value);
            }
            else {
                if (old != null) {
                    AttributeWrapper wrapper = (AttributeWrapper)old;
                    try {
                        old = wrapper.getObject();
                    }
                    catch (Exception e) {
                        log.error(e.toString());
                    }
                }
                if (broadcaster != null)
                    broadcaster.fireContextAttributeReplacedEvent(name, old);
            }
        }
    }

    @Override
    public void removeAttribute(String name) {
        Object value;
        // The removed-event carries the unwrapped value, or the wrapper itself when unwrapping
        // fails; a name with no stored value fires nothing.
        value = attributes.remove(name);
        if (value != null) {
            AttributeWrapper wrapper = (AttributeWrapper) value;
            try {
                value = wrapper.getObject();
            }
            catch (Exception e) {
                log.error(e.toString());
            }
            if (broadcaster != null)
                broadcaster.fireContextAttributeRemovedEvent(name, value);
        }
    }

    public String getErrorPageLocation(int code) {
        return webapp.getErrorPageLocation(code);
    }

    public String getErrorPageLocation(Throwable e) {
        return webapp.getErrorPageLocation(e);
    }

    public String getCharsetFromLocale(Locale locale) {
        return webapp.getCharsetFromLocale(locale);
    }

    /**
     * @deprecated
     */
    @Deprecated
    @Override
    public Servlet getServlet(String name) {
        // Returns null for every name; servlets are reached through dispatchers or registrations
        // instead.
        return null;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @Override
    public Enumeration getServlets() {
        return EmptyEnumerator.EMPTY;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @Override
    public Enumeration getServletNames() {
        return EmptyEnumerator.EMPTY;
    }

    public boolean isRequestMade() {
        return requestMade;
    }

    public void processRequest(HttpProtocol protocol) throws IOException {
        Request request = protocol.request;
        Response response = protocol.response;
        // Requests reaching a stopped or still-starting container get 404.
        if (!running) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        J2EEApplication application = webapp.getApplication();
        String remoteAddr = request.getRemoteAddr();
        // The remote address must be allowed and not denied by the application; failing either
        // check gives 403.
        if (!application.isAllowHost(remoteAddr) || application.isDenyHost(remoteAddr)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        requestMade = true;
        request.setContext(this);
        // Each "+" is escaped to "%2b" before decoding so it survives as a literal plus instead of
        // turning into a space: "/a+b" becomes "/a%2bb" and decodes back to "/a+b".
        String uri = Utils.urlDecode(request.getRequestURI().replace("+", "%2b"));
        uri = uri.trim();
        // The path is what follows the first occurrence of the context root: "/shop/cart" under
        // root "/shop" gives "/cart", and with the empty root the whole URI is kept.
        String path = uri.substring(uri.indexOf(contextRoot) + contextRoot.length());
        // Paths under /WEB-INF or /META-INF, matched without regard to case, are answered with 404
        // so private module content is not served.
        if (path.regionMatches(true, 0, "/WEB-INF", 0, 8)
                || path.regionMatches(true, 0, "/META-INF", 0, 9)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Path parameters are cut off before mapping, so "/cart;jsessionid=ABC" maps as "/cart".
        int semicolon = path.indexOf(";");
        if (semicolon != -1) {
            path = path.substring(0, semicolon);
        }

        ServletComponent component = null;
        ServletMapper.MapResult result = servletMapper.map(path);
        if (result != null) {
            try {
                // A servlet that fails to load or initialize is logged and turned into an error
                // response for this request.
                component = loadServlet(result.servletName);
            }
            catch (Throwable e) {
                log.error(Resources._T("ERR_LOAD_SERVLET_FAILED",
                    result.servletName, e.getMessage()));
                response.sendError(e);
                return;
            }
        }
        // Reached when no mapping matches, or the mapped servlet is undeclared or disabled.
        if (component == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        request.setServletPath(result.servletPath);
        request.setPathInfo(result.pathInfo);
        request.setServletName(result.servletName);
        try {
            // Request-initialized and request-destroyed events bracket the dispatch; the finally
            // block fires the destroyed event on every outcome.
            broadcaster.fireRequestInitializedEvent(request);
            invoke(component, result.servletName, path, request, response, FilterMapping.REQUEST);
        }
        catch (ServletException e) {
            // The root cause of a ServletException is what gets logged and sent, so the response
            // reflects the original failure.
            Throwable rootCause = (e.getRootCause() != null)
                ? e.getRootCause() : e;
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), rootCause);
            response.sendError(rootCause);
        }
        catch (IOException e) {
            // An I/O failure on a response that already carries an error is rethrown to the caller
            // instead of being answered a second time.
            if (!response.hasError()) {
                log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), e);
                response.sendError(e);
            }
            else {
                throw e;
            }
        }
        catch (Exception e) {
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), e);
            response.sendError(e);
        }
        catch (Error e) {
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), e);
            response.sendError(e);
            // Errors are answered like other failures but then rethrown so the calling thread
            // still sees them.
            throw e;
        }
        finally {
            broadcaster.fireRequestDestroyedEvent(request);
        }
    }

    /**
     * Dispatches to an invoker servlet created from a class name. A top-level call resets the
     * request's servlet path and path info and runs filters as a REQUEST dispatch. An included
     * call runs without filters and with the include attributes set for the callee.
     */
    public void invoke(String name, String className, ServletRequest servletReq,
            ServletResponse servletRes, String servletPath, String pathInfo,
            boolean forceReload) throws ServletException, IOException {
        Request request = Request.getRealRequest(servletReq);
        Response response = Response.getRealResponse(servletRes);

        ServletComponent component;
        component = loadInvokerServlet(name, className, forceReload);
        if (component == null) {
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", className));
        }

        if (!response.isIncluded()) {
            if (response.isCommitted()) {
                // A top-level dispatch cannot start once the response has been committed.
                throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
            }

            if (servletPath != null) {
                request.setServletPath(servletPath);
                request.setPathInfo(pathInfo);

                // Leftover include attributes are removed so the invoked servlet sees a plain
                // request.
                request.removeAttribute("javax.servlet.include.servlet_path");
                request.removeAttribute("javax.servlet.include.path_info");
            }
            invoke(component, null, null, servletReq, servletRes, FilterMapping.REQUEST);
        }
        else {
            // Each nested include adds to the response's include depth; at 50 the include is
            // refused, stopping runaway recursion.
            if (response.getIncludeDepth() >= MAX_INCLUDE_DEPTH) {
                throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));
            }
            // The caller's include attributes are saved and restored in the finally block, so an
            // outer include sees its own values again after this one returns, even on failure.
            String savedContextPath =
                (String) request.getAttribute("javax.servlet.include.context_path");
            String savedServletPath =
                (String) request.getAttribute("javax.servlet.include.servlet_path");
            String savedPathInfo =
                (String) request.getAttribute("javax.servlet.include.path_info");

            request.setAttribute("javax.servlet.include.context_path", getContextRoot());
            if (servletPath != null) {
                request.setAttribute("javax.servlet.include.servlet_path", servletPath);
                request.setAttribute("javax.servlet.include.path_info", pathInfo);
            }
            try {
                invoke(component, null, null, servletReq, servletRes, 0);
            }
            finally {
                request.setAttribute("javax.servlet.include.context_path",
                        savedContextPath);
                request.setAttribute("javax.servlet.include.servlet_path",
                        savedServletPath);
                request.setAttribute("javax.servlet.include.path_info",
                        savedPathInfo);
            }
        }
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return getRequestDispatcher(path, 0);
    }

    public RequestDispatcher getRequestDispatcher(String path, int type) {
        if (path == null)
            throw new NullPointerException();
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("Path \"" + path
                    + "\" does not start with a '/' character");
        }

        // Mapping uses the normalized path without fragment or query string, while the dispatcher
        // keeps the full normalized path: "/cart/view?id=3" maps as "/cart/view" but is dispatched
        // with its query. No matching mapping yields null.
        String normalized = FileUtil.normalize(path);

        // Compute the path to use for mapping.
        String mapPath = normalized;
        int hashIndex = mapPath.indexOf('#');
        if (hashIndex != -1)
            mapPath = mapPath.substring(0, hashIndex);

        int queryIndex = mapPath.indexOf('?');
        if (queryIndex != -1)
            mapPath = mapPath.substring(0, queryIndex);

        ServletMapper.MapResult result = servletMapper.map(mapPath);
        if (result == null)
            return null;
        else
            return new RequestDispatcherImpl(this, type,
                    normalized, result.servletName, result.servletPath, result.pathInfo);
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        // A null name throws; a name with no declared servlet yields null rather than a
        // dispatcher.
        if (name == null)
            throw new NullPointerException();
        if (webapp.getServlet(name) == null)
            return null;
        else
            return new NamedDispatcherImpl(this, name);
    }

    // dispatcherType 0 (include) skips filters and keeps the request's dispatcher type;
    // dispatcherType FilterMapping.REQUEST also runs the pre/post request handling.
    void invoke(ServletComponent component, String servletName, String requestPath,
            ServletRequest servletRequest, ServletResponse servletResponse,
            int dispatcherType) throws ServletException, IOException {
        // The request's context, servlet name and dispatcher type are saved before dispatch and
        // put back afterwards, so a forward or include returns the caller's values once the nested
        // servlet finishes.
        Request request = Request.getRealRequest(servletRequest);
        Response response = Response.getRealResponse(servletResponse);

        FilterChainImpl filterChain = null;
        if (dispatcherType != 0) {
            filterChain = filterMapper.map(servletName, requestPath, dispatcherType);
        }

        WebContainer previousContext = request.getContext();
        String previousServletName = request.getServletName();
        DispatcherType previousDispatcherType = request.getDispatcherType();

        request.setContext(this);
        request.setServletName(servletName);
        if (dispatcherType != 0) {
            request.setDispatcherType(DispatcherTypeEnumUtil.int2Enum(dispatcherType));
        }

        // Every Throwable from filters or the servlet is captured rather than propagated, so
        // postRequest and InvocationContext.leave run on every outcome; both may replace the error
        // before it is examined.
        Throwable error = null;
        long startTime = System.currentTimeMillis();
        ServletInvocation servletInvocation =
                new ServletInvocation(this, component, request, response);
        try {
            InvocationContext.enter(servletInvocation);
            if (dispatcherType == FilterMapping.REQUEST) {
                servletInvocation.preRequest();
            }
            if (filterChain != null) {
                filterChain.performFilter(servletRequest, servletResponse);
            }
            else {
                // Async support is turned off for the request only on the direct, filterless path,
                // when the servlet's model does not declare it.
                if (!component.getModel().isAsyncSupported()) {
                    request.disableAsyncSupport();
                }
                component.service(servletRequest, servletResponse);
            }
        }
        catch (Throwable e) {
            error = e;
        }

        if (dispatcherType == FilterMapping.REQUEST) {
            error = servletInvocation.postRequest(error);
        }
        error = InvocationContext.leave(error);

        request.setContext(previousContext);
        request.setServletName(previousServletName);
        if (dispatcherType != 0) {
            request.setDispatcherType(previousDispatcherType);
        }
        // Service time is added to the component's statistics whether or not the call failed.
        long addedTime = System.currentTimeMillis() - startTime;
        component.getStats().addServiceTime(addedTime);
        if (error != null) {
            // A PreInvokeException is only logged and the call returns normally; other errors are
            // rethrown by type, and any other Throwable is wrapped in a ServletException.
            if (error instanceof PreInvokeException) {
                if (error.getMessage() != null) {
                    log.error(error.getMessage());
                }
            }
            else if (error instanceof ServletException) {
                throw (ServletException)error;
            }
            else if (error instanceof IOException) {
                throw (IOException)error;
            }
            else if (error instanceof Error) {
                throw (Error)error;
            }
            else {
                throw new ServletException(error);
            }
        }
    }

    public void checkReload(boolean flag) {
        // With flag false the check is skipped when the interval is negative or has not yet
        // elapsed: with interval 5 and the last check at 100, a call at 103 returns and a call at
        // 105 proceeds. A true flag always checks.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (!flag) {
            if (reloadCheckInterval < 0)
                return;
            if ((currentTime - lastReloadCheckTime) < reloadCheckInterval)
                return;
        }

        // The time stamp is read without the lock above but updated and acted on under it, so at
        // most one thread rebuilds the module at a time.
        synchronized (this) {
            lastReloadCheckTime = currentTime;
            if (loader.shouldReload()) {
                log.debug("Recreate servlet class loader");
                // After the class loader is recreated, only servlets and filters whose classes
                // came from an invalidated reloadable loader are destroyed; components of other
                // classes stay cached.
                webapp.recreateClassLoader();

                destroyLoadedServlets();

                // 析构已加载Filter
                destroyLoadedFilters();

                // Injection metadata is rebuilt for the new classes; a failure is logged and
                // reloading continues.
                try {
                    webapp.getEnvContext().initializeInjections(webapp, loader);
                }
                catch (Exception e) {
                    log.error("Error to initialize dependency injection.", e);
                }

                // 触发Destroy事件
                if (VMOptions.isReloadListener()) {
                    // When listener reloading is enabled, the full context lifecycle is replayed:
                    // the destroyed event fires, both flags are cleared so registration is
                    // accepted again, then initializers and listeners run and the mappings are
                    // read anew.
                    broadcaster.fireContextDestroyedEvent();
                    sciLoaded = false;
                    listenersLoaded = false;

                    loadServletContainerInitializers();
                    loadListeners();
                    filterMapper.populate(webapp.getAllFilterMappings());
                    try {
                        constraintMapper.populate();
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }

                // Filters and startup servlets are loaded again in the same order start uses, so
                // removed components are recreated from the new classes.
                loadFilters();

                loadStartupServlets();
            }
        }
    }

    public ServletComponent loadServlet(String name) throws ServletException {
        ServletModel model = webapp.getServlet(name);
        // Undeclared or disabled servlets yield null, which processRequest turns into 404.
        if (model == null || !model.isEnabled()) {
            return null;
        }
        // A model naming a JSP file is served through the JSP servlet rather than instantiated
        // from a class.
        if (model.getJspFile() != null) {
            return loadJSP(model);
        }
        else {
            return loadServlet(model, false);
        }
    }

    private ServletComponent loadServlet(ServletModel model, boolean forceReload)
            throws ServletException {
        // Every lookup first gives checkReload a chance, forced when the caller asks for a reload.
        checkReload(forceReload);

        if (!forceReload) {
            // Fast path without the lock: a live cached component is returned after its
            // availability check.
            ServletComponent component = servlets.get(model.getName());
            if (component != null && !component.isDestroyed()) {
                component.checkAvailable();
                return component;
            }
        }
        // The map is checked again under the lock, so concurrent callers create at most one
        // component per name; with forceReload the live one is destroyed and replaced. init runs
        // while the lock is held, so other threads loading a servlet wait for it.
        synchronized (servlets) {
            ServletComponent component = servlets.get(model.getName());
            if (component != null && !component.isDestroyed()) {
                if (!forceReload) {
                    component.checkAvailable();
                    return component;
                }
                else {
                    component.destroy();
                }
            }
            component = new ServletComponent(this, model);
            servlets.put(model.getName(), component);
            component.init();
            return component;
        }
    }

    public void addServletMapping(String servletName, String... urlPatterns) {
        servletMapper.addMapping(servletName, urlPatterns);
    }

    public void addServletMapping(String servletName, boolean ignorePathParams,
            String... urlPatterns) {
        servletMapper.addMapping(servletName, ignorePathParams, urlPatterns);
    }

    public boolean alreadyMappedToDifferentServlet(String urlPattern, String servletName) {
        return servletMapper.alreadyMappedToDifferentServlet(urlPattern, servletName);
    }

    public void removeServletMapping(String servletName, String urlPattern) {
        servletMapper.removeMapping(servletName, urlPattern);
    }

    public List<String> getServletMappings(String servletName) {
        return servletMapper.getMappings(servletName);
    }

    private ServletComponent loadJSP(ServletModel model) throws ServletException {
        JspServlet jspServlet = null;
        // The JSP servlet is loaded like any other declared servlet; a missing or disabled one, or
        // one of another class, fails with ERR_JSP_NOT_CONFIGURED.
        ServletComponent componentContainer = loadServlet(JSP_SERVLET_NAME);
        if (componentContainer != null) {
            Servlet servlet = componentContainer.getComponent();
            if (servlet instanceof JspServlet) {
                jspServlet = (JspServlet) servlet;
            }
        }
        if (jspServlet == null) {
            throw new ServletException(Resources._T("ERR_JSP_NOT_CONFIGURED"));
        }
        // The boolean returned by loadPage is passed on as forceReload, so a true result replaces
        // the cached component for this page.
        return loadServlet(model, jspServlet.loadPage(model));
    }

    public JspPropertyGroup getJspPropertyGroup(String urlPattern) {
        return jspMapper.map(urlPattern);
    }

    public ServletComponent loadInvokerServlet(String servletName, String className,
                boolean forceReload) throws ServletException {
        // Same lookup and locking scheme as loadServlet, but the model is created on the spot from
        // the given class name and is not added to the module.
        checkReload(forceReload);

        if (!forceReload) {
            ServletComponent component = invokers.get(servletName);
            if (component != null && !component.isDestroyed()) {
                component.checkAvailable();
                return component;
            }
        }
        synchronized (invokers) {
            ServletComponent component = invokers.get(servletName);
            if (component != null && !component.isDestroyed()) {
                if (!forceReload) {
                    component.checkAvailable();
                    return component;
                }
                else {
                    component.destroy();
                }
            }
            ServletModel model = new ServletModel(webapp, servletName, className);
            component = new ServletComponent(this, model);
            invokers.put(servletName, component);
            component.init();
            return component;
        }
    }

    private void loadStartupServlets() {
        SortedMap startupMap = Utils.newSortedMap();
        // <load-on-startup>元素不为负数的Servlet加入到SortedMap中
        for (ServletModel servlet : webapp.getServletList()) {
            // Servlets with a non-negative load-on-startup value are grouped by that value in a
            // sorted map, keeping declaration order within a group: A=2, B=0, C=2 load as B, then
            // A, then C.
            Integer loadOnStartup = servlet.getLoadOnStartup();
            if (loadOnStartup != null && loadOnStartup >= 0) {
                List list = (List) startupMap.get(loadOnStartup);
                if (list == null) {
                    list = Utils.newList();
                    startupMap.put(loadOnStartup, list);
                }
                list.add(servlet.getName());
            }
        }
        // 按<load-on-startup>的顺序加载Servlet
        for (Iterator iter = startupMap.values().iterator(); iter.hasNext();) {
            // A servlet that fails here is logged and skipped, so the remaining servlets still
            // load.
            for (String servletName : (List<String>) iter.next()) {
                try {
                    loadServlet(servletName);
                }
                catch (ServletException e) {
                    log.warning(Resources._T("ERR_LOAD_STARTUP_SERVLET_FAILED", servletName), e);
                }
            }
        }
    }

    /**
     * Used on reload: only components whose classes belong to an invalid reloadable loader are
     * destroyed.
     */
    private void destroyLoadedServlets() {
        destroyLoadedComponents(servlets.values());
        destroyLoadedComponents(invokers.values());
    }

    /**
     * Used on stop: every servlet and invoker component is destroyed and removed.
     */
    private void destroyServlets() {
        destroyComponents(servlets.values());
        destroyComponents(invokers.values());
    }

    FilterComponent loadFilter(String filterName) throws ServletException {
        FilterModel filterModel = webapp.getFilter(filterName);
        // Undeclared filters yield null before any reload check is made.
        if (filterModel == null)
            return null;
        checkReload(false);
        FilterComponent filterComponent = filters.get(filterName);
        if (filterComponent != null && !filterComponent.isDestroyed()) {
            filterComponent.checkAvailable();
            return filterComponent;
        }
        // Under the lock a filter is created only if no live one exists, so concurrent callers
        // share one instance; init runs while the lock is held.
        synchronized (filters) {
            filterComponent = filters.get(filterName);
            if (filterComponent == null || filterComponent.isDestroyed()) {
                filterComponent = new FilterComponent(this, filterModel);
                filters.put(filterName, filterComponent);
                filterComponent.init();
            }
        }
        return filterComponent;
    }

    private void loadFilters() {
        FilterModel[] filterModels = webapp.getFilterList();
        for (FilterModel filterModel : filterModels) {
            String filterName = filterModel.getName();
            try {
                loadFilter(filterName);
            }
            catch (ServletException e) {
                // A filter that fails to load is logged and skipped so the rest of the filters
                // still load.
                log.warning(Resources._T("ERR_LOAD_FILTER_FAILED", filterName), e);
            }
        }
    }

    private void destroyFilters() {
        destroyComponents(filters.values());
        // The filter mapper's cache is reset along with the filters, so the next mapping call
        // builds fresh chains.
        filterMapper.resetCache();
    }

    private void destroyLoadedFilters() {
        destroyLoadedComponents(filters.values());
        filterMapper.resetCache();
    }

    private void destroyComponents(Collection<? extends WebComponent> components) {
        for (Iterator iter = components.iterator(); iter.hasNext();) {
            WebComponent component = (WebComponent) iter.next();
            component.destroy();
            // Removing through the values iterator also removes the entry from the backing map.
            iter.remove();
        }
    }

    private void destroyLoadedComponents(Collection<? extends WebComponent> components) {
        for (Iterator iter = components.iterator(); iter.hasNext();) {
            WebComponent component = (WebComponent) iter.next();
            Class componentClass = component.getComponentClass();
            ClassLoader classLoader = componentClass.getClassLoader();
            // Components whose class was not loaded by a reloadable loader, or whose loader is
            // still valid, are left in place.
            if (classLoader instanceof ReloadableClassLoader) {
                ReloadableClassLoader reloadableClassLoader =
                        (ReloadableClassLoader) classLoader;
                if (!reloadableClassLoader.isValid()) {
                    component.destroy();
                    iter.remove();
                }
            }
        }
    }

    private void loadServletContainerInitializers() {
        for (ServletContainerInitializerInfo info :
                webapp.getServletContainerInitializerInfos()) {
            ServletContainerInitializer initializer = info.getInitializer();
            try {
                Set set = null;
                // When a detector is present, its matched classes are passed to onStartup; an
                // empty result is replaced by null, and without a detector null is passed.
                if (info.getDetector() != null) {
                    set = info.getDetector().getSatisfactoryClasses();
                    if (set != null && set.isEmpty())
                        set = null;
                }

                initializer.onStartup(set, this);
            }
            catch (ServletException e) {
                // Only ServletException is caught and logged here; any other exception from an
                // initializer ends the loop and propagates.
                log.warning("Cannot startup ServletContainerInitializer '"
                        + initializer.getClass().getName() + "'." , e);
            }
        }
        sciLoaded = true;
    }

    /**
     * Runs every callback of the given type registered for the object's class, each with no
     * arguments; an exception thrown inside the method is unwrapped from InvocationTargetException
     * and rethrown as itself.
     */
    public void invokeCallbackMethods(Object object, int type) throws Throwable {
        Class clazz = object.getClass();
        CallbackTarget callbackTarget = webapp.getCallbackTarget(clazz);
        if (callbackTarget != null) {
            for (Callback callback : callbackTarget.getCallbacks()) {
                if (callback.type == type) {
                    try {
                        Method method = getCallbackMethod(clazz, callback.method);
                        method.invoke(object);
                    }
                    catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            }
        }
    }

    /**
     * Resolves the callback method against the object's class. When the declaring class is not the
     * object's class, superclasses are searched by name, so a declaring class of the same name
     * loaded by a different loader is still matched. The no-argument method of that name is then
     * taken from the found class and made accessible; no match by name gives
     * NoSuchMethodException.
     */
    private Method getCallbackMethod(Class clazz, Method method) throws NoSuchMethodException {
        if (clazz == method.getDeclaringClass()) {
            return method;
        }
        else {
            Class parent = method.getDeclaringClass();

            Class current = clazz;
            while (current != null && !current.getName().equals(parent.getName())) {
                current = current.getSuperclass();
            }
            if (current == null) {
                throw new NoSuchMethodException(method.getName());
            }
            else if (current == parent) {
                return method;
            }
            else {
                Method m = current.getDeclaredMethod(method.getName());
                m.setAccessible(true);
                return m;
            }
        }
    }

    private void loadListeners() {
        // The broadcaster is built from the module's listener list and fires context-initialized
        // at once; only then is listenersLoaded set.
        broadcaster = new EventBroadcaster(this, webapp.getListeners());
        broadcaster.fireContextInitializedEvent();
        listenersLoaded = true;
    }

    public boolean isContextInitialized() {
        return listenersLoaded;
    }

    public void checkContextInitialized() {
        // Throws once listeners are loaded; programmatic registration methods call this first.
        if (isContextInitialized()) {
            throw new IllegalStateException(
                    "The ServletContext has already been initialized.");
        }
    }

    public EventBroadcaster getEventBroadcaster() {
        return broadcaster;
    }

    private void initSecurityCheckServlet() {
        LoginConfig loginConfig = webapp.getLoginConfig();
        if (loginConfig == null) {
            return;
        }

        String authMethod = loginConfig.getAuthMethod();
        // For FORM login, j_security_check is mapped in the login page's directory:
        // "/auth/login.jsp" gives "/auth/j_security_check", and a page with no slash gives
        // "j_security_check".
        if (authMethod != null && authMethod.equalsIgnoreCase("FORM")) {
            String formLoginPage = loginConfig.getFormLoginPage();
            String pattern = formLoginPage.substring(0,
                    formLoginPage.lastIndexOf('/') + 1) + "j_security_check";
            webapp.addServlet(SECURITY_CHECK_SERVLET_NAME,
                    SecurityCheckServlet.class.getName());
            webapp.addServletMapping(SECURITY_CHECK_SERVLET_NAME, pattern);
        }
    }

    public boolean checkResourcePermission(HttpServletRequest request) {
        return constraintMapper.checkResourcePermission(request);
    }

    public boolean checkUserDataPermission(HttpServletRequest request) {
        return constraintMapper.checkUserDataPermission(request);
    }

    public boolean checkRoleRefPermission(String servletName, String userName,
            Principal principal) {
        return constraintMapper.checkRoleRefPermission(
                servletName, userName, principal);
    }

    public boolean isValid() {
        return running;
    }

    @Override
    public void addListener(String className) {
        Class listenerClass;
        try {
            // The class comes from the module's loader; any failure, including a missing class,
            // becomes an IllegalArgumentException.
            listenerClass = loader.loadClass(className);
        }
        catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
        addListener(listenerClass);
    }

    private void validateListenerClassInSci(Class listenerClass) {
        // Accepts a class that implements at least one of the eight listener interfaces checked;
        // anything else is rejected.
        if (!(ServletContextListener.class.isAssignableFrom(listenerClass)
                || ServletContextAttributeListener.class.isAssignableFrom(listenerClass)
                || HttpSessionListener.class.isAssignableFrom(listenerClass)
                || HttpSessionAttributeListener.class.isAssignableFrom(listenerClass)
                || HttpSessionBindingListener.class.isAssignableFrom(listenerClass)
                || HttpSessionActivationListener.class.isAssignableFrom(listenerClass)
                || ServletRequestListener.class.isAssignableFrom(listenerClass)
                || ServletRequestAttributeListener.class.isAssignableFrom(listenerClass))) {
            throw new IllegalArgumentException("Unable to add listener of type: "
                    + listenerClass.getName() + ", "
                    + "it MUST implement one or more of the following interfaces: "
                    + "ServletContextListener, "
                    + "ServletContextAttributeListener, "
                    + "ServletRequestListener, "
                    + "ServletRequestAttributeListener, "
                    + "HttpSessionListener, "
                    + "HttpSessionAttributeListener, "
                    + "HttpSessionBindingListener, "
                    + "or HttpSessionActivationListener.");
        }
    }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass) {
        // A listener whose class name the module already lists is ignored with a warning.
        if (checkListenerExistence(listenerClass.getName())) {
            return;
        }
        // Before initializers have finished, the class is validated and queued. After that,
        // registration is refused once the context is initialized; otherwise the class goes
        // straight to the broadcaster without the interface check.
        if (sciLoaded == false) {
            validateListenerClassInSci(listenerClass);

            // Handle the case of call addListenerProgrammatically
            addListenerProgrammatically(listenerClass);
        }
        else {
            if (listenersLoaded) {
                throw new IllegalStateException(
                        "The ServletContext has already been initialized.");
            }
            broadcaster.addListener(listenerClass);
        }
    }

    public <T extends EventListener> void addListener(T listener) {
        // Same rules as the class-based overload, applied to the instance's class; the instance
        // itself is what gets queued or handed to the broadcaster.
        if (checkListenerExistence(listener.getClass().getName())) {
            return;
        }
        if (sciLoaded == false) {
            validateListenerClassInSci(listener.getClass());

            // Handle the case of call addListenerProgrammatically
            addListenerProgrammatically(listener);
        }
        else {
            if (listenersLoaded) {
                throw new IllegalStateException(
                        "The ServletContext has already been initialized.");
            }
            broadcaster.addListener(listener);
        }
    }

    private boolean checkListenerExistence(String className) {
        // Duplicates are detected by class name against the module's listeners.
        if (webapp.hasListener(className)) {
            log.warning("Listener " + className + " already exists");
            return true;
        }
        return false;
    }

    public LinkedHashSet<Object> getAddedListenerSet() {
        return addedListenerSet;
    }

    public void clearAddedListenerSet() {
        addedListenerSet = null;
    }

    private void addListenerProgrammatically(Object listener) {
        if (addedListenerSet == null) {
            addedListenerSet = new LinkedHashSet<Object>();
        }
        addedListenerSet.add(listener);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        Class servletClass;
        try {
            servletClass = loader.loadClass(className);
        }
        catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
        return addServlet(servletName, servletClass);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName,
            Class<? extends Servlet> servletClass) {
        // Null signals that a servlet of this name already has a class, so nothing is registered.
        ServletModel servletModel = innerAddServlet(servletName, servletClass);
        if (servletModel == null) {
            return null;
        }
        return new ServletRegistrationDynamicImpl(servletModel, this);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName,
            Servlet servlet) {
        ServletModel servletModel = innerAddServlet(
                servletName, servlet.getClass());
        if (servletModel == null) {
            return null;
        }
        // The supplied instance is stored on the model along with its class.
        servletModel.setInstance(servlet);
        return new ServletRegistrationDynamicImpl(servletModel, this);
    }

    private ServletModel innerAddServlet(String servletName,
            Class<? extends Servlet> servletClass) {
       // Rejected once the context is initialized. A model of the same name that already has a
       // class yields null; one declared without a class receives this class instead of a new
       // model being added. Annotations on the class are applied to the model in both cases.
       checkContextInitialized();
       String className = servletClass.getName();
       ServletModel model = webapp.getServlet(servletName);
       boolean needAdd = true;
       if (model != null) {
           if (model.getServletClass() != null) {
               return null;
           }
           model.setServletClass(className);
           needAdd = false;
       }
       else {
           model = new ServletModel(webapp, servletName, className);
       }
       webapp.resolveServletSpecialAnnos(model, servletClass);
       if (needAdd) {
           webapp.addServlet(model);
       }
       return model;
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        Class filterClass;
        try {
            filterClass = loader.loadClass(className);
        }
        catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
        return addFilter(filterName, filterClass);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName,
            Class<? extends Filter> filterClass) {
        FilterModel filterModel = innerAddFilter(filterName, filterClass);
        if (filterModel == null) {
            return null;
        }
        return new FilterRegistrationDynamicImpl(filterModel, this);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName,
            Filter filter) {
        FilterModel filterModel = innerAddFilter(filterName, filter.getClass());
        if (filterModel == null) {
            return null;
        }
        filterModel.setInstance(filter);
        return new FilterRegistrationDynamicImpl(filterModel, this);
    }

    private FilterModel innerAddFilter(String filterName,
            Class<? extends Filter> filterClass) {
       // Same rules as innerAddServlet for filters, except that no annotations on the class are
       // resolved.
       checkContextInitialized();
       String className = filterClass.getName();
       FilterModel model = webapp.getFilter(filterName);
       boolean needAdd = true;
       if (model != null) {
           if (model.getFilterClass() != null) {
               return null;
           }
           model.setFilterClass(className);
           needAdd = false;
       }
       else {
           model = new FilterModel(webapp, filterName, className);
       }
       if (needAdd) {
           webapp.addFilter(model);
       }
       return model;
    }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        String className = clazz.getName();
        try {
             // Requires an accessible no-argument constructor; resources are injected and
             // post-construct callbacks run before the instance is returned, and any failure, the
             // interface check included, is wrapped in a ServletException.
             T instance = clazz.newInstance();
             if (!(instance instanceof EventListener)) {
                 throw new IllegalArgumentException(
                    "Unable to create listener of type: " + className
                    + ", it MUST implement one or more of the following interfaces: "
                    + "ServletContextListener, "
                    + "ServletContextAttributeListener, "
                    + "ServletRequestListener, "
                    + "ServletRequestAttributeListener, "
                    + "HttpSessionListener, "
                    + "HttpSessionAttributeListener, "
                    + "HttpSessionBindingListener, "
                    + "or HttpSessionActivationListener.");
             }
             webapp.getEnvContext().injectResources(instance, this);
             invokeCallbackMethods(instance, Callback.POST_CONSTRUCT);
             return instance;
        }
        catch (Throwable e) {
             throw new ServletException(Resources._T("ERR_EVENT_LISTENER_INIT_FAILED"), e);
        }
    }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        try {
            // Instantiated, injected and post-constructed the same way as listeners; the servlet
            // is not registered with the context.
            T servlet = clazz.newInstance();
            webapp.getEnvContext().injectResources(servlet, this);
            invokeCallbackMethods(servlet, Callback.POST_CONSTRUCT);
            return servlet;
        }
        catch (Throwable e) {
            throw new ServletException(
                    "Error occurred when create servlet from class " + clazz.getName(), e);
        }
    }

    @Override
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        try {
            T filter = clazz.newInstance();
            webapp.getEnvContext().injectResources(filter, this);
            invokeCallbackMethods(filter, Callback.POST_CONSTRUCT);
            return filter;
        }
        catch (Throwable e) {
            throw new ServletException(
                    "Error occurred when create filter from class " + clazz.getName(), e);
        }
    }

    @Override
    public void declareRoles(String... roleNames) {
        // Every name is checked before any role is added, so one null or blank name leaves the
        // module's roles unchanged.
        checkContextInitialized();
        for (String roleName : roleNames) {
            if (roleName == null || roleName.trim().length() == 0) {
                throw new IllegalArgumentException(
                        "Any of the argument roleNames is null "
                        + "or the empty string");
            }
        }
        for (String roleName : roleNames) {
            Role role = new Role(roleName);
            webapp.addSecurityRole(role);
        }
    }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        // Tracking modes can only be changed before the context is initialized.
        checkContextInitialized();
        webapp.getSessionConfig().setTrackingModes(sessionTrackingModes);
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig() {
        // Created on first use and reused afterwards, backed by the module's cookie configuration.
        if (sessionCookieConfig == null) {
            sessionCookieConfig = new SessionCookieConfigImpl(
                    webapp.getSessionConfig().getCookieConfig(), this);
        }
        return sessionCookieConfig;
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        // Falls back to COOKIE and URL tracking when the module's session config declares no
        // modes.
        Set<SessionTrackingMode> modes =
                webapp.getSessionConfig().getTrackingModes();
        if (modes == null) {
            modes = getDefaultSessionTrackingModes();
        }
        return modes;
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return DEFAULT_SESSION_TRACKING_MODES;
    }

    public int getEffectiveMajorVersion() {
        return webapp.getMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        return webapp.getMinorVersion();
    }

    @Override
    public FilterRegistration getFilterRegistration(String filterName) {
        FilterModel filterModel = webapp.getFilter(filterName);
        if (filterModel == null) {
            return null;
        }
        return new FilterRegistrationImpl(filterModel, this);
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        // Each call builds a new map with fresh registration objects over the module's current
        // filter models.
        Map<String, FilterRegistrationImpl> regitrations = Utils.newMap();
        for (FilterModel filterModel : webapp.getFilterList()) {
            regitrations.put(filterModel.getName(),
                    new FilterRegistrationImpl(filterModel, this));
        }
        return regitrations;
    }

    @Override
    public ServletRegistration getServletRegistration(String servletName) {
            // Null for an undeclared name; otherwise a new registration view over the module's
            // model.
            ServletModel modle = webapp.getServlet(servletName);
        if (modle == null) {
            return null;
        }
        return new ServletRegistrationImpl(modle, this);
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        Map<String, ServletRegistrationImpl> regitrations = Utils.newMap();
        for (ServletModel model : webapp.getServletList()) {
            regitrations.put(model.getName(), new ServletRegistrationImpl(model, this));
        }
        return regitrations;
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() {
        return webapp.getJspConfigDescriptor();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // An existing parameter is never overwritten: the call returns false and leaves the old
        // value in place.
        if (webapp.getInitParameter(name) != null) {
            return false;
        }
        else {
            webapp.addInitParameter(name, value);
            return true;
        }
    }
}
