/*
 * Converts JNamingContext references to and from CORBA streams and Any values, and narrows generic
 * references to JNamingContext. insert and extract are built on write and read, and read passes
 * each reference it reads through narrow. type lazily builds one interface TypeCode that every
 * caller then shares. narrow does a local Java type check first and falls back to the object's
 * _is_a only when that check fails.
 */
package com.fensalor.naming.ins.ext;

public abstract class JNamingContextHelper
{
    /**
     * Repository ID used to build the TypeCode, checked by narrow through _is_a, and returned by
     * id().
     */
    private static String  _id = "IDL:fensalor.com/NamingExt/JNamingContext:1.0";

    public static void insert (org.omg.CORBA.Any a, com.fensalor.naming.ins.ext.JNamingContext that)
    {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
        a.type (type ());
        write (out, that);
        // The reference is encoded into a fresh stream and loaded back into the Any under the same
        // TypeCode, so the Any carries the marshalled form.
        a.read_value (out.create_input_stream (), type ());
    }

    public static com.fensalor.naming.ins.ext.JNamingContext extract (org.omg.CORBA.Any a)
    {
        return read (a.create_input_stream ());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;
    synchronized public static org.omg.CORBA.TypeCode type ()
    {
        if (__typeCode == null)
            {
                // Created once under the method's lock and cached; every later call returns the
                // same instance.
                __typeCode = org.omg.CORBA.ORB.init ().create_interface_tc (com.fensalor.naming.ins.ext.JNamingContextHelper.id (), "JNamingContext");
            }
        return __typeCode;
    }

    public static String id ()
    {
        return _id;
    }

    public static com.fensalor.naming.ins.ext.JNamingContext read (org.omg.CORBA.portable.InputStream istream)
    {
        // Passing the stub class to read_Object lets the ORB build the proxy, which narrow then
        // checks against this interface.
        return narrow (istream.read_Object (_JNamingContextStub.class));
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, com.fensalor.naming.ins.ext.JNamingContext value)
    {
        ostream.write_Object ((org.omg.CORBA.Object) value);
    }

    public static com.fensalor.naming.ins.ext.JNamingContext narrow (org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        else if (obj instanceof com.fensalor.naming.ins.ext.JNamingContext)
            return (com.fensalor.naming.ins.ext.JNamingContext)obj;
        else if (!obj._is_a (id ()))
            throw new org.omg.CORBA.BAD_PARAM ();
        else
            {
                // Only reached after _is_a confirmed the type. The new stub reuses the incoming
                // reference's delegate, so both proxies reach the same object. The cast assumes
                // obj is an ObjectImpl.
                org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ();
                com.fensalor.naming.ins.ext._JNamingContextStub stub = new com.fensalor.naming.ins.ext._JNamingContextStub ();
                stub._set_delegate (delegate);
                return stub;
            }
    }

}
