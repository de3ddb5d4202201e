/*
 * Serves the server side of remote "invoke" calls. It reads a long hash and an Object array from
 * the request and passes both to the Dispatcher target. The result goes back as an any, and any
 * throwable from the target goes back in an exception reply. The ORB must be set through orb(ORB)
 * before requests arrive. deactivate undoes that connection.
 */
package com.fensalor.corba.rmi;

import java.rmi.Remote;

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

public class _Dispatcher_Tie extends ObjectImpl implements Tie
{
    private Dispatcher target = null;


    private static final String[] _type_ids = {
	"RMI:com.fensalor.corba.rmi.RemoteInvoker:0000000000000000"
    };

    public String[] _ids()
    {
	return _type_ids;
    }

    public OutputStream _invoke(String method, InputStream __in,
                                ResponseHandler __rh) throws SystemException
    {
	org.omg.CORBA.portable.OutputStream __out = null;
	try {
	    org.omg.CORBA_2_3.portable.InputStream in =
		(org.omg.CORBA_2_3.portable.InputStream)__in;
	    // Only "invoke" is accepted; BAD_OPERATION for any other name passes through the outer
	    // SystemException catch unchanged.
	    if (!method.equals("invoke"))
		throw new BAD_OPERATION();

	    long hash = in.read_longlong();
	    // The class is looked up once and then cached in a static field.
	    java.lang.Object[] args = (java.lang.Object[])
		in.read_value(objectArrayClass != null ? objectArrayClass :
		(objectArrayClass = loadClass("[Ljava.lang.Object;")));

	    java.lang.Object ret;
	    try {
		ret = target.invoke(hash, args);
	    } catch(Throwable e) {
		// The stub matches this id to tell a thrown throwable apart from other exception replies.
		String id = "IDL:java/lang/ThrowableEx:1.0";
		org.omg.CORBA_2_3.portable.OutputStream out =
		    (org.omg.CORBA_2_3.portable.OutputStream)
		    __rh.createExceptionReply();
		out.write_string(id);
		out.write_value(e, throwableClass != null ? throwableClass :
		    (throwableClass = loadClass("java.lang.Throwable")));
		return (OutputStream)out;
	    }
	    __out = __rh.createReply();
	    // The result is written as an any, so its runtime type travels with it.
	    Util.writeAny(__out, ret);
	} catch(SystemException e) {
	    throw e;
	} catch(Throwable e) {
	    // Failures other than system exceptions, such as unmarshalling errors, reach the caller as
	    // UnknownException.
	    throw new UnknownException(e);
	}
	return (OutputStream)__out;
    }

    static Class loadClass(String name)
    {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public void deactivate()
    {
	// This must come before the delegate is cleared, because _orb() goes through the delegate and
	// fails once it is null.
	_orb().disconnect(this);
	_set_delegate(null);
        target = null;
    }

    public Remote getTarget()
    {
	return target;
    }

    public ORB orb()
    {
	return _orb();
    }

    public void orb(ORB orb)
    {
	// Connecting gives this tie a delegate, which _orb() and deactivate then rely on.
	orb.connect(this);
    }

    public void setTarget(Remote target)
    {
	this.target = (Dispatcher)target;
    }

    public org.omg.CORBA.Object thisObject()
    {
        return this;
    }

    static Class objectArrayClass;
    static Class throwableClass;
}
