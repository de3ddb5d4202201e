package com.fensalor.web;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.IHttpConnectionIntercepter;

/**
 * Management view of the web service. Through HttpServerConfig it also exposes the HTTP server
 * configuration.
 */
public interface WebServiceMBean extends ServiceMBean, HttpServerConfig {
    
    /**
     * Gets the total number of connection in the web server.
     *
     * @return The total number of connection.
     */
    int getConnectionCount();

    /**
     * Gets the max allowd connection number in the web server.
     *
     * @return The max allowd connection.
     */
    int getMaxConnectionCount();

    
    /**
     * Gets number of requests made to this HTTP server within the statistics collection.
     *
     * @return The number of requests made to this HTTP server within the statistics collection.
     */
    long getHitCount();
 
    /**
     * Gets number of bytes transfered by this HTTP server within the statistics collection.
     *
     * @return The number of bytes transfered by this HTTP server within the statistics collection.
     */
    long getBytesTransfered();
    
     /**
     * Reset statistics collector for this HTTP server.
     */
    void resetStatistics();
    
    /**
     * Register the connection-intercepter to current Server.
     *
     * @param interceptor Http service request intercepter.
     */
    void registeConnectionIntercepter(IHttpConnectionIntercepter interceptor);
    
    /**
     * Deregister the connection-intercepter to current Server.
     *
     * @param interceptor Http service request intercepter.
     */
    void removeConnectionIntercepter(IHttpConnectionIntercepter interceptor);
    
    /**
     * Loads the given web module into this service. Any failure reaches the caller as a checked
     * Exception.
     */
    void loadWebModule(WebModule wm)throws Exception;
    
    /**
     * Reverse of loadWebModule for the given module. It can also fail with a checked Exception.
     */
    void unloadWebModule(WebModule wm)throws Exception; 
}
