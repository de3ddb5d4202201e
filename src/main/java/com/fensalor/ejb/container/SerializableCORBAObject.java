/*
 * Makes a CORBA reference serializable by storing its stringified IOR; readResolve turns that
 * string back into a live object through the ORB, so readers get the object, not this holder.
 */
package com.fensalor.ejb.container;

import com.fensalor.corba.ORBManager;

import java.io.Serializable;

/**
 * A serializable holder of CORBA object.
 */
final class SerializableCORBAObject implements Serializable {
    String ior;

    SerializableCORBAObject(org.omg.CORBA.Object object) {
        ior = ORBManager.getORB().object_to_string(object);
    }

    @SuppressWarnings("unused")
    private Object readResolve() {
        return ORBManager.getORB().string_to_object(ior);
    }
}
