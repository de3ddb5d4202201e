/*
 * Holds a bound value both as a Java object and as its encoded bytes, and can export itself as a
 * CORBA BoundObject reference. value() serves the encoded bytes to remote callers, while
 * getValueObject() returns the Java object to local code.
 */
package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.BoundObject;
import com.fensalor.naming.ins.ext.BoundObjectHelper;
import com.fensalor.naming.ins.ext.BoundObjectPOATie;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.POA;

/**
 * BoundObject的实现
 */
public class BoundObjectImpl extends LocalObject implements BoundObject {

    private Object value;
    private byte[] encoded;
    private org.omg.CORBA.Object thisRef;

    public BoundObjectImpl(Object value, byte[] encoded) {
        this.value = value;
        this.encoded = encoded;
    }

    public byte[] value() {
        return encoded;
    }

    public Object getValueObject() {
        return value;
    }

    public org.omg.CORBA.Object getRef() {
        return thisRef;
    }

    /**
     * Activates a tie wrapper in the given POA only on the first call; synchronized so concurrent
     * callers share one reference. Until this has run, getRef() without arguments returns null.
     * Any activation failure becomes INTERNAL without its cause.
     */
    public synchronized org.omg.CORBA.Object getRef(POA nsPOA) {
        if (this.thisRef == null) {
            try {
                this.thisRef = BoundObjectHelper.narrow(nsPOA.id_to_reference(nsPOA.activate_object(new BoundObjectPOATie(this))));
            }
            catch (Exception ex) {
                throw new INTERNAL();
            }
        }
        return thisRef;
    }
}
