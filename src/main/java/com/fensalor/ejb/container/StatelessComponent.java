/*
 * Represents a stateless session bean, which reports itself as already existing and returns a
 * fixed object id shared by every instance. isIdentical compares references according to the
 * argument's type.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;

/**
 * Stateless session bean.
 */
public class StatelessComponent extends Component {
    /**
     * The same array is returned for every instance, so no per-instance identity is carried.
     */
    private static final byte[] SLSB_OID = { 0x73,0x6C,0x73,0x62 };

    StatelessComponent(Container ejbc) {
        super(ejbc);
    }

    /**
     * Return true - A stateless session bean should appear to act
     * like it already exists
     */
    public boolean isExists () {
        return true;
    }

    protected byte[] getObjectId() {
        return SLSB_OID;
    }

    /**
     * Remote stubs match by reference or _is_equivalent; local objects match only by reference;
     * any other type gives false.
     */
    public boolean isIdentical (Object p) throws RemoteException {
        if (p instanceof EJBObject) {
            Stub self = (Stub)getEJBObject();
            Stub compare = (Stub)p;
            return (self == compare || (self != null &&
                    self._is_equivalent(compare)));
        } else if (p instanceof EJBObjectAdapter) {
            Stub self = (Stub)getBusinessObject();
            Stub compare = (Stub)p;
            return (self == compare || (self != null &&
                    self._is_equivalent(compare)));
        } else if (p instanceof EJBLocalObjectImpl) {
            return (p == getEJBLocalObject());
        } else if (p instanceof EJBLocalObjectProxy) {
            return (p == getBusinessLocalObject());
        } else {
            return false;
        }
    }
}
