package com.fensalor.web.http;

/**
 * 服务器配置接口文件
 */
public interface HttpServerConfig extends ServerConfig{

    /**
     * 获取服务器名称
     * @return 服务器名称
     */
    public String getServerName();

    /**
     * 设置服务器名称
     * @param serverName 当前服务器名称
     */
    public void setServerName(String serverName);

    /**
     * 获取服务器端口
     * @return 服务器端口
     */
    public int getServerPort();

    /**
     * 设置服务器端口
     * @param port 服务器端口
     */
    public void setServerPort(int port);

    /**
     * 获取文件临时存放路径
     * @return 获取文件临时存放路径
     */
    public String getTemporaryDirectory();

    /**
     * 设置文件临时存放路径
     * @param tmpdir 文件临时存放路径
     */
    public void setTemporaryDirectory(String tmpdir);

    /**
     * 获取Servlet重启间隔
     * @return Servlet重启间隔
     */
    public int getServletReloadCheckInterval();

    /**
     * 设置Servlet重启间隔
     * @param interval Servlet重启间隔
     */
    public void setServletReloadCheckInterval(int interval);

    /**
     * 获取文件缓存大小
     * @return 文件缓存大小
     */
    public int getFileCacheSize();

    /**
     * 设置文件缓存大小
     * @param fileCacheSize 文件缓存大小
     */
    public void setFileCacheSize(int fileCacheSize);

}
