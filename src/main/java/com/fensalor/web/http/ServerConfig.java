/*
 * Declares getter and setter pairs for server settings, with a matching setter for each getter.
 * The settings cover waiting-client limits and timeout, keep-alive on/off with its request,
 * timeout and connection limits, the selector count, the URI encoding, and logging (enable flag,
 * file name, size limit, file count, handler and format). The interface holds no state;
 * implementations supply storage and any checks on the values.
 */
package com.fensalor.web.http;

/**
 * 
 * 内部使用类。
 * 
 */
public interface ServerConfig {

    public int getMaxWaitingClients();
    
    public void setMaxWaitingClients(int count);
    
    public int getWaitingClientTimeout();
    
    public void setWaitingClientTimeout(int timeout);
    
    public boolean getKeepAlive();
    
    public void setKeepAlive(boolean on);
    
    public int getMaxKeepAliveRequests();
    
    public void setMaxKeepAliveRequests(int max);
    
    public int getKeepAliveTimeout();
    
    public void setKeepAliveTimeout(int timeout);
    
    public int getMaxKeepAliveConnections();
    
    public void setMaxKeepAliveConnections(int max);
    
    public int getNumberSelectors();
    
    public void setNumberSelectors(int n);
    
    public String getURIEncoding();

    public void setURIEncoding(String value);

    public boolean getEnableLog();

    public void setEnableLog(boolean enable);

    public String getLogFileName();

    public void setLogFileName(String filename);

    public int getLogFileLimit();

    public void setLogFileLimit(int limit);

    public int getLogFileCount();

    public void setLogFileCount(int count);

    public String getLogHandler();

    public void setLogHandler(String classname);

    public String getLogFormat();

    public void setLogFormat(String format);
}
