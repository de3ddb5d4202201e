/*
 * Holds an EncodedValue byte array in a mutable field so it can be passed as an out or inout
 * argument; streaming and the type lookup delegate to EncodedValueHelper, and value is null until
 * assigned.
 */
package com.fensalor.naming.ins.ext;

final public class EncodedValueHolder	implements org.omg.CORBA.portable.Streamable
{
    public byte value[] = null;

    public EncodedValueHolder ()
    {
    }

    public EncodedValueHolder (byte[] initial)
    {
        value = initial;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = EncodedValueHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        EncodedValueHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return EncodedValueHelper.type ();
    }

}
