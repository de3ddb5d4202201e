/*
 * POA servant activator that turns the object id back into a transaction id with XID.importXid and
 * builds a SubCoordinatorResourceImpl for it on first request; etherealize does nothing.
 */
package com.fensalor.transaction;

import com.fensalor.transaction.ots.SubCoordinatorResourceImpl;
import com.fensalor.transaction.ots.XID;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

class SubCoordinatorResourceServantActivator 
	extends LocalObject
	implements ServantActivator {

	public void etherealize(byte[] oid, POA adapter, 
			Servant servant, boolean cleanup_in_progress, 
			boolean remaining_activations) {
	}

	public Servant incarnate(byte[] oid, POA adapter) throws ForwardRequest {
		XID xid = XID.importXid(oid);
		return new SubCoordinatorResourceImpl(xid);
	}
}
