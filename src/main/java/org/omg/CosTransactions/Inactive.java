/*
 * Member-less user exception whose message is the repository id, or the id, two spaces and the
 * text.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class Inactive extends UserException
{

    public Inactive()
    {
        super(InactiveHelper.id());
    }

    public Inactive(String s)
    {
        super(InactiveHelper.id() + "  " + s);
    }
}
