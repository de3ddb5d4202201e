package com.fensalor.web.session;

/**
 * The management interface of the Berkeley DB session store service.
 */
public interface DBSessionStoreServiceMBean extends SessionStoreServiceMBean {

    /**
     * Returns the directory of the database environment, relative to the server root.
     */
    public String getDirectory();

    /**
     * Sets the directory of the database environment, relative to the server root.
     */
    public void setDirectory(String directory);

    /**
     * Returns the path of the environment properties file, relative to the server root.
     */
    public String getConfigPath();

    /**
     * Sets the path of the environment properties file, relative to the server root.
     */
    public void setConfigPath(String configPath);
}
