/*
 * Acts as the client proxy for RemoteInvoker. When the target is remote, it marshals the hash and
 * arguments into an "invoke" request and reads the result as an any. An exception reply tagged
 * with the throwable id is rethrown, and any other id becomes UnexpectedException. When the target
 * is colocated, it calls the servant directly on copies of the arguments and the result, so
 * callers get the same by-value behaviour as a remote call.
 */
package com.fensalor.corba.rmi;

import java.io.Serializable;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _RemoteInvoker_Stub extends Stub implements RemoteInvoker
{
    private static final String[] _type_ids = {
	"RMI:com.fensalor.corba.rmi.RemoteInvoker:0000000000000000"
    };

    public String[] _ids()
    {
	return _type_ids;
    }

    private Serializable cast_array(Object array)
    {
        return (Serializable)array;
    }

    public java.lang.Object invoke(long hash, java.lang.Object[] args) throws Throwable
    {
	if(!Util.isLocal(this)) {
	    try {
		InputStream $in = null;
		try {
		    OutputStream out =
			(OutputStream)
			_request("invoke", true);
		    out.write_longlong(hash);
		    out.write_value(cast_array(args), objectArrayClass != null ?
			objectArrayClass : (objectArrayClass =
			loadClass("[Ljava.lang.Object;")));
		    $in = (InputStream)_invoke(out);
		    return Util.readAny($in);
		} catch (ApplicationException $ex) {
		    $in = (InputStream)$ex.getInputStream();
		    // The id is read first to decide how to read the rest of the exception body.
		    String id = $in.read_string();
		    if (id.equals("IDL:java/lang/ThrowableEx:1.0"))
			throw (Throwable)($in.read_value(throwableClass != null ?
			    throwableClass : (throwableClass =
			    loadClass("java.lang.Throwable"))));
		    throw new UnexpectedException(id);
		} catch (RemarshalException $rm) {
		    // The ORB asked for the request to be sent again, so the whole call is repeated.
		    return invoke(hash, args);
		} finally {
		    // The reply stream is released on every path. $in stays null if the failure came
		    // before any reply arrived.
		    _releaseReply($in);
		}
	    } catch (SystemException $ex) {
                // CORBA system exceptions are turned into their RMI equivalents for the caller.
                throw Util.mapSystemException($ex);
	    }
	}
	ServantObject $so = _servant_preinvoke("invoke", remoteInvokerClass !=
	    null ? remoteInvokerClass : (remoteInvokerClass =
	    loadClass("com.fensalor.corba.rmi.RemoteInvoker")));
	if($so == null)
	    return invoke(hash, args);
	try {
	    // The arguments are copied so the servant cannot change the caller's array or its
	    // elements.
	    Object $copy1 = Util.copyObject(args, _orb());
	    Object $result = ((RemoteInvoker)$so.servant).invoke(hash, (java.lang.Object[])$copy1);
	    Object $copy2 = Util.copyObject($result, _orb());
	    return $copy2;
	} catch (Throwable $ex1) {
	    Throwable $copy3 = (Throwable)Util.copyObject($ex1, _orb());
	    if($copy3 instanceof Throwable)
		throw $copy3;
	    throw Util.wrapException($copy3);
	} finally {
	    // Runs after success or failure, pairing with _servant_preinvoke.
	    _servant_postinvoke($so);
	}
    }

    static Class loadClass(String name)
    {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    static Class objectArrayClass;
    static Class throwableClass;
    static Class remoteInvokerClass;
}
