/*
 * Represents one named host and port inside an HttpServer, holding a map from normalized context
 * roots to WebContainer instances. Requests are routed by trying the full request URI as a key,
 * then cutting one path segment at a time until a registered root matches. start() creates the
 * session manager, builds the resource cache when the server config asks for one, and then starts
 * every context. stop() stops the session manager, drops the cache and stops the contexts. A
 * context added while the server is running is started at once; otherwise the next start() starts
 * it.
 */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import java.util.concurrent.ConcurrentMap;
import com.fensalor.web.container.ResourceCache;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.resources.Resources;
import com.fensalor.web.session.SessionManager;
import com.fensalor.web.session.SessionService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 
 * webserver&#x865A;&#x62DF;&#x4E3B;&#x673A;&#x3002;
 * 
 */
public class VirtualHost {
	
	// &#x5BF9;&#x5E94;&#x7684;http server
	private HttpServer server;
	
	// &#x865A;&#x62DF;&#x4E3B;&#x673A;&#x540D;
    private String serverName;
    
    // &#x865A;&#x62DF;&#x4E3B;&#x673A;&#x7AEF;&#x53E3;
    private int serverPort;
    
    // web session&#x7BA1;&#x7406;&#x5668;
    private SessionManager sessionMgr;
    
    // http&#x670D;&#x52A1;&#x5B57;&#x5178;
    private ConcurrentMap<String, WebContainer> contexts;
    
    // &#x8D44;&#x6E90;&#x7F13;&#x5B58;
    private ResourceCache resourceCache;

    /**
     * The session manager and resource cache stay null until start(); only the context map is
     * created here.
     */
    VirtualHost(HttpServer server, String serverName, int serverPort) {
    	this.server = server;
        setServerName(serverName);
        setServerPort(serverPort);
        this.contexts = Utils.concurrentMap();
    }

    /** Return the HttpServer that owns this virtual host. */
    public HttpServer getServer() {
        return server;
    }

    /** Return the server name for the virtual host. */
    public String getServerName() {
        return serverName;
    }

    void setServerName(String serverName) {
        // A null name falls back to Config.getLocalHost(), so getServerName never returns null for
        // a host built through this constructor.
        if (serverName == null)
            serverName = Config.getLocalHost();
        this.serverName = serverName;
    }

    /** Return the server port for the virtual host. */
    public int getServerPort() {
        return serverPort;
    }

    void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /** Return the session manager for this virtual host. */
    public SessionManager getSessionManager() {
        return sessionMgr;
    }

    /** Add a WebContainer to this virtual host. */
    public WebContainer addContext(WebModule wmod) throws Exception {
        // The root is normalized so the key matches later getContext, removeContext and
        // findContext lookups; for example "app/" is stored as "/app".
        String root = normalizeContextRoot(wmod.getServerContextRoot());
        WebContainer context = new WebContainer(this, root, wmod);
	    // putIfAbsent does the duplicate check and the insert in one atomic step. On a duplicate,
	    // the new container is never started and is discarded.
	    if (contexts.putIfAbsent(root, context) != null)
            throw new IllegalArgumentException(Resources._T("ERR_CONTEXT_EXISTS", root));
        // If the server is not started yet, this context is started later by start() along with
        // the others.
        if (server.isStarted())
            context.start();
       	return context;
    }

    /** Remove the specified WebContainer from this virtual host. */
    public void removeContext(String root) {
        root = normalizeContextRoot(root);
        WebContainer context = contexts.remove(root);
        if (context != null) {
            // The context is stopped only when the server is running, because it was started only
            // in that case.
            if (server.isStarted())
                context.stop();
        }
    }

    /** Find and return the WebContainer for the specified context root. */
    public WebContainer getContext(String root) {
        return contexts.get(normalizeContextRoot(root));
    }

    /** Find the specific context for the specified URI. */
    public WebContainer findContext(String uri) {
        for (;;) {
            WebContainer ctx = contexts.get(uri);
            if (ctx != null)
                 return ctx;
            int i = uri.lastIndexOf('/');
            if (i == -1)
                return null;
            uri = uri.substring(0, i);
        }
    }

    /**
     * Maps null to "", drops one trailing slash and adds a leading slash to a non-empty root. A
     * root that normalizes to "/" therefore becomes "", the same key as null.
     */
    private String normalizeContextRoot(String root) {
        if (root == null) {
            root = "";
        }
        else {
            root = FileUtil.normalize(root);
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            if (root.length() != 0 && !root.startsWith("/")) {
                root = "/" + root;
            }
        }
        return root;
    }

    /** Start this HTTP virtual host. */
    public void start() throws Exception {
        // The session manager is created once and kept across stop/start cycles, because stop()
        // does not clear it.
        if (sessionMgr == null)
            sessionMgr = SessionService.getInstance().createSessionManager(this);
        sessionMgr.start();
    	HttpServerConfig config = server.getServerConfig();
    	// The size is scaled by 1024 in long arithmetic, so a value of 2097152 gives 2147483648
    	// without int overflow. A size of zero or less leaves no cache at all.
    	if (config != null && config.getFileCacheSize() > 0)
    	    resourceCache = new ResourceCache(config.getFileCacheSize() * 1024L);
    	// Contexts start only after the session manager and cache exist, so they can use both.
    	for (WebContainer ctx : contexts.values())
            ctx.start();
    }

    /** Get the current resource cache that being used. */
    public ResourceCache getResourceCache() {
        return resourceCache;
    }

    /** Stop this HTTP virtual host. */
    public void stop() {
        if (sessionMgr != null)
            sessionMgr.stop();
        // Dropping the cache makes the next start() build a fresh one from the current config.
        resourceCache = null;
        for (WebContainer ctx : contexts.values())
            ctx.stop();
    }

	/** 
	 * 处理一个http请求
	 */
    public void processRequest(HttpProtocol http) throws IOException {
        // Only request fields left unset are filled from this host; a port of -1 counts as unset.
        if (http.serverName == null)
       		http.serverName = serverName;
        if (http.serverPort == -1)
            http.serverPort = serverPort;
    	// If no context root matches any prefix of the URI, the client gets a 404.
    	WebContainer context = findContext(http.requestURI);
        if (context != null)
        	context.processRequest(http);
        else
            http.response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

}
