/*
 * Holds one backend server's address and a connector pool that is created on first use, and caches
 * the host ID fetched over a pooled connection. getConnector builds the pool if needed and tracks
 * consecutive failures. returnConnector hands a connector back, and close drops the pool so the
 * next getConnector builds a new one.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.acp.ACPConnectorPool;

import java.io.IOException;

/**
 * 代表一个后端服务器的信息。
 */

public class Backend {
    private String host;
    private int port;
    private String hostID;
    private ACPConnectorPool pool;
    /**
     * Counts consecutive failed getConnector calls; any success resets it to zero.
     */
    private int failureCount;
    
    //用来实现双向循环链表, 这个链表的每一个元素代表着背后的一台设定
    Backend next;
    
    Backend prev;
    volatile boolean alive = false;
    
    public Backend(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getHostID() throws IOException {
    	// On IOException the connector is closed rather than returned, and hostID stays null, so a
    	// later call tries again.
    	if(hostID==null) {
    		ACPConnector connector=null;
    		try {
    			connector=getConnector();
        		hostID = connector.getHostID();
        		returnConnector(connector);
    		} catch(IOException e) {
    			if(connector!=null) {
    				connector.close();
    			}
    			throw e;
    		}
    	}
        return hostID;
    }

    ACPConnector getConnector() throws IOException{
        try {
            if (pool == null) {
                pool = new ACPConnectorPool(host, port);
            }
            ACPConnector connector=pool.pingConnector();
            failureCount=0;
            return connector;
        } catch(IOException e) {
            failureCount++;
            throw e;
        } 
    }
    
    /**
     * 不能随意将连接归还到连接池。
     */
    void returnConnector(ACPConnector connector) {
    	// The pool is null after close(), so a connector taken out before close is closed instead
    	// of returned.
    	if(pool!=null) {
    		pool.returnConnector(connector);
    	} else {
    		connector.close();
    	}
    }
    
    int getFailureCount() {
		return failureCount;
	}
    
    void close() {
    	if(pool!=null) {
    		pool.close();
    		pool=null;
    	}
    }

	public String toString() {
		return "Backend: host="+host+", port="+port;
	}
	
	public int getLoadWeight() {
		return loadWeight;
	}
	
	public void setLoadWeight(int loadWeight) {
		this.loadWeight = loadWeight;
	}
	
	private int loadWeight;
}
