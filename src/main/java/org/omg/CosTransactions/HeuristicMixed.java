/*
 * Field-less user exception; its message is the repository id, or the id, two spaces and the given
 * text.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class HeuristicMixed extends UserException
{

    public HeuristicMixed()
    {
        super(HeuristicMixedHelper.id());
    }

    public HeuristicMixed(String s)
    {
        super(HeuristicMixedHelper.id() + "  " + s);
    }
}
