/*
 * Remote EJB 2.x home whose create hands out a Calc reference.
 */
package com.fensalor.ejb.beans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalcHome extends EJBHome {
    Calc create() throws CreateException, RemoteException;
}
