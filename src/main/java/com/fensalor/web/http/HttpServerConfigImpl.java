package com.fensalor.web.http;

/**
 * Defaults: port 6888, 500 waiting clients with a 5-second queue timeout, keep-alive on with 100
 * requests, timeout 15 and 300 connections, one selector, temporary directory "scratch", and a
 * 1024 file cache. Access logging is off by default, writing "logs/access.log" with a limit of
 * 1000000 and 10 files.
 */
public class HttpServerConfigImpl implements HttpServerConfig{

    // 服务器名称
    private String serverName = null;
    // 服务器端口
    private int serverPort = 6888;
    // 等待队列最大连接客户数
    private int maxWaitingClients = 500;
    // 队列等待超时时间(秒)
    private int waitingClientTimeout =5 ;
    // KeepAlive
    private boolean keepAlive = true;
    // 最大KeepAlive数
    private int maxKeepAliveRequests = 100;
    // KeepAlive超时时间
    private int keepAliveTimeout = 15;
    // 最大keepAlive连接客户数
    private int maxKeepAliveConnections = 300;
    // select数
    private int numberSelectors = 1;
    // 文件临时存放路径
    private String tmpdir = "scratch";
    // Servlet重启间隔
    private int servletReloadCheckInterval = -1;
    // 文件缓存大小
    private int fileCacheSize = 1024;
    // 日志开关
    private boolean logEnabled = false;
    // 日志文件名称
    private String logFileName = "logs/access.log";
    // 日志文件大小限制
    private int logFileLimit = 1000000;
    // 日志文件个数
    private int logFileCount = 10;
    // 日志处理API
    private String logHandler;
    // 日志格式格式
    private String logFormat;
    // Uri编码
    private String encoding;

    /**
     * 获取服务器名称
     * @return 服务器名称
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * 设置服务器名称
     * @param serverName 当前服务器名称
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * 获取服务器端口
     * @return 服务器端口
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * 设置服务器端口
     * @param port 服务器端口
     */
    public void setServerPort(int port) {
        // Rejects ports of zero or below, the same rule HttpServer.setServerPort applies. Unlike
        // that method, no message is given.
        if (port <= 0) {
            throw new IllegalArgumentException();
        }
        serverPort = port;
    }

    /**
     * 获取服务器最大等待连接客户数
     * @return 服务器最大等待连接客户数
     */
    public int getMaxWaitingClients() {
        return maxWaitingClients;
    }

    /**
     * 设置服务器最大等待连接客户数
     * @param max 服务器最大等待连接客户数
     */
    public void setMaxWaitingClients(int max){
         // Apart from the port and the temporary directory, the setters store values without any
         // range check.
         this.maxWaitingClients = max;
    }

    /**
     *  获取队列等待超时时间
     *  @return 队列等待超时时间
     */
    public int getWaitingClientTimeout() {
        return waitingClientTimeout;
    }

    /**
     * 设置队列等待超时时间
     * @param timeout 队列等待超时时间
     */
    public void setWaitingClientTimeout(int timeout) {
        this.waitingClientTimeout = timeout;
    }

    /**
     * 获取keepAlive开关状态
     * @return keepAlive开关状态
     */
    public boolean getKeepAlive() {
        return keepAlive;
    }

    /**
     * 设置keepAlive开关
     * @param keepAlive keepAlive开关状态
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * 获取最大KeepAlive数
     * @return 最大KeepAlive数
     */
    public int getMaxKeepAliveRequests() {
        return maxKeepAliveRequests;
    }

    /**
     * 设置KeepAlive最大数
     * @param max 最大KeepAlive数
     */
    public void setMaxKeepAliveRequests(int max) {
        this.maxKeepAliveRequests = max;
    }

    /**
     * 获取KeepAlive超时时间
     * @return KeepAlive超时时间
     */
    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    /**
     * 设置KeepAlive超时时间
     * @param timeout KeepAlive超时时间
     */
    public void setKeepAliveTimeout(int timeout) {
        this.keepAliveTimeout = timeout;
    }

    /**
     * 获取服务器最大接收的keepAlive连接客户数
     * @return 服务器最大接收waitingKeepAlive连接数
     */
    public int getMaxKeepAliveConnections() {
        return maxKeepAliveConnections;
    }

    /**
     * 设置服务器最大接收的keepAlive连接客户数
     * @param max 服务器最大接收的keepAlive连接客户数
     */
    public void setMaxKeepAliveConnections(int max) {
        maxKeepAliveConnections = max;
    }

    /**
     * 获得selects数
     * @return selects数
     */
    public int getNumberSelectors(){
        return numberSelectors;
    }

    /**
     * 设置selects数
     * @param numberSelectors selector数量
     */
    public void setNumberSelectors(int numberSelectors){
        this.numberSelectors = numberSelectors;
    }

    /**
     * 获取文件临时存放路径
     * @return 获取文件临时存放路径
     */
    public String getTemporaryDirectory() {
        return tmpdir;
    }

    /**
     * 设置文件临时存放路径
     * @param tmpdir 文件临时存放路径
     */
    public void setTemporaryDirectory(String tmpdir) {
        // The temporary directory must be non-empty. The default "scratch" is a relative path.
        if (tmpdir == null || tmpdir.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.tmpdir = tmpdir;
    }

    /**
     * 获取Servlet重启间隔
     * @return Servlet重启间隔
     */
    public int getServletReloadCheckInterval() {
        return servletReloadCheckInterval;
    }

    /**
     * 设置Servlet重启间隔
     * @param interval Servlet重启间隔
     */
    public void setServletReloadCheckInterval(int interval) {
        // Defaults to -1.
        this.servletReloadCheckInterval = interval;
    }

    /**
     * 获取文件缓存大小
     * @return 文件缓存大小
     */
    public int getFileCacheSize() {
        return fileCacheSize;
    }

    /**
     * 设置文件缓存大小
     * @param fileCacheSize 文件缓存大小
     */
    public void setFileCacheSize(int fileCacheSize) {
        this.fileCacheSize = fileCacheSize;
    }


    /**
     * Null unless set. This and the logging, keep-alive, waiting-queue and selector accessors are
     * not part of HttpServerConfig, so callers need the implementation type to reach them.
     */
    public String getURIEncoding() {
        return encoding;
    }

    public void setURIEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 获取日志打开状态
     * @return 日志打开状态
     */
    public boolean getEnableLog() {
        return logEnabled;
    }

    /**
     * 设置日志打开状态
     * @param value 日志打开状态
     */
    public void setEnableLog(boolean value) {
        this.logEnabled = value;
    }

    /**
     * 获取日志文件名称
     * @return 日志文件名称
     */
    public String getLogFileName() {
        return logFileName;
    }

    /**
     * 设置日志文件名称
     * @param value 日志文件名称
     */
    public void setLogFileName(String value) {
        this.logFileName = value;
    }

    /**
     * 获取日志文件大小限制
     * @return 日志文件大小限制
     */
    public int getLogFileLimit() {
        return logFileLimit;
    }

    /**
     * 设置日志文件大小限制
     * @param sizeLimitInBytes 日志文件大小限制
     */
    public void setLogFileLimit(int sizeLimitInBytes) {
        // The limit is in bytes, as the parameter name states; the default is 1000000.
        this.logFileLimit = sizeLimitInBytes;
    }

    /**
     * 获取日志文件个数
     * @return 日志文件个数
     */
    public int getLogFileCount() {
        return logFileCount;
    }

    /**
     * 设置日志文件个数
     * @param value 日志文件个数
     */
    public void setLogFileCount(int value) {
        this.logFileCount = value;
    }

    /**
     * 获取日志处理API
     * @return 日志处理API
     */
    public String getLogHandler() {
        return logHandler;
    }

    /**
     * 设置日志处理API
     * @param value 日志处理API
     */
    public void setLogHandler(String value) {
        this.logHandler = value;
    }

    /**
     * 获取日志格式格式
     * @return 日志格式格式
     */
    public String getLogFormat() {
        return logFormat;
    }

    /**
     * 设置日志格式格式
     * @param value 日志格式格式
     */
    public void setLogFormat(String value) {
        this.logFormat = value;
    }
}
