/*
 * Streamable holder that carries a HeuristicHazard through out and inout parameters. _read, _write
 * and _type all delegate to HeuristicHazardHelper, so the wire format and type code match the
 * helper's.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class HeuristicHazardHolder
    implements Streamable
{

    /**
     * Null until a constructor or _read sets it; _write emits only the id, whatever the instance
     * holds.
     */
    public HeuristicHazard value;

    public HeuristicHazardHolder()
    {
        value = null;
    }

    public HeuristicHazardHolder(HeuristicHazard heuristichazard)
    {
        value = null;
        value = heuristichazard;
    }

    public void _read(InputStream inputstream)
    {
        value = HeuristicHazardHelper.read(inputstream);
    }

    public void _write(OutputStream outputstream)
    {
        HeuristicHazardHelper.write(outputstream, value);
    }

    public TypeCode _type()
    {
        return HeuristicHazardHelper.type();
    }
}
