/*
 * Holder that carries a NonTxTargetPolicy reference through out and inout parameters. Its
 * Streamable methods delegate to NonTxTargetPolicyHelper, so references are read through narrow
 * and written as object references.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class NonTxTargetPolicyHolder
    implements Streamable
{

    /**
     * Null until assigned; _read may also leave it null when the stream carries a null reference.
     */
    public NonTxTargetPolicy value;

    public NonTxTargetPolicyHolder()
    {
        value = null;
    }

    public NonTxTargetPolicyHolder(NonTxTargetPolicy nontxtargetpolicy)
    {
        value = null;
        value = nontxtargetpolicy;
    }

    public void _read(InputStream inputstream)
    {
        value = NonTxTargetPolicyHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        NonTxTargetPolicyHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return NonTxTargetPolicyHelper.type();
    }
}
