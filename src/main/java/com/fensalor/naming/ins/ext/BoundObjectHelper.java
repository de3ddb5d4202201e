/*
 * Converts BoundObject references to and from CORBA streams and Any values, and narrows generic
 * object references to BoundObject. insert and extract are built on write and read, and read
 * passes each reference it reads through narrow. type lazily builds one interface TypeCode that
 * every caller then shares. narrow tries a plain Java type check first and asks the object through
 * _is_a only when that check fails.
 */
package com.fensalor.naming.ins.ext;

public abstract class BoundObjectHelper
{
    /**
     * Repository ID used to build the TypeCode, checked by narrow through _is_a, and returned by
     * id().
     */
    private static String  _id = "IDL:fensalor.com/NamingExt/BoundObject:1.0";

    public static void insert (org.omg.CORBA.Any a, com.fensalor.naming.ins.ext.BoundObject that)
    {
        // The reference is written to a fresh stream and read back into the Any under the same
        // TypeCode, so the Any holds the encoded reference rather than the Java object.
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
        a.type (type ());
        write (out, that);
        a.read_value (out.create_input_stream (), type ());
    }

    public static com.fensalor.naming.ins.ext.BoundObject extract (org.omg.CORBA.Any a)
    {
        return read (a.create_input_stream ());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;
    synchronized public static org.omg.CORBA.TypeCode type ()
    {
        if (__typeCode == null)
            {
                // Built at most once because the method is synchronized; concurrent first calls
                // cannot race, and later calls return the cached instance.
                __typeCode = org.omg.CORBA.ORB.init ().create_interface_tc (com.fensalor.naming.ins.ext.BoundObjectHelper.id (), "BoundObject");
            }
        return __typeCode;
    }

    public static String id ()
    {
        return _id;
    }

    public static com.fensalor.naming.ins.ext.BoundObject read (org.omg.CORBA.portable.InputStream istream)
    {
        // read_Object is given the stub class so the ORB can build a proxy of that class before
        // narrow checks it against this interface.
        return narrow (istream.read_Object (_BoundObjectStub.class));
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, com.fensalor.naming.ins.ext.BoundObject value)
    {
        ostream.write_Object ((org.omg.CORBA.Object) value);
    }

    public static com.fensalor.naming.ins.ext.BoundObject narrow (org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        else if (obj instanceof com.fensalor.naming.ins.ext.BoundObject)
            return (com.fensalor.naming.ins.ext.BoundObject)obj;
        else if (!obj._is_a (id ()))
            throw new org.omg.CORBA.BAD_PARAM ();
        else
            {
                // Reached only after _is_a confirmed the type. The new stub shares the delegate of
                // the incoming reference, so both proxies reach the same object. The cast assumes
                // obj is an ObjectImpl.
                org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ();
                com.fensalor.naming.ins.ext._BoundObjectStub stub = new com.fensalor.naming.ins.ext._BoundObjectStub ();
                stub._set_delegate (delegate);
                return stub;
            }
    }

}
