/*
 * Connection manager that gives each accepted connection a handler bound to one balancer, which
 * also serves as the server configuration.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.ServerConfig;

/**
 * The load balancer connection manager.
 *
 */
public final class LoadBalancerConnectionManager extends ConnectionManager{

	private LoadBalancer	_balancer;
	
	public LoadBalancerConnectionManager(LoadBalancer balancer) {
		this._balancer = balancer;
	}
	
	protected ServerConfig getServerConfig() {
		return this._balancer;
	}

	/**
	 * The handler receives this manager and the shared balancer.
	 */
	protected ConnectionHandler newConnectionHandler(Connection conn) {
		return new LoadBalancerConnectionHandler(this, conn, _balancer);
	}
}
