package com.fensalor.corba.rmi;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Exported when made (PortableRemoteObject), through a tie that corba/rmi generates in the server.
 */
public class HelloImpl extends PortableRemoteObject implements Hello {

    public HelloImpl() throws RemoteException {
    }

    public String greet(String name) {
        return "Hello, " + name;
    }

    public long[] twice(long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = 2 * values[i];
        return result;
    }

    public void fail(String message) throws HelloException {
        throw new HelloException(message);
    }
}
