package com.fensalor.web.session;

/**
 * The management interface of the file session store service.
 */
public interface FileSessionStoreServiceMBean extends SessionStoreServiceMBean {

    /**
     * Returns the directory of the session files, relative to the server root.
     */
    public String getDirectory();

    /**
     * Sets the directory of the session files, relative to the server root.
     */
    public void setDirectory(String directory);
}
