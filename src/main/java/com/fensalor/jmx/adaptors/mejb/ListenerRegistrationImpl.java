/*
 * Adds and removes JMX notification listeners for a remote client. It connects a held JMXConnector
 * with the current caller's credential and works on the resulting MBeanServerConnection. I/O
 * failures are reported as RemoteException, as the ListenerRegistration methods declare. The
 * connector is transient, and the custom writeObject and readObject carry it as a nested
 * serialized byte array so instances can be passed by value.
 */
package com.fensalor.jmx.adaptors.mejb;

import com.fensalor.security.Security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collections;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnector;

public class ListenerRegistrationImpl implements ListenerRegistration {
    /**
     * Default serialization skips this field; readObject restores it before any listener call can
     * use it.
     */
    private transient JMXConnector connector;

    public ListenerRegistrationImpl(JMXConnector connector) {
        this.connector = connector;
    }

    @Override
    public void addNotificationListener(ObjectName name,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback)
            throws InstanceNotFoundException, java.rmi.RemoteException {
        try {
            MBeanServerConnection connection = connect();
            connection.addNotificationListener(name, listener, filter, handback);
        } catch (RemoteException ex) {
            // RemoteException is an IOException, so it is rethrown unchanged before the wider
            // catch wraps other I/O failures with their message and cause.
            throw ex;
        } catch (IOException ex) {
            throw new RemoteException(ex.getMessage(), ex);
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name,
                                           NotificationListener listener)
            throws ListenerNotFoundException,
                   InstanceNotFoundException,
                   RemoteException {
        try {
            MBeanServerConnection connection = connect();
            connection.removeNotificationListener(name, listener);
        } catch (RemoteException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new RemoteException(ex.getMessage(), ex);
        }
    }

    private MBeanServerConnection connect() throws IOException {
        // connect runs before every call; calling it again on a connector that is already
        // connected has no effect. The caller's login credential is the connector's login.
        connector.connect(Collections.singletonMap(JMXConnector.CREDENTIALS,
                Security.getSecurityController().getCredential()));
        // Each call asks the connector again for its connection instead of keeping one in a field.
        return connector.getMBeanServerConnection();
    }

    /**
     * The connector's JRMP stub is no IIOP remote object: the connector travels as the bytes of
     * its Java serialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields are written first and the connector bytes second. readObject reads
        // in the same order, so the two methods must change together.
        out.defaultWriteObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream stream = new ObjectOutputStream(bytes);
        // The inner stream is closed before toByteArray so that its buffered data is flushed into
        // bytes.
        stream.writeObject(connector);
        stream.close();
        out.writeObject(bytes.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The next object must be the byte array written above; anything else fails the cast with
        // ClassCastException.
        ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream((byte[]) in.readObject()));
        try {
            connector = (JMXConnector) stream.readObject();
        } finally {
            // The inner stream is closed even when deserializing the connector throws.
            stream.close();
        }
    }
}
