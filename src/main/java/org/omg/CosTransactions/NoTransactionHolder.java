/*
 * Out and inout parameter holder for NoTransaction. Reading, writing and the type code are
 * delegated to NoTransactionHelper, so the holder and the helper agree on the encoding.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class NoTransactionHolder
    implements Streamable
{

    /**
     * Null until set by a constructor or by _read; _write passes it to the helper as is.
     */
    public NoTransaction value;

    public NoTransactionHolder()
    {
        value = null;
    }

    public NoTransactionHolder(NoTransaction notransaction)
    {
        value = null;
        value = notransaction;
    }

    public void _read(InputStream inputstream)
    {
        value = NoTransactionHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        NoTransactionHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return NoTransactionHelper.type();
    }
}
