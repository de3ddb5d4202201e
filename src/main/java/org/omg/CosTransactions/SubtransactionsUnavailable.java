/*
 * A user exception with no fields whose message is the helper's repository ID, with an optional
 * reason appended after two spaces.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class SubtransactionsUnavailable extends UserException {
    public SubtransactionsUnavailable() {
        super(SubtransactionsUnavailableHelper.id());
    }

    public SubtransactionsUnavailable(String reason) {
        super(SubtransactionsUnavailableHelper.id() + "  " + reason);
    }
}
