package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A connection manager that associates a dissociated connection handle with a managed
 * connection when the handle is used again.
 */
public interface LazyAssociatableConnectionManager {
	void associateConnection(Object userConnection, ManagedConnectionFactory mcf,
	                         ConnectionRequestInfo info) throws ResourceException;
}
