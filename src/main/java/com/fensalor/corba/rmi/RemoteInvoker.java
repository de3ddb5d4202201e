/*
 * Remote entry point that runs the method named by a hash with the given arguments.
 */
package com.fensalor.corba.rmi;

import java.rmi.Remote;

public interface RemoteInvoker extends Remote {
    Object invoke(long methodHash, Object[] args) throws Throwable;
}
