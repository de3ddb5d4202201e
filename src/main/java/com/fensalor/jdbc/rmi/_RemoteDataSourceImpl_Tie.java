/*
 * Server-side CORBA skeleton for RemoteDataSourceImpl. The ORB hands each incoming request to
 * _invoke, which recognises only getConnection: it calls the target and writes the returned
 * invoker into the reply as a remote object reference. An SQLException from the target goes back
 * as an exception reply tagged with a string id, which _RemoteDataSource_Stub checks on the
 * client. setTarget must run before requests are served, and deactivate disconnects from the ORB
 * and drops the target.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.rmi.Remote;
import java.sql.SQLException;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.ObjectImpl;

public class _RemoteDataSourceImpl_Tie extends ObjectImpl implements Tie {
    private RemoteDataSourceImpl target = null;
    /**
     * Returned by _ids; it must match the stub's id so that both sides agree on the interface.
     */
    private static final String[] _type_ids = {
        "RMI:com.fensalor.jdbc.rmi.RemoteDataSource:0000000000000000"
    };
    /**
     * Loaded on the first SQLException and then cached.
     */
    static Class sqlExceptionClass;

    public String[] _ids() {
        return _type_ids;
    }

    public OutputStream _invoke(String method, InputStream _in, ResponseHandler reply) throws SystemException {
        try {
            org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) _in;
            if (method.equals("getConnection")) {
                RemoteInvoker out;
                try {
                    out = target.getConnection();
                } catch (SQLException ee) {
                    String id = "IDL:java/sql/SQLEx:1.0";
                    // The id string is written first and the exception value second, which is the
                    // order in which the stub reads them.
                    org.omg.CORBA_2_3.portable.OutputStream result = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                    result.write_string(id);
                    result.write_value(ee, sqlExceptionClass != null ? sqlExceptionClass : (sqlExceptionClass = classForName("java.sql.SQLException")));
                    return result;
                }
                OutputStream result = reply.createReply();
                Util.writeRemoteObject(result, out);
                return result;
            } else {
                // Any other operation name is rejected.
                throw new BAD_OPERATION();
            }
        } catch (SystemException ex) {
            // ORB system exceptions propagate as they are; any other throwable, including runtime
            // errors from the target, is wrapped as UnknownException.
            throw ex;
        } catch (Throwable ex) {
            throw new UnknownException(ex);
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrowing as an Error spares the call sites any checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void deactivate() {
        // After this the tie no longer receives requests and getTarget returns null.
        _orb().disconnect(this);
        this._set_delegate(null);
        target = null;
    }

    public Remote getTarget() {
        return target;
    }

    public ORB orb() {
        return this._orb();
    }

    public void orb(ORB orb) {
        // Connecting registers this tie with the given ORB so that it can receive requests.
        orb.connect(this);
    }

    public void setTarget(Remote target) {
        this.target = (RemoteDataSourceImpl) target;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }
}
