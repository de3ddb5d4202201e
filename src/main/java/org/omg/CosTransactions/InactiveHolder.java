/*
 * Holder that passes an Inactive exception through out and inout parameters. It delegates _read,
 * _write and _type to InactiveHelper, so the encoding and type code match the helper's.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class InactiveHolder
    implements Streamable
{

    /**
     * Null until it is assigned; _write sends only the id, not this instance's data.
     */
    public Inactive value;

    public InactiveHolder()
    {
        value = null;
    }

    public InactiveHolder(Inactive inactive)
    {
        value = null;
        value = inactive;
    }

    public void _read(InputStream inputstream)
    {
        value = InactiveHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        InactiveHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return InactiveHelper.type();
    }
}
