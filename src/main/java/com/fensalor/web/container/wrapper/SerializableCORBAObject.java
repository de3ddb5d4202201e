/*
 * Carries a CORBA reference through Java serialization as a string form made by the shared ORB,
 * and on reading turns that string back into a live reference.
 */
package com.fensalor.web.container.wrapper;

import com.fensalor.corba.ORBManager;

import java.io.Serializable;

class SerializableCORBAObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ior;

    SerializableCORBAObject(org.omg.CORBA.Object object) {
	ior = ORBManager.getORB().object_to_string(object);
    }

    private Object readResolve() {
	return ORBManager.getORB().string_to_object(ior);
    }
}
