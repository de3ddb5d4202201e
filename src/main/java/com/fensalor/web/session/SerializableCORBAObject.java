/*
 * Serializes a CORBA object reference as its stringified IOR, using the ORB from ORBManager, and
 * turns it back into a live reference on deserialization.
 */
package com.fensalor.web.session;

import com.fensalor.corba.ORBManager;

import java.io.Serializable;

import org.omg.CORBA.ORB;

/**
 * A wrapper object that allows CORBA Objects to be serialized.
 */
class SerializableCORBAObject implements Serializable {

    private static final long serialVersionUID = 1;

    private String ior;

    SerializableCORBAObject(org.omg.CORBA.Object obj) {
	ORB orb = ORBManager.getORB();
        ior = orb.object_to_string(obj);
    }

    /**
     * Java serialization calls this on read, so callers receive the CORBA object and not the
     * wrapper.
     */
    private Object readResolve() {
	ORB orb = ORBManager.getORB();
	return orb.string_to_object(ior);
    }

}
