/*
 * Marshals EncodedValue, an alias for an unbounded octet sequence that maps to byte[]. read and
 * write handle the wire form, a 32-bit length followed by the raw bytes. insert and extract reuse
 * them to move a byte array into and out of an Any.
 */
package com.fensalor.naming.ins.ext;

public abstract class EncodedValueHelper
{
    private static String  _id = "IDL:fensalor.com/NamingExt/EncodedValue:1.0";

    public static void insert (org.omg.CORBA.Any a, byte[] that)
    {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
        a.type (type ());
        write (out, that);
        a.read_value (out.create_input_stream (), type ());
    }

    public static byte[] extract (org.omg.CORBA.Any a)
    {
        return read (a.create_input_stream ());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;
    synchronized public static org.omg.CORBA.TypeCode type ()
    {
        if (__typeCode == null)
            {
                // The TypeCode is built in three layers: octet, then an unbounded sequence of
                // octets (bound 0), then an alias carrying this repository ID. An Any holding it
                // therefore reports EncodedValue rather than a bare octet sequence.
                __typeCode = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_octet);
                __typeCode = org.omg.CORBA.ORB.init ().create_sequence_tc (0, __typeCode);
                __typeCode = org.omg.CORBA.ORB.init ().create_alias_tc (com.fensalor.naming.ins.ext.EncodedValueHelper.id (), "EncodedValue", __typeCode);
            }
        return __typeCode;
    }

    public static String id ()
    {
        return _id;
    }

    public static byte[] read (org.omg.CORBA.portable.InputStream istream)
    {
        byte value[] = null;
        int _len0 = istream.read_long ();
        value = new byte[_len0];
        istream.read_octet_array (value, 0, value.length);
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, byte[] value)
    {
        // value must not be null because its length is read first. For example, a 3-byte array
        // goes out as the length 3 followed by those 3 bytes.
        ostream.write_long (value.length);
        ostream.write_octet_array (value, 0, value.length);
    }

}
