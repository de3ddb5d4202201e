/*
 * Holder used as an out or inout argument for HeuristicMixed. Reading, writing and the type code
 * are all handed to HeuristicMixedHelper, so the holder stays in step with it.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class HeuristicMixedHolder
    implements Streamable
{

    /**
     * Starts null; because the helper writes only the id, this instance's state never reaches the
     * stream.
     */
    public HeuristicMixed value;

    public HeuristicMixedHolder()
    {
        value = null;
    }

    public HeuristicMixedHolder(HeuristicMixed heuristicmixed)
    {
        value = null;
        value = heuristicmixed;
    }

    public void _read(InputStream inputstream)
    {
        value = HeuristicMixedHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        HeuristicMixedHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return HeuristicMixedHelper.type();
    }
}
