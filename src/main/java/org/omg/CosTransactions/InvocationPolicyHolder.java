/*
 * Streamable holder that carries an InvocationPolicy reference through out and inout parameters.
 * Decoding, encoding and the type code are all delegated to InvocationPolicyHelper.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class InvocationPolicyHolder
    implements Streamable
{

    /**
     * Null unless set by the constructor or by _read; _write hands it to the helper unchanged.
     */
    public InvocationPolicy value;

    public InvocationPolicyHolder()
    {
        value = null;
    }

    public InvocationPolicyHolder(InvocationPolicy invocationpolicy)
    {
        value = null;
        value = invocationpolicy;
    }

    public void _read(InputStream inputstream)
    {
        // Overwrites value with whatever the helper decodes from the stream.
        value = InvocationPolicyHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        InvocationPolicyHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return InvocationPolicyHelper.type();
    }
}
