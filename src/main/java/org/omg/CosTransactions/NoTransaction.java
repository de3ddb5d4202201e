/*
 * User exception without fields; its message is the repository id, or the id, two spaces and the
 * given text.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class NoTransaction extends UserException
{

    public NoTransaction()
    {
        super(NoTransactionHelper.id());
    }

    public NoTransaction(String s)
    {
        super(NoTransactionHelper.id() + "  " + s);
    }
}
