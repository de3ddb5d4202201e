/*
 * Holder for InvalidControl used in out and inout parameters. Each Streamable method forwards to
 * InvalidControlHelper, so the holder reads, writes and reports its type exactly as the helper
 * does.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class InvalidControlHolder
    implements Streamable
{

    /**
     * Initially null; since the helper writes only the id, the instance's contents never reach the
     * stream.
     */
    public InvalidControl value;

    public InvalidControlHolder()
    {
        value = null;
    }

    public InvalidControlHolder(InvalidControl invalidcontrol)
    {
        value = null;
        value = invalidcontrol;
    }

    public void _read(InputStream inputstream)
    {
        value = InvalidControlHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        InvalidControlHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return InvalidControlHelper.type();
    }
}
