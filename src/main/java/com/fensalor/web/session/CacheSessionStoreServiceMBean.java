package com.fensalor.web.session;

/**
 * The {@link CacheSessionStoreServiceMBean} interface provides
 * the management interface for the session store manager service.
 */
public interface CacheSessionStoreServiceMBean extends SessionStoreServiceMBean {
	
    /**
     * Returns the the server address.
     *
     */
    public String getServerAddress();

    /**
     * Sets the the server address.
     *
     */
    public void setServerAddress(String serverAddress);

    /**
     * Returns the backup server address.
     *
     */
    public String getBackupServerAddress();

    /**
     * Sets the backup server address.
     *
     */
    public void setBackupServerAddress(String backupServerAddress);

    /**
     * Returns the weights of servers
     *
     */
    public String getWeights();
    
    /**
     * Sets the weights of servers
     *
     */
    public void setWeights(String weights);
    
    /**
     * Returns the flag to indicate failover model.
     * @see net.rubyeye.xmemcached.XMemcachedClientBuilder#setFailureMode(boolean)
     */
    public boolean getFailover();

    /**
     * Sets the flag to indicate failover model.
     * @see net.rubyeye.xmemcached.XMemcachedClientBuilder#setFailureMode(boolean)
     */
    public void setFailover(boolean failover);
    
    /**
     * Returns the connection pool size.
     * @see net.rubyeye.xmemcached.XMemcachedClientBuilder#setConnectionPoolSize(int)
     */
    public int getConnectionPoolSize();
    
    /**
     * Sets the connection pool size.
     * @see net.rubyeye.xmemcached.XMemcachedClientBuilder#setConnectionPoolSize(int)
     */
    public void setConnectionPoolSize(int connectionPoolSize);
    
    /**
     * Returns use tokyoTyrant or not
     * @see net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder
     */
    public boolean getTokyoTyrant();
    
    /**
     * Sets use tokyoTyrant or not
     * @see net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder
     */
    public void setTokyoTyrant(boolean tokyoTyrant);
    
    /**
     * Returns use binary protocol or not
     * 
     * @see net.rubyeye.xmemcached.command.BinaryCommandFactory
     */
    public boolean getBinaryProtocol();
    
    /**
     * Sets use binary protocol or not
     * 
     * @see net.rubyeye.xmemcached.command.BinaryCommandFactory
     */
    public void setBinaryProtocol(boolean binaryProtocol);
    
    /**
     * Returns use consistent hash for load balance or not
     * and it can provide continuous session migration when a server down.
     * 
     * @see net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator
     */
    public boolean getConsistentHash();
    
    /**
     * Sets use consistent hash for load balance or not
     * 
     * @see net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator
     */
    public void setConsistentHash(boolean consistentHash);
}
