/*
 * Holds a JNamingContext reference in a mutable field so it can be passed as an out or inout
 * argument; _read, _write and _type all go through JNamingContextHelper, and value is null until
 * the constructor or _read assigns it.
 */
package com.fensalor.naming.ins.ext;

final public class JNamingContextHolder	implements org.omg.CORBA.portable.Streamable
{
    public com.fensalor.naming.ins.ext.JNamingContext value = null;

    public JNamingContextHolder ()
    {
    }

    public JNamingContextHolder (com.fensalor.naming.ins.ext.JNamingContext initial)
    {
        value = initial;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = JNamingContextHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        JNamingContextHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return JNamingContextHelper.type ();
    }

}
