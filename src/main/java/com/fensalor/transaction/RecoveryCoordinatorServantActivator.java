/*
 * POA servant activator that, on the first request for an object id, creates a
 * RecoveryCoordinatorImpl from that id; etherealize does nothing, so a deactivated servant is
 * simply released.
 */
package com.fensalor.transaction;

import com.fensalor.transaction.ots.RecoveryCoordinatorImpl;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

class RecoveryCoordinatorServantActivator 
	extends LocalObject
	implements ServantActivator {

	public void etherealize(byte[] oid, POA adapter, 
			Servant servant, boolean cleanup_in_progress, 
			boolean remaining_activations) {
	}

	public Servant incarnate(byte[] oid, POA adapter) 
			throws ForwardRequest {
		return new RecoveryCoordinatorImpl(oid);
	}
}
