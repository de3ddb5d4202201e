package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;

/**
 * A managed connection that can let one of its connection handles go, so that the handle can
 * be associated with another managed connection when it is used again.
 */
public interface DissociatableManagedConnection {
	void dissociateConnection(Object userConnection) throws ResourceException;
}
