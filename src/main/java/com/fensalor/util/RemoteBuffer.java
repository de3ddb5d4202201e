package com.fensalor.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The contents of a file on the client, read by the server over RMI in
 * chunks (an uploaded application archive).
 */
public interface RemoteBuffer extends Remote {

    /**
     * The name of the file, without its directory.
     */
    String getName() throws RemoteException;

    /**
     * The length of the file in bytes.
     */
    long getLength() throws RemoteException;

    /**
     * Reads the next bytes of the file, at most maxLength of them; returns
     * null at the end of the file.
     */
    byte[] read(int maxLength) throws RemoteException;
}
