/*
 * Transactional handler for connections whose managed connection supplies its own XAResource, with
 * sharing fixed per instance at construction. getXAResource is called by TxResourceHandler.create
 * right after the managed connection is created, so the connection is present there.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class XATxResourceHandler extends TxResourceHandler {
    private boolean shareable;

    public XATxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool, Subject subject, ConnectionRequestInfo cxReqInfo, boolean shareable) {
        super(mcf, pool, subject, cxReqInfo);
        this.shareable = shareable;
    }

    @Override
    public boolean isShareable() {
        return shareable;
    }

    @Override
    protected XAResource getXAResource() throws ResourceException {
        return getManagedConnection().getXAResource();
    }
}
