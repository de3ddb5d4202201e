/*
 * Handles a connection that runs in the connector's local transaction. It reports the shareability
 * given at construction and wraps the managed connection's LocalTransaction in a LocalXAResource
 * so that it can be enlisted as an XAResource.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Resource handler for local transaction.
 */

public class LocalTxResourceHandler extends TxResourceHandler {
    private boolean shareable;

    public LocalTxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool,
                                  Subject subject, ConnectionRequestInfo cxRequestInfo,
                                  boolean shareable) {
	super(mcf, pool, subject, cxRequestInfo);
	this.shareable = shareable;
    }

    @Override
    public boolean isShareable() {
	return shareable;
    }

    @Override
    protected XAResource getXAResource() throws ResourceException {
        return new LocalXAResource(getManagedConnection().getLocalTransaction());
    }
}
