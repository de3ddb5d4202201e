/*
 * Serves a local file to a remote reader over RMI. The constructor opens the file, and
 * construction through PortableRemoteObject exports the object; read then hands out successive
 * chunks until it returns null. close releases the stream and unexports the object, and since read
 * and close share the stream under one lock, reads after close return null.
 */
package com.fensalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * A RemoteBuffer over a local file. It is exported when made, so that it
 * can be passed to the server; close unexports it and closes the file.
 */
public class RemoteBufferImpl extends PortableRemoteObject implements RemoteBuffer {

    private final File file;
    private InputStream in;

    public RemoteBufferImpl(File file) throws IOException {
        super();
        this.file = file;
        this.in = new FileInputStream(file);
    }

    public String getName() {
        return file.getName();
    }

    public long getLength() {
        return file.length();
    }

    public synchronized byte[] read(int maxLength) throws RemoteException {
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[maxLength];
            int n = in.read(buf);
            if (n < 0) {
                return null;
            }
            // A short read, say 100 bytes left when maxLength is 4096, is trimmed to a 100-byte
            // array, so the array length is the count read.
            if (n < maxLength) {
                byte[] b = new byte[n];
                System.arraycopy(buf, 0, b, 0, n);
                buf = b;
            }
            return buf;
        } catch (IOException ex) {
            throw new RemoteException("Cannot read " + file, ex);
        }
    }

    public synchronized void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        try {
            // NoSuchObjectException is ignored so a repeated close still completes.
            PortableRemoteObject.unexportObject(this);
        } catch (NoSuchObjectException ex) {
            // not exported any more
        }
    }
}
