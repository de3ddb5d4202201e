package com.fensalor.corba.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Hello extends Remote {
    String greet(String name) throws RemoteException;

    long[] twice(long[] values) throws RemoteException;

    void fail(String message) throws RemoteException, HelloException;
}
