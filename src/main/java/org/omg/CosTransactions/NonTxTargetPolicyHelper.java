/*
 * Marshals NonTxTargetPolicy object references and converts generic CORBA objects to that
 * interface. write sends the reference; read receives one as a _NonTxTargetPolicyStub and passes
 * it through narrow. insert and extract wrap the same path for Any values, using a lazily created
 * interface type code.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public abstract class NonTxTargetPolicyHelper
{
    private static String _id = "IDL:omg.org/CosTransactions/NonTxTargetPolicy:1.0";
    private static TypeCode __typeCode = null;

    public static void insert(Any any, NonTxTargetPolicy nontxtargetpolicy)
    {
        OutputStream outputstream = any.create_output_stream();
        any.type(type());
        write(outputstream, nontxtargetpolicy);
        any.read_value(outputstream.create_input_stream(), type());
    }

    public static NonTxTargetPolicy extract(Any any)
    {
        return read(any.create_input_stream());
    }

    public static synchronized TypeCode type()
    {
        // Built once and cached; unlike the exception helpers, this has no recursion guard,
        // because an interface type code needs no members.
        if(__typeCode == null)
            __typeCode = ORB.init().create_interface_tc(id(), "NonTxTargetPolicy");
        return __typeCode;
    }

    public static String id()
    {
        return _id;
    }

    public static NonTxTargetPolicy read(InputStream inputstream)
    {
        return narrow(inputstream.read_Object(org.omg.CosTransactions._NonTxTargetPolicyStub.class));
    }

    public static void write(OutputStream outputstream, NonTxTargetPolicy nontxtargetpolicy)
    {
        outputstream.write_Object(nontxtargetpolicy);
    }

    public static NonTxTargetPolicy narrow(org.omg.CORBA.Object obj)
    {
        // A null reference narrows to null instead of failing.
        if(obj == null)
            return null;
        if(obj instanceof NonTxTargetPolicy)
            return (NonTxTargetPolicy)obj;
        // Objects that are neither local instances nor report this repository id are rejected with
        // BAD_PARAM.
        if(!obj._is_a(id()))
            throw new BAD_PARAM();
        // The new stub reuses obj's delegate, so it targets the same object; obj must be an
        // ObjectImpl, or this cast throws.
        Delegate delegate = ((ObjectImpl)obj)._get_delegate();
        _NonTxTargetPolicyStub _nontxtargetpolicystub = new _NonTxTargetPolicyStub();
        _nontxtargetpolicystub._set_delegate(delegate);
        return _nontxtargetpolicystub;
    }

    public NonTxTargetPolicyHelper()
    {
    }

}
