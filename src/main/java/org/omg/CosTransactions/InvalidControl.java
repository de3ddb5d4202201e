/*
 * Field-less user exception; the message is the repository id, or the id, two spaces and the given
 * text.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class InvalidControl extends UserException
{

    public InvalidControl()
    {
        super(InvalidControlHelper.id());
    }

    public InvalidControl(String s)
    {
        super(InvalidControlHelper.id() + "  " + s);
    }
}
