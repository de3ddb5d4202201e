/*
 * Client-side RMI-IIOP stub for the EJB object factory. When the target is remote, createEJBObject
 * marshals the string, sends the request and reads the result as an Any. When the target is in the
 * same ORB, it calls the servant directly and copies the result and any exception through the ORB,
 * which gives by-value semantics.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _EJBObjectFactory_Stub extends Stub implements EJBObjectFactory {
    /**
     * Repository id returned by _ids, identifying the remote interface.
     */
    private static final String[] _type_ids = {
        "RMI:com.fensalor.ejb.container.EJBObjectFactory:0000000000000000"
    };

    public String[] _ids() { return _type_ids; }

    public java.lang.Object createEJBObject(java.lang.String arg0) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("createEJBObject", true);
                    out.write_value(arg0, String.class);
                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);
                    return Util.readAny(in);
                } catch (ApplicationException ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
                    // Only RemoteException is declared, so an application exception is reported as
                    // UnexpectedException carrying its repository id.
                    java.lang.String _id = in.read_string();
                    throw new UnexpectedException(_id);
                } catch (RemarshalException ex) {
                    // A remarshal request repeats the whole call from the start.
                    return createEJBObject(arg0);
                } finally {
                    // Runs on every path and is handed null when no reply was read.
                    _releaseReply(in);
                }
            } catch (SystemException ex) {
                // CORBA system exceptions are mapped to RemoteException subclasses.
                throw Util.mapSystemException(ex);
            }
        } else {
            ServantObject so = _servant_preinvoke("createEJBObject", EJBObjectFactory.class);
            // A null servant means the local call cannot be made, so the call starts again.
            if (so == null) return createEJBObject(arg0);
            try {
                return Util.copyObject(((EJBObjectFactory) so.servant).createEJBObject(arg0), _orb());
            } catch (java.lang.Throwable userEx__) {
                throw Util.wrapException((java.lang.Throwable) Util.copyObject(userEx__, _orb()));
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
}
