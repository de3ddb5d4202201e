/*
 * Pairs a user-facing connection object with the ResourceHandler that owns its managed connection,
 * and forwards transaction enlistment, delistment, close and destroy calls to that handler. The
 * handler can be swapped with associateConnection, so callers should always reach the handler
 * through this handle rather than caching it.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.Resource;

import javax.resource.ResourceException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ConnectionHandle implements Resource {
	private Object userCon;

	private ResourceHandler resource;

	public ConnectionHandle(ResourceHandler resource, Object userCon) {
		this.resource = resource;
		this.userCon = userCon;
	}

	public ResourceHandler getResourceHandler() {
		return resource;
	}

	public Object getUserConnection() {
		return userCon;
	}

	public void associateConnection(ResourceHandler newResource)
			throws ResourceException {
		// The managed connection is re-associated first, so if that throws, the handle is still
		// registered with its old handler and nothing has changed.
		newResource.getManagedConnection().associateConnection(userCon);
		resource.removeConnectionHandle(this);
		newResource.addConnectionHandle(this);
		resource = newResource;
	}

	public boolean isTransactional() {
		return resource.isTransactional();
	}

	public boolean enlist(Transaction tran) throws RollbackException,
			IllegalStateException, SystemException {
		return resource.enlistResource(tran);
	}

	public boolean delist(Transaction tran, int flag)
			throws IllegalStateException, SystemException {
		return resource.delistResource(tran, flag);
	}

	public void close() {
		resource.closeConnectionHandle(this);
	}

	/**
	 * Returns true even when the handler declines to dissociate; the handler reference is cleared
	 * only when dissociation succeeds.
	 */
	public boolean release() {
		if (resource.dissociateConnectionHandle(this)) {
			resource = null;
		}
		return true;
	}

	/**
	 * After this the handle has no handler, so it must not be used again.
	 */
	public void destroy() {
		resource.destroy();
		resource = null;
	}
}
