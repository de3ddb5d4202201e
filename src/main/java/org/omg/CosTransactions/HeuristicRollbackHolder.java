/*
 * Out and inout parameter holder for HeuristicRollback. Its Streamable methods defer to
 * HeuristicRollbackHelper for decoding, encoding and the type code, so the holder produces the
 * same wire format as the helper.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class HeuristicRollbackHolder
    implements Streamable
{

    /**
     * Null by default; on _write only the repository id is sent, regardless of this instance.
     */
    public HeuristicRollback value;

    public HeuristicRollbackHolder()
    {
        value = null;
    }

    public HeuristicRollbackHolder(HeuristicRollback heuristicrollback)
    {
        value = null;
        value = heuristicrollback;
    }

    public void _read(InputStream inputstream)
    {
        value = HeuristicRollbackHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        HeuristicRollbackHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return HeuristicRollbackHelper.type();
    }
}
