/*
 * Holds a BoundObject reference in a mutable field so it can be passed as an out or inout
 * argument; _read, _write and _type all hand off to BoundObjectHelper, and value stays null until
 * the constructor or _read sets it.
 */
package com.fensalor.naming.ins.ext;

final public class BoundObjectHolder	implements org.omg.CORBA.portable.Streamable
{
    public com.fensalor.naming.ins.ext.BoundObject value = null;

    public BoundObjectHolder ()
    {
    }

    public BoundObjectHolder (com.fensalor.naming.ins.ext.BoundObject initial)
    {
        value = initial;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = BoundObjectHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        BoundObjectHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return BoundObjectHelper.type ();
    }

}
