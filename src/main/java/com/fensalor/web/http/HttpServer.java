/*
 * Routes HTTP requests to virtual hosts keyed by "name:port" and falls back to a default host when
 * no key matches. Web modules are placed on the host named by their application, and that host and
 * its aliases are created on first use. start brings up the connection manager, then the default
 * host, then each registered host. stop halts the hosts before the connection manager and also
 * shuts down the reader thread if one exists. The default host's name and port can be changed only
 * while the server is not running.
 */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.Version;
import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  web http服务器
 */
public class HttpServer implements Server {

    // 服务器版本信息
    public static final String SERVER_NAME = Version.PRODUCT + "/" + Version.VERSION;
    /**
     * Built once at class load from system properties, in the form "SERVER_NAME (os.name
     * os.version os.arch; JDK java.version)".
     */
    public static final String SERVER_DESCRIPTION = SERVER_NAME + " ("
	+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
	+ System.getProperty("os.arch") + "; JDK " + System.getProperty("java.version") + ")";
    public static final String X_POWERED_BY = "Servlet/2.5 JSP/2.1";

    /**
     * Stays null when the (serverName, serverPort) constructor is used, and getHttpReaderThread
     * passes it to HttpReaderThread as is.
     */
    private HttpServerConfig config;

    // SSL服务端口
    private int securePort = -1;
    // SSL双向认证端口
    private int mutualAuthPort = -1;
    // 连接管理器
    private ConnectionManager connectionMgr;
    // http读取线程
    private volatile HttpReaderThread reader;

    // 虚拟机
    private Map<String, VirtualHost> virtualHosts;
    /**
     * Kept apart from virtualHosts so that start and stop iterate only real hosts; an alias points
     * at an existing VirtualHost, so that host is not started twice.
     */
    private Map<String, VirtualHost> virtualHostAliases;
    /**
     * Not stored in virtualHosts. It is started and stopped on its own and serves every request
     * whose host key matches nothing.
     */
    private VirtualHost defaultVirtualHost;
    private WebModule defaultDescriptor;

    // 服务是否启动
    private boolean running = false;

    /**
     * Handed out package-private by getConnectionIntercepters; register and remove change this
     * same list directly.
     */
    private List<IHttpConnectionIntercepter> connectionIntercepters;

    // 构造服务器
    public HttpServer(String serverName, int serverPort) {
        this.connectionMgr = new HttpConnectionManager(this);
        this.virtualHosts = Utils.concurrentMap();
        this.virtualHostAliases = Utils.concurrentMap();
        this.defaultVirtualHost = new VirtualHost(this, serverName, serverPort);
        connectionIntercepters = new ArrayList<IHttpConnectionIntercepter>();
    }

    // 服务器配置信息
    public HttpServer(HttpServerConfig config){
        // Delegates first so the default host takes the config's name and port; the config is
        // stored only afterwards.
        this(config.getServerName(),config.getServerPort());
        this.config = config;

    }

    /**
     * 获取服务器配置信息
     * @return 服务器配置信息
     */
    public HttpServerConfig getServerConfig() {
        return config;
    }

    /**
     * 获取默认虚拟机服务器名
     * @return 默认虚拟机服务器名
     */
    public String getServerName() {
        return defaultVirtualHost.getServerName();
    }

    /**
     * 设置默认虚拟机服务器名
     * @param serverName 默认虚拟机服务器名
     */
    public void setServerName(String serverName) {
        checkState();
        defaultVirtualHost.setServerName(serverName);
    }

    /**
     * 获取默认虚拟机服务器端口
     * @return 默认虚拟机服务器端口
     */
    public int getServerPort() {
        return defaultVirtualHost.getServerPort();
    }

    /**
     * 设置默认虚拟机服务器端口
     * @param serverPort 默认虚拟机服务器端口
     */
    public void setServerPort(int serverPort) {
        if (serverPort <= 0) {
            throw new IllegalArgumentException("Invalid port");
        }
        // The port is validated before the running check, so a bad port fails with
        // IllegalArgumentException even while running.
        checkState();
        defaultVirtualHost.setServerPort(serverPort);
    }

    /**
     * 获取SSL服务端口
     * @return SSL服务端口
     */
    public int getSecurePort() {
        return securePort;
    }

    /**
     * 获取SSL双向认证端口
     * @return SSL双向认证端口
     */
    public int getMutualAuthPort() {
        return mutualAuthPort;
    }

    /**
     * 设置SSL服务端口
     */
    public void setSecurePort(int port) {
        securePort = port;
    }

    /**
     * 设置SSL双向认证端口
     */
    public void setMutualAuthPort(int port) {
        mutualAuthPort = port;
    }

    /**
     * 获取网络连接管理器
     * @return 连接管理器
     */
    public ConnectionManager getConnectionManager() {
        return connectionMgr;
    }

    /**
     * 获取默认虚拟机
     * @return 默认虚拟机
     */
    public VirtualHost getDefaultVirtualHost() {
        return defaultVirtualHost;
    }

    /**
     * 添加虚拟机
     * @param hostSpec 虚拟机名
     * @return 添加的虚拟机
     */
    public VirtualHost addVirtualHost(String hostSpec)
        throws Exception{
        int port = -1;
        // Splits at the first colon, so "example.com:8080" gives name "example.com" and port 8080.
        // Without a colon the port stays -1, and the two-argument overload replaces it with the
        // default port. A non-numeric port makes parseInt throw NumberFormatException.
        int index = hostSpec.indexOf(':');
        if (index != -1) {
            port = Integer.parseInt(hostSpec.substring(index + 1));
            hostSpec = hostSpec.substring(0, index);
        }
        return addVirtualHost(hostSpec, port);
    }

    /**
     * 添加虚拟机
     * @param serverName 虚拟机服务器名
     * @param serverPort 虚拟机服务器端口
     * @return 添加的虚拟机
     */
    public VirtualHost addVirtualHost(String serverName, int serverPort)
	throws Exception {
        // Zero or negative means "use the default host's port".
        if (serverPort <= 0) {
            serverPort = getServerPort();
        }

        // Same "name:port" form that getVirtualHost builds, so later lookups find this entry.
        String host = serverName + ":"+ serverPort;
        if (virtualHosts.containsKey(host)) {
            throw new IllegalArgumentException(
                    Resources._T("ERR_VIRTUAL_HOST_EXISTS", host));
        }

        VirtualHost ret = new VirtualHost(this, serverName, serverPort);
        virtualHosts.put(host, ret);

        // A host added after start is started at once; before that, start() picks it up from the
        // map.
        if (isStarted()) {
            ret.start();
        }
        return ret;
    }

    /**
     * 添加虚拟机别名
     * @param host 别名
     * @param virtualHost 虚拟机
     */
    public void addVirtualHostAlias(String host, VirtualHost virtualHost) {
        // An alias without a port takes the target host's port, so "www" for a host on 8080 is
        // stored as "www:8080"; reusing an alias replaces the earlier mapping.
        if (host.indexOf(':') == -1) {
            host +=  ":" + virtualHost.getServerPort();
        }
        virtualHostAliases.put(host, virtualHost);
    }

    /**
    * 获取虚拟机
    * @param serverName 虚拟机服务器名
    * @return 需要查找的虚拟机
    */
    public VirtualHost getVirtualHost(String serverName) {
        // A name without a port gets the default port appended. Real hosts are checked before
        // aliases, so an alias can never shadow a host with the same key.
        if (serverName.indexOf(':') == -1) {
            serverName += ":" + getServerPort();
        }
        VirtualHost ret = virtualHosts.get(serverName);
        if (ret == null) {
            ret = virtualHostAliases.get(serverName);
        }
        return ret;
    }

    /**
     * 获取上下文
     * @param contextPath 上下文路径
     * @return 需要查找的上下文
     */
    public WebContainer getContext(String contextPath) {
        String serverName;

        // Splits at the first slash, so "site:8080/app" gives host "site:8080" and path "/app"; a
        // string with no slash is taken as a host name with the empty context path.
        int index = contextPath.indexOf('/');
        if (index != -1) {
            serverName = contextPath.substring(0, index);
            contextPath = contextPath.substring(index);
        } else {
            serverName = contextPath;
            contextPath = "";
        }

        VirtualHost vhost = getVirtualHost(serverName);
        if (vhost != null) {
            return vhost.getContext(contextPath);
        } else {
            return null;
        }
    }

    /**
     * 设置默认虚拟机描述符
     * @param descriptor 描述符
     */
    public void setDefaultDescriptor(WebModule descriptor) {
        defaultDescriptor = descriptor;
    }

    /**
     * 获取默认虚拟机描述符
     * @return 虚拟机描述符
     */
    public WebModule getDefaultDescriptor() {
        return defaultDescriptor;
    }

    /**
     * 加载虚拟机web模块
     * @param rdesc Web模块
     */
    public void loadWebModule(WebModule rdesc)
        throws Exception {
        VirtualHost host;

        // A module must carry an application, because both the host name and its aliases are read
        // from it.
        if (rdesc.getApplication() == null) {
            throw new IllegalArgumentException(
                    Resources._T("ERR_INVALID_WEBAPP"));
        }

        String _hostname = rdesc.getApplication().getVirtualHost();
        if (_hostname == null || _hostname.length() == 0) {
            host = getDefaultVirtualHost();
        } else {
            // Aliases are registered only when this call creates the host; if the host already
            // exists, this module's aliases are not added.
            host = getVirtualHost(_hostname);
            if (host == null) {
                host = addVirtualHost(_hostname);
                String[] aliases = rdesc.getApplication().getVirtualHostAlias();
                for (int i = 0; i < aliases.length; i++) {
                    if (aliases[i] != null && aliases[i].length()>0) {
                        addVirtualHostAlias(aliases[i], host);
                    }
                }
            }
        }
        host.addContext(rdesc);
    }

    /**
     * 卸载虚拟机web模块
     * @param rdesc web模块描述符
     */
    public void unloadWebModule(WebModule rdesc) {
        VirtualHost host;

        String _hostname = rdesc.getApplication().getVirtualHost();
        if (_hostname == null || _hostname.length() == 0) {
            host = getDefaultVirtualHost();
        } else {
            host = getVirtualHost(_hostname);
        }
        if (host != null) {
            String contextPath = rdesc.getServerContextRoot();
            WebContainer v = host.getContext(contextPath);
            // Removes the context only if it belongs to this same module instance (reference
            // comparison), so unloading an older module leaves a newer one at the same root in
            // place.
            if (v != null && rdesc == v.getWebModule()) {
                host.removeContext(contextPath);
            }
        }
    }

    /**
     * 启动http服务器
     * 启动网络连接管理器，然后再启动默认主机和虚拟机
     */
    public void start() throws Exception{
        if (running) {
            throw new IllegalStateException(Resources._T("ERR_SERVER_STARTED"));
        }

        // The connection manager starts before any host, so it is already accepting work before
        // the hosts are started.
        connectionMgr.start();
        defaultVirtualHost.start();
        for (VirtualHost h : virtualHosts.values()) {
            h.start();
        }
        // Set last, so an exception from any component during startup leaves isStarted false.
        running = true;
    }

    /**
     * 停止服务器运行
     */
    public void stop() {
        if (!running) {
            throw new IllegalStateException(Resources._T("ERR_SERVER_NOT_START"));
        }
        // Hosts stop before the connection manager, in the reverse of the start order.
        defaultVirtualHost.stop();
        for (VirtualHost h : virtualHosts.values()) {
            h.stop();
        }
        connectionMgr.stop();
        // A reader exists only if getHttpReaderThread was called. Clearing it lets a later call
        // create and start a fresh thread.
        if (reader != null) {
            reader.shutdown();
            reader = null;
        }
        running = false;
    }

    /**
     * 判断服务器是否启动
     * @return 判断结果
     */
    public boolean isStarted() {
        return running;
    }

    /**
     * 检查服务器是否在运行中
     */
    private void checkState() {
        if (running) {
            throw new IllegalStateException(Resources._T("ERR_SERVER_IS_RUNNING"));
        }
    }

    /**
     * 处理网络连接
     * @param conn 需要处理的网络连接
     */
    public void handleConnection(Connection conn) {
        connectionMgr.handleConnection(conn);
    }

    /**
     * 处理http协议请求
     * @param proto http协议
     */
    public void processRequest(HttpProtocol proto) throws IOException {
        VirtualHost host = null;

        if (proto.serverName != null) {
            // The request's host and port form the same "name:port" key, and aliases are checked
            // too; if nothing matches, the default host handles the request.
            host = getVirtualHost(proto.serverName + ":" + proto.serverPort);
        }
        if (host == null) {
            host = defaultVirtualHost;
        }
        host.processRequest(proto);
    }

    /**
     * 获取http读取线程
     * @return http读取线程
     */
    public HttpReaderThread getHttpReaderThread() {
        // Lazily created with double-checked locking.
        if (reader == null) {
            // Double-checked locking on the volatile field. The thread is started before it is
            // published, so other callers never see an unstarted reader.
            synchronized(this) {
                try {
                    if (reader == null) {
                        HttpReaderThread r = new HttpReaderThread(config);
                        r.start();
                        reader = r;
                    }
                } catch (IOException e) {
                    // When creating or starting the reader fails with an IOException, the caller
                    // gets null and the field stays null, so the next call tries again.
                    return null;
                }
            }
        }
        return reader;
    }

    /**
     * Exposes the live list rather than a copy, so callers see later registrations and removals.
     */
    List<IHttpConnectionIntercepter> getConnectionIntercepters(){
        return connectionIntercepters;
    }

    /**
     * Adds the intercepter even if it is already present, so duplicates are possible.
     */
    public void registeConnectionIntercepter(IHttpConnectionIntercepter intercepter){
        connectionIntercepters.add(intercepter);
    }

    /**
     * Removes only the first occurrence, so an intercepter registered twice stays in the list
     * once.
     */
    public void removeConnectionIntercepter(IHttpConnectionIntercepter intercepter){
        connectionIntercepters.remove(intercepter);
    }

}
