/*
 * Client-side CORBA stub for RemoteDataSource, and getConnection takes one of two paths. When the
 * servant lives in the same process, it calls the servant directly and copies both the result and
 * any exception through the ORB, so callers get the same by-value behaviour as a remote call.
 * Otherwise it sends a getConnection request and narrows the returned reference to RemoteInvoker.
 * It also rebuilds SQLExceptions from exception replies tagged with the id the tie writes. Class
 * objects are loaded on first use into static fields.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.sql.SQLException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;

public class _RemoteDataSource_Stub extends Stub implements RemoteDataSource {
    private static final String[] _type_ids = {
        "RMI:com.fensalor.jdbc.rmi.RemoteDataSource:0000000000000000"
    };

    public String[] _ids() {
        return _type_ids;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * 取一个RemoteInvoker对象。
     * @return a RemoteInvoker instance.
     */
    public RemoteInvoker getConnection() throws SQLException, RemoteException {
        if (Util.isLocal(this)) {
            // Yields the servant, or null when it cannot be called locally.
            ServantObject so = _servant_preinvoke("getConnection", remoteDataSourceClass != null ? remoteDataSourceClass : (remoteDataSourceClass = classForName("com.fensalor.jdbc.rmi.RemoteDataSource")));
            if (so == null) {
                // A null servant restarts the whole call, and the next isLocal check may choose
                // the remote path.
                return getConnection();
            } else {
                try {
                    RemoteInvoker obj = (RemoteInvoker) Util.copyObject(((RemoteDataSource) so.servant).getConnection(), _orb());
                    return obj;
                } catch (Throwable ex) {
                    Throwable arg_ex = ex;
                    ex = (Throwable) Util.copyObject(arg_ex, _orb());
                    // SQLException is rethrown as declared, and any other throwable is converted
                    // by Util.wrapException.
                    if (ex instanceof SQLException) {
                        throw (SQLException) ex;
                    }
                    throw Util.wrapException(ex);
                } finally {
                    // Must pair with every successful _servant_preinvoke, whether the call
                    // returned or threw.
                    _servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream in = null;

            Object object;
            try {
                in = (InputStream) _invoke(_request("getConnection", true));
                object = in.read_Object();
                // read_Object yields a generic CORBA reference, so narrowing is needed before the
                // cast.
                RemoteInvoker object1 = (RemoteInvoker) PortableRemoteObject.narrow(object, remoteInvokerClass != null ? remoteInvokerClass : (remoteInvokerClass = classForName("com.fensalor.corba.rmi.RemoteInvoker")));
                return object1;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                // Any other exception id becomes an UnexpectedException.
                if (id.equals("IDL:java/sql/SQLEx:1.0")) {
                    throw (SQLException) in.read_value(sqlExceptionClass != null ? sqlExceptionClass : (sqlExceptionClass = classForName("java.sql.SQLException")));
                }
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // The ORB asks for the request to be sent again, so the whole call is retried and
                // its result returned below.
                object = getConnection();
            } finally {
                // Runs on every path, including when _invoke threw and in is still null.
                _releaseReply(in);
            }
            return (RemoteInvoker) object;
        } catch (SystemException ex) {
            // ORB system exceptions are mapped to their RMI equivalents.
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * Class objects cached by the lazy lookups above.
     */
    static Class remoteInvokerClass;
    static Class sqlExceptionClass;
    static Class remoteDataSourceClass;
}
