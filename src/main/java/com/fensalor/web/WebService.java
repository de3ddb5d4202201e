/*
 * Runs the HTTP server as a managed service. On start it installs the JSP factory and applies the
 * default server name and port. It then reads the domain's default web descriptor, finds or
 * creates the endpoints, starts the server and then each endpoint. Stop reverses this: endpoints
 * first, then the server. Configuration setters write into a shared HttpServerConfig that the
 * server was built with, and the remaining methods pass module loading, interceptors and
 * statistics through to that server.
 */
package com.fensalor.web;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpConnectionManager;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.HttpServerConfigImpl;
import com.fensalor.web.http.IHttpConnectionIntercepter;
import com.fensalor.web.http.mux.MUXEndpoint;
import com.fensalor.web.http.ssl.SSLEndpoint;
import com.fensalor.web.http.tcp.TCPEndpoint;
import com.fensalor.web.jsp.runtime.JspFactoryImpl;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.jsp.JspFactory;

/**
 * The web service: it owns the HTTP server with its virtual hosts, starts the endpoints
 * registered as "Endpoint:service=WebService,*" (a Muxer endpoint, or else a TCP endpoint on
 * ServerPort, when none is), and loads and unloads the web modules.
 */
public class WebService extends Service implements WebServiceMBean {
    public static final String SERVICE_NAME = "WebService";
    /**
     * Every registration of this service uses this name.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);
    private static final String DEFAULT_DESCRIPTOR = "config/web.xml";

    /**
     * Shared with server, which is built from it in the constructor, so the MBean setters below
     * change the settings the server was made with.
     */
    private HttpServerConfig config = new HttpServerConfigImpl();
    private HttpServer server;
    /**
     * The endpoints started by the last startService, kept so that stopService can stop them; null
     * when none are running.
     */
    private Set<ServiceInstance> endpoints;

    public WebService() {
        super(SERVICE_NAME);
        server = new HttpServer(config);
    }

    /**
     * Ignores the suggested name and always registers under OBJECT_NAME, so at most one WebService
     * is found by getInstance.
     */
    protected ObjectName getObjectName(MBeanServer serverMBean, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * Casts whatever the configuration holds under OBJECT_NAME, so another type registered there
     * would throw ClassCastException.
     */
    public static WebService getInstance() {
        return (WebService) Config.getService(OBJECT_NAME);
    }

    public HttpServer getHttpServer() {
        return server;
    }

    protected void startService() throws Exception {
        // Installs a factory only when none is set, so one installed elsewhere stays in place.
        if (JspFactory.getDefaultFactory() == null)
            JspFactory.setDefaultFactory(new JspFactoryImpl());

        // Falls back to the local host name when none was configured.
        if (config.getServerName() == null)
            config.setServerName(Config.getLocalHost());
        // Name and port are pushed to the server only while it is stopped, so changing them during
        // a run has no effect until it is stopped and started again.
        if (!server.isStarted()) {
            server.setServerName(config.getServerName());
            server.setServerPort(config.getServerPort());
        }
        // config/web.xml of the domain is the default descriptor of every web module
        File dd = Config.getFile(DEFAULT_DESCRIPTOR);
        // A missing file is not an error: the server simply keeps its current default descriptor.
        if (dd.exists()) {
            WebModule descriptor = new WebModule();
            XmlReader in = XmlReader.open(dd.toURI().toURL(), XmlUtil.getDefaultResolver());
            // The finally block closes the reader even when parsing throws; that exception then
            // ends startService before any endpoint is created or started.
            try {
                descriptor.readXml(in);
            } finally {
                in.close();
            }
            server.setDefaultDescriptor(descriptor);
        }

        ServiceManager manager = Config.getServiceManager();
        // The wildcard matches every endpoint registered with service=WebService, whatever its
        // other keys are.
        Set<ServiceInstance> set = manager.queryServices(new ObjectName("Endpoint:service=WebService,*"), null);
        // Only when nothing matches is a single default endpoint created, so any configured
        // endpoint suppresses the default.
        if (set.isEmpty()) {
            ObjectName name;
            Endpoint endpoint;
            // Uses the Muxer endpoint when a Muxer exists; otherwise it opens a plain TCP endpoint
            // on the configured server port.
            if (Muxer.getMuxer() != null) {
                name = new ObjectName("Endpoint:type=mux,service=WebService");
                endpoint = new MUXEndpoint();
            } else {
                name = new ObjectName("Endpoint:type=tcp,service=WebService");
                endpoint = new TCPEndpoint();
                ((TCPEndpoint) endpoint).setPort(getServerPort());
            }
            // The new instance goes into the same set so that the loop below sets it up and starts
            // it like any configured endpoint.
            set.add(manager.registerService(endpoint, name));
            log.debug("Created default endpoint: " + name);
        }
        // Saved before the server starts, so stopService can find the endpoints even if a later
        // step throws.
        endpoints = set;

        // The server starts before any endpoint, so each endpoint is given an already running
        // server.
        server.start();
        for (Iterator<ServiceInstance> it = set.iterator(); it.hasNext();) {
            ServiceInstance instance = it.next();
            Endpoint ep = (Endpoint) instance.getInstance();
            // Must come before ep.start(), because the endpoint needs its server before it accepts
            // connections.
            ep.setServer(server);
            if (ep instanceof MUXEndpoint) {
                MUXEndpoint mux = (MUXEndpoint) ep;
                // Only positive ports are copied, so a zero or negative value leaves the server's
                // setting as it was; if several endpoints set a port, the last one in the set's
                // iteration wins.
                if (mux.getSecurePort() > 0)
                    server.setSecurePort(mux.getSecurePort());
                if (mux.getMutualAuthPort() > 0)
                    server.setMutualAuthPort(mux.getMutualAuthPort());
            } else if (ep instanceof SSLEndpoint) {
                // Copied whatever its value, unlike the Muxer ports above.
                server.setSecurePort(((SSLEndpoint) ep).getSecurePort());
            }
            log.debug("Starting " + instance.getObjectName());
            ep.start();
        }
    }

    /**
     * Endpoints stop before the server, so no endpoint passes new connections to a stopped server;
     * clearing the field makes a second call skip them.
     */
    protected void stopService() throws Exception {
        if (endpoints != null) {
            for (ServiceInstance instance : endpoints)
                ((Endpoint) instance.getInstance()).stop();
            endpoints = null;
        }
        // Guarded so that stopping a server that never started, for example after a failure in
        // startService, is skipped.
        if (server.isStarted())
            server.stop();
    }

    public void loadWebModule(WebModule wm) throws Exception {
        server.loadWebModule(wm);
    }

    public void unloadWebModule(WebModule wm) throws Exception {
        server.unloadWebModule(wm);
    }

    public void registeConnectionIntercepter(IHttpConnectionIntercepter interceptor) {
        server.registeConnectionIntercepter(interceptor);
    }

    public void removeConnectionIntercepter(IHttpConnectionIntercepter interceptor) {
        server.removeConnectionIntercepter(interceptor);
    }

    // statistics

    public int getConnectionCount() {
        // Both connection counts come from the server's connection manager.
        return server.getConnectionManager().getConnectionCount();
    }

    public int getMaxConnectionCount() {
        return server.getConnectionManager().getMaxConnectionCount();
    }

    public long getHitCount() {
        // Hit and byte counts exist only on HttpConnectionManager, so a different manager type
        // makes these casts throw ClassCastException.
        return ((HttpConnectionManager) server.getConnectionManager()).getHitCount();
    }

    public long getBytesTransfered() {
        return ((HttpConnectionManager) server.getConnectionManager()).getBytesTransfered();
    }

    public void resetStatistics() {
        // Clears the counters kept by the connection manager.
        server.getConnectionManager().resetStatistics();
    }

    // HttpServerConfig

    public String getServerName() { return config.getServerName(); }

    /**
     * Reaches the running server only at the next startService that finds it stopped; until then
     * only the config changes.
     */
    public void setServerName(String serverName) { config.setServerName(serverName); }

    public int getServerPort() { return config.getServerPort(); }

    /**
     * Also becomes the port of the default TCP endpoint at the next start, and is pushed to a
     * stopped server at that time.
     */
    public void setServerPort(int port) { config.setServerPort(port); }

    public String getTemporaryDirectory() { return config.getTemporaryDirectory(); }

    public void setTemporaryDirectory(String tmpdir) { config.setTemporaryDirectory(tmpdir); }

    public int getServletReloadCheckInterval() { return config.getServletReloadCheckInterval(); }

    public void setServletReloadCheckInterval(int interval) { config.setServletReloadCheckInterval(interval); }

    public int getFileCacheSize() { return config.getFileCacheSize(); }

    public void setFileCacheSize(int size) { config.setFileCacheSize(size); }

    public int getMaxWaitingClients() { return config.getMaxWaitingClients(); }

    public void setMaxWaitingClients(int count) { config.setMaxWaitingClients(count); }

    public int getWaitingClientTimeout() { return config.getWaitingClientTimeout(); }

    public void setWaitingClientTimeout(int timeout) { config.setWaitingClientTimeout(timeout); }

    public boolean getKeepAlive() { return config.getKeepAlive(); }

    public void setKeepAlive(boolean on) { config.setKeepAlive(on); }

    public int getMaxKeepAliveRequests() { return config.getMaxKeepAliveRequests(); }

    public void setMaxKeepAliveRequests(int max) { config.setMaxKeepAliveRequests(max); }

    public int getKeepAliveTimeout() { return config.getKeepAliveTimeout(); }

    public void setKeepAliveTimeout(int timeout) { config.setKeepAliveTimeout(timeout); }

    public int getMaxKeepAliveConnections() { return config.getMaxKeepAliveConnections(); }

    public void setMaxKeepAliveConnections(int max) { config.setMaxKeepAliveConnections(max); }

    public int getNumberSelectors() { return config.getNumberSelectors(); }

    public void setNumberSelectors(int n) { config.setNumberSelectors(n); }

    public String getURIEncoding() { return config.getURIEncoding(); }

    public void setURIEncoding(String value) { config.setURIEncoding(value); }

    public boolean getEnableLog() { return config.getEnableLog(); }

    public void setEnableLog(boolean enable) { config.setEnableLog(enable); }

    public String getLogFileName() { return config.getLogFileName(); }

    public void setLogFileName(String filename) { config.setLogFileName(filename); }

    public int getLogFileLimit() { return config.getLogFileLimit(); }

    public void setLogFileLimit(int limit) { config.setLogFileLimit(limit); }

    public int getLogFileCount() { return config.getLogFileCount(); }

    public void setLogFileCount(int count) { config.setLogFileCount(count); }

    public String getLogHandler() { return config.getLogHandler(); }

    public void setLogHandler(String classname) { config.setLogHandler(classname); }

    public String getLogFormat() { return config.getLogFormat(); }

    public void setLogFormat(String format) { config.setLogFormat(format); }
}
