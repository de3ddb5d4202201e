/*
 * User exception with no fields whose message is its repository id, optionally followed by two
 * spaces and the given text.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class HeuristicRollback extends UserException
{

    public HeuristicRollback()
    {
        super(HeuristicRollbackHelper.id());
    }

    public HeuristicRollback(String s)
    {
        super(HeuristicRollbackHelper.id() + "  " + s);
    }
}
