/*
 * Management interface for deploying and removing applications. Besides getters and setters for
 * auto-deployment, scan interval, watched directories and upload directory, it declares several
 * deploy overloads. They take a module as a server path, as RemoteBuffer contents or as a byte
 * array, and each returns an ObjectName. reDeploy reports its outcome as a Boolean, and undeploy
 * removes a deployment by name.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.service.ServiceMBean;
import com.fensalor.util.RemoteBuffer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.management.ObjectName;

public interface J2EEDeployerMBean extends ServiceMBean {
    
    public boolean getEnableAutoDeployment();

    public void setEnableAutoDeployment(boolean enable);

    public int getScanInterval();

    public void setScanInterval(int interval);

    public String getWatchedDirectories();

    /**
     * The watched directories are passed and returned as a single String rather than as a list.
     */
    public void setWatchedDirectories(String directoryList);
    
    public String getUploadDirectory();
    
    public void setUploadDirectory(String uploadDirectory);

    public ObjectName deploy(String name, String path, String type, String altdd,
            String contextPath) throws DeploymentException, IOException, InvalidModuleException;
    
    /**
     * Declares DeploymentException as the failure path for reading deployment properties for a
     * path.
     */
    public Properties fetchAppDeployConfig(String path) throws DeploymentException;

    /**
     * 重新部署应用
     * @param name 应用名称
     * @param module 模块名称
     * @param resourceRoot 资源根目录
     * @param contextPath 上下文路径
     */
    public Boolean reDeploy(String name, String module, String resourceRoot,
            String contextPath, Integer scanInterval, Boolean isWait, String cacheUser,
            String cachePassword) throws DeploymentException, IOException;
    
    /**
     * 部署应用
     * @param name 应用名称
     * @param module 模块访问名称
     * @param resourceRoot 资源根目录
     * @param workRoot 工作根目录
     * @param contextPath 上下文路径
     * @param cacheUser 管理员用户名
     * @param cachePassword 管理员密码
     */
    public ObjectName deploy(String name, String module, String resourceRoot,
            String workRoot, String contextPath, String cacheUser, Integer scanInterval,
            Boolean isWait, String cachePassword, String cacheKey)
            throws DeploymentException, IOException, InvalidModuleException;

    /**
     * This overload carries the module in one RemoteBuffer and gives the alternate descriptor as a
     * String.
     */
    public ObjectName deploy(String name, RemoteBuffer file, String altdd,
            String contextPath, String cacheKey)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException;

    /**
     * Unlike the overload above, this one takes a second RemoteBuffer and a type string in place
     * of the altdd string.
     */
    public ObjectName deploy(String name, RemoteBuffer file, RemoteBuffer file2, String contextPath, String cacheKey, String type) throws DeploymentException, IOException, InvalidModuleException, RemoteException;
    
    public ObjectName deploy(String name, byte[] module, String altdd,
            String contextPath, String cacheKey)
            throws DeploymentException, IOException, InvalidModuleException, RemoteException;

    /**
     * Here the alternate descriptor is raw bytes. The call also carries the cache credentials, a
     * scan interval, a wait flag and a host.
     */
    public ObjectName deploy(String name, byte[] module, byte[] altdd,
            String contextPath, String cacheKey, String cacheUser, Integer scanInterval,
            Boolean isWait, String cachePassword, String host) 
            throws DeploymentException, IOException, InvalidModuleException, RemoteException;
    
    public void undeploy(String name) throws DeploymentException, IOException;
}
