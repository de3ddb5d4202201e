/*
 * Remote EJB 2.x component interface that multiplies two ints and may throw RemoteException.
 */
package com.fensalor.ejb.beans;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

public interface Calc extends EJBObject {
    int mul(int a, int b) throws RemoteException;
}
