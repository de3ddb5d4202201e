/*
 * A user exception with no fields whose message is the helper's repository ID, followed by two
 * spaces and the reason when one is given.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;

public final class SynchronizationUnavailable extends UserException {
    public SynchronizationUnavailable() {
        super(SynchronizationUnavailableHelper.id());
    }

    public SynchronizationUnavailable(String reason) {
        super(SynchronizationUnavailableHelper.id() + "  " + reason);
    }
}
